/* Stand-in for the Baidu map SDK (a renderer that cannot be had here): plain, no network, no tiles. */
package com.baidu.mapapi.utils;

import app.device.CoordinateTransform;
import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {
    public enum CoordType { GPS, COMMON }

    CoordType from = CoordType.GPS;
    LatLng source;

    public CoordinateConverter from(CoordType type) { from = type; return this; }
    public CoordinateConverter coord(LatLng point) { source = point; return this; }

    // WGS-84 (GPS) or GCJ-02 (COMMON) to BD-09.
    public LatLng convert() {
        double[] gcj = from == CoordType.GPS ? CoordinateTransform.applyOffset(source.latitude, source.longitude)
                : new double[]{source.latitude, source.longitude};
        double x = gcj[1], y = gcj[0];
        double radius = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * Math.PI * 3000d / 180d);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * Math.PI * 3000d / 180d);
        return new LatLng(radius * Math.sin(theta) + 0.006, radius * Math.cos(theta) + 0.0065);
    }
}
