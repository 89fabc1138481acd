/*
 * Turns lat/lon/dBm samples into a coverage model. gridCluster merges samples into grid cells, and
 * buildCoverage projects the cell centres into local metres around their mean. It then
 * triangulates them with triangulate and circumcircle, drops long-edged triangles, and traces the
 * −110 dBm boundary through isoContourSegments and mergeSegments. Weak cells left outside the mesh
 * become extra outlines, while cells grouped by station feed fitSector, which fits a log-distance
 * model and draws per-bearing outlines through ringPoint. valueAt reads a finished model at any
 * point, and colorForLevel maps dBm onto the parallel LEVELS and LEVEL_COLORS tables.
 */
package cn.miteria.survey;

import app.device.GeoGrid;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 覆盖推算与基站扇区估计的纯函数工具集合。
 *
 * <p>只做数据变换的算法：网格聚合、Delaunay 三角剖分、按方位角回归基站扇区、
 * 等值线追踪、色标插值。</p>
 */
public abstract class CoverageUtils {

    /** 信号色标等级（dBm）。 */
    public static final double[] LEVELS = {-60, -80, -90, -100, -110, -120, -130};
    /** 各等级对应的颜色。 */
    public static final int[] LEVEL_COLORS = {0x0B7A38, 0x18A84A, 0x8CC63F, 0xF5C400, 0xFF7A1A, 0xE60012, 0x9CA7B2};

    // ────────────────────────────────────────────────────────────
    // 覆盖模型
    // ────────────────────────────────────────────────────────────

    /** 已计算好的覆盖模型：网格样本 + 三角剖分 + 等值线 + 基站扇区。 */
    public static final class CoverageModel {
        /**
         * Cell centre latitudes; lats, lons and values are parallel arrays with one entry per grid
         * cell.
         */
        public final double[] lats;
        public final double[] lons;
        public final double[] values;
        /**
         * Vertex indices into the cell arrays, three per triangle, counter-clockwise, holding only
         * triangles whose edges passed the edge-length cap.
         */
        public final int[] triangles;
        /**
         * Each entry is a flat lat,lon,lat,lon… polyline: −110 dBm contour chains, weak-cell
         * chains and closed squares for isolated weak cells.
         */
        public final List<double[]> contours;
        /**
         * One fit per station that had enough samples; stations whose fitSector returned null are
         * absent.
         */
        public final List<SectorFit> sectors;
        /** 本次实际使用的网格尺寸（米），自适应 GeoGrid 步长之一。 */
        public final int cellSize;
        /**
         * Count of raw input rows, not of cells; 0 when rows was null.
         */
        public final int pointCount;

        /**
         * Stores the given arrays and lists by reference without copying.
         */
        public CoverageModel(double[] lats, double[] lons, double[] values, int[] triangles, List contours, List sectors, int cellSize, int pointCount) {
            this.lats = lats;
            this.lons = lons;
            this.values = values;
            this.triangles = triangles;
            this.contours = contours;
            this.sectors = sectors;
            this.cellSize = cellSize;
            this.pointCount = pointCount;
        }

        /**
         * Only lats is checked; the parallel arrays are built with the same length, so they are
         * empty together.
         */
        public boolean isEmpty() {
            return lats.length == 0;
        }
    }

    /** 单个基站扇区的对数距离模型拟合结果。 */
    public static final class SectorFit {
        /**
         * Index of the station in the stations list passed to buildCoverage.
         */
        public final int slot;
        public final double lat, lon;
        /** 该扇区在 1 m 处的预测信号（dBm）。 */
        public final double meanLevel;
        /** 路径损耗指数（限定在 2~6，2 为自由空间）。 */
        public final double slope;
        /** 各已覆盖方位的平均覆盖半径（米）。 */
        public final double averageStrength;
        /**
         * Number of grid cells at least 5 m from the station that entered the regression; always
         * at least 5 for a returned fit.
         */
        public final int sampleCount;
        /** 有覆盖的方位扇区数（共 24）。 */
        public final int coveredDirections;
        /** 沿方位插值的覆盖轮廓（每个为经纬度折线数组）。 */
        public final List<double[]> outlines;

        /**
         * Stores the arguments as given; coveredDirections counts interpolated sectors as well as
         * measured ones.
         */
        public SectorFit(int slot, double lat, double lon, double meanLevel, double slope, double averageStrength, int sampleCount, int coveredDirections, List outlines) {
            this.slot = slot;
            this.lat = lat;
            this.lon = lon;
            this.meanLevel = meanLevel;
            this.slope = slope;
            this.averageStrength = averageStrength;
            this.sampleCount = sampleCount;
            this.coveredDirections = coveredDirections;
            this.outlines = outlines;
        }
    }

    // ────────────────────────────────────────────────────────────
    // 网格聚合
    // ────────────────────────────────────────────────────────────

    /**
     * 把 {@code points} 按 {@code gridMeters} 米网格聚合，返回每格
     * {@code {平均中心纬度, 平均中心经度, 聚合信号dBm, 样本数}}。
     */
    public static List gridCluster(List points, double gridMeters, String mode) {
        // Points are double[] {lat, lon, dBm}; each result row also carries the sample count as a
        // double.
        List result = new ArrayList();
        if (points == null || points.isEmpty()) return result;
        // 局部等距坐标：经度按平均纬度余弦校正。
        double sumLat = 0;
        int count = 0;
        // Only finite latitudes feed the mean latitude; a single non-finite coordinate drops a
        // point from the grouping loop below.
        for (int i = 0; i < points.size(); i++) {
            double[] point = (double[]) points.get(i);
            if (Double.isFinite(point[0])) {
                sumLat += point[0];
                count++;
            }
        }
        // No usable latitude means no cell can be placed, so an empty list is returned.
        if (count == 0) return result;
        double degLat = gridMeters / 111320d;
        // Example: 10 m cells at mean latitude 60° give degLat ≈ 8.98e-5° and, since cos 60° =
        // 0.5, degLon ≈ 1.80e-4°; the 0.01 floor keeps the divisor non-zero near the poles.
        double degLon = gridMeters / (111320d * Math.max(0.01, Math.cos(Math.toRadians(sumLat / count))));
        // LinkedHashMap keeps cells in the order their first point was seen, so output order
        // follows input order.
        Map groups = new LinkedHashMap();
        for (int i = 0; i < points.size(); i++) {
            double[] point = (double[]) points.get(i);
            if (!Double.isFinite(point[0]) || !Double.isFinite(point[1]) || !Double.isFinite(point[2])) continue;
            long gx = (long) Math.floor(point[0] / degLat);
            long gy = (long) Math.floor(point[1] / degLon);
            // Packs the row index into the high 32 bits and the column's low 32 bits into the low
            // half; because the halves cannot overlap, XOR acts as OR.
            long key = gx << 32 ^ (gy & 0xffffffffL);
            List group = (List) groups.get(key);
            if (group == null) {
                group = new ArrayList();
                groups.put(key, group);
            }
            group.add(point);
        }
        Iterator it = groups.values().iterator();
        while (it.hasNext()) {
            List group = (List) it.next();
            double[] dbmArr = new double[group.size()];
            double latSum = 0, lonSum = 0;
            for (int i = 0; i < group.size(); i++) {
                latSum += ((double[]) group.get(i))[0];
                lonSum += ((double[]) group.get(i))[1];
                dbmArr[i] = ((double[]) group.get(i))[2];
            }
            // The cell position is the mean of its members' positions, not the grid square's
            // centre, so cells can sit anywhere inside their square.
            result.add(new double[]{latSum / group.size(), lonSum / group.size(),
                    aggregate(dbmArr, mode), group.size()});
        }
        return result;
    }

    // ────────────────────────────────────────────────────────────
    // 覆盖模型构建（三角剖分 + 等值线 + 网络边界 + 基站扇区）
    // ────────────────────────────────────────────────────────────

    /**
     * 由原始样本点构建完整覆盖模型：网格 → Delaunay → 等值线 →
     * 网络包络 → 按方位角回归的基站扇区。
     *
     * @param rows        样本（lat、lon、dbm）
     * @param mode        网格聚合方式（best/worst/median，其余取均值）
     * @param stations    采集到的基站点（lat、lon），可为 null
     * @param focusSector 仅估计这一扇区；−1 表示全部
     * @param maxEdgeMeters  Delaunay 边长上限（米），至少为 4 个网格
     */
    public static CoverageModel buildCoverage(List rows, String mode, List stations, int focusSector, double maxEdgeMeters) {
        // Starts at 10 m cells and coarsens through GeoGrid.nextScaleStep until at most 4000 cells
        // remain or the step stops changing, re-clustering all rows each time.
        List cells = gridCluster(rows, 10, mode);
        int binSize = 10;
        while (cells.size() > 4000) {
            int next = GeoGrid.nextScaleStep(binSize);
            if (next == binSize) break;
            binSize = next;
            cells = gridCluster(rows, binSize, mode);
        }
        // Same value as binSize; it is kept under a second name for the edge and neighbour limits
        // below.
        final int gridMeters = binSize;
        int count = cells.size();
        double cLat = 0, cLon = 0;
        for (int i = 0; i < count; i++) {
            cLat += ((double[]) cells.get(i))[0];
            cLon += ((double[]) cells.get(i))[1];
        }
        // Math.max guards against dividing by zero when no cells exist; all arrays are then empty
        // and the model reports isEmpty.
        cLat /= Math.max(1, count);
        cLon /= Math.max(1, count);
        // Metres per degree of longitude at the cells' mean latitude; vx is east metres and vy is
        // north metres from that centre.
        double clt = Math.max(0.01, Math.cos(Math.toRadians(cLat))) * 111320d;
        double[] lats = new double[count];
        double[] lons = new double[count];
        double[] values = new double[count];
        double[] vx = new double[count];
        double[] vy = new double[count];
        for (int i = 0; i < count; i++) {
            double[] cell = (double[]) cells.get(i);
            lats[i] = cell[0];
            lons[i] = cell[1];
            values[i] = cell[2];
            vx[i] = (cell[1] - cLon) * clt;
            vy[i] = (cell[0] - cLat) * 111320d;
        }
        // Triangulates in the metric plane so that the empty-circumcircle test and edge lengths
        // are measured in metres.
        int[] triangles = triangulate(vx, vy);
        // 剔除含过长边的三角形。
        double edgeCap = Math.max(maxEdgeMeters, gridMeters * 4d);
        // Example: 10 m grid and maxEdgeMeters 25 give edgeCap 40 m; any triangle with a longer edge
        // is dropped.
        int[] kept = new int[triangles.length];
        // kept is filled from the front, and keptIndex ends as its used length for the copy below.
        int keptIndex = 0;
        for (int i = 0; i < triangles.length; i += 3) {
            boolean ok = true;
            for (int k = 0; k < 3; k++) {
                // Edges are checked as a→b, b→c, c→a; the first edge over the cap rejects the
                // triangle.
                int a = triangles[i + k];
                int b = triangles[i + (k + 1) % 3];
                if (Math.hypot(vx[a] - vx[b], vy[a] - vy[b]) > edgeCap) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                kept[keptIndex++] = triangles[i];
                kept[keptIndex++] = triangles[i + 1];
                kept[keptIndex++] = triangles[i + 2];
            }
        }
        triangles = Arrays.copyOf(kept, keptIndex);
        // 等值线追踪，段坐标回投到经纬度。
        List contours = new ArrayList();
        // Contours are traced only over the filtered mesh, so gaps left by removed long-edged
        // triangles become boundary edges.
        List segments = isoContourSegments(vx, vy, values, triangles, -110);
        for (int i = 0; i < segments.size(); i++) {
            double[] segment = (double[]) segments.get(i);
            double[] latlon = new double[segment.length];
            for (int k = 0; k < segment.length; k += 2) {
                // Converts back from local metres: north offset over 111320 gives latitude, east
                // offset over clt gives longitude.
                latlon[k] = cLat + segment[k + 1] / 111320d;
                latlon[k + 1] = cLon + segment[k] / clt;
            }
            contours.add(latlon);
        }
        // 未进入三角剖分的弱信号格：与最近的两个同类格连线，完全孤立的格补方框。
        boolean[] used = new boolean[count];
        // A cell counts as used when it is a vertex of any kept triangle.
        for (int i = 0; i < triangles.length; i++) used[triangles[i]] = true;
        List holeCells = new ArrayList();
        for (int i = 0; i < count; i++) {
            // Only cells weaker than −110 dBm that no kept triangle covers get their own outline.
            if (!used[i] && values[i] < -110) holeCells.add(i);
        }
        List holeSegments = new ArrayList();
        Set holeSeen = new HashSet();
        // Example: with 20 m cells, only other weak loose cells within 50 m count as neighbours.
        double holeCap = gridMeters * 2.5d; // 近邻搜索半径
        for (int a = 0; a < holeCells.size(); a++) {
            int self = (Integer) holeCells.get(a);
            int nearestId = -1, second = -1;
            // Both distances start at the cap, so only candidates within it, including exactly at
            // it, can be chosen.
            double nearest = holeCap, secondDist = holeCap;
            for (int b = 0; b < holeCells.size(); b++) {
                if (b == a) continue;
                int other = (Integer) holeCells.get(b);
                double distance = Math.hypot(vx[self] - vx[other], vy[self] - vy[other]);
                // A new nearest pushes the previous nearest down to second place.
                if (distance <= nearest) {
                    second = nearestId;
                    secondDist = nearest;
                    nearestId = other;
                    nearest = distance;
                } else if (distance <= secondDist) {
                    second = other;
                    secondDist = distance;
                }
            }
            // No other weak loose cell within the cap: the cell is drawn as its own square.
            if (nearestId < 0) {
                // 完全孤立的单格：补一个方框。
                double half = gridMeters / 2d;
                // Closed five-point square of one cell width around the cell centre; the last
                // corner repeats the first.
                contours.add(new double[]{lats[self] - half / 111320d, lons[self] - half / clt,
                        lats[self] - half / 111320d, lons[self] + half / clt,
                        lats[self] + half / 111320d, lons[self] + half / clt,
                        lats[self] + half / 111320d, lons[self] - half / clt,
                        lats[self] - half / 111320d, lons[self] - half / clt});
            } else {
                int[] neighbours = new int[]{nearestId, second};
                for (int n = 0; n < 2; n++) {
                    int other = neighbours[n];
                    if (other < 0) continue;
                    // Unordered pair key, so a link found from both cells is recorded once.
                    long key = self < other ? ((long) self << 32) | other : ((long) other << 32) | self;
                    if (holeSeen.add(key)) {
                        holeSegments.add(new double[]{vx[self], vy[self], vx[other], vy[other]});
                    }
                }
            }
        }
        // Joins the links into chains in local metres; they are converted to lat/lon before being
        // added to contours.
        List holeRings = mergeSegments(holeSegments);
        for (int i = 0; i < holeRings.size(); i++) {
            double[] segment = (double[]) holeRings.get(i);
            double[] latlon = new double[segment.length];
            for (int k = 0; k < segment.length; k += 2) {
                latlon[k] = cLat + segment[k + 1] / 111320d;
                latlon[k + 1] = cLon + segment[k] / clt;
            }
            contours.add(latlon);
        }

        // 把网格样本归到最近的基站并做对数距离回归。
        // focusSector ≥ 0 时全部样本归入该扇区，且只估那一扇区。
        List sectors = new ArrayList();
        // Stations are double[] {lat, lon}; with none given, sectors stays empty.
        if (stations != null && !stations.isEmpty()) {
            List sectorCells = new ArrayList();
            for (int s = 0; s < stations.size(); s++) sectorCells.add(new ArrayList());
            for (int c = 0; c < count; c++) {
                double[] cell = (double[]) cells.get(c);
                int target;
                // A non-negative focusSector has to index an existing station, since sectorCells
                // is read at that index. Otherwise the nearest station by distance wins; ties
                // keep the lower index.
                if (focusSector >= 0) {
                    target = focusSector;
                } else {
                    target = 0;
                    double nearest = Double.MAX_VALUE;
                    for (int s = 0; s < stations.size(); s++) {
                        double distance = GeoGrid.equirectangularDistance(
                                ((double[]) stations.get(s))[0], ((double[]) stations.get(s))[1],
                                cell[0], cell[1]);
                        // Strict less-than keeps the lower index on equal distances.
                        if (distance < nearest) {
                            nearest = distance;
                            target = s;
                        }
                    }
                }
                ((List) sectorCells.get(target)).add(cell);
            }
            for (int s = 0; s < stations.size(); s++) {
                if (focusSector >= 0 && s != focusSector) continue;
                // fitSector returns null when too few cells lie beyond 5 m or no bearing has three
                // cells; such stations are skipped.
                SectorFit sector = fitSector(s, ((double[]) stations.get(s))[0],
                        ((double[]) stations.get(s))[1], (List) sectorCells.get(s));
                if (sector != null) sectors.add(sector);
            }
        }
        // cellSize records the final, possibly coarsened, grid size that valueAt uses for its
        // near-sample radius.
        return new CoverageModel(lats, lons, values, triangles, contours, sectors,
                binSize, rows == null ? 0 : rows.size());
    }

    /** 把零散的线段首尾相连成折线坐标链。 */
    public static List mergeSegments(List segments) {
        // Maps each rounded endpoint to the indices of segments touching it; a segment is listed
        // under both of its ends.
        Map byEnd = new HashMap();
        for (int i = 0; i < segments.size(); i++) {
            double[] segment = (double[]) segments.get(i);
            String startKey = coordKey(segment[0], segment[1]);
            String endKey = coordKey(segment[2], segment[3]);
            List start = (List) byEnd.get(startKey);
            if (start == null) {
                start = new ArrayList();
                byEnd.put(startKey, start);
            }
            start.add(i);
            List end = (List) byEnd.get(endKey);
            if (end == null) {
                end = new ArrayList();
                byEnd.put(endKey, end);
            }
            end.add(i);
        }
        boolean[] consumed = new boolean[segments.size()];
        List polylines = new ArrayList();
        // Each unconsumed segment seeds a new chain, so one call yields one polyline per connected
        // run.
        for (int start = 0; start < segments.size(); start++) {
            if (consumed[start]) continue;
            consumed[start] = true;
            Deque chain = new ArrayDeque();
            double[] seed = (double[]) segments.get(start);
            chain.add(new double[]{seed[0], seed[1]});
            chain.add(new double[]{seed[2], seed[3]});
            // First grows the chain from its tail, then from its head, so a seed in the middle of
            // a run still yields one polyline.
            for (int direction = 0; direction < 2; direction++) {
                while (true) {
                    double[] end = direction == 0 ? (double[]) chain.peekLast() : (double[]) chain.peekFirst();
                    String key = coordKey(end[0], end[1]);
                    List adjacent = (List) byEnd.getOrDefault(key, Collections.EMPTY_LIST);
                    Integer nextSegment = null;
                    // Where more than two segments meet, the first unconsumed one in insertion
                    // order continues the chain, and the rest seed later polylines.
                    for (int i = 0; i < adjacent.size(); i++) {
                        Integer candidate = (Integer) adjacent.get(i);
                        if (!consumed[candidate]) {
                            nextSegment = candidate;
                            break;
                        }
                    }
                    // A closed loop stops when it gets back to its seed point, because the seed is
                    // already consumed; the ring then ends on its first point.
                    if (nextSegment == null) break;
                    consumed[nextSegment] = true;
                    double[] segment = (double[]) segments.get(nextSegment);
                    // Segments are not oriented, so whichever end does not match the current end
                    // becomes the new end.
                    double[] newEnd = coordKey(segment[0], segment[1]).equals(coordKey(end[0], end[1]))
                            ? new double[]{segment[2], segment[3]}
                            : new double[]{segment[0], segment[1]};
                    if (direction == 0) chain.addLast(newEnd);
                    else chain.addFirst(newEnd);
                }
            }
            // Flattens the chain to x,y,x,y… in the same units as the input segments.
            double[] polyline = new double[chain.size() * 2];
            int index = 0;
            Iterator it = chain.iterator();
            while (it.hasNext()) {
                double[] point = (double[]) it.next();
                polyline[index++] = point[0];
                polyline[index++] = point[1];
            }
            polylines.add(polyline);
        }
        return polylines;
    }

    // ────────────────────────────────────────────────────────────
    // 插值与取值
    // ────────────────────────────────────────────────────────────

    /**
     * 在任意经纬处估值，来源有两类：
     * <ul>
     *   <li>落在已采集三角面内 → 重心插值（"exact"）；</li>
     *   <li>面外、离最近样本 ≤ 1.5 格 → 取该样本（"near"）。</li>
     * </ul>
     * @return {dbm, source(1=exact,2=near), nearest sample dbm, nearest dist(m)}；
     *         模型为空或两类都不满足时返回 null。
     */
    public static double[] valueAt(CoverageModel model, double lat, double lon) {
        // Returns null for a null or empty model before any lookup.
        if (model == null || model.isEmpty()) return null;
        // Uses the query latitude for the longitude scale, and places the query point at the
        // origin of the local metric frame.
        double clt = Math.max(0.01, Math.cos(Math.toRadians(lat))) * 111320d;
        int nearest = -1;
        double nearestDist = Double.MAX_VALUE;
        // The nearest cell is always found first, so its value and distance are reported even when
        // a triangle gives the estimate.
        for (int i = 0; i < model.lats.length; i++) {
            double distance = Math.hypot((model.lons[i] - lon) * clt, (model.lats[i] - lat) * 111320d);
            if (distance < nearestDist) {
                nearest = i;
                nearestDist = distance;
            }
        }
        for (int i = 0; i < model.triangles.length; i += 3) {
            int a = model.triangles[i], b = model.triangles[i + 1], c = model.triangles[i + 2];
            double x1 = (model.lons[a] - lon) * clt, y1 = (model.lats[a] - lat) * 111320d;
            double x2 = (model.lons[b] - lon) * clt, y2 = (model.lats[b] - lat) * 111320d;
            double x3 = (model.lons[c] - lon) * clt, y3 = (model.lats[c] - lat) * 111320d;
            // Twice the signed triangle area; near-zero values mark degenerate triangles, which
            // are skipped.
            double den = (y2 - y3) * (x1 - x3) + (x3 - x2) * (y1 - y3);
            if (Math.abs(den) < 1e-9) continue;
            // Barycentric weights of the origin, which is the query point after the shift above.
            double w1 = ((y2 - y3) * (0 - x3) + (x3 - x2) * (0 - y3)) / den;
            double w2 = ((y3 - y1) * (0 - x3) + (x1 - x3) * (0 - y3)) / den;
            double w3 = 1 - w1 - w2;
            // A small negative tolerance counts points on an edge or vertex as inside; the first
            // containing triangle wins.
            if (w1 >= -1e-9 && w2 >= -1e-9 && w3 >= -1e-9) {
                return new double[]{w1 * model.values[a] + w2 * model.values[b] + w3 * model.values[c], 1, model.values[nearest], nearestDist};
            }
        }
        // Example: cellSize 20 accepts a nearest sample up to 30 m away; farther points get null.
        if (nearestDist <= model.cellSize * 1.5) return new double[]{model.values[nearest], 2, model.values[nearest], nearestDist};
        return null;
    }

    // ────────────────────────────────────────────────────────────
    // 内部算法
    // ────────────────────────────────────────────────────────────

    /**
     * 在三角网上追踪 {@code threshold} 等值线，连同外壳边上低于阈值的部分，
     * 合并成折线。
     */
    public static List isoContourSegments(double[] vx, double[] vy, double[] values, int[] triangles, double threshold) {
        List segments = new ArrayList();
        // Counts how many kept triangles share each undirected edge; a count of 1 marks an outer
        // or hole boundary edge of the mesh.
        Map edgeUse = new HashMap();
        for (int i = 0; i < triangles.length; i += 3) {
            for (int e = 0; e < 3; e++) {
                int a = triangles[i + e];
                int b = triangles[i + (e + 1) % 3];
                long key = a < b ? ((long) a << 32) | b : ((long) b << 32) | a;
                Integer count = (Integer) edgeUse.get(key);
                edgeUse.put(key, count == null ? 1 : count + 1);
            }
        }
        for (int i = 0; i < triangles.length; i += 3) {
            int[] v = new int[]{triangles[i], triangles[i + 1], triangles[i + 2]};
            List hits = new ArrayList(2);
            for (int e = 0; e < 3; e++) {
                int a = v[e], b = v[(e + 1) % 3];
                // The flags are true when the value is below the threshold, meaning a weaker
                // signal.
                boolean above1 = values[a] < threshold;
                boolean above2 = values[b] < threshold;
                if (above1 != above2) {
                    // Linear crossing point. Example: values −100 and −120 with threshold −110
                    // give ratio 0.5, the edge midpoint.
                    double ratio = (threshold - values[a]) / (values[b] - values[a]);
                    hits.add(new double[]{vx[a] + (vx[b] - vx[a]) * ratio, vy[a] + (vy[b] - vy[a]) * ratio});
                }
                long key = a < b ? ((long) a << 32) | b : ((long) b << 32) | a;
                int use = (Integer) edgeUse.get(key);
                // Edges shared by two triangles are interior and add no boundary piece.
                if (use != 1) continue;
                if (!(above1 || above2)) continue;
                if (above1 && above2) {
                    // A boundary edge weaker at both ends is kept whole, so weak areas stay closed
                    // against the mesh edge.
                    segments.add(new double[]{vx[a], vy[a], vx[b], vy[b]});
                    continue;
                }
                // 外壳边只保留低于阈值的部分，截断点按阈值线性插值。
                double am = values[a];
                double ratio = (threshold - am) / (values[b] - am);
                double cutX = vx[a] + (vx[b] - vx[a]) * ratio;
                double cutY = vy[a] + (vy[b] - vy[a]) * ratio;
                // Keeps only the part from the weak end up to the threshold cut.
                segments.add(above1
                        ? new double[]{vx[a], vy[a], cutX, cutY}
                        : new double[]{cutX, cutY, vx[b], vy[b]});
            }
            // Flags flip an even number of times around a triangle, so there are 0 or 2 crossings,
            // and two crossings form one contour segment.
            if (hits.size() == 2) {
                segments.add(new double[]{((double[]) hits.get(0))[0], ((double[]) hits.get(0))[1],
                        ((double[]) hits.get(1))[0], ((double[]) hits.get(1))[1]});
            }
        }
        return mergeSegments(segments);
    }

    /** Bowyer-Watson Delaunay。返回三角形顶点索引数组（每 3 个一组）。 */
    public static int[] triangulate(double[] x, double[] y) {
        int n = x.length;
        // Fewer than three points cannot form a triangle.
        if (n < 3) return new int[0];
        double minX = x[0], maxX = x[0], minY = y[0], maxY = y[0];
        for (int i = 1; i < n; i++) {
            minX = Math.min(minX, x[i]); maxX = Math.max(maxX, x[i]);
            minY = Math.min(minY, y[i]); maxY = Math.max(maxY, y[i]);
        }
        double span = Math.max(maxX - minX, maxY - minY);
        // The added 1 keeps the super-triangle non-degenerate when all points coincide and span is
        // 0.
        double make = span * 20 + 1;
        double cx = (minX + maxX) / 2, cy = (minY + maxY) / 2;
        int total = n + 3;
        double[] px = Arrays.copyOf(x, total);
        double[] py = Arrays.copyOf(y, total);
        px[n] = cx - make; py[n] = cy - make;
        px[n + 1] = cx + make; py[n + 1] = cy - make;
        px[n + 2] = cx; py[n + 2] = cy + make;
        List triangles = new ArrayList();
        // Super-triangle on three extra vertices n, n+1 and n+2 encloses every input point; its
        // triangles are dropped at the end.
        triangles.add(circumcircle(n, n + 1, n + 2, px, py));
        for (int p = 0; p < n; p++) {
            List bad = new ArrayList();
            for (int t = 0; t < triangles.size(); t++) {
                double[] triangle = (double[]) triangles.get(t);
                double dx = px[p] - triangle[3], dy = py[p] - triangle[4];
                // Triangles whose circumcircle strictly contains the new point must be replaced;
                // squared distances avoid a square root.
                if (dx * dx + dy * dy < triangle[5]) bad.add(triangle);
            }
            Map boundary = new HashMap();
            for (int t = 0; t < bad.size(); t++) {
                double[] triangle = (double[]) bad.get(t);
                for (int e = 0; e < 3; e++) {
                    int a = (int) triangle[e], b = (int) triangle[(e + 1) % 3];
                    long key = a < b ? ((long) a << 32) | b : ((long) b << 32) | a;
                    // Toggling edges in the map cancels edges shared by two bad triangles, leaving
                    // only the outline of the cavity.
                    if (boundary.remove(key) == null) boundary.put(key, new int[]{a, b});
                }
            }
            // Triangles are removed by array identity, the default equals for arrays.
            triangles.removeAll(bad);
            Iterator it = boundary.values().iterator();
            while (it.hasNext()) {
                int[] edge = (int[]) it.next();
                double[] created = circumcircle(edge[0], edge[1], p, px, py);
                // Collinear edge-point triples give null and add no triangle.
                if (created != null) triangles.add(created);
            }
        }
        int[] out = new int[triangles.size() * 3];
        int outIndex = 0;
        Iterator it = triangles.iterator();
        while (it.hasNext()) {
            double[] triangle = (double[]) it.next();
            // Skips any triangle that touches a super-triangle vertex.
            if (triangle[0] >= n || triangle[1] >= n || triangle[2] >= n) continue;
            out[outIndex++] = (int) triangle[0];
            out[outIndex++] = (int) triangle[1];
            out[outIndex++] = (int) triangle[2];
        }
        return Arrays.copyOf(out, outIndex);
    }

    /**
     * Returns {a, b, c, centreX, centreY, squaredRadius} with vertices reordered
     * counter-clockwise, or null for collinear points.
     */
    public static double[] circumcircle(int a, int b, int c, double[] x, double[] y) {
        double orientation = (x[b] - x[a]) * (y[c] - y[a]) - (y[b] - y[a]) * (x[c] - x[a]);
        if (Math.abs(orientation) < 1e-12) return null;
        // 保证三角形顶点 a,b,c 为逆时针序。
        if (orientation < 0) {
            int t = b; b = c; c = t;
        }
        double ax = x[a], ay = y[a], bx = x[b], by = y[b], cx = x[c], cy = y[c];
        double dyBC = by - cy, dyCA = cy - ay, dyAB = ay - by;
        // Twice the signed area term of the circumcentre formula; it is non-zero because collinear
        // inputs were rejected above.
        double d = (ax * dyBC + bx * dyCA + cx * dyAB) * 2;
        double aa = ax * ax + ay * ay, bb = bx * bx + by * by, cc = cx * cx + cy * cy;
        double ux = (dyBC * aa + dyCA * bb + dyAB * cc) / d;
        double uy = (aa * (cx - bx) + bb * (ax - cx) + cc * (bx - ax)) / d;
        double rx = ax - ux, ry = ay - uy;
        // The squared radius is stored so callers can compare squared distances directly.
        return new double[]{a, b, c, ux, uy, rx * rx + ry * ry};
    }

    /**
     * 对一扇区的样本做"功率 = L − slope·10·log10(距离)"的最小二乘回归，
     * 再按 24 个方位扇区估出覆盖轮廓。
     */
    public static SectorFit fitSector(int slot, double lat, double lon, List samples) {
        // Samples are grid cells {lat, lon, dBm, …}; each regression row is {log10 distance, dBm,
        // bearing sector}.
        List regression = new ArrayList();
        double[] maxDist = new double[24];
        for (int i = 0; i < samples.size(); i++) {
            double[] sample = (double[]) samples.get(i);
            double distance = GeoGrid.equirectangularDistance(lat, lon, sample[0], sample[1]);
            if (distance < 5) continue; // 距基站不足 5 m 的样本不参与
            // Bearing measured clockwise from north, with the east offset scaled by cos(lat).
            double angle = Math.atan2((sample[1] - lon) * Math.cos(Math.toRadians(lat)), sample[0] - lat);
            // Splits the circle into 24 sectors of 15°. Example: a sample due east has angle π/2
            // and falls in sector 6, and due north falls in sector 0.
            int direction = (int) Math.floor((angle + Math.PI * 2) % (Math.PI * 2) / (Math.PI * 2) * 24) % 24;
            regression.add(new double[]{Math.log10(distance), sample[2], direction});
            maxDist[direction] = Math.max(maxDist[direction], distance);
        }
        // Fewer than five usable cells gives no fit.
        if (regression.size() < 5) return null;
        double sx = 0, sy = 0, sxx = 0, sxy = 0;
        for (int i = 0; i < regression.size(); i++) {
            double[] r = (double[]) regression.get(i);
            sx += r[0]; sy += r[1]; sxx += r[0] * r[0]; sxy += r[0] * r[1];
        }
        int n = regression.size();
        double denom = n * sxx - sx * sx;
        // denom is near zero when all cells share one distance, and the slope then falls back to
        // 3.5.
        double slope = denom > 1e-9 ? (n * sxy - sx * sy) / denom : Double.NaN;
        // Converts the dBm-per-decade slope into an exponent. Example: −35 dBm per decade gives
        // 3.5, and results are clamped to 2..6.
        slope = Double.isFinite(slope) ? Math.max(2, Math.min(6, -slope / 10)) : 3.5;
        // L = 1 m 处的预测信号。
        double meanL = 0;
        for (int i = 0; i < regression.size(); i++) {
            double[] r = (double[]) regression.get(i);
            // With the slope fixed, each row's level at 1 m is dBm + slope·10·log10(d); meanL is
            // their mean.
            meanL += r[1] + slope * 10 * r[0];
        }
        meanL /= n;
        // 各方位扇区相对对数距离模型的残差。
        double[] sectorLevel = new double[24];
        boolean[] sectorOk = new boolean[24];
        List sectorFit = new ArrayList();
        for (int i = 0; i < 24; i++) sectorFit.add(new ArrayList());
        for (int i = 0; i < regression.size(); i++) {
            double[] r = (double[]) regression.get(i);
            int direction = (int) r[2];
            double predicted = meanL - slope * 10 * r[0];
            ((List) sectorFit.get(direction)).add(r[1] - predicted);
        }
        for (int i = 0; i < 24; i++) {
            List offsets = (List) sectorFit.get(i);
            // Sectors with fewer than three cells get no measured offset here.
            if (offsets.size() < 3) continue;
            double[] values = new double[offsets.size()];
            for (int k = 0; k < values.length; k++) values[k] = (Double) offsets.get(k);
            sectorLevel[i] = aggregate(values, "median"); // 中位数抗离群样本
            sectorOk[i] = true;
        }
        // 不足 3 个样本的扇区：与左右最近已覆盖扇区之间的缺口不超过 2 个时按距离线性插值，
        // 更大的缺口留空。
        boolean[] sectorFilled = (boolean[]) sectorOk.clone();
        int covered = 0;
        for (int i = 0; i < 24; i++) if (sectorOk[i]) covered++;
        if (covered == 0) return null;
        for (int i = 0; i < 24; i++) {
            if (sectorOk[i]) continue;
            int leftGap = -1, rightGap = -1;
            for (int d = 1; d < 24 && (leftGap < 0 || rightGap < 0); d++) {
                if (leftGap < 0 && sectorOk[(i - d + 24) % 24]) leftGap = d;
                if (rightGap < 0 && sectorOk[(i + d) % 24]) rightGap = d;
            }
            // leftGap + rightGap − 1 is the length of the uncovered run. Only runs of one or two
            // sectors are filled.
            if (leftGap <= 0 || rightGap <= 0 || leftGap + rightGap - 1 > 2) continue;
            int leftIndex = (i - leftGap + 24) % 24, rightIndex = (i + rightGap) % 24;
            // The nearer neighbour weighs more. Example: leftGap 1 and rightGap 2 give (left·2 +
            // right·1)/3.
            sectorLevel[i] = (sectorLevel[leftIndex] * rightGap + sectorLevel[rightIndex] * leftGap) / (leftGap + rightGap);
            maxDist[i] = Math.max(maxDist[leftIndex], maxDist[rightIndex]);
            sectorFilled[i] = true;
        }
        // 各方位的对数覆盖半径：取测得最远距离两倍（至少 300 m）与信号落到 −110 dBm 处距离的较小者，
        // 下限为 10 m。
        double[] range = new double[24];
        for (int i = 0; i < 24; i++) {
            if (!sectorFilled[i]) continue;
            // Ranges are kept as log10 metres.
            double measuredRange = Math.max(300, maxDist[i] * 2);
            double nearParabola = Math.log10(measuredRange);
            // Example: offset 0, meanL −40 and slope 3.5 give (0 − 40 + 110)/35 = 2, that is 100
            // m; with maxDist 400 the other bound is log10 800 ≈ 2.90, so 2 is kept.
            double foot = (sectorLevel[i] + meanL + 110) / (slope * 10); // 信号落到 −110 dBm 处的对数距离
            // The floor of 1 in log10 means at least 10 m.
            range[i] = Math.max(1, Math.min(nearParabola, foot));
        }
        // 角向平滑：本扇区权重 2，已覆盖的前后邻居各权重 1。
        double[] smooth = new double[24];
        for (int i = 0; i < 24; i++) {
            if (!sectorFilled[i]) continue;
            // Smoothing works on log10 radii, so it averages orders of magnitude rather than
            // metres.
            double sum = range[i] * 2, weight = 2;
            for (int dd : new int[]{-1, 1}) {
                int j = (i + dd + 24) % 24;
                if (sectorFilled[j]) { sum += range[j]; weight += 1; }
            }
            smooth[i] = sum / weight;
        }
        // 只为已覆盖的扇区生成轮廓；每段连续覆盖的扇区一条折线。
        List outlines = new ArrayList();
        double mPerDegLon = Math.max(0.01, Math.cos(Math.toRadians(lat))) * 111320d;
        // 每个扇区取 3 个采样点。
        int step = 3;
        double areaSum = 0;
        int avgCount = 0;
        for (int i = 0; i < 24; i++) {
            if (sectorFilled[i]) {
                // Converts back to metres; dividing by avgCount gives the mean radius over filled
                // sectors.
                areaSum += Math.pow(10, smooth[i]);
                avgCount++;
            }
        }
        int start = -1;
        // The first unfilled sector serves as a starting point, so no covered run is split across
        // the wrap-around.
        for (int i = 0; i < 24; i++) if (!sectorFilled[i]) { start = i; break; }
        if (start < 0) {
            // All 24 sectors are filled: 73 points at one-third-sector steps, and position 24
            // lands on the same bearing as position 0, closing the ring.
            double[] ring = new double[72 * 2 + 2];
            for (int g = 0; g <= 72; g++) {
                int ring2 = g * 2;
                double[] pt = ringPoint(smooth, sectorFilled, 24, g / (double) step, lat, lon, 111320d, mPerDegLon);
                ring[ring2] = pt[0];
                ring[ring2 + 1] = pt[1];
            }
            outlines.add(ring);
        } else {
            for (int i = 1; i <= 24; i++) {
                int idx = (start + i) % 24;
                if (!sectorFilled[idx]) continue;
                // Runs start only at a filled sector whose predecessor is unfilled, so each run is
                // drawn once.
                if (sectorFilled[(idx + 24 - 1) % 24]) continue; // 只从连续段的起点开始
                int length = 0;
                while (length < 24 && sectorFilled[(idx + length) % 24]) length++;
                int gridCount = length * step;
                // Example: a run of 4 sectors gives 12 steps and 13 points, an open arc from the
                // run's first edge to its last.
                double[] ring = new double[(gridCount + 1) * 2];
                for (int g = 0; g <= gridCount; g++) {
                    double fracStart = idx + g / (double) step;
                    int ring2 = g * 2;
                    double[] pt = ringPoint(smooth, sectorFilled, 24, fracStart, lat, lon, 111320d, mPerDegLon);
                    ring[ring2] = pt[0];
                    ring[ring2 + 1] = pt[1];
                }
                outlines.add(ring);
            }
        }
        // avgCount is at least 1 here because covered was non-zero and covered sectors are also
        // filled.
        return new SectorFit(slot, lat, lon, meanL, slope, areaSum / avgCount, n, avgCount, outlines);
    }

    /** 在角向浮点位置上、沿线性插好的方位（360° 环绕）得到一点经纬。 */
    public static double[] ringPoint(double[] values, boolean[] ok, int n, double position, double lat, double lon, double mPerDegLat, double mPerDegLon) {
        // Sector i is centred at position i + 0.5, so the shift makes radii interpolate between
        // sector centres. Example: position 7 blends sectors 6 and 7 equally.
        double centered = position - 0.5;
        int i = (int) Math.floor(centered);
        double ratio = centered - i;
        // Wraps the lower index into 0..n−1 for positions at or past the circle's ends.
        i = ((i % n) + n) % n;
        int j = (i + 1) % n;
        double radius;
        if (ok[i] && ok[j]) radius = values[i] * (1 - ratio) + values[j] * ratio;
        else radius = ok[i] ? values[i] : values[j];
        // Values are log10 metres, so this yields the radius in metres.
        radius = Math.pow(10, radius);
        double radians = position * Math.PI * 2 / n;
        // The angle runs clockwise from north, matching fitSector's bearings: cosine moves north
        // and sine moves east.
        return new double[]{lat + radius * Math.cos(radians) / mPerDegLat, lon + radius * Math.sin(radians) / mPerDegLon};
    }

    // ────────────────────────────────────────────────────────────
    // 颜色 / 数值小工具
    // ────────────────────────────────────────────────────────────

    public static int colorForLevel(double dbm) {
        // At −60 dBm and above the colour is the strongest one, fully opaque.
        if (dbm >= -60) return 0xFF0B7A38;
        if (!(dbm < LEVELS[0])) return LEVEL_COLORS[0] | 0xFF000000; // 仅 NaN 会走到这里
        for (int i = 1; i < LEVELS.length; i++) {
            // LEVELS descend, so this finds the first level at or below dbm. Example: −85 lies
            // between −80 and −90, and t = 5/10 = 0.5 blends those two colours halfway.
            if (dbm >= LEVELS[i]) {
                double t = (LEVELS[i - 1] - dbm) / (LEVELS[i - 1] - LEVELS[i]);
                return blendColor(LEVEL_COLORS[i - 1], LEVEL_COLORS[i], t) | 0xFF000000;
            }
        }
        // Values below −130 dBm get the last colour.
        return LEVEL_COLORS[LEVEL_COLORS.length - 1] | 0xFF000000;
    }

    /**
     * Mixes each 8-bit RGB channel linearly, with t = 0 giving color1; bits above 24 are ignored,
     * so the result carries no alpha.
     */
    public static int blendColor(int color1, int color2, double t) {
        int red = (int) Math.round(((color1 >> 16) & 0xFF) * (1 - t) + ((color2 >> 16) & 0xFF) * t);
        int green = (int) Math.round(((color1 >> 8) & 0xFF) * (1 - t) + ((color2 >> 8) & 0xFF) * t);
        int blue = (int) Math.round((color1 & 0xFF) * (1 - t) + (color2 & 0xFF) * t);
        return (red << 16) | (green << 8) | blue;
    }

    public static double aggregate(double[] values, String mode) {
        // Sorts the caller's array in place; the callers here always pass at least one value.
        Arrays.sort(values);
        int n = values.length;
        if ("worst".equals(mode)) return values[0];
        if ("best".equals(mode)) return values[n - 1];
        // For an even count, the median is the mean of the two middle values.
        if ("median".equals(mode)) return n % 2 == 1 ? values[n / 2] : (values[n / 2 - 1] + values[n / 2]) / 2d;
        double sum = 0;
        for (int i = 0; i < n; i++) sum += values[i];
        // Any mode other than worst, best or median, including null, gives the arithmetic mean.
        return sum / n;
    }

    public static String coordKey(double lat, double lon) {
        // Rounds to hundredths of the input unit; in mergeSegments the inputs are metres, so
        // endpoints within about 1 cm share a key.
        return Math.round(lat * 100) + "," + Math.round(lon * 100);
    }
}
