/* Stand-in for the AMap search SDK's RegeocodeQuery (the real SDK needs AMap's servers): a point, the radius in metres to list places in, and the coordinate type. */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
    private final LatLonPoint point;
    private final float radius;

    /** latLonType: the coordinate system of point (the stand-in's places are in the map's own). */
    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        // latLonType is dropped, unlike the SDK's class, which keeps it for getLatLonType.
        this.point = point;
        this.radius = radius;
    }

    public LatLonPoint getPoint() {
        return point;
    }

    public float getRadius() {
        return radius;
    }
}
