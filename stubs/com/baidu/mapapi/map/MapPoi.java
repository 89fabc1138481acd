/* Stand-in for the Baidu map SDK (a renderer that cannot be had here): plain, no network, no tiles. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MapPoi {
    final LatLng position;

    public MapPoi(LatLng position) { this.position = position; }

    public LatLng getPosition() { return position; }
}
