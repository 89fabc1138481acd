/* Stand-in for the Baidu map SDK (a renderer that cannot be had here): plain, no network, no tiles. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class CircleOptions extends OverlayOptions {
    public LatLng center;
    public int radius, fillColor;
    public Stroke stroke;

    public CircleOptions center(LatLng value) { center = value; return this; }
    public CircleOptions radius(int value) { radius = value; return this; }
    public CircleOptions fillColor(int value) { fillColor = value; return this; }
    public CircleOptions stroke(Stroke value) { stroke = value; return this; }
    public CircleOptions zIndex(int value) { zIndex = value; return this; }
}
