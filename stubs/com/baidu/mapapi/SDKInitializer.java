/* Stand-in for the Baidu map SDK (a renderer that cannot be had here): plain, no network, no tiles. */
package com.baidu.mapapi;

import android.content.Context;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SDKInitializer {
    static boolean agreed, initialized;
    static final List<RequestAuthResultListener> listeners = new CopyOnWriteArrayList<>();

    public static void setAgreePrivacy(Context context, boolean agree) { agreed = agree; }
    public static void addAuthResultListener(RequestAuthResultListener listener) { listeners.add(listener); }
    public static void removeAuthResultListener(RequestAuthResultListener listener) { listeners.remove(listener); }
    public static void setDebugMode(boolean debug) { }

    // Without the privacy agreement the SDK refuses to start; with it, auth succeeds offline (code 0).
    public static void initialize(Context context) {
        if (!agreed) throw new IllegalStateException("privacy not agreed");
        initialized = true;
        for (RequestAuthResultListener listener : listeners) listener.onAuthResult(0, "offline stand-in");
    }

    public static boolean isInitialized() { return initialized; }
}
