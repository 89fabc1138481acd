package app.device;

import android.webkit.CookieManager;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Applies and clears the account cookies in Android's WebView CookieManager. */
public abstract class SessionCookies {
  /**
   * The one jar every cookie change goes through, so writes from different calls never interleave.
   */
  public static final CookieJar store = new CookieJar(
      new CookieJar.CookieBackend() {
        @Override
        public void setCookie(String origin, String value, Consumer<Boolean> done) {
          CookieManager.getInstance().setCookie(origin, value, done::accept);
        }

        @Override
        public String getCookie(String origin) {
          return CookieManager.getInstance().getCookie(origin);
        }

        @Override
        public void flush() {
          CookieManager.getInstance().flush();
        }
      });

  /**
   * Reapplies cookie writes that failed earlier, then runs ifEmpty if none remain pending,
   * else ifNotEmpty.
   */
  public static void resetCookies(Runnable ifEmpty, Runnable ifNotEmpty) {
    // Retries are queued ahead of the reset check, so ifEmpty runs only after all of them have
    // finished.
    store.reapplyAll();
    store.enqueueReset(ifEmpty, ifNotEmpty);
  }

  /** Expires the session, device and device-id cookies of the origin. */
  public static void clearAccountCookies(String origin) {
    // A failed expiry is kept in the jar and retried by the next resetCookies.
    store.enqueueWrite(origin, Arrays.asList(buildExpireCookies(origin)));
  }

  public static String[] buildExpireCookies(String origin) {
    URI parsed = URI.create(origin);
    // The origin must be http or https, must have a host and must carry no user info. A malformed
    // origin makes URI.create throw.
    if (parsed.getHost() == null || parsed.getRawUserInfo() != null
        || !"https".equals(parsed.getScheme()) && !"http".equals(parsed.getScheme())) {
      throw new IllegalArgumentException("Invalid account origin");
    }
    // Max-Age=0 together with an epoch Expires removes the cookie. Secure is added only for https.
    String end = "; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT;"
        + " HttpOnly; SameSite=Strict"
        + ("https".equals(parsed.getScheme()) ? "; Secure" : "");
    return new String[] {
        "coverage_session=" + end, "coverage_device=" + end, "rssi_device_id=" + end
    };
  }

  /**
   * Writes the cookies in order while writeEnabled holds; after a failure the written cookies
   * are expired again if expireEnabled holds.
   */
  public static void applyCookiesWhen(
      String origin,
      List<String> cookies,
      BooleanSupplier writeEnabled,
      BooleanSupplier expireEnabled,
      Consumer<Boolean> done) {
    store.enqueueApply(origin, cookies, writeEnabled, expireEnabled, done);
  }

}
