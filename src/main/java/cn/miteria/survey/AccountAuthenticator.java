/*
 * Asks an HTTP(S) origin's /api/account endpoint whether a cookie belongs to a signed-in account,
 * and reduces the outcome to one AuthStatus. checkAccount runs on one thread while cancel may be
 * called from another; they share the volatile cancelled flag and the published connection, and
 * checkAccount re-reads the flag after each blocking step. Every exception is caught, so the
 * caller always gets an AuthResult. The response body is capped at 16,384 bytes and must be a JSON
 * object with a non-blank string username.
 */
package cn.miteria.survey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class AccountAuthenticator {
    public enum AuthStatus { AUTHENTICATED, REJECTED, UNAVAILABLE, CANCELLED }
    public final int timeoutMillis;
    /**
     * Set only while a request is in flight, so cancel can disconnect it from another thread;
     * finally resets it to null.
     */
    public volatile HttpURLConnection connection;
    public volatile boolean cancelled;
    public AccountAuthenticator() { this(8000); }
    public AccountAuthenticator(int timeoutMillis) { this.timeoutMillis = timeoutMillis; }
    public static final class AuthResult {
        public final AuthStatus status; public final JSONObject account; public final String username;
        public AuthResult(AuthStatus status, JSONObject account, String username) {
            this.status = status; this.account = account; this.username = username;
        }
    }
    /**
     * The field is read once into a local so a concurrent finally that clears it cannot null it
     * between the check and disconnect. A cancel before publication only sets the flag, which the
     * check after publication catches.
     */
    public void cancel() { cancelled = true; HttpURLConnection c = connection; if (c != null) c.disconnect(); }
    public AuthResult checkAccount(String origin, String cookie) {
        HttpURLConnection c = null;
        try {
            if (cancelled) return resultOf(AuthStatus.CANCELLED);
            URI endpoint = new URI(origin);
            if (!("https".equals(endpoint.getScheme()) || "http".equals(endpoint.getScheme())) || endpoint.getHost() == null
                || endpoint.getRawUserInfo() != null || endpoint.getRawQuery() != null || endpoint.getRawFragment() != null) {
                return resultOf(AuthStatus.UNAVAILABLE);
            }
            c = (HttpURLConnection) new URL(origin + "/api/account").openConnection();
            // A 3xx is not followed and falls through to UNAVAILABLE below.
            c.setInstanceFollowRedirects(false);
            c.setConnectTimeout(timeoutMillis);
            c.setReadTimeout(timeoutMillis);
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            connection = c;
            if (cancelled) return resultOf(AuthStatus.CANCELLED);
            int status = c.getResponseCode();
            if (cancelled) return resultOf(AuthStatus.CANCELLED);
            if (status == 401 || status == 403) return resultOf(AuthStatus.REJECTED);
            if (status != 200) return resultOf(AuthStatus.UNAVAILABLE);
            // A declared length over the cap fails before reading; an unknown length (-1) passes
            // and the loop enforces the cap.
            if (c.getContentLengthLong() > 16_384) return resultOf(AuthStatus.UNAVAILABLE);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream input = c.getInputStream()) {
                byte[] buffer = new byte[1024];
                for (int count; (count = input.read(buffer)) != -1;) {
                    if (cancelled) return resultOf(AuthStatus.CANCELLED);
                    // Example: 16,000 bytes buffered plus a 1,024-byte read gives 17,024, over
                    // 16,384, so UNAVAILABLE.
                    if (body.size() + count > 16_384) return resultOf(AuthStatus.UNAVAILABLE);
                    body.write(buffer, 0, count);
                }
            }
            JSONObject account = new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
            Object value = account.opt("username");
            // A missing, non-string or whitespace-only username counts as REJECTED, not
            // UNAVAILABLE.
            if (!(value instanceof String)) return resultOf(AuthStatus.REJECTED);
            String username = (String) value;
            if (username.trim().isEmpty()) return resultOf(AuthStatus.REJECTED);
            return cancelled ? resultOf(AuthStatus.CANCELLED) : new AuthResult(AuthStatus.AUTHENTICATED, account, username);
        } catch (Exception ignored) {
            // Malformed JSON and the IOException raised when cancel disconnects both land here;
            // the flag tells them apart.
            return resultOf(cancelled ? AuthStatus.CANCELLED : AuthStatus.UNAVAILABLE);
        } finally {
            // Cleared before disconnecting so a later cancel cannot touch this finished
            // connection.
            connection = null;
            if (c != null) c.disconnect();
        }
    }
    /**
     * Results other than AUTHENTICATED carry a null account and an empty username.
     */
    public static AuthResult resultOf(AuthStatus status) { return new AuthResult(status, null, ""); }
}
