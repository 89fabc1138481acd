/*
 * Gives Robolectric tests a shared set-up and UI helpers. Before each test it runs the keystore
 * install step, takes the application context and writes the UI language into the "config"
 * preferences. Tests then find buttons by visible label with a depth-first walk of the window's
 * views, and use await to pump the main looper while background work completes.
 */
package cn.miteria.survey;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Shared set-up: the host's keystore stand-in, the app context and small UI helpers. */
public abstract class TestSupport {
    static final String AUTH = "{\"key\":[\"0x01234567\",\"0x89ABCDEF\",\"0x0F1E2D3C\",\"0x4B5A6978\"],\"delta\":\"0x9E3779B9\",\"initialSum\":0}";
    Context context;

    @Before
    public void setUpHost() {
        keystore.AndroidKeyStoreStandIn.install();
        context = RuntimeEnvironment.getApplication();
        // Robolectric's locale is English; the screens are checked in the source language.
        prefs().edit().putString("uiLanguage", "zh-Hans").commit();
    }

    SharedPreferences prefs() {
        return context.getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    static Button button(Activity activity, String label) {
        Button found = find(activity.getWindow().getDecorView(), label);
        if (found == null) fail("no button " + label);
        return found;
    }

    static Button find(View view, String label) {
        // Pre-order search: the view itself is checked before its children, which go in index
        // order, so the first match in layout order wins; contentEquals lets styled text match a
        // plain label.
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    // Runs the main looper until the condition holds, as background threads finish their work.
    static void await(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // The wall-clock deadline is checked only after a false result, so a condition already
        // true returns without pumping; 1000 ms with 20 ms naps gives about 50 rounds before
        // failing.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("condition not reached in " + timeoutMs + " ms");
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
