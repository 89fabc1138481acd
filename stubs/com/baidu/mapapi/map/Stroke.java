/* Stand-in for the Baidu map SDK (a renderer that cannot be had here): plain, no network, no tiles. */
package com.baidu.mapapi.map;

public class Stroke {
    public final int strokeWidth, color;

    public Stroke(int strokeWidth, int color) { this.strokeWidth = strokeWidth; this.color = color; }
}
