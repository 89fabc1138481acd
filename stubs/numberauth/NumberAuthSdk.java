/* Stand-in for the carrier one-tap number sign-in SDK (a sign-in service that cannot be had here).
 * It reports the SDK's result codes in order: 600024 environment ready, 600001 login page shown,
 * then 600000 with a token once the user confirms, or 700000 when the user cancels; 600008 when the
 * phone has no mobile data network. The token is a fresh random value that only the survey
 * server stand-in accepts. */
package numberauth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;

public class NumberAuthSdk {
    public interface ResultListener { void onResult(String code, String token); }

    final Context context;
    final Handler handler = new Handler(Looper.getMainLooper());
    ResultListener listener;
    boolean pageShown;

    public NumberAuthSdk(Context context) { this.context = context.getApplicationContext(); }

    // Checks the environment and shows the (stand-in) login page.
    public void getLoginToken(ResultListener listener) {
        this.listener = listener;
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(connectivity.getActiveNetwork());
        if (capabilities != null && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            report("600008", "");
            return;
        }
        report("600024", "");
        pageShown = true;
        report("600001", "");
    }

    // The user taps the one-tap button on the login page.
    public void confirm() {
        if (!pageShown) return;
        pageShown = false;
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        StringBuilder token = new StringBuilder("na-");
        for (byte value : bytes) token.append(String.format("%02x", value & 0xFF));
        report("600000", token.toString());
    }

    // The user closes the login page.
    public void quitLoginPage() {
        if (!pageShown) return;
        pageShown = false;
        report("700000", "");
    }

    void report(String code, String token) {
        ResultListener target = listener;
        handler.post(() -> target.onResult(code, token));
    }
}
