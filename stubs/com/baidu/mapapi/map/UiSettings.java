/* Stand-in for the Baidu map SDK (a renderer that cannot be had here): plain, no network, no tiles. */
package com.baidu.mapapi.map;

public class UiSettings {
    public boolean gesturesEnabled = true;

    public void setAllGesturesEnabled(boolean enabled) { gesturesEnabled = enabled; }
}
