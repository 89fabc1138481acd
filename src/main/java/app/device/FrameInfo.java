package app.device;

/**
 * Call-control broadcast (0xB41E): call type at 2, state at 3, then the source address as
 * type, length and bytes, then the target (group) address in the same form.
 */
public class FrameInfo {
    public boolean matched;
    public Integer sourceId;
    public Integer targetId;

    // Gives null for a payload too short to hold the call state.
    public static FrameInfo parse(byte[] payload, int radioId) {
        if (payload == null || payload.length < 4) return null;
        FrameInfo info = new FrameInfo();
        int offset = 4;
        info.sourceId = readAddress(payload, offset);
        if (info.sourceId != null) offset += 2 + (payload[offset + 1] & 0xFF);
        info.targetId = readAddress(payload, offset);
        int state = payload[3] & 0xFF;
        // A call is being received while its state is active and it does not come from this radio.
        info.matched = (state == 1 || state == 2) && (info.sourceId == null || info.sourceId != radioId);
        return info;
    }

    private static Integer readAddress(byte[] payload, int offset) {
        if (offset + 2 > payload.length) return null;
        int length = payload[offset + 1] & 0xFF;
        if (length < 1 || length > 4 || offset + 2 + length > payload.length) return null;
        int value = 0;
        for (int i = 0; i < length; i++) value = (value << 8) | (payload[offset + 2 + i] & 0xFF);
        return value;
    }
}
