/* Stand-in for the Baidu map SDK (a renderer that cannot be had here): plain, no network, no tiles. */
package com.baidu.mapapi.map;

import android.content.Context;

/** The same stand-in as MapView. */
public class TextureMapView extends MapView {
    public TextureMapView(Context context) { super(context); }
}
