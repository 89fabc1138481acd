package app.device;

import java.nio.charset.StandardCharsets;

public abstract class DisplayFrames {
    public static byte[] regionFrame(int region) {
        if (region != 1 && region != 2) {
            throw new IllegalArgumentException("Unknown notice region");
        }
        return new byte[]{0x04, 0x01, 0x02, (byte) region};
    }

    public static byte[] defaultRegionFrame() {
        return new byte[]{0x04, 0x01, 0x02, 0x00};
    }

    public static boolean isNoticeFrame(byte[] frame) {
        return frame.length >= 3 && FrameCodec.readUint16BE(frame, 0) == 0x8401;
    }

    public static byte[] noticeFrame(int region, String message) {
        if (region != 1 && region != 2) {
            throw new IllegalArgumentException("Unknown notice region");
        }
        byte[] frame = displayTextFrame(0, message);
        frame[3] = (byte) region;
        frame[4] = (byte) region;
        return frame;
    }

    // Text is sent as null-terminated UCS-2 (UTF-16BE) after an 11-byte header.
    public static byte[] displayTextFrame(int format, String text) {
        if (format != 0) throw new IllegalArgumentException("Unknown display format");
        if (text == null || text.isEmpty() || text.length() > 140 || text.indexOf('\u0000') >= 0) {
            throw new IllegalArgumentException("Invalid display text");
        }
        for (int index = 0; index < text.length(); index++) {
            if (Character.isSurrogate(text.charAt(index))) {
                throw new IllegalArgumentException("UCS2 requires BMP characters");
            }
        }
        byte[] payload = text.concat("\u0000").getBytes(StandardCharsets.UTF_16BE);
        byte[] frame = new byte[11 + payload.length];
        frame[0] = 0x04; frame[1] = 0x01;
        frame[7] = 0x04; frame[8] = 0x01;
        frame[9] = (byte) (payload.length >> 8); frame[10] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 11, payload.length);
        return frame;
    }

    // The acknowledgement echoes the sent frame from byte 2 on, shifted by one byte.
    public static boolean matchesAck(byte[] body, byte[] sent) {
        if (body == null || sent == null || sent.length < 11 || body.length != sent.length + 1
                || !isNoticeFrame(body) || body[2] != 0 || body[3] != 0) return false;
        for (int index = 2; index < sent.length; index++) if (body[index + 1] != sent[index]) return false;
        return true;
    }

    public static boolean isPollReply(byte[] body) {
        return body != null && body.length >= 5 && FrameCodec.readUint16BE(body, 0) == 0x8409
                && body[2] == 0 && FrameCodec.readUint16BE(body, 3) == 3;
    }

    public static byte[] toneFrame(int format, boolean on) {
        if (format != 0) throw new IllegalArgumentException("Unknown tone format");
        byte[] frame = new byte[12];
        frame[0] = 0x04; frame[1] = 0x09; frame[2] = (byte) (on ? 1 : 0);
        frame[4] = 0x03;
        return frame;
    }
}
