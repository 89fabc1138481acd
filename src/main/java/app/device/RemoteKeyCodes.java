/*
 * Maps key names to one-byte codes and builds fixed-layout frames from them: key presses, and
 * volume commands with their replies. Responses are matched by a two-byte type and then a payload
 * byte at a position that depends on the type.
 */
package app.device;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Builds and parses remote-control key and volume payloads. */
public abstract class RemoteKeyCodes {
  public static final Map<String, Integer> KEY_CODES;

  static {
    // LinkedHashMap keeps the keys in the order they are listed here.
    Map<String, Integer> codes = new LinkedHashMap<>();
    String[] names = {
        "left", "right", "up", "down", "menu", "back", "ok",
        "p1", "p2", "p3", "p4", "side1", "side2", "side3", "top",
        "1", "2", "3", "4", "5", "6", "7", "8", "9", "0",
        "*", "#"
    };
    // Each value pairs with the name at the same index, so both arrays must stay the same length.
    int[] values = {
        0x80, 0x82, 0x87, 0x88, 0x8B, 0x81, 0x55,
        0xA0, 0xA1, 0xA2, 0xA3, 0x60, 0x61, 0x62, 0x94,
        0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39,
        0x3A, 0x3B
    };
    for (int index = 0; index < names.length; index += 1) {
      codes.put(names[index], values[index]);
    }
    KEY_CODES = Collections.unmodifiableMap(codes);
  }

  public static byte[] buildKeyPress(String key, boolean pressed) {
    Integer code = KEY_CODES.get(key);
    if (code == null) throw new IllegalArgumentException("未知按键");
    // Nine-byte frame; the key code is at index 5 and the pressed flag, 1 or 0, at index 6.
    return new byte[] {
        (byte) 0xB4, 0x05, 0x00,
        0x00,
        0x00,
        code.byteValue(), (byte) (pressed ? 1 : 0),
        0x00, 0x03
    };
  }

  public static boolean matchesResponse(byte[] response, int code, int payload) {
    if (response.length < 3) return false;
    // The type is the first two bytes read big-endian; for example, bytes 84 06 give 0x8406.
    int type = ((response[0] & 0xFF) << 8) | (response[1] & 0xFF);
    if (type != code) return false;
    // A nonzero third byte counts as a match without checking the payload.
    if (response[2] != 0) return true;
    if (code == 0x8406) {
      // For 0x8406, the bytes 00 01 must come before the payload, so 84 06 00 00 01 80 matches
      // payload 0x80.
      return response.length >= 6 && response[3] == 0
          && response[4] == 1 && (response[5] & 0xFF) == payload;
    }
    return response.length >= 4 && (response[3] & 0xFF) == payload;
  }

  public static byte[] buildVolumeCommand(int action) {
    // Only the three action bytes 0x01, 0x02 and 0x80 are accepted.
    if (action != 0x01 && action != 0x02 && action != 0x80) {
      throw new IllegalArgumentException("音量功能无效");
    }
    return new byte[] { 0x04, 0x06, 0x00, 0x01, (byte) action };
  }

  public static int parseVolumeReply(byte[] response) {
    if (response.length < 7
        || (response[0] & 0xFF) != 0x84 || response[1] != 0x06
        || response[2] != 0x00 || response[3] != 0x00
        || response[4] != 0x01 || (response[5] & 0xFF) != 0x80) {
      throw new IllegalArgumentException("音量回复无效");
    }
    // The seventh byte is returned unsigned, so the result is in the range 0–255.
    return response[6] & 0xFF;
  }
}
