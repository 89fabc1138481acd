/*
 * Turns frames whose first word begins with hex digit B into ordered maps of decoded fields.
 * decodeFrame records common fields, then switches on the opcode to a per-opcode parser; 0xB401
 * rows go to decodeDisplayRow, which reads the row text and splits it at escape sequences into
 * positioned, coloured chunks. Length and format checks throw IllegalArgumentException, which
 * decodeFrame catches and turns into an "error" entry. opcodeNames is filled by the static
 * initializer and supplies the "name" field.
 */
package app.device;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PacketDecoder {
    /**
     * Group 1 holds the semicolon-separated digits and group 2 the command letter, so ESC[2;5H
     * gives "2;5" and "H".
     */
    public static final Pattern ansiPattern = Pattern.compile("\\x1b\\[([0-9;]*)([A-Za-z])");

    /**
     * Keys are boxed Integers, so the int opcode passed to getOrDefault finds them after
     * autoboxing.
     */
    public static final Map opcodeNames = new HashMap();

    public static void requireLength(byte[] data, int required) {
        if (data.length < required) {
            throw new IllegalArgumentException("truncated payload");
        }
    }

    /**
     * Non-numbers, including the empty string, give 0; "70000" gives 65535 and "-3" gives 0.
     */
    public static int parseClamped(String value) {
        try {
            return Math.max(0, Math.min(65535, Integer.parseInt(value)));
        } catch (Exception exception) {
            return 0;
        }
    }

    /**
     * Returns null only when the first word's top four bits are not 0xB. Otherwise a map always
     * comes back. "decoded" becomes true only after a handled opcode parses fully, and a length
     * failure keeps the header fields and adds "error".
     */
    public static Map decodeFrame(byte[] data, int index) {
        // Only the top four bits are tested, so 0xB000 through 0xBFFF all pass.
        if (data == null || data.length < 2 || (readUint16(data, 0) & 0xF000) != 0xB000) {
            return null;
        }
        int opcode = readUint16(data, 0);
        Map result = new LinkedHashMap();
        result.put("opcode", String.format("0x%04X", opcode));
        result.put("name", opcodeNames.getOrDefault(opcode, "UNKNOWN"));
        result.put("bytes", data.length);
        // Time of decoding, in ISO-8601 UTC form.
        result.put("updated", Instant.now().toString());
        result.put("decoded", Boolean.FALSE);
        result.put("raw_hex", FrameCodec.toHexPreview(data));
        try {
            switch (opcode) {
                case 0xB400:
                    requireLength(data, 7);
                    result.put("version", readUint8(data, 2) + "." + readUint8(data, 3) + "." + readUint8(data, 4));
                    result.put("product", readUint8(data, 5));
                    result.put("init", readUint8(data, 6));
                    // Any init value other than 1 carries device type, status and an attribute
                    // list.
                    if (data[6] != 1) {
                        requireLength(data, 11);
                        int attributeCount = readUint8(data, 10);
                        // The count is in bytes and holds id/value pairs: a count of 4 needs at
                        // least 15 bytes and yields two attributes.
                        if ((attributeCount & 1) != 0 || attributeCount + 11 > data.length) {
                            throw new IllegalArgumentException("truncated attributes");
                        }
                        result.put("device_type", readUint8(data, 7));
                        result.put("status", readUint16(data, 8));
                        Map attributes = new LinkedHashMap();
                        for (int position = 11; position < attributeCount + 11; position += 2) {
                            attributes.put(String.valueOf(readUint8(data, position)), readUint8(data, position + 1));
                        }
                        result.put("attributes", attributes);
                    }
                    break;
                case 0xB401:
                    // Row validation errors propagate to the catch below like length errors.
                    result.put("row", decodeDisplayRow(data));
                    break;
                case 0xB406:
                    requireLength(data, 5);
                    // Unless bytes 2 and 3 are 0 and 1, the map returns without volume, with
                    // decoded false and no error.
                    if (data[2] != 0 || data[3] != 1) {
                        return result;
                    }
                    result.put("volume", readUint8(data, 4));
                    break;
                case 0xB408:
                    requireLength(data, 4);
                    result.put("power_level", readUint16(data, 2));
                    break;
                case 0xB40D:
                    requireLength(data, 6);
                    result.put("zone", readUint16(data, 2));
                    result.put("channel", readUint16(data, 4));
                    break;
                case 0xB415:
                    requireLength(data, 4);
                    result.put("mode", readUint8(data, 2));
                    result.put("state", readUint8(data, 3));
                    // transmitting is set only for mode 0 or 2 with state 0, 1, 2 or 5, and is
                    // true for states 1 and 2.
                    if ((data[2] == 0 || data[2] == 2)
                            && (data[3] == 0 || data[3] == 1 || data[3] == 2 || data[3] == 5)) {
                        result.put("transmitting", data[3] == 1 || data[3] == 2);
                    }
                    break;
                case 0xB41C:
                    requireLength(data, 6);
                    result.put("feature", readUint8(data, 2));
                    result.put("status", readUint8(data, 3));
                    // Byte 5 is the address length; a length of 3 needs 9 bytes and hex-encodes
                    // bytes 6 to 8.
                    int addressEnd = 6 + readUint8(data, 5);
                    requireLength(data, addressEnd);
                    result.put("address_type", readUint8(data, 4));
                    result.put("address_hex", FrameCodec.toHex(Arrays.copyOfRange(data, 6, addressEnd)));
                    break;
                case 0xB41E:
                    requireLength(data, 4);
                    FrameInfo frame = FrameInfo.parse(data, index);
                    result.put("call_type", readUint8(data, 2));
                    result.put("state", readUint8(data, 3));
                    // receiving, source and group come from FrameInfo.parse; source and group
                    // appear only when non-null.
                    result.put("receiving", frame.matched);
                    if (frame.sourceId != null) {
                        result.put("source", frame.sourceId);
                    }
                    if (frame.targetId != null) {
                        result.put("group", frame.targetId);
                    }
                    break;
                default:
                    // Unhandled opcodes keep only the common fields and decoded false.
                    return result;
            }
            result.put("decoded", Boolean.TRUE);
            return result;
        } catch (IllegalArgumentException exception) {
            // The common fields and any fields set before the failure stay in the map.
            result.put("error", exception.getMessage());
            return result;
        }
    }

    public static Map decodeDisplayRow(byte[] data) {
        requireLength(data, 6);
        int line = readUint8(data, 2) & 0x1F;
        int displayId = readUint8(data, 2) & 0xE0;
        int rawEncoding = readUint8(data, 3);
        int declaredLength = readUint16(data, 4);
        // Lines must be 1..20, encoding 0 or 1, the declared length must fit after the 6-byte
        // header, and 16-bit text needs an even length.
        if (line < 1 || line > 20 || rawEncoding > 1 || declaredLength > data.length - 6 || (rawEncoding == 1 && (declaredLength & 1) != 0)) {
            throw new IllegalArgumentException("invalid display row");
        }
        StringBuilder raw = new StringBuilder();
        int position = 6;
        // Encoding 1 carries 16-bit characters, otherwise one byte per character
        while (position + (rawEncoding == 1 ? 2 : 1) <= 6 + declaredLength && raw.length() < 2048) {
            int character = rawEncoding == 1 ? readUint16(data, position) : readUint8(data, position);
            // A NUL character ends the text before the declared length.
            if (character == 0) {
                break;
            }
            // 8-bit values map to the first 256 Unicode code points.
            raw.append((char) character);
            position += rawEncoding == 1 ? 2 : 1;
        }
        List chunks = new ArrayList();
        int row = line - 1;
        int column = 0;
        int font = 0;
        String foreground = "#ffffff";
        String background = "#000000";
        // Escape sequences: H moves the cursor, m selects the font, M sets a colour
        Matcher matcher = ansiPattern.matcher(raw);
        int textStart = 0;
        StringBuilder decoded = new StringBuilder();
        while (true) {
            boolean more = matcher.find();
            // Takes the text between the previous escape and the next one, or the end, replacing
            // private-use characters with a diamond.
            String text = raw.substring(textStart, more ? matcher.start() : raw.length()).replaceAll("[\\uE000-\\uF8FF]", "◆");
            // Caps the joined text at 512 characters: with 500 already kept, a 20-character piece
            // is cut to 12.
            text = text.substring(0, Math.min(text.length(), Math.max(0, 512 - decoded.length())));
            // Past 40 chunks, further text is dropped from both the chunks and the joined text.
            if (!text.isEmpty() && chunks.size() < 40) {
                Map chunk = new LinkedHashMap();
                chunk.put("text", text);
                chunk.put("fg", foreground);
                chunk.put("bg", background);
                chunk.put("font", font);
                chunk.put("x", column);
                chunk.put("y", row);
                chunks.add(chunk);
                decoded.append(text);
                // The column advances by the text length so the next chunk continues on the same
                // row.
                column += text.length();
            }
            if (!more) {
                break;
            }
            // The -1 limit keeps empty fields, so ESC[;5H gives row 0 and column 5, and an empty
            // group still yields one element.
            String[] parameters = matcher.group(1).split(";", -1);
            String command = matcher.group(2);
            if (command.equals("H")) {
                // H sets the row and column directly; without a second parameter the column resets
                // to 0.
                row = parseClamped(parameters[0]);
                column = parameters.length > 1 ? parseClamped(parameters[1]) : 0;
            } else if (command.equals("m")) {
                font = parseClamped(parameters[0]);
            } else if (command.equals("M") && parameters.length >= 4) {
                // Channels are capped at 255; the first parameter picks background for 0 and
                // foreground for 1, and other values change nothing, so ESC[1;255;128;0M makes the
                // foreground #ff8000.
                String color = String.format("#%02x%02x%02x", Math.min(255, parseClamped(parameters[1])), Math.min(255, parseClamped(parameters[2])), Math.min(255, parseClamped(parameters[3])));
                if (parseClamped(parameters[0]) == 0) {
                    background = color;
                } else if (parseClamped(parameters[0]) == 1) {
                    foreground = color;
                }
            }
            // The next text starts right after this escape.
            textStart = matcher.end();
        }
        Map result = new LinkedHashMap();
        result.put("line", line);
        result.put("display_id", displayId);
        result.put("encoding", rawEncoding);
        result.put("declared_length", declaredLength);
        // Only the joined text drops trailing whitespace; chunks keep theirs.
        result.put("text", decoded.toString().replaceAll("\\s+$", ""));
        result.put("chunks", chunks);
        result.put("updated", Instant.now().toString());
        return result;
    }

    public static int readUint8(byte[] data, int offset) {
        return data[offset] & 255;
    }

    /**
     * Big-endian unsigned: bytes B4 01 give 0xB401.
     */
    public static int readUint16(byte[] data, int offset) {
        return readUint8(data, offset) * 256 + readUint8(data, offset + 1);
    }

    static {
        // Runs once when the class loads, before any decodeFrame call can read the map.
        opcodeNames.put(0xB00D, "SUPERBUNDLEAPPLY");
        opcodeNames.put(0xB00E, "RSTATUS");
        opcodeNames.put(0xB00F, "VERINFO");
        opcodeNames.put(0xB02C, "LANGPKINFO");
        opcodeNames.put(0xB02E, "SUPERBUNDLE");
        opcodeNames.put(0xB109, "CLONEWR");
        opcodeNames.put(0xB10A, "CLONERD");
        opcodeNames.put(0xB400, "DEVINITSTS");
        opcodeNames.put(0xB401, "DISPTXT");
        opcodeNames.put(0xB402, "INDUPDRQ");
        opcodeNames.put(0xB405, "PUINPUT");
        opcodeNames.put(0xB406, "VOLCTRL");
        opcodeNames.put(0xB407, "SPKRCTRL");
        opcodeNames.put(0xB408, "TXPWRLVL");
        opcodeNames.put(0xB409, "TONECTRL");
        opcodeNames.put(0xB40A, "SHUTDWN");
        opcodeNames.put(0xB40C, "MON");
        opcodeNames.put(0xB40D, "CHZNSEL");
        opcodeNames.put(0xB40E, "MICCTRL");
        opcodeNames.put(0xB40F, "SCAN");
        opcodeNames.put(0xB410, "BATLVL");
        opcodeNames.put(0xB411, "BRIGHTNESS");
        opcodeNames.put(0xB412, "BTNCONF");
        opcodeNames.put(0xB413, "EMG");
        opcodeNames.put(0xB414, "AUDRTCTRL");
        opcodeNames.put(0xB415, "KEY");
        opcodeNames.put(0xB41B, "SIG");
        opcodeNames.put(0xB41C, "RRCTRL");
        opcodeNames.put(0xB41D, "DATA");
        opcodeNames.put(0xB41E, "CALLCTRL");
        opcodeNames.put(0xB41F, "NAVCTRL");
        opcodeNames.put(0xB420, "MENUCTRL");
        opcodeNames.put(0xB421, "DEVCTRL");
        opcodeNames.put(0xB428, "DEVMGMT");
        opcodeNames.put(0xB42E, "ALARMCTRL");
        opcodeNames.put(0xB42F, "ROSCTRL");
        opcodeNames.put(0xB447, "RPTRCTRL");
        opcodeNames.put(0xB458, "FD");
        opcodeNames.put(0xB4A1, "SWA_AUDIO");
    }
}
