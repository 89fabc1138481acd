/* Stand-in for a radio (a device that cannot be had here). It listens on TCP (port 8002 by default)
 * and speaks the link frames StationSession reads: it announces itself (type 2), answers the key
 * request with a random challenge (type 5), checks the reply with the same authentication
 * configuration the licence gives the app, and reports success or failure (type 7). Data frames
 * (type 11) are acknowledged (type 12). With a position it also answers location requests on UDP
 * port 4001 (LRRP) with that fix; the app listens on the same port, so that part needs its own
 * network namespace or host. Run: java ... radio.RadioStandIn <auth-config.json> [port [lat lon]]. */
package radio;

import app.device.AuthConfigParser;
import app.device.FrameCodec;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RadioStandIn implements Closeable {
    static final int MASTER_ID = 0x0010, RADIO_SOURCE_ID = 0x0101;
    final long[] key = new long[4];
    final long delta, initialSum;
    final ServerSocket server;
    java.net.DatagramSocket lrrp;
    // What each link did, in order: "announce", "challenge", "authenticated" or "refused", "data <hex>".
    public final List<String> events = new CopyOnWriteArrayList<>();

    public RadioStandIn(String authConfiguration, int port) throws Exception {
        JSONObject config = AuthConfigParser.parseAuthConfig(authConfiguration);
        JSONArray words = config.getJSONArray("key");
        for (int i = 0; i < 4; i++) key[i] = Long.decode(words.get(i).toString());
        delta = Long.decode(config.get("delta").toString());
        initialSum = config.has("initialSum") ? Long.decode(config.get("initialSum").toString()) : 0;
        server = new ServerSocket(port, 4, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::acceptLoop, "radio-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() { return server.getLocalPort(); }

    void acceptLoop() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                serve(new DataInputStream(socket.getInputStream()), socket.getOutputStream());
            } catch (IOException ignored) {
                // The link ended; wait for the next one.
            }
        }
    }

    void serve(DataInputStream input, OutputStream output) throws IOException {
        byte[] challenge = new byte[8];
        output.write(FrameCodec.buildFrame(2, 0, MASTER_ID, new byte[0], 0, 0, 0));
        events.add("announce");
        while (true) {
            int size = input.readUnsignedShort();
            byte[] frame = new byte[size + 2];
            frame[0] = (byte) (size >> 8); frame[1] = (byte) size;
            input.readFully(frame, 2, size);
            byte[] payload = Arrays.copyOfRange(frame, 14, frame.length);
            int type = FrameCodec.readUint16BE(frame, 2);
            if (type == 4) {
                new SecureRandom().nextBytes(challenge);
                byte[] body = new byte[10];
                body[1] = 0x7F;
                System.arraycopy(challenge, 0, body, 2, 8);
                output.write(FrameCodec.buildFrame(5, 0, MASTER_ID, body, 0, 0, 0));
                events.add("challenge");
            } else if (type == 6) {
                boolean accepted = payload.length == 12
                        && Arrays.equals(Arrays.copyOfRange(payload, 4, 12), FrameCodec.encipher(challenge, key, delta, initialSum));
                output.write(FrameCodec.buildFrame(7, 0, MASTER_ID,
                        accepted ? new byte[]{1, 0x21, (byte) (RADIO_SOURCE_ID >> 8), (byte) RADIO_SOURCE_ID} : new byte[]{0, 0, 0, 0}, 0, 0, 0));
                events.add(accepted ? "authenticated" : "refused");
                if (!accepted) return;
            } else if (type == 11) {
                events.add("data " + FrameCodec.toHex(payload));
                output.write(FrameCodec.buildFrame(12, FrameCodec.readUint16BE(frame, 8), MASTER_ID, new byte[0], 0, frame[5], FrameCodec.readUint16BE(frame, 10)));
            }
            output.flush();
        }
    }

    // Answers each location request with the given fix, its request id echoed.
    public void startLrrp(InetAddress address, double latitude, double longitude) throws IOException {
        lrrp = new java.net.DatagramSocket(new java.net.InetSocketAddress(address, 4001));
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[256];
            while (!lrrp.isClosed()) {
                try {
                    java.net.DatagramPacket request = new java.net.DatagramPacket(buffer, buffer.length);
                    lrrp.receive(request);
                    if (request.getLength() < 8 || buffer[2] != 0x22) continue;
                    int idLength = buffer[3];
                    java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
                    body.write(0x22); body.write(idLength); body.write(buffer, 4, idLength);
                    body.write(0x66);
                    body.write(java.nio.ByteBuffer.allocate(8).putInt((int) Math.round(latitude * 0xFFFF_FFFFL / 180.0))
                            .putInt((int) Math.round(longitude * 0xFFFF_FFFFL / 360.0)).array());
                    byte[] reply = new byte[body.size() + 2];
                    reply[0] = 0x07; reply[1] = (byte) body.size();
                    System.arraycopy(body.toByteArray(), 0, reply, 2, body.size());
                    lrrp.send(new java.net.DatagramPacket(reply, reply.length, request.getSocketAddress()));
                    events.add("location");
                } catch (IOException ignored) {
                    // Closed, or one bad datagram.
                }
            }
        }, "lrrp-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    @Override public void close() throws IOException { server.close(); if (lrrp != null) lrrp.close(); }

    public static void main(String[] args) throws Exception {
        RadioStandIn radio = new RadioStandIn(new String(Files.readAllBytes(Paths.get(args[0])), "UTF-8"),
                args.length > 1 ? Integer.parseInt(args[1]) : 8002);
        if (args.length > 3) radio.startLrrp(InetAddress.getLoopbackAddress(), Double.parseDouble(args[2]), Double.parseDouble(args[3]));
        System.out.println("radio stand-in on 127.0.0.1:" + radio.port());
        Thread.currentThread().join();
    }
}
