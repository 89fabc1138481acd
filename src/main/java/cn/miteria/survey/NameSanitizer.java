/*
 * Validates a nickname character by character, trims blank characters from both ends, substitutes
 * a fixed fallback when nothing remains, and enforces a length limit. Validation runs on the
 * untrimmed input, so trimming only ever removes characters that already passed. Every failure is
 * an InvalidNameException whose reason tells character errors from length errors. decorate wraps
 * the result with a fixed second line.
 */
package cn.miteria.survey;

/**
 * Builds the visible name from the user's nickname.
 *
 * <p>At most 12 Java {@code char}s, with blank input replaced by {@code RSSI信号测试已连接}.
 * Unsupported or control characters fail explicitly.</p>
 */
public abstract class NameSanitizer {

    /**
     * The message is the enum constant name, and callers can branch on reason.
     */
    public static final class InvalidNameException extends IllegalArgumentException {
        public final NameError reason;
        public InvalidNameException(NameError reason) {
            super(reason.name());
            this.reason = reason;
        }
    }

    public enum NameError {CHARACTER, LENGTH}

    public static boolean isBlankChar(char c) {
        // Combining both tests also strips Unicode space separators such as the no-break space,
        // which isWhitespace excludes.
        return Character.isWhitespace(c) || Character.isSpaceChar(c);
    }

    public static String sanitize(String value) {
        String source = value == null ? "" : value;
        for (int index = 0; index < source.length(); index++) {
            char c = source.charAt(index);
            int type = Character.getType(c);
            // Rejecting surrogates turns away every character outside the Basic Multilingual
            // Plane, such as emoji.
            if (Character.isSurrogate(c)
                    || Character.isISOControl(c)
                    || type == Character.UNASSIGNED
                    || type == Character.FORMAT
                    || type == Character.LINE_SEPARATOR
                    || type == Character.PARAGRAPH_SEPARATOR
                    || (c >= 0xFDD0 && c <= 0xFDEF)
                    || c >= 0xFFFE) {
                throw new InvalidNameException(NameError.CHARACTER);
            }
        }
        // A tab is an ISO control character, so "\tname" fails with CHARACTER instead of being
        // trimmed.
        int start = 0;
        int end = source.length();
        while (start < end && isBlankChar(source.charAt(start))) {
            ++start;
        }
        while (end > start && isBlankChar(source.charAt(end - 1))) {
            --end;
        }
        String trimmed = source.substring(start, end);
        if (trimmed.isEmpty()) {
            trimmed = "RSSI\u4fe1\u53f7\u6d4b\u8bd5\u5df2\u8fde\u63a5";
        }
        // Checked after the fallback; since surrogates are rejected, 12 chars are 12 characters.
        if (trimmed.length() > 12) {
            throw new InvalidNameException(NameError.LENGTH);
        }
        return trimmed;
    }

    /** Builds the actual visible name. */
    public static String decorate(String nickname) {
        // Exceptions from sanitize propagate unchanged.
        return sanitize(nickname) + "\n示例科技RSSI";
    }
}
