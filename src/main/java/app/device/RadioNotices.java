/*
 * Supplies user-facing usage and compliance notice text, with each string passed through
 * Localizer.translate using the caller's Context before it is returned. usageNotice gives a single
 * summary line, while noticeTable builds a fresh array of heading and body pairs on each call.
 */
package app.device;

import android.content.Context;

public abstract class RadioNotices {
    public static String usageNotice(Context context) {
        return Localizer.translate(context, "请依法使用无线电设备，注意发射操作与位置数据隐私。测量结果仅供测试参考。");
    }

    public static String[][] noticeTable(Context context) {
        // Each row holds two entries: a translated heading at index 0 and its translated body at
        // index 1.
        return new String[][]{
            {Localizer.translate(context, "无线电合规"), Localizer.translate(context, "请遵守使用地的无线电管理规定，按要求取得频率使用许可和电台执照，并在获准的频率、功率和使用范围内操作；法定豁免情形按当地规定执行。软件许可不替代无线电许可。不得擅自发射、造成有害干扰或利用设备从事违法活动。")},
            {Localizer.translate(context, "测试与发射"), Localizer.translate(context, "PTT 和远程控制可能触发对讲机实际发射。操作前确认设备、信道、功率和测试环境，避免干扰其他合法通信。开展无线电监测或电磁参数测试时，还应遵守适用的主体、地域和数据管理限制。")},
            {Localizer.translate(context, "测量局限"), Localizer.translate(context, "RSSI、定位和覆盖图受设备校准、地形、遮挡与定位误差影响。插值或演示图不代表未测区域的实际覆盖，不应作为唯一验收依据或应急通信保障。")},
            {Localizer.translate(context, "位置与隐私"), Localizer.translate(context, "开启服务器同步后，采样记录及其中的定位信息会上传至所配置的服务器。请确认服务器地址、访问权限和共享范围。涉及个人信息时，应依法履行告知并取得适用的处理依据；涉及精确位置等敏感个人信息时，还需满足相应保护要求。")},
            {Localizer.translate(context, "版权与联系"), Localizer.translate(context, "第三方名称、商标和地图内容的权利归各自权利人所有。产品咨询与问题反馈：info@company.example。")}
        };
    }
}
