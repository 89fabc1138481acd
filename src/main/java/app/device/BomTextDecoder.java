/*
 * Turns a reply frame that starts with the four bytes 80 0E 00 0F into text. decodeBomText checks
 * that header and picks a charset from a byte order mark right after it. It then hands the
 * remaining bytes to decodeFrom, which strips trailing zero padding and decodes strictly. A null
 * from decodeFrom means the bytes were rejected, so with no mark the caller can fall back from
 * UTF-8 to UTF-16BE.
 */
package app.device;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Decodes 0x800E text replies using a BOM when present, otherwise UTF-8 and then UTF-16BE.
 */
public abstract class BomTextDecoder {
  public static String decodeBomText(byte[] value) {
    // At least one byte must follow the header, so a frame of exactly four bytes is rejected.
    if (value == null || value.length < 5
        || (value[0] & 255) != 0x80 || (value[1] & 255) != 0x0E
        || value[2] != 0 || value[3] != 0x0F) {
      return null;
    }
    int contentOffset = 4;
    Charset declared = null;
    if (value.length >= 6 && (value[4] & 255) == 0xFE && (value[5] & 255) == 0xFF) {
      declared = StandardCharsets.UTF_16BE;
      contentOffset = 6;
    } else if (value.length >= 6 && (value[4] & 255) == 0xFF && (value[5] & 255) == 0xFE) {
      declared = StandardCharsets.UTF_16LE;
      contentOffset = 6;
    } else if (value.length >= 7 && (value[4] & 255) == 0xEF
        && (value[5] & 255) == 0xBB && (value[6] & 255) == 0xBF) {
      declared = StandardCharsets.UTF_8;
      contentOffset = 7;
    }
    // A declared mark is final: if the body does not decode in that charset, the result is null
    // and no other charset is tried.
    if (declared != null) return decodeFrom(value, contentOffset, declared);
    // Without a mark, UTF-8 goes first. For example, body 00 41 decodes in UTF-8 to U+0000
    // followed by A, which is rejected as a control character, so UTF-16BE then yields "A".
    String utf8 = decodeFrom(value, contentOffset, StandardCharsets.UTF_8);
    return utf8 != null ? utf8
        : decodeFrom(value, contentOffset, StandardCharsets.UTF_16BE);
  }

  public static String decodeFrom(byte[] value, int start, Charset charset) {
    int end = value.length;
    if (charset.equals(StandardCharsets.UTF_8)) {
      while (end > start && value[end - 1] == 0) end -= 1;
    } else {
      // Two-byte charsets need whole code units, so an odd body is rejected before padding is
      // stripped. Zeros are removed only in pairs, so a trailing UTF-16LE "41 00" is kept.
      if ((end - start) % 2 != 0) return null;
      while (end - start >= 2
          && value[end - 1] == 0 && value[end - 2] == 0) {
        end -= 2;
      }
    }
    // A body made only of padding, or an empty one, gives null.
    if (end == start) return null;
    try {
      // REPORT makes bad bytes throw CharacterCodingException instead of becoming replacement
      // characters, and the catch below turns that into null.
      CharsetDecoder decoder = charset.newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT);
      String decoded = decoder.decode(ByteBuffer.wrap(value, start, end - start)).toString();
      // Text that is blank after trimming, or that has any ISO control character such as a tab or
      // newline, counts as a failed decode.
      return decoded.trim().isEmpty() || decoded.codePoints().anyMatch(Character::isISOControl)
          ? null : decoded;
    } catch (CharacterCodingException ignored) {
      return null;
    }
  }
}
