/* Stand-in for the AMap map SDK's SpatialRelationUtil (the real SDK needs AMap's native map libraries): geometry of points and lines on the map. */
package com.amap.api.maps.utils;

import android.util.Pair;

import com.amap.api.maps.model.LatLng;

import java.util.List;

public final class SpatialRelationUtil {
    private SpatialRelationUtil() {
    }

    /**
     * The point of the line through points nearest to point, with the index of the line's segment it
     * lies on (the index of the segment's first point); for one point, that point at 0.
     */
    public static Pair<Integer, LatLng> calShortestDistancePoint(List<LatLng> points, LatLng point) {
        if (points == null || points.isEmpty() || point == null) {
            return null;
        }
        if (points.size() == 1) {
            return new Pair<>(0, points.get(0));
        }
        // Local plane around point: x east, y north, in degrees of latitude.
        double k = Math.cos(Math.toRadians(point.latitude));
        int bestIndex = 0;
        LatLng best = points.get(0);
        double bestDistance = Double.MAX_VALUE;
        for (int i = 0; i + 1 < points.size(); i++) {
            LatLng a = points.get(i);
            LatLng b = points.get(i + 1);
            double ax = (a.longitude - point.longitude) * k;
            double ay = a.latitude - point.latitude;
            double bx = (b.longitude - point.longitude) * k;
            double by = b.latitude - point.latitude;
            double dx = bx - ax;
            double dy = by - ay;
            double length = dx * dx + dy * dy;
            double t = length == 0 ? 0 : Math.max(0, Math.min(1, -(ax * dx + ay * dy) / length));
            double px = ax + t * dx;
            double py = ay + t * dy;
            double distance = px * px + py * py;
            if (distance < bestDistance) {
                bestDistance = distance;
                bestIndex = i;
                best = interpolate(a, b, t);
            }
        }
        return new Pair<>(bestIndex, best);
    }

    /** The point at fraction t (0 a, 1 b) of the way from a to b, latitude and longitude taken straight. */
    public static LatLng interpolate(LatLng a, LatLng b, double t) {
        return new LatLng(a.latitude + t * (b.latitude - a.latitude), a.longitude + t * (b.longitude - a.longitude));
    }
}
