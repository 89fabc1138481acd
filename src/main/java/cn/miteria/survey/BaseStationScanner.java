/*
 * Finds radios on the Wi-Fi network the device is on and reads each one's ID. scanNetwork takes
 * the first Wi-Fi network and builds an ordered, de-duplicated candidate list: the preferred
 * address, the IPv4 gateways, then every host address of the local subnet. It probes all
 * candidates in parallel with isHostReachable, then calls readStationId one responder at a time.
 * readStationId opens a StationSession and blocks until its listener reports an ID or the time
 * limits run out, and progress text reaches the caller through ScanListener.
 */
package cn.miteria.survey;

import app.device.DeviceAddress;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;

import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** 对讲机网络扫描与 ID 读取。 */
public abstract class BaseStationScanner {

    /**
     * One scan result; id is null when no key was given, or when no positive ID arrived in time.
     */
    public static final class ScannedStation {
        public final String address;
        public final Integer id; // 读取到的对讲机 ID（可空）

        public ScannedStation(String address, Integer id) {
            this.address = address;
            this.id = id;
        }
    }

    /**
     * scanNetwork calls this on the thread that started the scan, while readStationId forwards
     * session status through it only for Bluetooth targets.
     */
    public interface ScanListener {
        void onStatus(String text);
    }

    /** 从对端读取对讲机 ID，超时返回 null。 */
    public static Integer readStationId(final Context c, String target, String auth,
                                        final ScanListener scanListener) {
        // Without a key no session is opened at all.
        if (auth == null || auth.isEmpty()) return null;
        final CountDownLatch latch = new CountDownLatch(1);
        // One-element arrays let the anonymous listener hand results back to this thread; the
        // latch countdown after the write makes idHolder visible once await returns true.
        final int[] idHolder = {0};
        final boolean[] linked = {false};
        StationSession s = null;
        try {
            s = new StationSession(c, target, -1, auth, new StationSession.ConnectionListener() {
                public void onStatus(String st) { if (st != null && st.contains("")) linked[0] = true; if (DeviceAddress.isBtAddress(target) && scanListener != null) scanListener.onStatus(st); }
                public void onRadioIdentified(int id) { idHolder[0] = id; latch.countDown(); }
                public void onRssi(int r, Double v) {}
            });
            s.start();
            // The wait has two stages: 2 s, then a further 28 s for Bluetooth targets or 6 s
            // otherwise, so at most 30 s or 8 s in all.
            boolean got = latch.await(2, TimeUnit.SECONDS);
            if (!got && scanListener != null && linked[0]) scanListener.onStatus("对讲机已响应，正在等待返回 ID（对讲机正在通话时会稍慢）…");
            if (!got) got = latch.await(DeviceAddress.isBtAddress(target) ? 28 : 6, TimeUnit.SECONDS);
            return got && idHolder[0] > 0 ? idHolder[0] : null;
        } catch (Exception ignored) {
            return null;
        } finally {
            if (s != null) s.close();
        }
    }

    public static List<ScannedStation> scanNetwork(final Context context, String preferred, String authKey,
                                                    boolean includePreferredFirst,
                                                    final ScanListener listener) throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network wifi = null;
        // Only the first network that reports Wi-Fi transport is used.
        for (Network n : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                wifi = n;
                break;
            }
        }
        if (wifi == null) throw new Exception("");

        LinkProperties props = cm.getLinkProperties(wifi);
        Inet4Address local = null;
        int prefix = 24;
        if (props != null) {
            for (LinkAddress la : props.getLinkAddresses()) {
                if (la.getAddress() instanceof Inet4Address) {
                    local = (Inet4Address) la.getAddress();
                    prefix = la.getPrefixLength();
                    break;
                }
            }
        }
        if (local == null) throw new Exception("");

        String localIp = local.getHostAddress();
        // LinkedHashSet keeps insertion order and drops duplicates, so a gateway that also lies in
        // the subnet range keeps its earlier place.
        LinkedHashSet<String> ips = new LinkedHashSet<>();
        if (preferred != null && preferred.matches(""))
            ips.add(preferred);
        // props cannot be null here, because a non-null local address can only come from it.
        for (RouteInfo r : props.getRoutes()) {
            if (r.hasGateway() && r.getGateway() instanceof Inet4Address)
                ips.add(r.getGateway().getHostAddress());
        }

        byte[] b = local.getAddress();
        // The & 0xff stops bytes above 127 from sign-extending while the four octets are packed
        // big-endian.
        int localInt = ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
        int p = Math.min(32, Math.max(prefix, 24));
        int mask = p == 32 ? -1 : ~((1 << (32 - p)) - 1);
        int network = localInt & mask;
        int count = (1 << (32 - p));
        for (int i = 1; i < count - 1; i++) ips.add(ipToString(network + i));
        // The device's own address is dropped, so a preferred address equal to it also fails the
        // check below.
        ips.remove(localIp);

        // 优先连接上次使用的对讲机：快速核对通过后直接返回该设备，无需完整网络扫描。
        if (includePreferredFirst && preferred != null && ips.contains(preferred) && isHostReachable(wifi, preferred, 600)) {
            listener.onStatus("正在核对上次连接的对讲机…");
            // If no ID comes back, execution falls through to the full scan, which includes the
            // preferred address again.
            Integer prefId = readStationId(context, preferred, authKey, listener);
            if (prefId != null) {
                return Collections.singletonList(new ScannedStation(preferred, prefId));
            }
        }

        listener.onStatus("正在扫描同一网络的对讲机…");
        List<ScannedStation> result = new ArrayList<>();
        // With 48 threads, 254 candidates run in about six batches of at most 500 ms connect time
        // each.
        ExecutorService pool = Executors.newFixedThreadPool(48);
        List<String> candidates = new ArrayList<>(ips);
        List<Future<Boolean>> futures = new ArrayList<>();
        try {
            for (String ip : candidates) {
                // wifi is reassigned in the loop above, so it is copied to a local the lambda can
                // capture.
                Network net = wifi;
                futures.add(pool.submit(() -> isHostReachable(net, ip, 500)));
            }
            List<String> responding = new ArrayList<>();
            for (int i = 0; i < candidates.size(); i++) {
                try {
                    // Results are read in candidate order, and a probe that fails or exceeds 5 s
                    // counts as not responding.
                    if (futures.get(i).get(5, TimeUnit.SECONDS)) responding.add(candidates.get(i));
                } catch (Exception ignored) {
                }
            }
            // ID reads run one after another on the calling thread, each taking up to 8 s, or 30 s
            // for a Bluetooth target.
            for (String ip : responding) {
                listener.onStatus("发现设备，正在读取对讲机 ID…");
                result.add(new ScannedStation(ip, authKey == null || authKey.isEmpty() ? null
                        : readStationId(context, ip, authKey, listener)));
            }
        } finally {
            // shutdownNow interrupts any probes still running, including when an exception leaves
            // the loop early.
            pool.shutdownNow();
        }
        return result;
    }

    public static String ipToString(int ip) {
        return ((ip >>> 24) & 0xff) + "." + ((ip >>> 16) & 0xff) + "." + ((ip >>> 8) & 0xff) + "." + (ip & 0xff);
    }

    /** 仅当目标 IP 的 8002 端口可连接时返回 true。 */
    public static boolean isHostReachable(Network wifi, String ip, int timeout) {
        // bindSocket sends the probe over the given network, not the default route, and any
        // failure, including the bind, gives false.
        try (Socket s = new Socket()) {
            wifi.bindSocket(s);
            s.connect(new InetSocketAddress(ip, 8002), timeout);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

}
