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

/**
 * Decodes device frames into ordered maps for display. All multi-byte fields are read big-endian
 * and unsigned.
 */
public abstract class PacketDecoder {
    /**
     * Matches ESC '[', then digits and semicolons, then one letter. Group 1 holds the parameters
     * and group 2 the command letter.
     */
    public static final Pattern ansiPattern = Pattern.compile("\\x1b\\[([0-9;]*)([A-Za-z])");

    /**
     * Maps Integer opcodes to names and is filled by the static block. Lookups with an int autobox
     * to Integer, so they match these keys.
     */
    public static final Map opcodeNames = new HashMap();

    public static void requireLength(byte[] data, int required) {
        if (data.length < required) {
            throw new IllegalArgumentException("truncated payload");
        }
    }

    /**
     * Empty, non-numeric or out-of-int input gives 0. Results stay within 0..65535, e.g. "-4"
     * gives 0 and "70000" gives 65535.
     */
    public static int parseClamped(String value) {
        try {
            return Math.max(0, Math.min(65535, Integer.parseInt(value)));
        } catch (Exception exception) {
            return 0;
        }
    }

    /**
     * Returns null only when the first word's top four bits are not 0xB (mask 61440 = 0xF000,
     * value 45056 = 0xB000). Otherwise a map always comes back. "decoded" becomes true only after
     * a handled opcode parses fully, and a length failure keeps the header fields and adds
     * "error".
     */
    public static Map decodeFrame(byte[] data, int index) {
        if (data == null || data.length < 2 || (readUint16(data, 0) & 61440) != 45056) {
            return null;
        }
        int opcode = readUint16(data, 0);
        Map result = new LinkedHashMap();
        result.put("opcode", String.format("0x%04X", Integer.valueOf(opcode)));
        result.put("name", opcodeNames.getOrDefault(opcode, "UNKNOWN"));
        result.put("bytes", Integer.valueOf(data.length));
        result.put("updated", Instant.now().toString());
        result.put("decoded", Boolean.FALSE);
        result.put("raw_hex", FrameCodec.toHexPreview(data));
        try {
            switch (opcode) {
                case 46080:
                    requireLength(data, 7);
                    result.put("version", readUint8(data, 2) + "." + readUint8(data, 3) + "." + readUint8(data, 4));
                    result.put("product", Integer.valueOf(readUint8(data, 5)));
                    result.put("init", Integer.valueOf(readUint8(data, 6)));
                    // An init byte of 1 means the short form, with no device type, status or
                    // attributes.
                    if (data[6] != 1) {
                        requireLength(data, 11);
                        int attributeCount = readUint8(data, 10);
                        // Attributes are (id, value) byte pairs, so the count must be even and fit
                        // after offset 11. For example, a count of 4 needs at least 15 bytes.
                        if ((attributeCount & 1) != 0 || attributeCount + 11 > data.length) {
                            throw new IllegalArgumentException("truncated attributes");
                        }
                        result.put("device_type", Integer.valueOf(readUint8(data, 7)));
                        result.put("status", Integer.valueOf(readUint16(data, 8)));
                        Map attributes = new LinkedHashMap();
                        for (int position = 11; position < attributeCount + 11; position += 2) {
                            attributes.put(String.valueOf(readUint8(data, position)), Integer.valueOf(readUint8(data, position + 1)));
                        }
                        result.put("attributes", attributes);
                    }
                    break;
                case 46081:
                    result.put("row", decodeDisplayRow(data));
                    break;
                case 46086:
                    requireLength(data, 5);
                    // Only sub-type bytes 0, 1 carry a volume. Other variants return with
                    // "decoded" false and no error.
                    if (data[2] != 0 || data[3] != 1) {
                        return result;
                    }
                    result.put("volume", Integer.valueOf(readUint8(data, 4)));
                    break;
                case 46088:
                    requireLength(data, 4);
                    result.put("power_level", Integer.valueOf(readUint16(data, 2)));
                    break;
                case 46093:
                    requireLength(data, 6);
                    result.put("zone", Integer.valueOf(readUint16(data, 2)));
                    result.put("channel", Integer.valueOf(readUint16(data, 4)));
                    break;
                case 46101:
                    requireLength(data, 4);
                    result.put("mode", Integer.valueOf(readUint8(data, 2)));
                    result.put("state", Integer.valueOf(readUint8(data, 3)));
                    // "transmitting" is set only for mode 0 or 2 with state 0, 1, 2 or 5, and is
                    // true for states 1 and 2. Other combinations leave the key out.
                    if ((data[2] == 0 || data[2] == 2)
                            && (data[3] == 0 || data[3] == 1 || data[3] == 2 || data[3] == 5)) {
                        result.put("transmitting", Boolean.valueOf(data[3] == 1 || data[3] == 2));
                    }
                    break;
                case 46108:
                    requireLength(data, 6);
                    result.put("feature", Integer.valueOf(readUint8(data, 2)));
                    result.put("status", Integer.valueOf(readUint8(data, 3)));
                    // Byte 5 gives the address length. For example, a length of 4 needs 10 bytes,
                    // with the address at offsets 6..9.
                    int addressEnd = 6 + readUint8(data, 5);
                    requireLength(data, addressEnd);
                    result.put("address_type", Integer.valueOf(readUint8(data, 4)));
                    result.put("address_hex", FrameCodec.toHex(Arrays.copyOfRange(data, 6, addressEnd)));
                    break;
                case 46110:
                    requireLength(data, 4);
                    // "receiving" comes from whether FrameInfo matched, and the caller's index is
                    // used only here.
                    FrameInfo frame = FrameInfo.parse(data, index);
                    result.put("call_type", Integer.valueOf(readUint8(data, 2)));
                    result.put("state", Integer.valueOf(readUint8(data, 3)));
                    result.put("receiving", Boolean.valueOf(frame.matched));
                    if (frame.sourceId != null) {
                        result.put("source", frame.sourceId);
                    }
                    if (frame.targetId != null) {
                        result.put("group", frame.targetId);
                    }
                    break;
                // Opcodes named in the table but not handled here keep "decoded" false without an
                // error.
                default:
                    return result;
            }
            result.put("decoded", Boolean.TRUE);
            return result;
        } catch (IllegalArgumentException exception) {
            result.put("error", exception.getMessage());
            return result;
        }
    }

    public static Map decodeDisplayRow(byte[] data) {
        requireLength(data, 6);
        int line = readUint8(data, 2) & 31;
        int displayId = readUint8(data, 2) & 224;
        int rawEncoding = readUint8(data, 3);
        int declaredLength = readUint16(data, 4);
        // The declared length counts bytes, so in 16-bit encoding it must be even. Lines run
        // 1..20.
        if (line < 1 || line > 20 || rawEncoding > 1 || declaredLength > data.length - 6 || (rawEncoding == 1 && (declaredLength & 1) != 0)) {
            throw new IllegalArgumentException("invalid display row");
        }
        StringBuilder raw = new StringBuilder();
        int position = 6;
        int addressing = rawEncoding;
        // Encoding 1 carries 16-bit characters, otherwise one byte per character
        while (position + (addressing == 1 ? 2 : 1) <= 6 + declaredLength && raw.length() < 2048) {
            int character = addressing == 1 ? readUint16(data, position) : readUint8(data, position);
            // A zero character ends the text before the declared length. The text is also capped
            // at 2048 characters.
            if (character == 0) {
                break;
            }
            raw.append((char) character);
            position += addressing == 1 ? 2 : 1;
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
            // Private-use characters (U+E000..U+F8FF) are shown as ◆.
            String text = raw.substring(textStart, more ? matcher.start() : raw.length()).replaceAll("[\\uE000-\\uF8FF]", "◆");
            // Visible text is capped at 512 characters across all chunks. Text after the 40th
            // chunk is dropped and does not advance the column.
            text = text.substring(0, Math.min(text.length(), Math.max(0, 512 - decoded.length())));
            if (!text.isEmpty() && chunks.size() < 40) {
                Map chunk = new LinkedHashMap();
                chunk.put("text", text);
                chunk.put("fg", foreground);
                chunk.put("bg", background);
                chunk.put("font", Integer.valueOf(font));
                chunk.put("x", Integer.valueOf(column));
                chunk.put("y", Integer.valueOf(row));
                chunks.add(chunk);
                decoded.append(text);
                column += text.length();
            }
            if (!more) {
                break;
            }
            // A limit of -1 keeps empty fields. An empty parameter list therefore yields one ""
            // that parseClamped turns into 0, so ESC[H moves to row 0, column 0.
            String[] parameters = matcher.group(1).split(";", -1);
            String command = matcher.group(2);
            if (command.equals("H")) {
                row = parseClamped(parameters[0]);
                column = parameters.length > 1 ? parseClamped(parameters[1]) : 0;
            } else if (command.equals("m")) {
                font = parseClamped(parameters[0]);
            } else if (command.equals("M") && parameters.length >= 4) {
                // Needs a selector plus three components, each capped at 255. Selector 0 sets the
                // background, 1 the foreground, and other selectors are ignored.
                String color = String.format("#%02x%02x%02x", Integer.valueOf(Math.min(255, parseClamped(parameters[1]))), Integer.valueOf(Math.min(255, parseClamped(parameters[2]))), Integer.valueOf(Math.min(255, parseClamped(parameters[3]))));
                if (parseClamped(parameters[0]) == 0) {
                    background = color;
                } else if (parseClamped(parameters[0]) == 1) {
                    foreground = color;
                }
            }
            textStart = matcher.end();
        }
        Map result = new LinkedHashMap();
        result.put("line", Integer.valueOf(line));
        result.put("display_id", Integer.valueOf(displayId));
        result.put("encoding", Integer.valueOf(rawEncoding));
        result.put("declared_length", Integer.valueOf(declaredLength));
        // Trailing whitespace is trimmed only from the joined text, while the chunks keep it.
        result.put("text", decoded.toString().replaceAll("\\s+$", ""));
        result.put("chunks", chunks);
        result.put("updated", Instant.now().toString());
        return result;
    }

    public static int readUint8(byte[] data, int offset) {
        return data[offset] & 255;
    }

    public static int readUint16(byte[] data, int offset) {
        // For example, {0x12, 0x34} gives 4660.
        return readUint8(data, offset) * 256 + readUint8(data, offset + 1);
    }

    static {
        // These names are labels only. decodeFrame parses a subset and labels the rest.
        opcodeNames.put(Integer.valueOf(45069), "SUPERBUNDLEAPPLY");
        opcodeNames.put(Integer.valueOf(45070), "RSTATUS");
        opcodeNames.put(Integer.valueOf(45071), "VERINFO");
        opcodeNames.put(Integer.valueOf(45100), "LANGPKINFO");
        opcodeNames.put(Integer.valueOf(45102), "SUPERBUNDLE");
        opcodeNames.put(Integer.valueOf(45321), "CLONEWR");
        opcodeNames.put(Integer.valueOf(45322), "CLONERD");
        opcodeNames.put(Integer.valueOf(46080), "DEVINITSTS");
        opcodeNames.put(Integer.valueOf(46081), "DISPTXT");
        opcodeNames.put(Integer.valueOf(46082), "INDUPDRQ");
        opcodeNames.put(Integer.valueOf(46085), "PUINPUT");
        opcodeNames.put(Integer.valueOf(46086), "VOLCTRL");
        opcodeNames.put(Integer.valueOf(46087), "SPKRCTRL");
        opcodeNames.put(Integer.valueOf(46088), "TXPWRLVL");
        opcodeNames.put(Integer.valueOf(46089), "TONECTRL");
        opcodeNames.put(Integer.valueOf(46090), "SHUTDWN");
        opcodeNames.put(Integer.valueOf(46092), "MON");
        opcodeNames.put(Integer.valueOf(46093), "CHZNSEL");
        opcodeNames.put(Integer.valueOf(46094), "MICCTRL");
        opcodeNames.put(Integer.valueOf(46095), "SCAN");
        opcodeNames.put(Integer.valueOf(46096), "BATLVL");
        opcodeNames.put(Integer.valueOf(46097), "BRIGHTNESS");
        opcodeNames.put(Integer.valueOf(46098), "BTNCONF");
        opcodeNames.put(Integer.valueOf(46099), "EMG");
        opcodeNames.put(Integer.valueOf(46100), "AUDRTCTRL");
        opcodeNames.put(Integer.valueOf(46101), "KEY");
        opcodeNames.put(Integer.valueOf(46107), "SIG");
        opcodeNames.put(Integer.valueOf(46108), "RRCTRL");
        opcodeNames.put(Integer.valueOf(46109), "DATA");
        opcodeNames.put(Integer.valueOf(46110), "CALLCTRL");
        opcodeNames.put(Integer.valueOf(46111), "NAVCTRL");
        opcodeNames.put(Integer.valueOf(46112), "MENUCTRL");
        opcodeNames.put(Integer.valueOf(46113), "DEVCTRL");
        opcodeNames.put(Integer.valueOf(46120), "DEVMGMT");
        opcodeNames.put(Integer.valueOf(46126), "ALARMCTRL");
        opcodeNames.put(Integer.valueOf(46127), "ROSCTRL");
        opcodeNames.put(Integer.valueOf(46151), "RPTRCTRL");
        opcodeNames.put(Integer.valueOf(46168), "FD");
        opcodeNames.put(Integer.valueOf(46241), "SWA_AUDIO");
    }
}
