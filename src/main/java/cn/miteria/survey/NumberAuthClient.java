/*
 * Performs a one-shot number-authentication login against a survey server and turns every outcome
 * into an AuthResult. requestNumberAuth checks its inputs, POSTs the token as JSON to the server's
 * /api/auth/number endpoint, and reads a size-capped JSON reply. The reply yields either a setup
 * token, or a filtered list of session Set-Cookie headers plus a username. cancel may run on
 * another thread: it sets the volatile flag and disconnects whatever connection is stored in the
 * shared field, which requestNumberAuth fills while its request runs and clears in its finally
 * block.
 */
package cn.miteria.survey;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class NumberAuthClient {
    /**
     * REJECTED covers bad input, 4xx replies and invalid bodies; UNAVAILABLE covers other non-200
     * codes, oversized bodies and exceptions.
     */
    public enum AuthStatus {
        SUCCESS,
        REJECTED,
        UNAVAILABLE,
        CANCELLED
        ;
    }

    /**
     * A missing value counts as a match, so null or "" passes for any expected value, while any
     * other string must equal it exactly.
     */
    public static boolean matchesOrEmpty(String actual, String expected) {
        return actual == null || actual.isEmpty() || actual.equals(expected);
    }

    /**
     * Holds a status plus either a setup token (non-empty token, empty cookies) or session cookies
     * and a username; results built by resultOf have an empty token and an empty list.
     */
    public static final class AuthResult {
        public final AuthStatus status;
        public final String token;
        public final List cookies;
        public final String username;

        public AuthResult(AuthStatus status, String token, List cookies) {
            this(status, token, cookies, "");
        }

        public AuthResult(AuthStatus status, String token, List cookies, String username) {
            this.status = status;
            this.token = token;
            this.cookies = cookies;
            this.username = username;
        }
    }

    public final int timeoutMs;
    public volatile HttpURLConnection connection;
    public volatile boolean cancelled;

    public NumberAuthClient() {
        this(15000);
    }

    public NumberAuthClient(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    /**
     * Disconnecting the live connection makes a blocked read or write fail, and the catch in
     * requestNumberAuth then reports CANCELLED because the flag is already set.
     */
    public void cancel() {
        cancelled = true;
        HttpURLConnection connection = this.connection;
        if (connection != null) connection.disconnect();
    }

    public static AuthResult resultOf(AuthStatus status) {
        return new AuthResult(status, "", Collections.emptyList());
    }

    // Returns the single well-formed remembered-device cookie, or "" if it is missing, malformed or duplicated.
    public static String extractRememberedCookie(String header) {
        if (header == null) return "";
        String result = "";
        for (String cookie : header.split(";")) {
            String c = cookie.trim();
            if (!c.startsWith("rssi_remembered_device=")) continue;
            // A second match, or a value with characters outside the allowed set, ends the scan
            // with ""; e.g. "a=1; rssi_remembered_device=x.y" gives "rssi_remembered_device=x.y",
            // but appending "; rssi_remembered_device=z" gives "".
            if (!result.isEmpty() || !c.matches("rssi_remembered_device=[A-Za-z0-9._~-]+")) return "";
            result = c;
        }
        return result;
    }

    // Validates the allowed Set-Cookie headers strictly; any malformed or suspicious one throws.
    public static List<String> filterSessionCookies(Map<String, List<String>> headers, URI baseUri) {
        List<String> result = new ArrayList<>();
        Set<String> names = new HashSet<>();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) continue;
            for (String setCookie : header.getValue()) {
                // Each header must be a single cookie of at most 8192 characters with no CR or LF.
                // Other cookie names are skipped silently, but an allowed name must be unique,
                // non-empty and unexpired, scoped to the base host and path /, and marked Secure
                // only over https.
                if (setCookie == null || setCookie.length() > 8192 || setCookie.indexOf('\r') >= 0 || setCookie.indexOf('\n') >= 0) throw new IllegalArgumentException();
                List<HttpCookie> parsed = HttpCookie.parse(setCookie);
                if (parsed.size() != 1) throw new IllegalArgumentException();
                HttpCookie cookie = parsed.get(0);
                String name = cookie.getName();
                List<String> allowed = Arrays.asList("coverage_session", "coverage_device", "rssi_device_id", "rssi_remembered_device");
                if (!allowed.contains(name)) continue;
                if (!names.add(name) || cookie.getValue().isEmpty() || cookie.hasExpired() || (cookie.getDomain() != null && !cookie.getDomain().equalsIgnoreCase(baseUri.getHost())) || (cookie.getPath() != null && !cookie.getPath().equals("/")) || (cookie.getSecure() && !"https".equals(baseUri.getScheme()))) throw new IllegalArgumentException();
                result.add(setCookie);
            }
        }
        // The session cookie goes last.
        result.sort(Comparator.comparing(cookie -> cookie.startsWith("coverage_session=") ? 1 : 0));
        // The sort is stable, so [coverage_session, coverage_device] becomes [coverage_device,
        // coverage_session] while other cookies keep their header order; the returned list is
        // read-only.
        return Collections.unmodifiableList(result);
    }

    public AuthResult requestNumberAuth(String serverUrl, String deviceId, String token, String existingCookieHeader) {
        HttpURLConnection conn = null;
        try {
            if (cancelled) return resultOf(AuthStatus.CANCELLED);
            URI base = new URI(serverUrl);
            // Only a bare origin is accepted: no query, no fragment and no path beyond /, a device
            // id of 16 to 80 letters, digits or hyphens, and a non-empty token of at most 16384
            // characters.
            if (!NavigationPolicy.isSameOrigin(serverUrl, serverUrl) || base.getRawQuery() != null || base.getRawFragment() != null || (!base.getPath().isEmpty() && !base.getPath().equals("/")) || deviceId == null || !deviceId.matches("[A-Za-z0-9-]{16,80}") || token == null || token.isEmpty() || token.length() > 16384) return resultOf(AuthStatus.REJECTED);
            String root = serverUrl.replaceAll("/+$", "");
            conn = (HttpURLConnection) new URL(root + "/api/auth/number").openConnection();
            this.connection = conn;
            // Redirects are not followed, so a 3xx reply falls into the non-200 branch below and
            // becomes UNAVAILABLE.
            conn.setInstanceFollowRedirects(false);
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Origin", root);
            conn.setRequestProperty("X-RSSI-Device-Id", deviceId);
            conn.setRequestProperty("User-Agent", "RSSISurvey-Android-NumberAuth/1");
            // Only a well-formed remembered-device cookie is forwarded; when none qualifies, the
            // header is sent empty.
            conn.setRequestProperty("Cookie", extractRememberedCookie(existingCookieHeader));
            byte[] body = new JSONObject().put("mode", "login").put("token", token).toString().getBytes(StandardCharsets.UTF_8);
            conn.setFixedLengthStreamingMode(body.length);
            if (cancelled) return resultOf(AuthStatus.CANCELLED);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int code = conn.getResponseCode();
            if (cancelled) return resultOf(AuthStatus.CANCELLED);
            if (code != 200) return resultOf(code >= 400 && code < 500 ? AuthStatus.REJECTED : AuthStatus.UNAVAILABLE);
            // The declared length is checked first, and the loop still counts bytes, because a
            // reply may omit Content-Length (-1) or send more than it announces.
            if (conn.getContentLengthLong() > 16384) return resultOf(AuthStatus.UNAVAILABLE);
            ByteArrayOutputStream responseBytes = new ByteArrayOutputStream();
            try (InputStream responseStream = conn.getInputStream()) {
                byte[] chunk = new byte[1024];
                int read;
                while ((read = responseStream.read(chunk)) != -1) {
                    if (cancelled) return resultOf(AuthStatus.CANCELLED);
                    if (responseBytes.size() + read > 16384) return resultOf(AuthStatus.UNAVAILABLE);
                    responseBytes.write(chunk, 0, read);
                }
            }
            JSONObject response = new JSONObject(responseBytes.toString("UTF-8"));
            // Only a JSON boolean true continues; a missing ok or the string "true" is REJECTED.
            if (!Boolean.TRUE.equals(response.opt("ok"))) return resultOf(AuthStatus.REJECTED);
            Object setupToken = response.opt("setupToken");
            // An absent setupToken or a JSON null selects the login path; a number, an object or
            // an empty string is REJECTED.
            if (setupToken != null && setupToken != JSONObject.NULL && (!(setupToken instanceof String) || ((String) setupToken).isEmpty())) return resultOf(AuthStatus.REJECTED);
            String value = setupToken instanceof String ? (String) setupToken : "";
            if (!value.isEmpty()) {
                if (value.length() > 4096 || !value.matches("[A-Za-z0-9._~-]+")) return resultOf(AuthStatus.REJECTED);
                if (cancelled) return resultOf(AuthStatus.CANCELLED);
                return new AuthResult(AuthStatus.SUCCESS, value, Collections.emptyList());
            }
            // The login path needs a non-blank username string and a coverage_session cookie among
            // the filtered headers; an invalid Set-Cookie throws and the catch reports it as
            // UNAVAILABLE.
            if (!(response.opt("username") instanceof String) || response.getString("username").trim().isEmpty()) return resultOf(AuthStatus.REJECTED);
            List<String> cookies = filterSessionCookies(conn.getHeaderFields(), base);
            if (cookies.stream().noneMatch(cookie -> cookie.startsWith("coverage_session="))) return resultOf(AuthStatus.REJECTED);
            if (cancelled) return resultOf(AuthStatus.CANCELLED);
            return new AuthResult(AuthStatus.SUCCESS, "", cookies, response.getString("username"));
        } catch (Exception e) {
            // Any exception, malformed JSON included, becomes UNAVAILABLE unless cancel was
            // requested, in which case the failure caused by the disconnect is reported as
            // CANCELLED.
            return resultOf(cancelled ? AuthStatus.CANCELLED : AuthStatus.UNAVAILABLE);
        } finally {
            // Clearing the shared field means a later cancel finds no connection to disconnect.
            this.connection = null;
            if (conn != null) conn.disconnect();
        }
    }
}
