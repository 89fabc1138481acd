/*
 * Keeps one account summary in the "account_summary" preferences, with session and login flags in
 * "config" and a counter in "account_epoch". Saving stores the summary and then marks the session
 * active, loading returns it only while server and usernames agree, and isSessionValid also binds
 * it to the installation id. Invalidation raises the epoch, so the IfEpoch variants can skip their
 * work when another invalidation ran after the caller read the epoch.
 */
package app.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebStorage;

import org.json.JSONObject;

public abstract class AccountSession {
    /**
     * Valid only with a loadable summary, an active session flag and an installation id that
     * matches, or can be bound to, the summary.
     */
    public static synchronized boolean isSessionValid(Context context, String serverUrl, long sessionIssuedMillis, long relaunchStartMillis) {
        if (loadAccountSummary(context, serverUrl) == null) return false;
        SharedPreferences account = context.getSharedPreferences("account_summary", Context.MODE_PRIVATE);
        SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        if (!config.getBoolean("accountSessionActive", false)) return false;
        String installation = InstallationId.loadOrCreateId(context);
        if (installation == null) return false;
        String stored = account.getString("installation", "");
        // Once an installation is recorded, it alone decides the result.
        if (!stored.isEmpty()) return installation.equals(stored);
        // With none recorded, the summary must have been saved at or after sessionIssuedMillis and
        // before relaunchStartMillis; for issued 1000 and relaunch 5000, updated 3000 passes and
        // updated 5000 fails.
        if (sessionIssuedMillis <= 0 || relaunchStartMillis <= sessionIssuedMillis || account.getLong("updated", 0) < sessionIssuedMillis || account.getLong("updated", 0) >= relaunchStartMillis) return false;
        // Binding the installation here makes later calls take the equality check; the result is
        // the commit outcome.
        return account.edit().putString("installation", installation).commit();
    }

    public static synchronized long getAccountEpoch(Context context) {
        return context.getSharedPreferences("account_epoch", Context.MODE_PRIVATE).getLong("value", 0);
    }

    public static synchronized void invalidateAccount(Context context) {
        context.getSharedPreferences("account_epoch", Context.MODE_PRIVATE).edit().putLong("value", getAccountEpoch(context) + 1).commit();
        context.getSharedPreferences("account_summary", Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("accountSessionActive", false).apply();
    }

    public static synchronized boolean invalidateIfEpoch(Context context, long expectedEpoch) {
        if (getAccountEpoch(context) != expectedEpoch) return false;
        invalidateAccount(context);
        return true;
    }

    public static synchronized void logoutLocally(Context context) {
        invalidateAccount(context);
        // Saved credentials are removed and the logged-out flag is set, which makes
        // loadAccountSummary return null until the next save.
        context.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
                .putBoolean("accountLocalLoggedOut", true)
                .remove("accountUsername").remove("accountPasswordCipher")
                .remove("accountPasswordIv").remove("accountPasswordServer")
                .putBoolean("accountRememberPassword", false)
                .commit();
        SessionCookies.clearAccountCookies(SampleSyncClient.resolveAccountServerUrl(context.getSharedPreferences("config", Context.MODE_PRIVATE)));
        WebStorage.getInstance().deleteAllData();
    }

    public static synchronized JSONObject loadAccountSummary(Context context, String expectedServer) {
        SharedPreferences prefs = context.getSharedPreferences("account_summary", Context.MODE_PRIVATE);
        SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        // No summary when logged out locally, never saved (updated is 0) or without a non-blank
        // user.
        if (config.getBoolean("accountLocalLoggedOut", false) || prefs.getLong("updated", 0) <= 0 || prefs.getString("user", "").trim().isEmpty()) return null;
        // The server must match exactly and the config username must equal the stored user.
        if (!expectedServer.equals(prefs.getString("server", "")) || !config.getString("accountUsername", "").equals(prefs.getString("user", ""))) return null;
        try {
            // Empty or malformed JSON throws and is reported as null by the catch below.
            JSONObject summary = new JSONObject(prefs.getString("summary", ""));
            return prefs.getString("user", "").equals(summary.optString("username", "")) ? summary : null;
        } catch (Exception exception) {
            return null;
        }
    }

    public static synchronized boolean saveAccountSummary(Context context, String serverUrl, JSONObject remoteSummary) {
        String username = remoteSummary.optString("username", "");
        if (username.trim().isEmpty()) return false;
        SharedPreferences config = context.getSharedPreferences("config", Context.MODE_PRIVATE);
        JSONObject summary = new JSONObject();
        try {
            // Only these four fields are copied; a missing one becomes an empty string.
            for (String field : new String[]{"username", "display_name", "company", "position"}) summary.put(field, remoteSummary.optString(field, ""));
            // A supplied masked value wins over the raw one, and either passes through MaskUtil.
            summary.put("emailMasked", MaskUtil.maskEmail(remoteSummary.optString("emailMasked", remoteSummary.optString("email", ""))));
            summary.put("phoneMasked", MaskUtil.maskPhone(remoteSummary.optString("phoneMasked", remoteSummary.optString("phone", ""))));
        } catch (Exception ignored) {}
        String installation = InstallationId.loadOrCreateId(context);
        if (installation == null) return false;
        // Clearing first drops keys left by any earlier account; all fields land in one commit.
        boolean stored = context.getSharedPreferences("account_summary", Context.MODE_PRIVATE).edit().clear().putString("installation", installation).putString("server", serverUrl).putString("user", username).putString("summary", summary.toString()).putLong("updated", System.currentTimeMillis()).commit();
        if (!stored) return false;
        // Config flags change only after the summary is stored, so a failed store leaves them
        // untouched.
        return config.edit().putString("accountUsername", username).putBoolean("accountLocalLoggedOut", false).putBoolean("accountSessionActive", true).commit();
    }

    public static synchronized boolean saveAccountSummaryIfEpoch(Context context, String serverUrl, JSONObject remoteSummary, long expectedEpoch) {
        // The save is skipped entirely when the epoch has moved.
        return getAccountEpoch(context) == expectedEpoch && saveAccountSummary(context, serverUrl, remoteSummary);
    }
}
