/* Stand-in for the Baidu map SDK (a renderer that cannot be had here): plain, no network, no tiles. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatus {
    public final LatLng target;
    public final float zoom;
    // The visible area, or null while the map has no size.
    public final LatLngBounds bound;

    MapStatus(LatLng target, float zoom, LatLngBounds bound) { this.target = target; this.zoom = zoom; this.bound = bound; }
}
