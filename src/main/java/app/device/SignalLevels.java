/*
 * Maps an RSSI value to one of seven levels, each with an ARGB color and a label, and can smooth
 * level changes with a 2-unit hysteresis band around the boundaries.
 */
package app.device;

/**
 * 7 级图例与颜色映射。
 */
public abstract class SignalLevels {

    /**
     * Thresholds descend; level i covers values at or above LEVEL_THRESHOLDS[i] and below the
     * previous threshold, and anything under -120 is level 6.
     */
    public static final double[] LEVEL_THRESHOLDS = new double[]{-60, -80, -90, -100, -110, -120};
    public static final int[] LEVEL_COLORS = new int[]{
            0xFF0B7A38,  // 0 - 很强
            0xFF18A84A,  // 1 - 强
            0xFF8CC63F,  // 2 - 中等
            0xFFF5C400,  // 3 - 较弱
            0xFFFF7A1A,  // 4 - 弱
            0xFFE60012,  // 5 - 极弱
            0xFF9AA7B2   // 6 - 低信号
    };
    public static final String[] LEVEL_LABELS = new String[]{
            "很强", "强", "中等", "较弱", "弱", "极弱", "低信号"
    };

    public static int levelIndex(double rssi) {
        // Example: -85 fails -60 and -80, then meets -90, giving level 2.
        for (int i = 0; i < LEVEL_THRESHOLDS.length; i++)
            if (rssi >= LEVEL_THRESHOLDS[i]) return i;
        return 6;
    }

    public static int levelColor(double rssi) {
        return LEVEL_COLORS[levelIndex(rssi)];
    }

    public static String levelLabel(double rssi) {
        return LEVEL_LABELS[levelIndex(rssi)];
    }

    /**
     * 滞后逻辑平滑等级切换，防止分界点闪烁。
     */
    public static int smoothLevelIndex(double rssi, int prevLevel) {
        int raw = levelIndex(rssi);
        if (prevLevel >= 0) {
            // Moving to a stronger level needs 2 more than the boundary: at previous level 2, -79
            // reads as level 1 but stays 2 because it is below -78. At level 0 raw can never be
            // smaller, so index -1 is never read.
            if (raw < prevLevel && rssi < LEVEL_THRESHOLDS[prevLevel - 1] + 2.0) return prevLevel;
            // Moving weaker needs 2 below the boundary: at level 2, -91 reads as level 3 but stays
            // 2 because it is above -92; raw never exceeds 6, so index 6 is never read. A negative
            // prevLevel skips smoothing.
            if (raw > prevLevel && rssi > LEVEL_THRESHOLDS[prevLevel] - 2.0) return prevLevel;
        }
        return raw;
    }
}
