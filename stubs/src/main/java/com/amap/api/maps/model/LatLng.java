/* Stand-in for the AMap map SDK's LatLng (the real SDK needs AMap's native map libraries): a latitude and longitude in degrees. */
package com.amap.api.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90, Math.min(90, latitude));
        this.longitude = longitude;
    }
}
