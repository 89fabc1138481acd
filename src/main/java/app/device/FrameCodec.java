/*
 * Packs and inspects device frames: buildFrame writes a big-endian header plus payload, the hex
 * helpers format bytes for logs and decoded maps, and encipher transforms one 8-byte block with
 * wrapping 32-bit arithmetic.
 */
package app.device;

import java.nio.ByteBuffer;

public abstract class FrameCodec {

    /**
     * The 14-byte header holds a length word (total minus 2), opcode, status, sequence,
     * destination id, source id, transaction id and payload length. For example, a 4-byte payload
     * gives 18 bytes with a first word of 16. Each value keeps only its low 8 or 16 bits.
     */
    public static byte[] buildFrame(int opcode, int destinationId, int sourceId, byte[] payload, int status, int sequence, int transactionId) {
        // ByteBuffer writes big-endian by default, so every word goes out high byte first.
        ByteBuffer frame = ByteBuffer.allocate(payload.length + 14);
        frame.putShort((short) (frame.capacity() - 2))
                .putShort((short) opcode)
                .put((byte) status)
                .put((byte) sequence)
                .putShort((short) destinationId)
                .putShort((short) sourceId)
                .putShort((short) transactionId)
                .putShort((short) payload.length)
                .put(payload);
        return frame.array();
    }

    /**
     * Shows at most 64 bytes as 128 hex digits, with an ellipsis when the input is longer.
     */
    public static String toHexPreview(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < Math.min(data.length, 64); index++)
            builder.append(String.format("%02x", data[index] & 255));
        if (data.length > 64) builder.append("…");
        return builder.toString();
    }

    public static String toHex(byte[] data) {
        StringBuilder builder = new StringBuilder();
        for (byte sourceByte : data)
            builder.append(String.format("%02x", sourceByte & 255));
        return builder.toString();
    }

    /**
     * The first byte is negated and the second adds a positive fraction, so bytes 05 80 give -5 +
     * 0.5 = -4.5; two zero bytes mean no value.
     */
    public static Double decodeSignedFixed(byte[] data) {
        if (data.length < 2 || (data[0] == 0 && data[1] == 0)) return null;
        double value = -(data[0] & 255) + ((data[1] & 255) / 256.0);
        return Math.round(value * 100.0) / 100.0;
    }

    // 32-round TEA-style encipherment of one 8-byte block
    public static byte[] encipher(byte[] payload, long[] keys, long delta, long sumSeed) {
        if (payload.length != 8 || keys.length != 4)
            throw new IllegalArgumentException("Invalid authentication configuration");
        // Keeping each word in the unsigned 32-bit range means the int casts below keep every bit.
        for (long value : keys)
            if (value < 0 || value > 4294967295L) throw new IllegalArgumentException("Invalid key word");
        if (delta < 0 || delta > 4294967295L || sumSeed < 0 || sumSeed > 4294967295L)
            throw new IllegalArgumentException("Invalid authentication value");
        ByteBuffer input = ByteBuffer.wrap(payload);
        int first = input.getInt();
        int second = input.getInt();
        // Int addition wraps modulo 2^32 and >>> shifts in zeros, matching unsigned 32-bit
        // arithmetic.
        int sum = (int) sumSeed;
        for (int round = 0; round < 32; round++) {
            sum += (int) delta;
            first += ((second << 4) + (int) keys[0]) ^ (second + sum) ^ ((second >>> 5) + (int) keys[1]);
            second += ((first << 4) + (int) keys[2]) ^ (first + sum) ^ ((first >>> 5) + (int) keys[3]);
        }
        return ByteBuffer.allocate(8).putInt(first).putInt(second).array();
    }

    public static int readUint16BE(byte[] data, int offset) {
        // Big-endian: bytes 01 02 give 258.
        return ((data[offset] & 255) << 8) | (data[offset + 1] & 255);
    }
}
