/* Stand-in for the Baidu map SDK (a renderer that cannot be had here): plain, no network, no tiles. */
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public class MapStatusUpdateFactory {
    public static MapStatusUpdate newLatLngZoom(LatLng target, float zoom) {
        MapStatusUpdate update = new MapStatusUpdate(); update.target = target; update.zoom = zoom; return update;
    }
    public static MapStatusUpdate newLatLng(LatLng target) {
        MapStatusUpdate update = new MapStatusUpdate(); update.target = target; return update;
    }
    public static MapStatusUpdate newLatLngBounds(LatLngBounds bounds) {
        MapStatusUpdate update = new MapStatusUpdate(); update.bounds = bounds; return update;
    }
    /**
     * Keeps only target and zoom; the Baidu SDK's MapStatus also carries rotation and overlook,
     * which this stub drops.
     */
    public static MapStatusUpdate newMapStatus(MapStatus status) { return newLatLngZoom(status.target, status.zoom); }
    public static MapStatusUpdate zoomIn() { MapStatusUpdate update = new MapStatusUpdate(); update.zoomBy = 1; return update; }
    public static MapStatusUpdate zoomOut() { MapStatusUpdate update = new MapStatusUpdate(); update.zoomBy = -1; return update; }
}
