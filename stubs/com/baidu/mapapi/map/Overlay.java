/* Stand-in for the Baidu map SDK (a renderer that cannot be had here): plain, no network, no tiles. */
package com.baidu.mapapi.map;

public class Overlay {
    final BaiduMap map;
    public final OverlayOptions options;

    Overlay(BaiduMap map, OverlayOptions options) { this.map = map; this.options = options; }

    public void remove() { map.overlays.remove(this); }
}
