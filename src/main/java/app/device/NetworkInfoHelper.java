/*
 * Gathers network details into JSON objects. collectNetworkInfo records a configured host string,
 * the capture time, the active network's transport, interface, up to eight addresses and DNS
 * servers, the default gateway and, when associated with Wi-Fi, SSID, BSSID, RSSI, link speed and
 * frequency. addPublicIp adds to a JSON object the caller passes in, looking up the public address
 * with a blocking HTTPS call to ipify. Each method records what it can and marks failure in status
 * fields instead of throwing.
 */
package app.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 基于 ConnectivityManager / WifiManager 的网络信息采集器。
 * 采集：活跃传输/IP/网关/DNS/WiFi SSID/RSSI；另可经 ipify 查询公网 IP。
 */
public abstract class NetworkInfoHelper {

    /**
     * 通过 HTTPS + JSON 查询公网 IP（ipify.org 单点源）。
     * 失败时写入 publicIpStatus="unavailable"，不中断已采集的数据。
     */
    public static void addPublicIp(JSONObject out) {
        // Declared outside the try so the finally block can disconnect it on every path.
        HttpURLConnection c = null;
        try {
            c = (HttpURLConnection) new URL("https://api64.ipify.org?format=json").openConnection();
            c.setConnectTimeout(2500);
            c.setReadTimeout(2500);
            // Redirects are not followed, so a 3xx answer reaches the status check and is treated
            // as failure.
            c.setInstanceFollowRedirects(false);
            // A bare Exception is thrown only to jump to the catch block, which records
            // "unavailable".
            if (c.getResponseCode() != 200) throw new Exception();
            // 手动限制 1KB
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream is = c.getInputStream()) {
                // The size is checked after each 128-byte chunk, so reading stops as soon as the
                // body passes 1024 bytes; at most 1151 bytes are buffered before it gives up.
                byte[] buf = new byte[128];
                int len;
                while ((len = is.read(buf)) != -1) {
                    body.write(buf, 0, len);
                    if (body.size() > 1024) throw new Exception();
                }
            }
            // A non-JSON body or a missing "ip" field throws JSONException, which the catch turns
            // into "unavailable".
            String ip = new JSONObject(body.toString("UTF-8")).getString("ip");
            // Only hex digits, colons and dots of length 3 to 64 pass, the character set of IPv4
            // and IPv6 literals, before the value is parsed as an address.
            if (!ip.matches("[0-9a-fA-F:.]{3,64}")) throw new Exception();
            // 拒绝本地、回环、私有及链路本地地址。
            InetAddress addr = InetAddress.getByName(ip);
            // For IPv4, isSiteLocalAddress covers 10/8, 172.16/12 and 192.168/16, so a private
            // address returned by the service is rejected as a public one.
            if (addr.isAnyLocalAddress() || addr.isLoopbackAddress() || addr.isSiteLocalAddress() || addr.isLinkLocalAddress())
                throw new Exception();
            // All three keys are written only after every check passes; on failure none of
            // publicIp or publicIpSource is added.
            out.put("publicIp", ip);
            out.put("publicIpSource", "ipify");
            out.put("publicIpStatus", "detected");
        } catch (Exception e) {
            // JSONObject.put declares JSONException, hence the nested try; keys the caller already
            // put in out stay untouched.
            try { out.put("publicIpStatus", "unavailable"); } catch (Exception ignored) {}
        } finally {
            if (c != null) c.disconnect();
        }
    }

    public static JSONObject collectNetworkInfo(Context context) throws JSONException {
        JSONObject out = new JSONObject();
        // radioIp is the "host" value from the private "config" preferences, or a fixed default
        // address when that key is unset.
        out.put("radioIp", context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("host", "192.168.1.101"));
        out.put("capturedAtMs", System.currentTimeMillis());
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
        // The first match in the order wifi, cellular, ethernet, vpn wins, so a network with
        // several transports reports the earliest; no active network or no capabilities gives
        // "offline".
        out.put("transport", caps == null ? "offline" : caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi" : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular" : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" : caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ? "vpn" : "other");
        JSONArray addresses = new JSONArray(), dnsServers = new JSONArray();
        LinkProperties lp = network == null ? null : cm.getLinkProperties(network);
        if (lp != null) {
            out.put("interface", lp.getInterfaceName());
            // Each list is capped at eight entries; the loop still walks the rest but adds nothing
            // more.
            for (LinkAddress link : lp.getLinkAddresses()) if (addresses.length() < 8) addresses.put(link.getAddress().getHostAddress());
            for (InetAddress dns : lp.getDnsServers()) if (dnsServers.length() < 8) dnsServers.put(dns.getHostAddress());
            // Only the first default route that has a gateway is used; without one the gateway key
            // is omitted.
            for (RouteInfo route : lp.getRoutes()) if (route.isDefaultRoute() && route.getGateway() != null) {
                out.put("gateway", route.getGateway().getHostAddress());
                break;
            }
        }
        // Both arrays are always present, empty when there is no active network or link
        // properties.
        out.put("ipAddresses", addresses);
        out.put("dnsServers", dnsServers);
        // A SecurityException from the Wi-Fi calls is swallowed; Wi-Fi keys already added before
        // it remain in the result.
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            out.put("wifiEnabled", wm.isWifiEnabled());
            WifiInfo info = wm.getConnectionInfo();
            // A network id of -1 means no Wi-Fi association, so only wifiEnabled is reported.
            if (info != null && info.getNetworkId() != -1) {
                String ssid = info.getSSID(), bssid = info.getBSSID();
                // WifiInfo wraps UTF-8 SSIDs in double quotes, which are stripped here, so
                // "\"Home\"" becomes Home; the "<unknown ssid>" placeholder is left out.
                if (ssid != null && !"<unknown ssid>".equals(ssid)) out.put("ssid", ssid.startsWith("\"") && ssid.endsWith("\"") ? ssid.substring(1, ssid.length() - 1) : ssid);
                // The all-zero-style placeholder BSSID is what the platform returns when the real
                // value is withheld, so it is skipped.
                if (bssid != null && !"02:00:00:00:00:00".equals(bssid)) out.put("bssid", bssid);
                out.put("wifiRssiDbm", info.getRssi());
                out.put("wifiLinkMbps", info.getLinkSpeed());
                out.put("wifiFrequencyMhz", info.getFrequency());
            }
        } catch (SecurityException ignored) {}
        return out;
    }
}
