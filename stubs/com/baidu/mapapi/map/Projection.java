/* Stand-in for the Baidu map SDK (a renderer that cannot be had here): plain, no network, no tiles. */
package com.baidu.mapapi.map;

import android.graphics.Point;
import com.baidu.mapapi.model.LatLng;

/** Web Mercator with 256-pixel tiles, centred on the map's target in a view of the map's size. */
public class Projection {
    final BaiduMap map;

    Projection(BaiduMap map) { this.map = map; }

    static double scale(float zoom) { return 256 * Math.pow(2, zoom); }
    static double worldX(double longitude, float zoom) { return (longitude + 180) / 360 * scale(zoom); }
    static double worldY(double latitude, float zoom) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * scale(zoom);
    }

    public Point toScreenLocation(LatLng point) {
        return new Point((int) Math.round(worldX(point.longitude, map.zoom) - worldX(map.target.longitude, map.zoom) + map.view.getWidth() / 2d),
                (int) Math.round(worldY(point.latitude, map.zoom) - worldY(map.target.latitude, map.zoom) + map.view.getHeight() / 2d));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = worldX(map.target.longitude, map.zoom) + point.x - map.view.getWidth() / 2d;
        double y = worldY(map.target.latitude, map.zoom) + point.y - map.view.getHeight() / 2d;
        double n = Math.PI - 2 * Math.PI * y / scale(map.zoom);
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(n))), x / scale(map.zoom) * 360 - 180);
    }
}
