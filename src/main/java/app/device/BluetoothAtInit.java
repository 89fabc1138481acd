/*
 * Sends "AT" and a carriage return to the serial modem, then reads the reply byte by byte until it
 * holds "OK", throwing an IOException on end of stream or as soon as "ERROR" appears.
 */
package app.device;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/** Wakes the Bluetooth serial modem with "AT" and waits for its "OK" before frames flow. */
public abstract class BluetoothAtInit {
    public static void initModem(InputStream input, OutputStream output, Consumer<String> log) throws IOException {
        output.write("AT\r".getBytes(StandardCharsets.US_ASCII));
        output.flush();
        StringBuilder reply = new StringBuilder();
        while (reply.indexOf("OK") < 0) {
            int value = input.read();
            if (value < 0) throw new IOException("蓝牙模块无应答");
            reply.append((char) value);
            if (reply.indexOf("ERROR") >= 0) throw new IOException("蓝牙模块拒绝初始化");
        }
        while (input.available() > 0 && reply.charAt(reply.length() - 1) != '\n') reply.append((char) input.read());
        log.accept("modem ready: " + reply.toString().trim());
    }
}
