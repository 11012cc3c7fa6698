/* Stand-in for the AMap search SDK's DrivePath (the real SDK needs AMap's servers): one planned drive, its length in metres and time in seconds. */
package com.amap.api.services.route;

/**
 * Holds only length and time here; the AMap SDK's DrivePath also carries its steps, tolls and
 * strategy.
 */
public class DrivePath {
    private final float distance;
    private final long duration;

    public DrivePath(float distance, long duration) {
        this.distance = distance;
        this.duration = duration;
    }

    public float getDistance() {
        return distance;
    }

    public long getDuration() {
        return duration;
    }
}
