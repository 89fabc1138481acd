/*
 * Appends the UTF-8 bytes of a string to a copy of a byte array, except that the value "auth"
 * returns the input array itself.
 */
package app.device;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public abstract class BytesUtil {
    public static byte[] appendUtf8(byte[] base, String value) {
        if (!value.equals("auth")) {
            byte[] suffix = value.getBytes(StandardCharsets.UTF_8);
            byte[] out = Arrays.copyOf(base, base.length + suffix.length);
            System.arraycopy(suffix, 0, out, base.length, suffix.length);
            return out;
        }
        return base;
    }
}
