/*
 * Stand-in for the AMap search SDK's RouteSearch (the real SDK plans on AMap's servers, not reachable
 * here): a drive route's length is the great-circle distance between the two points (and any passed
 * points) times a road factor, its time that length at an average city speed. Results reach the
 * listener on the main thread.
 */
package com.amap.api.services.route;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceList;
import com.amap.api.services.core.SearchAnswer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RouteSearch {
    /** Roads are longer than the straight line between two points by about this factor in a city. */
    public static final double ROAD_FACTOR = 1.3;
    /** Average drive speed in a city, metres a second (30 km/h). */
    public static final double CITY_SPEED = 30000.0 / 3600.0;

    /** Metres by road for a straight-line (great-circle, PlaceList.distance) length, rounded to the metre. */
    public static double roadMetres(double straightMetres) {
        return Math.round(straightMetres * ROAD_FACTOR);
    }

    /** Metres by road between two points, rounded to the metre. */
    public static double roadMetres(double lat1, double lng1, double lat2, double lng2) {
        return roadMetres(PlaceList.distance(lat1, lng1, lat2, lng2));
    }

    /** Seconds to drive metres at CITY_SPEED, rounded. */
    public static long driveSeconds(double metres) {
        return Math.round(metres / CITY_SPEED);
    }

    public interface OnRouteSearchListener {
        void onBusRouteSearched(BusRouteResult result, int errorCode);

        void onDriveRouteSearched(DriveRouteResult result, int errorCode);

        void onWalkRouteSearched(WalkRouteResult result, int errorCode);

        void onRideRouteSearched(RideRouteResult result, int errorCode);
    }

    public static class FromAndTo {
        private final LatLonPoint from;
        private final LatLonPoint to;

        public FromAndTo(LatLonPoint from, LatLonPoint to) {
            this.from = from;
            this.to = to;
        }

        public LatLonPoint getFrom() {
            return from;
        }

        public LatLonPoint getTo() {
            return to;
        }
    }

    public static class DriveRouteQuery {
        private final FromAndTo fromAndTo;
        private final List<LatLonPoint> passedByPoints;

        /** The stand-in plans one way whatever the mode and the areas and road to avoid. */
        public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints,
                List<List<LatLonPoint>> avoidpolygons, String avoidRoad) {
            this.fromAndTo = fromAndTo;
            this.passedByPoints = passedByPoints;
        }

        public FromAndTo getFromAndTo() {
            return fromAndTo;
        }

        public List<LatLonPoint> getPassedByPoints() {
            return passedByPoints;
        }
    }

    private OnRouteSearchListener listener;

    /**
     * The context is ignored here, unlike the AMap SDK's RouteSearch, which needs it to reach
     * AMap's servers.
     */
    public RouteSearch(Context context) {
    }

    public void setRouteSearchListener(OnRouteSearchListener listener) {
        this.listener = listener;
    }

    private DriveRouteResult calculateDriveRoute(DriveRouteQuery query) throws AMapException {
        if (query == null || query.getFromAndTo() == null || query.getFromAndTo().getFrom() == null
                || query.getFromAndTo().getTo() == null) {
            throw AMapException.invalidParams();
        }
        List<LatLonPoint> stops = new ArrayList<>();
        stops.add(query.getFromAndTo().getFrom());
        if (query.getPassedByPoints() != null) {
            stops.addAll(query.getPassedByPoints());
        }
        stops.add(query.getFromAndTo().getTo());
        double straight = 0;
        for (int i = 1; i < stops.size(); i++) {
            LatLonPoint a = stops.get(i - 1);
            LatLonPoint b = stops.get(i);
            straight += PlaceList.distance(a.getLatitude(), a.getLongitude(), b.getLatitude(), b.getLongitude());
        }
        // The AMap SDK measures along real roads. Here the straight legs (from, each passed point
        // in order, to) are summed, then scaled. For example, 1000 m straight gives 1300 m by
        // road, and 1300 / 8.33 gives 156 s.
        float distance = (float) roadMetres(straight);
        long duration = driveSeconds(distance);
        return new DriveRouteResult(Collections.singletonList(new DrivePath(distance, duration)));
    }

    public void calculateDriveRouteAsyn(final DriveRouteQuery query) {
        SearchAnswer.answer(() -> calculateDriveRoute(query), (result, code) -> {
            if (listener != null) {
                listener.onDriveRouteSearched(result, code);
            }
        });
    }
}
