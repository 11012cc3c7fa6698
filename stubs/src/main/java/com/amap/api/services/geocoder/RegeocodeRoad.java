/* Stand-in for the AMap search SDK's RegeocodeRoad (the real SDK needs AMap's servers): a road near a reverse-geocoded point. */
package com.amap.api.services.geocoder;

public class RegeocodeRoad {
    private final String name;

    public RegeocodeRoad(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
