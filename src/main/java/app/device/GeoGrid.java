/*
 * Bins samples, each a double array of latitude, longitude and value, into hexagonal or square
 * cells, and picks scale-bar lengths and distances for a map view. Points are projected to meters
 * with a flat equirectangular approximation, so each aggregateByGrid cell carries both a summary
 * value and its hexagon outline; maxDistanceTo reads that same cell layout. All methods are static
 * and share no state beyond the ascending SCALE_STEPS table.
 */
package app.device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class GeoGrid {
    /**
     * Must stay in ascending order, because both scale methods return the first entry that passes
     * their test.
     */
    public static final int[] SCALE_STEPS = {5, 10, 25, 50, 100, 250, 500, 1000, 2000};

    /**
     * Groups signal samples into compact hexagonal heatmap cells.
     */
    public static List aggregateByGrid(List points, double cellSizeMeters, String metric) {
        List result = new ArrayList();
        // A cell size that is zero, negative or NaN fails the positive test and yields an empty
        // list.
        if (points == null || points.isEmpty() || !(cellSizeMeters > 0.0d)) {
            return result;
        }
        double latitudeTotal = 0.0d;
        int count = 0;
        for (double[] point : (List<double[]>) points) {
            if (Double.isFinite(point[0])) {
                latitudeTotal += point[0];
                count++;
            }
        }
        if (count == 0) {
            return result;
        }
        double averageLatitude = latitudeTotal / count;
        // One longitude scale, taken from the mean latitude, is used for every point and for the
        // cell outlines, so converting back to degrees matches the projection; the cosine is
        // floored at 0.01 so the scale never reaches zero near the poles.
        double metersPerDegreeLon = 111320.0d * Math.max(0.01d, Math.cos(Math.toRadians(averageLatitude)));
        double metersPerDegreeLat = 111320.0d;
        // This is the center-to-corner radius of a pointy-top hexagon; its flat-to-flat width is
        // √3 times that, which equals cellSizeMeters (100 m gives a radius of about 57.7 m).
        double hexRadius = cellSizeMeters / Math.sqrt(3.0d);
        Map cells = new HashMap();
        for (double[] point : (List<double[]>) points) {
            if (Double.isFinite(point[0]) && Double.isFinite(point[1]) && Double.isFinite(point[2])) {
                double x = point[1] * metersPerDegreeLon;
                double y = point[0] * metersPerDegreeLat;
                // Converts projected meters to fractional axial coordinates q and r; s completes
                // cube coordinates with q + r + s = 0.
                double q = ((Math.sqrt(3.0d) / 3.0d) * x) - (y / 3.0d);
                q /= hexRadius;
                double r = ((2.0d / 3.0d) * y) / hexRadius;
                double s = (-q) - r;
                long rq = Math.round(q);
                long rr = Math.round(r);
                long rs = Math.round(s);
                double qDiff = Math.abs(rq - q);
                double rDiff = Math.abs(rr - r);
                double sDiff = Math.abs(rs - s);
                // Cube rounding rebuilds the component with the largest rounding error from the
                // other two, so the rounded triple still sums to zero; when s has the largest
                // error nothing changes, because rs is not used afterward.
                if (qDiff > rDiff && qDiff > sDiff) {
                    rq = (-rr) - rs;
                } else if (rDiff > sDiff) {
                    rr = (-rq) - rs;
                }
                // Packs rq into the high 32 bits and the low 32 bits of rr into the low half; the
                // mask keeps a negative rr from flipping the high bits.
                long key = (rq << 32) ^ (rr & 4294967295L);
                ((List) cells.computeIfAbsent(key, unused -> new ArrayList())).add(point[2]);
            }
        }
        for (Map.Entry entry : (Set<Map.Entry>) cells.entrySet()) {
            // The arithmetic shift restores rq, and the int cast sign-extends the low half back to
            // rr.
            long rq = (Long) entry.getKey() >> 32;
            long rr = (int) ((Long) entry.getKey()).longValue();
            List values = (List) entry.getValue();
            // Sorting lets the minimum, maximum and median be read by index.
            Collections.sort(values);
            double representative;
            if ("worst".equals(metric)) {
                representative = (Double) values.get(0);
            } else if ("best".equals(metric)) {
                representative = (Double) values.get(values.size() - 1);
            } else if ("mean".equals(metric)) {
                double sum = 0.0d;
                for (Double value : (List<Double>) values) {
                    sum += value;
                }
                representative = sum / values.size();
            } else {
                // Any other metric, including null, gives the median; for [1, 3, 5, 7] that is (3
                // + 5) / 2 = 4.
                int middle = values.size() / 2;
                representative = values.size() % 2 == 1
                        ? (Double) values.get(middle)
                        : (((Double) values.get(middle - 1) + (Double) values.get(middle)) / 2.0d);
            }
            // Axial-to-meters conversion for pointy-top hexagons, the inverse of the projection
            // above.
            double centerX = hexRadius * Math.sqrt(3.0d) * (rq + (rr / 2.0d));
            double centerY = hexRadius * 1.5d * rr;
            // The layout is value, sample count, center latitude and longitude, then six corner
            // latitude/longitude pairs at -30, 30, 90 … 270 degrees.
            double[] cell = new double[16];
            cell[0] = representative;
            cell[1] = values.size();
            cell[2] = centerY / metersPerDegreeLat;
            cell[3] = centerX / metersPerDegreeLon;
            for (int i = 0; i < 6; i++) {
                double angle = Math.toRadians((60 * i) - 30);
                cell[4 + (i * 2)] = (centerY + (Math.sin(angle) * hexRadius)) / metersPerDegreeLat;
                cell[5 + (i * 2)] = (centerX + (Math.cos(angle) * hexRadius)) / metersPerDegreeLon;
            }
            result.add(cell);
        }
        // Sorted ascending by value, so the lowest-valued cells come first.
        result.sort((Comparator<double[]>) (left, right) -> Double.compare(left[0], right[0]));
        return result;
    }

    /**
     * Picks a readable scale-bar length for the visible area.
     */
    public static int pickScaleLength(double pixelsPerMeter, double targetPx) {
        // Returns the smallest step of at least targetPx / pixelsPerMeter meters; 0.5 px/m and 100
        // px give 200 m and so 250. A NaN, zero or negative target falls back to 25, and anything
        // over 2000 m clamps to 2000.
        double targetMeters = targetPx / pixelsPerMeter;
        if (!(targetMeters > 0.0d)) {
            return 25;
        }
        for (int step : SCALE_STEPS) {
            if (step >= targetMeters) {
                return step;
            }
        }
        return SCALE_STEPS[SCALE_STEPS.length - 1];
    }

    /**
     * Keeps one strongest reading per geographic cell for dense charts.
     */
    public static List dedupeByGrid(List points, double cellSizeMeters) {
        List result = new ArrayList();
        if (points == null || !(cellSizeMeters > 0.0d)) {
            return result;
        }
        Map cells = new HashMap();
        // Square grid: the latitude step is fixed, but each point's longitude step uses its own
        // latitude, with the cosine floored at 0.1.
        double latStep = cellSizeMeters / 111320.0d;
        for (double[] point : (List<double[]>) points) {
            if (!Double.isFinite(point[0]) || !Double.isFinite(point[1]) || !Double.isFinite(point[2])) {
                continue;
            }
            double lonStep = cellSizeMeters / (111320.0d * Math.max(0.1d, Math.cos(Math.toRadians(point[0]))));
            // Uses the same high/low 32-bit packing as aggregateByGrid, applied to the rounded row
            // and column indices.
            long key = (Math.round(point[0] / latStep) << 32) ^ (Math.round(point[1] / lonStep) & 4294967295L);
            double[] cell = (double[]) cells.get(key);
            if (cell == null) {
                // The entry layout is latitude, longitude, value and the count of points that fell
                // in the cell.
                cells.put(key, new double[]{point[0], point[1], point[2], 1.0d});
            } else {
                cell[3] = cell[3] + 1.0d;
                // Only a strictly higher value replaces the kept position, so ties keep the
                // earliest point, while the count still rises.
                if (point[2] > cell[2]) {
                    cell[0] = point[0];
                    cell[1] = point[1];
                    cell[2] = point[2];
                }
            }
        }
        result.addAll(cells.values());
        result.sort((Comparator<double[]>) (left, right) -> Double.compare(left[2], right[2]));
        return result;
    }

    /**
     * Finds the strongest measured point inside the requested radius.
     */
    public static double[] findBestWithin(List points, double centerLatitude, double centerLongitude, double radiusMeters) {
        double[] best = null;
        if (points == null) {
            return null;
        }
        for (double[] point : (List<double[]>) points) {
            // Short-circuiting means the distance is computed only for points that beat the
            // current best, and ties keep the earlier point. The returned array is the list
            // element itself, or null when no point lies within radiusMeters.
            if ((best == null || point[2] > best[2])
                    && equirectangularDistance(centerLatitude, centerLongitude, point[0], point[1]) <= radiusMeters) {
                best = point;
            }
        }
        return best;
    }

    /**
     * Approximates distance between coordinates in meters.
     */
    public static double equirectangularDistance(double startLatitude, double startLongitude, double endLatitude, double endLongitude) {
        double earthRadius = 6371008.8d;
        // The longitude difference is shrunk by the cosine of the mean latitude; on a 6371008.8 m
        // sphere, 0.001 degrees of latitude comes to about 111.2 m.
        double lon = Math.toRadians(endLongitude - startLongitude) * Math.cos(Math.toRadians((startLatitude + endLatitude) / 2.0d));
        double lat = Math.toRadians(endLatitude - startLatitude);
        return Math.sqrt((lon * lon) + (lat * lat)) * earthRadius;
    }

    /**
     * Returns the next scale-bar step larger than the provided length.
     */
    public static int nextScaleStep(int meters) {
        // The test is strictly greater, so 100 gives 250; at or beyond 2000 the input is returned
        // unchanged.
        for (int step : SCALE_STEPS) {
            if (step > meters) {
                return step;
            }
        }
        return meters;
    }

    /**
     * Finds the distance to the farthest cell whose value is at least the given minimum.
     */
    public static double maxDistanceTo(List cells, double latitude, double longitude, double minQuality) {
        double maximum = 0.0d;
        for (double[] cell : (List<double[]>) cells) {
            // Reads cells in aggregateByGrid's layout, with the value at index 0 and the center at
            // 2 and 3. Returns 0 when no cell reaches minQuality.
            if (cell[0] >= minQuality) {
                maximum = Math.max(maximum, equirectangularDistance(latitude, longitude, cell[2], cell[3]));
            }
        }
        return maximum;
    }

}
