/*
 * Decides whether RSSI is recorded and builds the status line: with the filter off, everything is
 * recorded; with it on, only while receiving.
 */
package app.device;

/** Builds the RSSI recording status line. */
public abstract class RecordingStatus {
  public static boolean recordsRssi(boolean filter, boolean receiving) {
    return !filter || receiving;
  }

  public static String buildStatusText(boolean cluster, boolean filter, boolean receiving,
      Integer source, Integer group, long count) {
    String prefix = cluster ? "集群模式 · " : "";
    if (!filter) {
      return prefix + "记录全部 RSSI · 已记录 " + count + " 条";
    }
    String state = receiving
        ? "接收中" + (source == null
        ? ""
        : "（来自 " + source + (group == null ? "" : " · 组 " + group) + "）")
        + " · 记录 RSSI"
        : "未接收，仅显示 RSSI";
    return prefix + state + " · 已记录 " + count + " 条";
  }

  public static boolean isRecordingOnly(boolean filter, boolean receiving) {
    return filter && !receiving;
  }
}
