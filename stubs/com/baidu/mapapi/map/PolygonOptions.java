/* Stand-in for the Baidu map SDK (a renderer that cannot be had here): plain, no network, no tiles. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import java.util.List;

public class PolygonOptions extends OverlayOptions {
    public List<LatLng> points;
    public int fillColor;
    public Stroke stroke;

    public PolygonOptions points(List<LatLng> value) {
        if (value.size() < 3) throw new IllegalArgumentException("a polygon needs at least 3 points");
        points = value; return this;
    }
    public PolygonOptions fillColor(int value) { fillColor = value; return this; }
    public PolygonOptions stroke(Stroke value) { stroke = value; return this; }
}
