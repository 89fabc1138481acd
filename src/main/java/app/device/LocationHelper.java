/*
 * Builds a JSON report of the device location. It first requires fine or coarse location
 * permission, then scans every enabled provider's last known location and keeps the newest one
 * that isFreshFix accepts. If none qualifies, it asks the first enabled gps or network provider
 * for a single update and waits up to 3.5 s for one. The status key is "permission_missing",
 * "disabled", "unavailable" or "valid", and coordinates, accuracy, time, provider and mock flag
 * are added only for "valid".
 */
package app.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基于 GPS/网络定位提供者的定位信息采集器。
 */
public abstract class LocationHelper {

    public static boolean isFreshFix(Location loc) {
        // Accuracy must be known and at most 1000 m; a NaN accuracy also fails because the
        // comparison is negated rather than inverted.
        if (loc == null || !loc.hasAccuracy() || !(loc.getAccuracy() <= 1000f)) return false;
        long nowNanos = SystemClock.elapsedRealtimeNanos();
        // Age comes from the monotonic elapsed-realtime clock, so wall-clock changes do not affect
        // it; a reading taken 90 s ago passes, 130 s ago fails, and a timestamp ahead of the clock
        // (negative age) fails.
        long ageNanos = nowNanos - loc.getElapsedRealtimeNanos();
        return ageNanos >= 0 && ageNanos <= 120_000_000_000L;
    }

    public static boolean isUsableFix(Location loc) {
        // Same test as isFreshFix; the single-update listener below uses it to decide whether to
        // release the wait.
        return isFreshFix(loc);
    }

    /**
     * 采集设备位置信息。
     * 流程：各提供者的最近已知位置 -> 无可用值时向 gps/network 请求单次更新。
     */
    public static JSONObject collectLocationStatus(Context context) throws InterruptedException, JSONException {
        JSONObject out = new JSONObject();
        // The method gives up only when both permissions are denied; either one is enough to
        // continue.
        if (context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            out.put("status", "permission_missing");
            return out;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        String first = null;
        for (String provider : lm.getProviders(true)) {
            try {
                Location last = lm.getLastKnownLocation(provider);
                // Among fresh readings, the larger elapsed-realtime timestamp wins, so the newest
                // one is kept whatever provider produced it.
                if (isFreshFix(last) && (best == null || last.getElapsedRealtimeNanos() > best.getElapsedRealtimeNanos()))
                    best = last;
                // The first enabled network or gps provider in list order becomes the target for
                // the single update; any other provider is never asked.
                if (first == null && lm.isProviderEnabled(provider) && (LocationManager.NETWORK_PROVIDER.equals(provider) || LocationManager.GPS_PROVIDER.equals(provider)))
                    first = provider;
            } catch (SecurityException ignored) {}
        }
        if (best == null && first != null) {
            final CountDownLatch latch = new CountDownLatch(1);
            final AtomicReference<Location> holder = new AtomicReference<>();
            LocationListener l = new LocationListener() {
                public void onLocationChanged(Location loc) {
                    // Updates that fail the freshness test are ignored and leave the latch closed,
                    // so the wait runs to its timeout.
                    if (isUsableFix(loc)) { holder.set(loc); latch.countDown(); }
                }
                public void onStatusChanged(String p, int s, Bundle b) {}
                public void onProviderEnabled(String p) {}
                public void onProviderDisabled(String p) {}
            };
            // removeUpdates in the finally block runs whether a location arrived, the wait timed
            // out or a SecurityException was thrown.
            try {
                // Callbacks are posted to the main looper while the calling thread blocks in
                // await, so this must be called off the main thread for an update to arrive before
                // the timeout.
                lm.requestSingleUpdate(first, l, Looper.getMainLooper());
                latch.await(3500, TimeUnit.MILLISECONDS);
                // The await result is not checked; after a timeout the holder is still null and
                // best stays null.
                best = holder.get();
            } catch (SecurityException ignored) {
            } finally { lm.removeUpdates(l); }
        }
        if (best == null) {
            // "disabled" means no provider is enabled at all; "unavailable" means providers exist
            // but none gave a usable reading.
            out.put("status", lm.getProviders(true).isEmpty() ? "disabled" : "unavailable");
            return out;
        }
        out.put("status", "valid");
        out.put("latitude", best.getLatitude());
        out.put("longitude", best.getLongitude());
        out.put("accuracyMeters", best.getAccuracy());
        // getTime is wall-clock epoch milliseconds, unlike the elapsed-realtime value used for the
        // freshness test.
        out.put("timeMs", best.getTime());
        out.put("provider", best.getProvider());
        out.put("mock", best.isFromMockProvider());
        out.put("coordinateSystem", "WGS84");
        return out;
    }
}
