/*
 * Decodes LRRP responses and builds a fixed request. parse reads a varint type and payload length,
 * requires the length to reach exactly to the array end, reads a tagged 1–4 byte request ID, then
 * consumes tokens until the data runs out. Each token reads its own fixed field layout through the
 * cursor helpers, which share position and throw IllegalArgumentException on truncated or
 * malformed input. Fields for some tokens are read only to keep the cursor aligned. A non-zero
 * error code drops any coordinates.
 */
package cn.miteria.survey;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public final class LrrpDecoder {

    public static final class LrrpReport {
        public long requestId;
        public Double latitude;
        public Double longitude;
        public Double accuracy;
        public Long timestamp;
        public long errorCode;
    }

    public final byte[] data;
    /**
     * Cursor into data shared by all read methods; each byte read advances it by one.
     */
    public int position;

    public LrrpDecoder(byte[] data) {
        this.data = data;
    }

    public static LrrpReport parse(byte[] response) {
        LrrpDecoder decoder = new LrrpDecoder(response);
        long type = decoder.readVarint();
        long payload = decoder.readVarint();
        // Example: bytes 0x0D, 0x0A then ten more; after two varints position is 2, and 2 + 10
        // must equal the length of 12.
        if (!(type == 0x07 || type == 0x0D) || decoder.position + payload != response.length) {
            throw new IllegalArgumentException("Invalid response");
        }
        if (decoder.readByte() != 0x22) {
            throw new IllegalArgumentException("Missing request ID");
        }
        // At most four bytes, so the ID fits in 32 unsigned bits.
        int idLength = decoder.readByte();
        if (idLength < 1 || idLength > 4) throw new IllegalArgumentException("Invalid request ID");
        LrrpReport report = new LrrpReport();
        report.requestId = decoder.readBytesValue(idLength);
        // Unknown tokens throw, so every trailing byte must belong to a recognised token.
        while (decoder.position < response.length) {
            int token = decoder.readByte();
            switch (token) {
                case 0x51:
                    decoder.readLatLon(report);
                    report.accuracy = decoder.readScaled();
                    break;
                case 0x55:
                    decoder.readLatLon(report);
                    report.accuracy = decoder.readScaled();
                    // The two extra scaled values of 0x55 are read and discarded.
                    decoder.readScaled();
                    decoder.readScaled();
                    break;
                // Tokens 0x56, 0x69 and 0x6C read fields without storing them, only to advance the
                // cursor.
                case 0x56: decoder.readByte(); break;
                case 0x69: decoder.readLatLon(report); decoder.readScaled(); break;
                case 0x6C: decoder.readScaled(); break;
                case 0x34: {
                    // Packed UTC time: 14-bit year, then month, day, hour, minute and second bit fields.
                    int y0 = decoder.readByte();
                    int y1 = decoder.readByte();
                    int d0 = decoder.readByte();
                    int d1 = decoder.readByte();
                    int d2 = decoder.readByte();
                    Calendar time = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
                    time.clear();
                    time.setLenient(false);
                    // The month field is stored one-based, while Calendar months are zero-based,
                    // hence the -1. Example: y0 = 0x1F, y1 = 0xA0 gives year 1984 + 40 = 2024 and
                    // month bits 0.
                    time.set((y0 << 6) + (y1 >> 2), ((y1 & 3) << 2) + (d0 >> 6) - 1, (d0 >> 1) & 0x1F,
                            ((d0 & 1) << 4) + (d1 >> 4), ((d1 & 0xF) << 2) + (d2 >> 6), d2 & 0x3F);
                    // Leniency is off, so an out-of-range field such as day 0 or month 13 makes
                    // this call throw IllegalArgumentException.
                    report.timestamp = time.getTimeInMillis();
                    break;
                }
                case 0x37: report.errorCode = decoder.readVarint(); break;
                case 0x66: decoder.readLatLon(report); break;
                default: throw new IllegalArgumentException("Unknown LRRP token");
            }
        }
        // Coordinates read before or after the error code are both discarded.
        if (report.errorCode != 0) {
            report.latitude = null;
            report.longitude = null;
        }
        return report;
    }

    /**
     * Type 0x05, then length 0x07 covering the seven bytes after it: ID tag 0x22, length 4, the
     * low 32 bits of requestId big-endian, and token 0x52. Higher bits of requestId are dropped.
     */
    public static byte[] encode(long requestId) {
        return new byte[] {
                0x05, 0x07, 0x22, 0x04,
                (byte) (requestId >> 24), (byte) (requestId >> 16),
                (byte) (requestId >> 8), (byte) requestId, 0x52
        };
    }

    public final int readByte() {
        if (position >= data.length) {
            throw new IllegalArgumentException("Truncated LRRP");
        }
        // Masked to 0–255 so bytes above 0x7F are not negative.
        return data[position++] & 0xFF;
    }

    /**
     * Big-endian base-128 with the high bit as continuation, at most five bytes; example: 0x81
     * 0x00 gives 1 * 128 + 0 = 128.
     */
    public final long readVarint() {
        long result = 0;
        for (int index = 0; index < 5; index++) {
            int value = readByte();
            result = result * 128 + (value & 0x7F);
            if ((value & 0x80) == 0) return result;
        }
        throw new IllegalArgumentException("Invalid VLQ");
    }

    public final long readBytesValue(int length) {
        long result = 0;
        for (int index = 0; index < length; index++) {
            // Big-endian: the first byte read becomes the most significant.
            result = (result << 8) | readByte();
        }
        return result;
    }

    // Integer part followed by a fraction whose scale is 128 per byte it occupies.
    public final double readScaled() {
        long whole = readVarint();
        int start = position;
        long fraction = readVarint();
        // Example: whole 3 and a one-byte fraction 0x40 give 3 + 64 / 128 = 3.5; a two-byte
        // fraction is divided by 16,384.
        return whole + fraction / Math.pow(128, position - start);
    }

    public final void readLatLon(LrrpReport report) {
        // The int cast makes the 32-bit value signed, so the range maps to about ±90 for latitude
        // and ±180 for longitude; example: 0x40000000 * 180 / 0xFFFFFFFF is about 45.0.
        report.latitude = (int) readBytesValue(4) * 180.0 / 0xFFFF_FFFFL;
        report.longitude = (int) readBytesValue(4) * 360.0 / 0xFFFF_FFFFL;
    }
}
