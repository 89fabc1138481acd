/*
 * Generates synthetic signal samples around a center point for a heatmap. Points are placed along
 * eight radial spokes, on rings every 1000 m and on a grid of east-west and north-south lines.
 * Each point gets a log-distance loss plus a sinusoidal ripple, Gaussian noise and two shadowed
 * zones. The fixed seed makes the same inputs always give the same list, and each accepted
 * sample's time value is 1.2 s after the previous one.
 */
package app.device;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BiConsumer;

/**
 * 信号热力图采样模拟器。
 * 在中心点周围生成合成 RSSI 采样点。
 */
public abstract class SignalSimulator {

    /**
     * 生成模拟采样数据。
     *
     * @param lat   中心纬度
     * @param lon   中心经度
     * @param radiusM 最大模拟半径（米）
     * @return 列表，每个元素为 {lat, lon, rssi, tSec}
     */
    public static List<double[]> generateSamples(double lat, double lon, double radiusM) {
        List<double[]> out = new ArrayList<>();
        Random rnd = new Random(20261007L);
        // Meters per degree of longitude shrink with cos(latitude); the 0.01 floor keeps the
        // divisor nonzero near the poles.
        double mLon = 111320 * Math.max(0.01, Math.cos(Math.toRadians(lat)));
        double[] phase = new double[12];
        for (int i = 0; i < phase.length; i++) phase[i] = rnd.nextDouble() * Math.PI * 2;
        final double[] time = {0};
        BiConsumer<Double, Double> add = (e, n) -> {
            // Distance is floored at 15 m for the loss model; points past radiusM are dropped
            // before they consume noise or advance the time.
            double d = Math.max(15, Math.hypot(e, n));
            if (d > radiusM) return;
            double theta = Math.atan2(e, n);
            double signal = 0;
            for (int i = 0; i < 4; i++) {
                double k = 2 * Math.PI / (300 + i * 450);
                // Four plane waves with wavelengths 300, 750, 1200 and 1650 m, directions set by
                // the seeded phases, each with amplitude 1.9.
                signal += Math.sin(k * e * Math.cos(phase[i]) + k * n * Math.sin(phase[i]) + phase[i + 4]) * 1.9;
            }
            double falloff = Math.min(1.0, d / 300.0);
            // Example: at 1000 m the base is -45 - 1 * 42.5 = -87.5 with full ripple, while at 50
            // m the base is -45 and the ripple and noise scale by 50/300.
            double rssi = (d <= 100 ? -45.0 : -45.0 - Math.log10(d / 100.0) * 42.5) + signal * falloff + rnd.nextGaussian() * (falloff + 1.0);
            double th = Math.toDegrees(theta);
            // theta comes from atan2(east, north), so 20 to 75 degrees is the northeast; beyond
            // 1500 m the extra loss ramps to 14 at 2100 m and stays there.
            if (th > 20 && th < 75 && d > 1500) rssi -= Math.min(1.0, (d - 1500.0) / 600.0) * 14.0;
            if (e < -1200 && n < -1500) rssi -= 9.0;
            double lonV = lon + e / mLon;
            double latV = lat + n / 111320.0;
            // Rounded to one decimal, then clamped to the range -130 to -40 when stored.
            rssi = Math.round(rssi * 10) / 10.0;
            out.add(new double[]{latV, lonV, Math.max(-130, Math.min(-40, rssi)), time[0]});
            time[0] += 1.2;
        };
        // Spokes point at 10, 55, ..., 325 degrees, with samples every 15 m from 20 m out and
        // about 1.5 m of jitter; reordering these loops changes every random draw after it.
        for (int sector = 0; sector < 8; sector++) {
            double theta = Math.toRadians(10 + sector * 45);
            for (double d = 20; d <= radiusM; d += 15) add.accept(d * Math.sin(theta) + rnd.nextGaussian() * 1.5, d * Math.cos(theta) + rnd.nextGaussian() * 1.5);
        }
        for (double d1 = 1000; d1 <= radiusM; d1 += 1000) {
            // Roughly one point per 15 m of circumference, e.g. 418 points on the 1000 m ring.
            int steps = (int) (2 * Math.PI * d1 / 15);
            for (int i = 0; i < steps; i++) {
                double theta = 2 * Math.PI * i / steps;
                add.accept(d1 * Math.sin(theta), d1 * Math.cos(theta));
            }
        }
        // Nine lines each way at 500 m spacing spanning -2000 to 2000 m regardless of radiusM;
        // points outside the radius are discarded by add.
        for (int axis = -4; axis <= 4; axis++)
            for (double v = -2000; v <= 2000; v += 15) {
                add.accept(v, axis * 500.0 + rnd.nextGaussian() * 1.5);
                add.accept(axis * 500.0 + rnd.nextGaussian() * 1.5, v);
            }
        return out;
    }
}
