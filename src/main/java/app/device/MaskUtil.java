package app.device;

/** Masks account contact details before they are kept or shown. */
public abstract class MaskUtil {
    // "alice@example.com" gives "a***@example.com"; text without a local part is kept as it is.
    public static String maskEmail(String email) {
        int at = email.indexOf('@');
        if (at <= 0 || email.contains("*")) return email;
        return email.charAt(0) + "***" + email.substring(at);
    }

    // "13812345678" gives "138****5678"; numbers shorter than 7 digits keep only the last two.
    public static String maskPhone(String phone) {
        if (phone.isEmpty() || phone.contains("*")) return phone;
        if (phone.length() < 7) return "****" + phone.substring(Math.max(0, phone.length() - 2));
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }
}
