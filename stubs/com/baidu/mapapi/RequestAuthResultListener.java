/* Stand-in for the Baidu map SDK (a renderer that cannot be had here): plain, no network, no tiles. */
package com.baidu.mapapi;

public interface RequestAuthResultListener {
    void onAuthResult(int code, String message);
}
