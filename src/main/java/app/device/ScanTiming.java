package app.device;

/** Validates the scan interval and duration, both in seconds. */
public abstract class ScanTiming {
  public static void validateScanTiming(int interval, int duration) {
    // Duration must be strictly less than the interval, so 10 and 10 fail.
    if (interval < 2 || interval > 86400 || duration < 1 || duration > 120
        || duration >= interval) {
      throw new IllegalArgumentException("间隔需2~86400秒，持续时间1~120秒且小于间隔");
    }
  }
}
