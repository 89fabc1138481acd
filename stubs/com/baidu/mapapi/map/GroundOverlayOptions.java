/* Stand-in for the Baidu map SDK (a renderer that cannot be had here): plain, no network, no tiles. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

public class GroundOverlayOptions extends OverlayOptions {
    public LatLngBounds bounds;
    public BitmapDescriptor image;
    public float transparency;

    public GroundOverlayOptions positionFromBounds(LatLngBounds value) { bounds = value; return this; }
    public GroundOverlayOptions image(BitmapDescriptor value) { image = value; return this; }
    public GroundOverlayOptions transparency(float value) { transparency = value; return this; }
    public GroundOverlayOptions zIndex(int value) { zIndex = value; return this; }
}
