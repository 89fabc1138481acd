/*
 * Loads a native library through System.loadLibrary behind a shared atomic flag that one caller at
 * a time claims and releases.
 */
package app.nativeload;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class NativeLoader {
    public static AtomicBoolean once = new AtomicBoolean(false);

    // Waits while another load is in progress
    public static synchronized void loadLibrary(String libraryName) {
        if (once.compareAndSet(false, true)) {
            try {
                System.loadLibrary(libraryName);
            } finally {
                once.set(false);
            }
        }
    }
}
