/*
 * Reads and writes one notice line in the "config" shared preferences under
 * "deviceNoticeFirstLine", passing it through NameSanitizer on both save and load.
 */
package app.device;

import android.content.Context;

import cn.miteria.survey.NameSanitizer;

/** Storage of the sanitized first line of the device notice. */
public abstract class DeviceNoticeStore {

    public static String getDeviceNoticeLine(Context context) {
        try {
            return NameSanitizer.sanitize(context.getSharedPreferences("config", Context.MODE_PRIVATE)
                .getString("deviceNoticeFirstLine", ""));
        } catch (RuntimeException e) {
            // Any runtime failure while reading or sanitizing yields this fixed line instead.
            return "RSSI信号测试已连接";
        }
    }

    public static boolean saveDeviceNoticeLine(Context context, String line) {
        String value = NameSanitizer.sanitize(line);
        // commit() writes synchronously and reports whether the write succeeded.
        return context.getSharedPreferences("config", Context.MODE_PRIVATE).edit()
            .putString("deviceNoticeFirstLine", value).commit();
    }
}
