/* Stand-in for the AMap search SDK's RegeocodeRoad (the real SDK needs AMap's servers): a road near a reverse-geocoded point. */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeRoad {
    private final String name;
    private final float distance;
    private final LatLonPoint latLngPoint;

    public RegeocodeRoad(String name, float distance, LatLonPoint latLngPoint) {
        this.name = name;
        this.distance = distance;
        this.latLngPoint = latLngPoint;
    }

    public String getName() {
        return name;
    }

    public float getDistance() {
        return distance;
    }

    public LatLonPoint getLatLngPoint() {
        return latLngPoint;
    }
}
