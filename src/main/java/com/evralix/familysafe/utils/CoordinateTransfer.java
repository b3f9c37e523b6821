/*
 * Both public getters run the same shift-and-rotate conversion in toGcj and keep one element of
 * its result, so a caller needing both coordinates computes it twice.
 */
package com.evralix.familysafe.utils;

/**
 * Converts Baidu's BD-09 coordinates back to GCJ-02.
 */
public class CoordinateTransfer {
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    public static double transformBd09ToGcjLat(double lat, double lon) {
        return toGcj(lat, lon)[0];
    }

    public static double transformBd09ToGcjLon(double lat, double lon) {
        return toGcj(lat, lon)[1];
    }

    private static double[] toGcj(double lat, double lon) {
        double x = lon - 0.0065;
        double y = lat - 0.006;
        double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
        // Element 0 is latitude (sine) and element 1 is longitude (cosine); the getters rely on
        // this order.
        return new double[]{z * Math.sin(theta), z * Math.cos(theta)};
    }
}
