/*
 * Converts points between the three datums named in the method comments. BD-09 input is first
 * turned into GCJ-02, and GCJ-02 is turned back into WGS-84 by repeatedly inverting applyOffset.
 * applyOffset is the only forward model, and points outside the isOutsideChina box pass through it
 * and removeOffset unchanged. Every result array is {latitude, longitude}.
 */
package app.device;

public abstract class CoordinateTransform {
    // Converts BD-09 to GCJ-02, then shifts that back to WGS-84 with removeOffset.
    public static double[] bd09ToWgs84(double latitude, double longitude) {
        // Removes the fixed shift, then treats (lngX, latY) as a vector whose length and angle
        // each lose a small sinusoidal term before turning back into cartesian form.
        double lngX = longitude - 0.0065;
        double latY = latitude - 0.0060;
        double radius = Math.sqrt(lngX * lngX + latY * latY) - 0.00002
                * Math.sin(latY * Math.PI * 3000d / 180d);
        double theta = Math.atan2(latY, lngX) - 0.000003
                * Math.cos(lngX * Math.PI * 3000d / 180d);
        // radius times sin gives the latitude and radius times cos the longitude, matching
        // removeOffset's argument order.
        return removeOffset(radius * Math.sin(theta), radius * Math.cos(theta));
    }

    // Points outside this box are never shifted.
    public static boolean isOutsideChina(double latitude, double longitude) {
        return longitude < 72.004 || longitude > 137.8347
                || latitude < 0.8293 || latitude > 55.8271;
    }

    // Adds the GCJ-02 offset to a WGS-84 point.
    public static double[] applyOffset(double latitude, double longitude) {
        if (isOutsideChina(latitude, longitude)) return new double[]{latitude, longitude};
        // Both offsets are polynomials plus sine terms in x and y, measured from longitude 105 and
        // latitude 35. They are then scaled into degree deltas by factors built from the sine and
        // cosine of the latitude.
        double x = longitude - 105;
        double y = latitude - 35;
        double latOffset = -100 + 2 * x + 3 * y + 0.2 * y * y + 0.1 * x * y
                + 0.2 * Math.sqrt(Math.abs(x));
        latOffset += (20 * Math.sin(6 * x * Math.PI)
                + 20 * Math.sin(2 * x * Math.PI)) * 2 / 3;
        latOffset += (20 * Math.sin(y * Math.PI)
                + 40 * Math.sin(y * Math.PI / 3)) * 2 / 3;
        latOffset += (160 * Math.sin(y * Math.PI / 12)
                + 320 * Math.sin(y * Math.PI / 30)) * 2 / 3;
        double lngOffset = x + 300 + 2 * y + 0.1 * x * x + 0.1 * x * y
                + 0.1 * Math.sqrt(Math.abs(x))
                + (20 * Math.sin(6 * x * Math.PI)
                + 20 * Math.sin(2 * x * Math.PI)) * 2 / 3;
        lngOffset += (20 * Math.sin(x * Math.PI)
                + 40 * Math.sin(x * Math.PI / 3)) * 2 / 3;
        lngOffset += (150 * Math.sin(x * Math.PI / 12)
                + 300 * Math.sin(x * Math.PI / 30)) * 2 / 3;
        double radLat = latitude * Math.PI / 180;
        double magic = Math.sin(radLat);
        magic = 1 - 0.006693421622965943 * magic * magic;
        double sqrtMagic = Math.sqrt(magic);
        double deltaLat = latOffset * 180 /
                ((6335552.717000426 / (magic * sqrtMagic)) * Math.PI);
        double deltaLng = lngOffset * 180 /
                (6378245.0 / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{latitude + deltaLat, longitude + deltaLng};
    }

    // Inverts applyOffset by fixed-point iteration.
    public static double[] removeOffset(double latitude, double longitude) {
        if (isOutsideChina(latitude, longitude)) return new double[]{latitude, longitude};
        double targetLatitude = latitude;
        double targetLongitude = longitude;
        // Each pass subtracts the forward shift's error at the current guess. If applyOffset moved
        // points by about 0.002 degrees, the first guess lands 0.002 below the input, and later
        // passes refine what remains. The count is a fixed six, with no convergence test.
        for (int index = 0; index < 6; index++) {
            double[] shifted = applyOffset(targetLatitude, targetLongitude);
            targetLatitude -= shifted[0] - latitude;
            targetLongitude -= shifted[1] - longitude;
        }
        return new double[]{targetLatitude, targetLongitude};
    }
}
