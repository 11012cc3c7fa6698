/*
 * Stand-in for the AMap map SDK's MyLocationStyle (the real SDK needs AMap's native map libraries): how
 * the map shows the device's location; the type says whether a fix moves the camera.
 */
package com.amap.api.maps.model;

public class MyLocationStyle {
    /** Shows the location only. */
    public static final int LOCATION_TYPE_SHOW = 0;
    /** Moves the camera to the first fix. */
    public static final int LOCATION_TYPE_LOCATE = 1;
    /** Moves the camera to every fix. */
    public static final int LOCATION_TYPE_FOLLOW = 2;
    /**
     * In this stub this type moves the camera to every fix but never turns the map. In the SDK it
     * also rotates the map with the device's heading.
     */
    public static final int LOCATION_TYPE_MAP_ROTATE = 3;
    /** The default: moves the camera to every fix. */
    public static final int LOCATION_TYPE_LOCATION_ROTATE = 4;
    /** As 4, without moving the camera. */
    public static final int LOCATION_TYPE_LOCATION_ROTATE_NO_CENTER = 5;
    public static final int LOCATION_TYPE_FOLLOW_NO_CENTER = 6;
    public static final int LOCATION_TYPE_MAP_ROTATE_NO_CENTER = 7;

    private int myLocationType = LOCATION_TYPE_LOCATION_ROTATE;

    public MyLocationStyle myLocationType(int type) {
        this.myLocationType = type;
        return this;
    }

    /** Whether a fix moves the camera (first: the first fix of a start). */
    public boolean movesCamera(boolean first) {
        return myLocationType == LOCATION_TYPE_LOCATE ? first
                : myLocationType >= LOCATION_TYPE_FOLLOW && myLocationType <= LOCATION_TYPE_LOCATION_ROTATE;
    }

    // The stand-in draws no location mark, so its look is not kept.
    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        return this;
    }

    public MyLocationStyle strokeColor(int color) {
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        return this;
    }

    public MyLocationStyle strokeWidth(float width) {
        return this;
    }
}
