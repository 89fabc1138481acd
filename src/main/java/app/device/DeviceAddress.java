package app.device;

import java.util.Locale;

/** Validates device addresses: an IPv4 address or a bt:// Bluetooth MAC address. */
public abstract class DeviceAddress {
  public static boolean isBtAddress(String value) {
    return value != null && value.startsWith("bt://");
  }

  public static String normalizeBtAddress(String value) {
    if (!isBtAddress(value)) throw new IllegalArgumentException("不是蓝牙地址");
    String mac = value.substring("bt://".length()).toUpperCase(Locale.ROOT);
    if (!mac.matches("(?:[0-9A-F]{2}:){5}[0-9A-F]{2}")) {
      throw new IllegalArgumentException("蓝牙地址格式错误");
    }
    return mac;
  }

  public static void validateDeviceAddress(String value) {
    if (isBtAddress(value)) {
      normalizeBtAddress(value);
      return;
    }
    // The pattern allows 1 to 3 digits per part, so leading zeros like 010 pass. Values over 255
    // are rejected below.
    if (value == null || !value.matches("(?:[0-9]{1,3}\\.){3}[0-9]{1,3}")) {
      throw new IllegalArgumentException("请输入有效的 IPv4 或选择蓝牙设备");
    }
    for (String segment : value.split("\\.")) {
      if (Integer.parseInt(segment) > 255) {
        throw new IllegalArgumentException("IP格式错误");
      }
    }
  }
}
