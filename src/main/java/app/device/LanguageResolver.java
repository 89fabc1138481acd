/*
 * Picks one of the supported language tags: a stored choice wins unless it is "system" or unknown.
 * Otherwise the tag comes from the locale's language, with Chinese split into simplified or
 * traditional by script and then by region.
 */
package app.device;

import java.util.Locale;

/** Resolves the app language tag from a stored choice or the system locale. */
public abstract class LanguageResolver {
  public static final String[] SUPPORTED = {
      "system", "zh-Hans", "zh-Hant", "en", "th", "ru", "vi", "de", "ja", "ko"
  };

  public static String resolveLanguage(String storedTag, Locale locale) {
    // A null or unlisted stored tag falls through to the locale.
    if (isSupportedLanguage(storedTag) && !"system".equals(storedTag)) return storedTag;
    String language = locale.getLanguage();
    if (!("zh".equals(language))) {
      return switch (language) {
        case "th", "ru", "vi", "de", "ja", "ko", "en" -> language;
        // Any other language, for example "fr", falls back to "en".
        default -> "en";
      };
    }
    String script = locale.getScript();
    String country = locale.getCountry();
    // Script is checked before country, so zh-Hans-TW gives zh-Hans.
    if ("Hans".equals(script)) return "zh-Hans";
    if ("Hant".equals(script)) return "zh-Hant";
    // With no script, Taiwan, Hong Kong and Macau give traditional Chinese, and every other region
    // gives simplified.
    if ("TW".equals(country) || "HK".equals(country) || "MO".equals(country)) {
      return "zh-Hant";
    }
    return "zh-Hans";
  }

  public static boolean isSupportedLanguage(String value) {
    for (String supported : SUPPORTED) {
      if (supported.equals(value)) return true;
    }
    return false;
  }
}
