/*
 * Runs cookie jobs one at a time through a queue; each job gets a completion Runnable that it must
 * call so the next job can start. Writes go through the backend asynchronously, one cookie after
 * another, each next step starting from the previous callback. When a write, expiry or flush
 * fails, the cookie lines for that origin are kept in savedCookies, and reapplyAll queues them
 * again. While any entry is kept, restoreAndApply refuses to apply new cookies. A failed apply is
 * rolled back by expiring the cookies it wrote, but only if nothing else has changed the device
 * cookie in the meantime.
 */
package app.device;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Serializes cookie transactions. A failed write is kept per origin and reapplied by
 * reapplyAll.
 */
public final class CookieJar {
  /**
   * These are the names clearOrigin expires when the current cookies cannot be read.
   */
  private static final String[] NAMES = {
      "coverage_session", "coverage_device", "rssi_device_id"
  };
  public final CookieBackend backend;
  /**
   * Each queued job receives onDone and must run it exactly once; if it never does, running stays
   * true and every later job waits.
   */
  public final ArrayDeque<Consumer<Runnable>> pending = new ArrayDeque<>();
  /**
   * Maps origin to cookie lines that still need writing. Failure paths add entries; they are
   * removed only by a successful onWritten, or by onFlushed after a successful write.
   */
  public final Map<String, List<String>> savedCookies = new HashMap<>();
  public boolean running;

  public CookieJar(CookieBackend backend) {
    this.backend = backend;
  }

  public void reapplyAll() {
    // The map is copied because a write can finish at once through drain and change savedCookies
    // while this loop is still running.
    for (Map.Entry<String, List<String>> saved : new HashMap<>(savedCookies).entrySet()) {
      enqueueWrite(saved.getKey(), saved.getValue());
    }
  }

  public void enqueueReset(Runnable ifEmpty, Runnable ifNotEmpty) {
    // Because the queue keeps order, this check runs after any writes queued before it, such as
    // the retries from reapplyAll.
    enqueue(done -> runIfEmpty(ifEmpty, ifNotEmpty, done));
  }

  public void enqueueWrite(String origin, List<String> cookies) {
    enqueue(done -> writeAll(origin, cookies, done));
  }

  public void enqueueApply(String origin, List<String> cookies, BooleanSupplier writeEnabled,
      BooleanSupplier expireEnabled, Consumer<Boolean> done) {
    enqueue(task -> restoreAndApply(writeEnabled, done, origin, cookies, expireEnabled, task));
  }

  public static boolean sameCookies(String left, String right) {
    // Only the three tracked cookie values count, so "a=1; coverage_session=x" equals
    // "coverage_session=x".
    return parseCookies(left).equals(parseCookies(right));
  }

  public static Map<String, String> parseCookies(String value) {
    Map<String, String> cookies = new HashMap<>();
    if (value == null) return cookies;
    for (String part : value.split(";")) {
      int equals = part.indexOf('=');
      // Parts with no '=', or with '=' first, are skipped; a repeated name keeps its last value.
      if (equals <= 0) continue;
      String name = part.substring(0, equals).trim();
      if (name.equals("coverage_session") || name.equals("coverage_device")
          || name.equals("rssi_device_id")) {
        cookies.put(name, part.substring(equals + 1).trim());
      }
    }
    return cookies;
  }

  public final void restoreAndApply(BooleanSupplier writeEnabled, Consumer<Boolean> done,
      String origin, List<String> cookies, BooleanSupplier expireEnabled,
      Runnable task) {
    // Each refusal path reports false and then runs task, so the queue keeps moving.
    if (!savedCookies.isEmpty()) {
      done.accept(false);
      task.run();
      return;
    }
    if (!writeEnabled.getAsBoolean()) {
      done.accept(false);
      task.run();
      return;
    }
    final Map<String, String> before;
    try {
      // This snapshot is what expireMismatched later compares against to decide whether a rollback
      // is still appropriate.
      before = parseCookies(backend.getCookie(origin));
    } catch (RuntimeException ignored) {
      done.accept(false);
      task.run();
      return;
    }
    applyCookies(origin, cookies, new ArrayList<>(), 0, before, writeEnabled, expireEnabled,
        ok -> onSaveResult(origin, done, task, ok));
  }

  public final void applyCookies(String origin, List<String> cookies, List<String> applied,
      int index, Map<String, String> before, BooleanSupplier writeEnabled,
      BooleanSupplier expireEnabled,
      Consumer<Boolean> done) {
    // writeEnabled is checked again before every cookie, so switching it off partway stops the
    // writing and rolls back what was already written.
    if (!writeEnabled.getAsBoolean()) {
      expireMismatched(origin, cookies, applied, before, expireEnabled,
          () -> done.accept(false));
      return;
    }
    if (index == cookies.size()) {
      done.accept(true);
      return;
    }
    String cookie = cookies.get(index);
    // The cookie is recorded before it is sent, so a cookie whose write throws or fails is still
    // included in the rollback.
    applied.add(cookie);
    try {
      backend.setCookie(origin, cookie,
          ok -> onCookieApplied(
              origin, cookies, applied, before, expireEnabled, done, index, writeEnabled, ok));
    } catch (RuntimeException ignored) {
      expireMismatched(origin, cookies, applied, before, expireEnabled,
          () -> done.accept(false));
    }
  }

  public final void onCookieApplied(String origin, List<String> cookies, List<String> applied,
      Map<String, String> before, BooleanSupplier expireEnabled, Consumer<Boolean> done,
      int index, BooleanSupplier writeEnabled, Boolean ok) {
    // A null result is treated as a failure.
    if (!Boolean.TRUE.equals(ok)) {
      expireMismatched(origin, cookies, applied, before, expireEnabled,
          () -> done.accept(false));
      return;
    }
    applyCookies(origin, cookies, applied, index + 1, before, writeEnabled, expireEnabled,
        done);
  }

  public final void expireMismatched(String origin, List<String> cookies, List<String> applied,
      Map<String, String> before, BooleanSupplier expireEnabled, Runnable done) {
    if (!expireEnabled.getAsBoolean()) {
      done.run();
      return;
    }
    final Map<String, String> current;
    try {
      current = parseCookies(backend.getCookie(origin));
    } catch (RuntimeException ignored) {
      // If the cookies cannot be read, all three tracked names are expired and kept in
      // savedCookies.
      clearOrigin(origin, done);
      return;
    }
    String currentDevice = current.get("coverage_device");
    String target = String.join(";", cookies);
    String targetDevice = parseCookies(target).get("coverage_device");
    // If the device cookie now differs both from the snapshot and from the target, something else
    // changed it, so nothing is expired. For example, with before A, target B and current C, the
    // rollback is skipped.
    if (!Objects.equals(currentDevice, before.get("coverage_device"))
        && !Objects.equals(currentDevice, targetDevice)) {
      done.run();
      return;
    }
    List<String> expire = new ArrayList<>();
    for (String cookie : applied) {
      String nameValue = cookie.split(";", 2)[0];
      int equals = nameValue.indexOf('=');
      String name = nameValue.substring(0, equals);
      String value = nameValue.substring(equals + 1);
      // Only cookies that still hold the value this job wrote are expired; rssi_remembered_device
      // is never expired here.
      if (!name.equals("rssi_remembered_device") && Objects.equals(current.get(name), value)) {
        expire.add(name + "=; Path=/; Max-Age=0; HttpOnly; SameSite=Strict"
            + (origin.startsWith("https:") ? "; Secure" : ""));
      }
    }
    // The device cookie is expired last.
    expire.sort(Comparator.comparing(cookie -> cookie.startsWith("coverage_device=") ? 1 : 0));
    // If the expiry fails, onRestored keeps the expiry lines so reapplyAll can retry them.
    writeCookies(origin, expire, 0,
        ok -> onRestored(origin, expire, done, ok));
  }

  public final void writeAll(String origin, List<String> cookies, Runnable done) {
    writeCookies(origin, cookies, 0, ok -> onWritten(origin, cookies, done, ok));
  }

  /**
   * Stops at the first failed or throwing write and reports false; later cookies are not sent.
   */
  public final void writeCookies(String origin, List<String> cookies, int index,
      Consumer<Boolean> done) {
    if (index == cookies.size()) {
      done.accept(true);
      return;
    }
    try {
      backend.setCookie(origin, cookies.get(index),
          ok -> onCookieSet(done, origin, cookies, index, ok));
    } catch (RuntimeException ignored) {
      done.accept(false);
    }
  }

  public final void clearOrigin(String origin, Runnable done) {
    List<String> expire = new ArrayList<>();
    for (String name : NAMES) {
      expire.add(name + "=; Path=/; Max-Age=0; HttpOnly; SameSite=Strict"
          + (origin.startsWith("https:") ? "; Secure" : ""));
    }
    // The entry is stored before writing, so it stays pending unless onFlushed removes it after a
    // successful write.
    savedCookies.put(origin, expire);
    writeCookies(origin, expire, 0, ok -> onFlushed(origin, done, ok));
  }

  public final void runIfEmpty(Runnable ifEmpty, Runnable ifNotEmpty, Runnable done) {
    try {
      if (savedCookies.isEmpty()) ifEmpty.run();
      else ifNotEmpty.run();
    } finally {
      // finally makes sure the queue is released even if a callback throws.
      done.run();
    }
  }

  public final void onCookieSet(Consumer<Boolean> done, String origin, List<String> cookies,
      int index, Boolean ok) {
    if (!Boolean.TRUE.equals(ok)) {
      done.accept(false);
      return;
    }
    writeCookies(origin, cookies, index + 1, done);
  }

  public final void onFlushed(String origin, Runnable done, Boolean clear) {
    try {
      backend.flush();
      // The entry is removed only when the write succeeded and flush did not throw.
      if (clear) savedCookies.remove(origin);
    } catch (RuntimeException ignored) {}
    done.run();
  }

  public final void onSaveResult(String origin, Consumer<Boolean> done, Runnable task,
      Boolean ok) {
    try {
      backend.flush();
    } catch (RuntimeException ignored) {
      // A failed flush turns the result into false whatever ok was, after the origin's tracked
      // cookies are expired.
      clearOrigin(origin, () -> {
        done.accept(false);
        task.run();
      });
      return;
    }
    done.accept(ok);
    task.run();
  }

  public final void onRestored(String origin, List<String> cookies, Runnable done, Boolean ok) {
    if (!ok) {
      savedCookies.put(origin, new ArrayList<>(cookies));
    }
    done.run();
  }

  public final void onWritten(String origin, List<String> cookies, Runnable done, Boolean ok) {
    if (!ok) {
      savedCookies.put(origin, new ArrayList<>(cookies));
    } else {
      savedCookies.remove(origin);
    }
    try {
      backend.flush();
    } catch (RuntimeException ignored) {
      // A flush failure overrides a successful write, so the lines stay saved for another try.
      savedCookies.put(origin, new ArrayList<>(cookies));
    }
    done.run();
  }

  public final void enqueue(Consumer<Runnable> task) {
    pending.add(task);
    drain();
  }

  public final void drain() {
    // Only one job runs at a time; later jobs wait in order in pending.
    if (running || pending.isEmpty()) return;
    running = true;
    // onDone clears running and starts the next job. If jobs finish inside their own callbacks,
    // draining nests within this call.
    pending.remove().accept(this::onDone);
  }

  public final void onDone() {
    running = false;
    drain();
  }

  /** Cookie storage the jar reads from and writes to. */
  public interface CookieBackend {
    void setCookie(String origin, String value, Consumer<Boolean> done);

    String getCookie(String origin);

    void flush();
  }
}
