/*
 * Stand-in for the AMap map SDK's SmoothMoveMarker (the real SDK needs AMap's native map libraries): a
 * marker that moves along a line of points at an even speed over a total duration, on the main thread.
 */
package com.amap.api.maps.utils.overlay;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.utils.SpatialRelationUtil;
import com.amap.api.services.core.PlaceList;

import java.util.ArrayList;
import java.util.List;

public class SmoothMoveMarker {
    /** Time between two positions of a move. */
    private static final long FRAME_MS = 100;

    private final AMap map;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<LatLng> points = new ArrayList<>();
    private double[] along = new double[0];
    private BitmapDescriptor descriptor;
    private Marker marker;
    private long totalMs = 10000;
    private long startTime;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            double fraction = Math.min(1, (SystemClock.uptimeMillis() - startTime) / (double) Math.max(1, totalMs));
            marker.setPosition(pointAt(fraction));
            if (fraction < 1) {
                handler.postDelayed(this, FRAME_MS);
            }
        }
    };

    public SmoothMoveMarker(AMap map) {
        this.map = map;
    }

    public void setDescriptor(BitmapDescriptor descriptor) {
        this.descriptor = descriptor;
        if (marker != null) {
            marker.setIcon(descriptor);
        }
    }

    /** The line to move along; the marker goes to its first point. */
    public void setPoints(List<LatLng> line) {
        stopMove();
        points.clear();
        points.addAll(line);
        along = new double[points.size()];
        for (int i = 1; i < points.size(); i++) {
            LatLng a = points.get(i - 1);
            LatLng b = points.get(i);
            along[i] = along[i - 1] + PlaceList.distance(a.latitude, a.longitude, b.latitude, b.longitude);
        }
        if (!points.isEmpty()) {
            if (marker == null) {
                marker = map.addMarker(new MarkerOptions().position(points.get(0)).icon(descriptor));
            } else {
                marker.setPosition(points.get(0));
            }
        }
    }

    public void setTotalDuration(int seconds) {
        totalMs = seconds * 1000L;
    }

    public void startSmoothMove() {
        stopMove();
        if (marker != null && points.size() > 1) {
            startTime = SystemClock.uptimeMillis();
            handler.post(frame);
        }
    }

    /**
     * Private in this stub, whereas the SDK's SmoothMoveMarker offers a public stopMove, so
     * callers here cannot halt a move.
     */
    private void stopMove() {
        handler.removeCallbacks(frame);
    }

    public Marker getMarker() {
        return marker;
    }

    public void destroy() {
        stopMove();
        if (marker != null) {
            marker.destroy();
            marker = null;
        }
        points.clear();
    }

    /** The point at fraction (0 to 1) of the line's length. */
    private LatLng pointAt(double fraction) {
        double total = along[along.length - 1];
        double target = fraction * total;
        for (int i = 1; i < points.size(); i++) {
            if (along[i] >= target) {
                double span = along[i] - along[i - 1];
                double t = span == 0 ? 1 : (target - along[i - 1]) / span;
                return SpatialRelationUtil.interpolate(points.get(i - 1), points.get(i), t);
            }
        }
        return points.get(points.size() - 1);
    }
}
