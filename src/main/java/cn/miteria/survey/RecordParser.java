/*
 * Extracts radio ID and name pairs from binary frames in two ways, and every rejection or error
 * returns null. parseHeaderRecord is stateless: it checks one of two frame prefixes and a version,
 * walks the fields with ByteReader, and accepts only if every byte is consumed. parseEntry reads a
 * stream of typed text entries and keeps state in the instance fields between calls. A type-2
 * entry opens or resets a section, label entries record which type carries the name and number,
 * and the first name/number pair whose name equals the section title yields a record. One instance
 * therefore serves one stream, fed in frame order.
 */
package cn.miteria.survey;

import app.device.FrameCodec;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/** Parses header and entry frames into radio ID / name records. */
public final class RecordParser {
    /**
     * sectionTitle and inSection are set by type-2 entries, and found blocks further records until
     * the next type-2 entry.
     */
    public String sectionTitle;
    public String currentValue;
    public boolean inSection;
    public boolean found;
    /**
     * -1 means the label has not been seen; otherwise the field holds the entry type expected to
     * carry the value.
     */
    public int nameIndex = -1;
    public int numberIndex = -1;

    public static String decodeText(byte[] bytes, int off, int len, Charset charset)
            throws java.nio.charset.CharacterCodingException {
        return decodeStrict(bytes, off, len, charset);
    }

    /**
     * For the 0xB41E prefix the version sits at byte 2 and the fields start at byte 4; the 0x841E
     * form also needs bytes 2 and 3 to be 0x00 and 0x80, with the version at byte 5 and the fields
     * at 6. Only versions 6 and 10 are accepted.
     */
    public static ParsedRecord parseHeaderRecord(byte[] body) {
        try {
            if (body.length < 4) return null;
            int magic = FrameCodec.readUint16BE(body, 0);
            boolean broadcast = magic == 0xB41E;
            if (!broadcast && !(magic == 0x841E && body.length >= 6
                    && body[2] == 0 && (body[3] & 255) == 0x80)) return null;
            int version = body[broadcast ? 2 : 5] & 255;
            if (version != 6 && version != 10) return null;
            ByteReader r = new ByteReader(body, broadcast ? 4 : 6);
            if (r.readByte() > 5) return null;
            // d is a length: d bytes are skipped, plus two more whenever d is non-zero.
            int d = r.readByte();
            r.skipBytes(d);
            if (d > 0) r.skipBytes(2);
            if (r.readByte() != 3) return null;
            // Three bytes big-endian: 01 02 03 gives 66051, and the result must lie within
            // 1..0xFFFCDF.
            int id = (r.readByte() << 16) | (r.readByte() << 8) | r.readByte();
            if (id < 1 || id > 0xFFFCDF) return null;
            // The first string is read only to move past it, then 2 bytes and 3 or 1 more,
            // depending on the frame form, come before the name.
            r.readUtf16String();
            r.skipBytes(2);
            r.skipBytes(broadcast ? 3 : 1);
            String name = r.readUtf16String().trim();
            // Trailing bytes after the name reject the frame, and the trimmed name must be
            // non-empty, at most 128 chars and free of control characters.
            return r.position == body.length && !name.isEmpty() && name.length() <= 128
                    && !name.codePoints().anyMatch(Character::isISOControl)
                    ? new ParsedRecord(id, name) : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * REPORT makes invalid or unmappable bytes throw CharacterCodingException, not be silently
     * replaced.
     */
    public static String decodeStrict(byte[] bytes, int off, int len, Charset charset)
            throws java.nio.charset.CharacterCodingException {
        return charset.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes, off, len)).toString();
    }

    public ParsedRecord parseEntry(byte[] body) {
        try {
            // The header is the 0xB401 prefix, a type in the low five bits of byte 2 with the top
            // three clear, a charset flag in byte 3, and a length in bytes 4–5. Example: B4 01 05
            // 01 00 08 is type 5, UTF-16BE, with 8 bytes, or 4 chars.
            if (body.length < 6 || FrameCodec.readUint16BE(body, 0) != 0xB401) return null;
            if ((body[2] & 0xE0) != 0) return null;
            int type = body[2] & 31, valueLen = FrameCodec.readUint16BE(body, 4),
                    charset = body[3] & 255;
            if (type < 1 || type > 20 || valueLen > body.length - 6 || valueLen > 4096
                    || charset > 1 || (charset == 1 && (valueLen % 2) != 0)) return null;
            String raw = decodeStrict(body, 6, valueLen, charset == 1
                    ? StandardCharsets.UTF_16BE : StandardCharsets.ISO_8859_1)
                    .replaceAll("", "");
            String text = raw.replaceAll("", "").trim();
            if (type == 2) {
                if (!text.equals("") && !text.equals("View Details")) {
                    // A title is kept only when the raw text contains the char 0xEFC5; otherwise
                    // the section is closed until a marker entry arrives.
                    sectionTitle = raw.indexOf(0xEFC5) >= 0 && !text.isEmpty() ? text : null;
                    inSection = false;
                } else {
                    inSection = sectionTitle != null;
                }
                // Every type-2 entry clears the labels, the captured name and found, so no state
                // carries across sections.
                nameIndex = numberIndex = -1;
                currentValue = null;
                found = false;
                return null;
            }
            // Entries are ignored outside a section, and once a record has been returned.
            if (!inSection || found) return null;
            if (text.equals("") || text.equals("Name")) {
                // A label's value is expected in the entry whose type is one higher.
                nameIndex = type + 1;
            } else if (text.equals("") || text.equals("Number")) {
                numberIndex = type + 1;
            } else if (type == nameIndex) {
                currentValue = text.isEmpty() ? null : text;
            } else if (type == numberIndex && currentValue != null
                    && currentValue.equals(sectionTitle) && text.matches("[0-9]+")) {
                int id = Integer.parseInt(text);
                if (id > 0 && id <= 0xFFFCDF) {
                    found = true;
                    return new ParsedRecord(id, currentValue);
                }
            }
            return null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * A cursor that throws IllegalArgumentException instead of running past the end, which both
     * parsers catch and turn into null.
     */
    public static final class ByteReader {
        public byte[] data;
        public int position;
        public ByteReader(byte[] data, int position) {
            this.data = data;
            this.position = position;
        }
        public int readByte() {
            if (position >= data.length) throw new IllegalArgumentException();
            return data[position++] & 255;
        }
        public void skipBytes(int count) {
            if (count < 0 || count > data.length - position) throw new IllegalArgumentException();
            position += count;
        }
        /**
         * Scans two-byte units from the start until a 0x0000 unit, decodes the bytes before it as
         * UTF-16BE and moves past the terminator; with no terminator it throws.
         */
        public String readUtf16String() throws java.nio.charset.CharacterCodingException {
            int start = position;
            while (position + 1 < data.length) {
                if (data[position] == 0 && data[position + 1] == 0) {
                    String s = decodeText(data, start, position - start, StandardCharsets.UTF_16BE);
                    position += 2;
                    return s;
                }
                position += 2;
            }
            throw new IllegalArgumentException();
        }
    }

    public static final class ParsedRecord {
        public final int id;
        public final String name;
        public ParsedRecord(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
