/*
 * Decides, without I/O, which URLs belong to the app's origin, whether two cookie headers describe
 * the same session, and how a navigation should be handled. isSameOrigin is the base check:
 * parseUri must accept both URLs, and scheme, host and effective port must match. The page
 * predicates compare decoded paths exactly against fixed lists. classifyNavigation chains these
 * checks in a set order, and loginScript builds JavaScript that tags login requests with a device
 * ID.
 */
package cn.miteria.survey;

import java.net.URI;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/** Pure origin, session, and route-classification policy. */
public abstract class NavigationPolicy {

    public enum NavigationAction {SUBFRAME, BLOCK, ACCOUNT, LOGOUT, HANDOFF}

    /**
     * Null means unusable: unparseable, no host (relative or opaque), or carrying user info.
     */
    public static URI parseUri(String value) {
        try {
            URI uri = new URI(value);
            return uri.getHost() == null || uri.getUserInfo() != null ? null : uri;
        } catch (Exception ignored) {
            return null;
        }
    }

    public static boolean isSameOrigin(String origin, String target) {
        URI originUri = parseUri(origin);
        URI targetUri = parseUri(target);
        // Only the origin's scheme must be http or https; the target must match it, ignoring case.
        if (originUri == null || targetUri == null
                || (!"https".equalsIgnoreCase(originUri.getScheme()) && !"http".equalsIgnoreCase(originUri.getScheme())) || !originUri.getScheme().equalsIgnoreCase(targetUri.getScheme())
                || !originUri.getHost().equalsIgnoreCase(targetUri.getHost())) {
            return false;
        }
        return effectivePort(originUri) == effectivePort(targetUri);
    }

    public static int effectivePort(URI value) {
        if (value.getPort() >= 0) return value.getPort();
        return "https".equalsIgnoreCase(value.getScheme()) ? 443 : 80;
    }

    /**
     * Only three cookie names are kept; a null header gives an empty map, and the TreeMap makes
     * equality independent of cookie order.
     */
    public static Map<String, String> parseCookies(String header) {
        TreeMap<String, String> result = new TreeMap<>();
        if (header == null) return result;
        for (String pair : header.split(";")) {
            int separator = pair.indexOf('=');
            if (separator < 0) continue;
            String name = pair.substring(0, separator).trim();
            if (!(name.equals("coverage_session") || name.equals("coverage_device") || name.equals("rssi_device_id"))) continue;
            String value = pair.substring(separator + 1).trim();
            // Example: "coverage_session=a; coverage_session=b" returns null, as does an empty
            // value for a tracked name.
            if (value.isEmpty() || result.put(name, value) != null) return null;
        }
        return result;
    }

    public static boolean sameSession(String previous, String current) {
        Map<String, String> previousCookies = parseCookies(previous);
        Map<String, String> currentCookies = parseCookies(current);
        // Both headers must parse, the previous one must carry a session, and all three tracked
        // cookies must match, including being absent in both.
        return previousCookies != null && currentCookies != null && previousCookies.containsKey("coverage_session")
                && previousCookies.equals(currentCookies);
    }

    public static boolean isAuthPage(String origin, String value, boolean includeAccountPages) {
        if (!isSameOrigin(origin, value)) return false;
        // parseUri cannot return null here because isSameOrigin already accepted the URL. Matching
        // is exact, so "/login/" is not an auth page.
        String path = parseUri(value).getPath();
        return "/login".equals(path) || "/register".equals(path) || "/forgot-password".equals(path) || "/set-password".equals(path)
                || (includeAccountPages && ("/settings".equals(path) || "/account-settings".equals(path)));
    }

    public static boolean isAppPage(String origin, String value, boolean resourceUrl) {
        if (!isSameOrigin(origin, value)) return false;
        String path = parseUri(value).getPath();
        // API paths are allowed except auth and account endpoints; resource URLs also exclude
        // account subpaths and the invite settings path.
        if (path.startsWith("/api/")) {
            if (path.startsWith("/api/auth/") || "/api/account".equals(path) || "/api/account/context".equals(path)) return false;
            return !resourceUrl || !(path.startsWith("/api/account/") || "/api/admin/user-invite-settings".equals(path));
        }
        return "/".equals(path) || "/coverage-map".equals(path) || "/users".equals(path)
                || "/licenses".equals(path) || "/updates".equals(path) || "/downloads".equals(path)
                || "/account-license".equals(path) || "/events".equals(path) || "/maptile".equals(path) || path.startsWith("/maptile/")
                || "/export.csv".equals(path) || "/export.geojson".equals(path);
    }

    /**
     * Both values are emitted as quoted JSON strings, which are valid JavaScript literals. The
     * script returns false on a foreign page, and returns true without rewrapping fetch when
     * already installed for this ID. Only same-origin requests to /login or /api/auth/ get the
     * X-RSSI-Device-Id header; others pass through unchanged.
     */
    public static String loginScript(String origin, String deviceId) {
        String safeOrigin = JSONObject.quote(origin);
        String safeDevice = JSONObject.quote(deviceId);
        return "(()=>{const origin=new URL(" + safeOrigin + ").origin,id=" + safeDevice + ";"
                + "if(location.origin!==origin)return false;if(window.__rssiNativeLoginId===id)return true;"
                + "const original=window.fetch;window.fetch=function(input,init){"
                + "const url=new URL(input instanceof Request?input.url:input,location.href);"
                + "if(url.origin!==origin||!(url.pathname==='/login'||url.pathname.startsWith('/api/auth/')))"
                + "return original.call(this,input,init);"
                + "const options=Object.assign({},init||{}),headers=new Headers(options.headers||(input instanceof Request?input.headers:undefined));"
                + "headers.set('X-RSSI-Device-Id',id);options.headers=headers;return original.call(this,input,options);};"
                + "window.__rssiNativeLoginId=id;return true;})();";
    }

    /**
     * Order matters: subframes skip the origin check, and logout wins over auth pages. Being
     * authenticated widens ACCOUNT to the settings pages, and every other same-origin main-frame
     * URL is HANDOFF.
     */
    public static NavigationAction classifyNavigation(String origin, String value, boolean authenticated, boolean mainFrame) {
        if (!mainFrame) return NavigationAction.SUBFRAME;
        if (!isSameOrigin(origin, value)) return NavigationAction.BLOCK;
        if ("/logout".equals(parseUri(value).getPath())) return NavigationAction.LOGOUT;
        return isAuthPage(origin, value, authenticated) ? NavigationAction.ACCOUNT : NavigationAction.HANDOFF;
    }

}
