package device;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Clone reads of zone and channel aliases. A request is 0x010A, a data type and the index
 * words; the 0x810A reply holds the status, echoes the type and index, then a length word and
 * UTF-16BE text. Radios take the zone index in one of two layouts, tried in turn.
 */
public abstract class ZoneDisplay {
    static final int ZONE_ALIAS = 0x000F, CHANNEL_ALIAS = 0x0010;

    public static int modeCount() {
        return 2;
    }

    // Layout 0 gives the zone as one word; layout 1 as a zero word then the zone.
    public static byte[] buildModeRequest(Integer zoneId, int mode) {
        return request(ZONE_ALIAS, mode == 0 ? new int[]{zoneId} : new int[]{0, zoneId});
    }

    public static byte[] buildSetRequest(Integer zoneId, Integer channelId) {
        return request(CHANNEL_ALIAS, new int[]{zoneId, channelId});
    }

    public static boolean matchesMode(byte[] payload, Integer zoneId, int mode) {
        return echoes(payload, buildModeRequest(zoneId, mode));
    }

    public static String parseLongString(byte[] payload, Integer zoneId, int mode) {
        return text(payload, buildModeRequest(zoneId, mode));
    }

    public static String parseShortString(byte[] payload, Integer zoneId, Integer channelId) {
        return text(payload, buildSetRequest(zoneId, channelId));
    }

    static byte[] request(int type, int[] index) {
        ByteBuffer buffer = ByteBuffer.allocate(4 + index.length * 2).putShort((short) 0x010A).putShort((short) type);
        for (int word : index) buffer.putShort((short) word);
        return buffer.array();
    }

    static boolean echoes(byte[] payload, byte[] request) {
        int length = request.length - 2;
        return payload.length >= 3 + length
                && Arrays.equals(Arrays.copyOfRange(payload, 3, 3 + length), Arrays.copyOfRange(request, 2, request.length));
    }

    // Null unless the reply echoes this request with status 0 and holds the whole text.
    static String text(byte[] payload, byte[] request) {
        int at = 1 + request.length;
        if (!echoes(payload, request) || payload[2] != 0 || payload.length < at + 2) return null;
        int size = ((payload[at] & 0xFF) << 8) | (payload[at + 1] & 0xFF);
        if (payload.length < at + 2 + size) return null;
        return new String(payload, at + 2, size, StandardCharsets.UTF_16BE).replace("\u0000", "").trim();
    }
}
