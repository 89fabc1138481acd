/*
 * Reads one frame by taking a big-endian unsigned 16-bit length and rejecting lengths below 12. It
 * then fills a buffer that keeps the two length bytes in front of the payload. writeFrame sends a
 * whole frame and flushes it.
 */
package app.device;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.function.Consumer;

/** Frames on the Bluetooth serial link: the same length-prefixed frames as Wi-Fi, one per write. */
public abstract class XnlFrameCodec {
    public static byte[] readFrame(DataInputStream input, Consumer<String> log) throws IOException {
        int payloadSize = input.readUnsignedShort();
        if (payloadSize < 12) {
            log.accept("bad frame length " + payloadSize);
            throw new IOException("蓝牙数据长度错误");
        }
        byte[] frame = new byte[payloadSize + 2];
        frame[0] = (byte) (payloadSize >> 8); frame[1] = (byte) payloadSize;
        input.readFully(frame, 2, payloadSize);
        return frame;
    }

    public static void writeFrame(DataOutputStream output, byte[] frame) throws IOException {
        output.write(frame);
        output.flush();
    }
}
