/* Stand-in for the Baidu map SDK (a renderer that cannot be had here): plain, no network, no tiles. */
package com.baidu.mapapi.map;

import android.content.Context;
import android.widget.FrameLayout;

/** A plain view in the base map colour; pause, resume and destroy only track the state. */
public class MapView extends FrameLayout {
    final BaiduMap map = new BaiduMap(this);
    public boolean zoomControlsShown, resumed, destroyed;

    public MapView(Context context) {
        super(context);
        setBackgroundColor(0xFFF2EFE9);
    }

    public BaiduMap getMap() { return map; }
    public void showZoomControls(boolean show) { zoomControlsShown = show; }
    public void onResume() { resumed = true; }
    public void onPause() { resumed = false; }
    public void onDestroy() { destroyed = true; map.clear(); }
}
