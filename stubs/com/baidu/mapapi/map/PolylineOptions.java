/* Stand-in for the Baidu map SDK (a renderer that cannot be had here): plain, no network, no tiles. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import java.util.List;

public class PolylineOptions extends OverlayOptions {
    public List<LatLng> points;
    public int color, width;
    public boolean dottedLine;

    public PolylineOptions points(List<LatLng> value) {
        if (value.size() < 2) throw new IllegalArgumentException("a polyline needs at least 2 points");
        points = value; return this;
    }
    public PolylineOptions color(int value) { color = value; return this; }
    public PolylineOptions width(int value) { width = value; return this; }
    public PolylineOptions dottedLine(boolean value) { dottedLine = value; return this; }
    public PolylineOptions zIndex(int value) { zIndex = value; return this; }
}
