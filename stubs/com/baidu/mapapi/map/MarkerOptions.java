/* Stand-in for the Baidu map SDK (a renderer that cannot be had here): plain, no network, no tiles. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class MarkerOptions extends OverlayOptions {
    public LatLng position;
    public BitmapDescriptor icon;
    public float anchorX, anchorY;

    public MarkerOptions position(LatLng value) { position = value; return this; }
    public MarkerOptions icon(BitmapDescriptor value) { icon = value; return this; }
    public MarkerOptions anchor(float x, float y) { anchorX = x; anchorY = y; return this; }
    public MarkerOptions zIndex(int value) { zIndex = value; return this; }
}
