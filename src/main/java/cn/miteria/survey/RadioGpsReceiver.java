/*
 * Polls a radio for its GPS position over UDP on a background thread and passes each outcome to a
 * listener as a status-tagged Report. start launches runLoop, which reruns receiveLoop three
 * seconds after each time it returns, until close clears running. While the listener reports a
 * connection, receiveLoop sends a numbered request every five seconds and accepts only the reply
 * that matches the outstanding number. Unanswered requests, undecodable replies, lost connections
 * and socket failures are each reported with their own status.
 */
package cn.miteria.survey;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public final class RadioGpsReceiver implements AutoCloseable {
    /**
     * Destination port on the radio; replies are accepted only from this port.
     */
    static final int PORT = 4001;
    private static final int LISTEN_PORT = 4001;
    private static final int POLL_MS = 5000;
    public interface Listener { boolean isConnected(); void onReport(Report report); }
    /**
     * timestampMs comes from elapsedRealtime at construction, so report age is measured from when
     * the Report was created, not from the fix's own time.
     */
    public static final class Report { public final LrrpDecoder.LrrpReport fix; public final String status; public final long timestampMs; public Report(LrrpDecoder.LrrpReport fix,String status){this.fix=fix;this.status=status;timestampMs=SystemClock.elapsedRealtime();}}

    public final Context context;
    public final String host;
    public final Listener listener;
    /**
     * Volatile so that close, called on another thread, stops both loops.
     */
    public volatile boolean running = true;
    public volatile DatagramSocket socket;
    public Thread thread;

    public RadioGpsReceiver(Context context,String host,Listener listener){this.context=context;this.host=host;this.listener=listener;}

    public void start(){
        thread = new Thread(() -> runLoop(), "radio-gps");
        thread.start();
    }

    public final void runLoop(){
        // A three-second pause separates retries, and close interrupts that sleep.
        while (running) { receiveLoop(); if (running) try { Thread.sleep(3000); } catch (InterruptedException ignored) {} }
    }

    /**
     * Closing the socket makes a blocked receive throw, which ends receiveLoop promptly; the
     * interrupt wakes any sleep.
     */
    @Override public void close(){running=false;if(socket!=null)socket.close();if(thread!=null)thread.interrupt();}

    private void receiveLoop(){
        try{
            InetAddress remote = InetAddress.getByName(host);
            // Created unbound so that options can be set before binding.
            socket = new DatagramSocket(null);
            socket.setReuseAddress(false);
            socket.bind(new InetSocketAddress(LISTEN_PORT));
            // Bind to the first Wi-Fi network, if any
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // If no Wi-Fi network is found, the socket stays on the default route.
            for (Network network : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    network.bindSocket(socket);
                    break;
                }
            }
            // The one-second receive timeout keeps the loop checking the connection state and the
            // poll schedule.
            socket.setSoTimeout(1000);
            long nextSendAt = 0;
            long pendingId = -1;
            long requestId = 0;
            boolean waitingConnection = false;
            while (running) {
                // While disconnected, one disconnected report is sent per loss and the outstanding
                // request is dropped; nextSendAt of 0 makes a poll go out as soon as the
                // connection returns.
                if (!listener.isConnected()) {
                    if (waitingConnection) {
                        waitingConnection = false;
                        pendingId = -1;
                        listener.onReport(new Report(null, "disconnected"));
                    }
                    Thread.sleep(300);
                    nextSendAt = 0;
                    continue;
                }
                waitingConnection = true;
                long now = SystemClock.elapsedRealtime();
                if (now >= nextSendAt) {
                    // A request still pending when the next poll is due counts as unanswered.
                    if (pendingId != -1) listener.onReport(new Report(null, "no_response"));
                    // Request ids stay within 32 bits, wrapping from 4294967295 to 0.
                    requestId = (requestId + 1) & 0xFFFFFFFFL;
                    pendingId = requestId;
                    byte[] request = LrrpDecoder.encode(requestId);
                    socket.send(new DatagramPacket(request, request.length, remote, PORT));
                    nextSendAt = now + POLL_MS;
                }
                byte[] buffer = new byte[1024];
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                    // Packets from any other address or port are skipped without changing the
                    // schedule.
                    if (!packet.getAddress().equals(remote) || packet.getPort() != PORT) continue;
                    LrrpDecoder.LrrpReport report = LrrpDecoder.parse(Arrays.copyOf(buffer, packet.getLength()));
                    // Late replies to earlier requests are dropped.
                    if (report.requestId != pendingId) continue;
                    // Clearing pendingId before reporting stops the next poll from also reporting
                    // no_response.
                    pendingId = -1; listener.onReport(new Report(report, report.latitude == null ? "no_fix" : "valid"));
                } catch (SocketTimeoutException expired) {
                    // Nothing received yet; the pending request stays open until the next poll
                } catch (IllegalArgumentException ignored) { listener.onReport(new Report(null, "decode_error")); }
            }
        } catch (Exception ignored) { if (running) listener.onReport(new Report(null, "unavailable")); }
        finally { if (socket != null) socket.close(); }
    }
}
