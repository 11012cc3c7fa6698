/*
 * Stand-in for the AMap search SDK's RegeocodeAddress (the real SDK needs AMap's servers): the address
 * of a point, built by GeocodeSearch from the place list.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.PoiItem;

import java.util.List;

public class RegeocodeAddress {
    private final String formatAddress;
    private final String province;
    private final String city;
    private final String cityCode;
    private final String district;
    private final String adCode;
    private final String township;
    private final String neighborhood;
    private final StreetNumber streetNumber;
    private final List<RegeocodeRoad> roads;
    private final List<PoiItem> pois;

    public RegeocodeAddress(String formatAddress, String province, String city, String cityCode, String district,
            String adCode, String township, String neighborhood, StreetNumber streetNumber,
            List<RegeocodeRoad> roads, List<PoiItem> pois) {
        this.formatAddress = formatAddress;
        this.province = province;
        this.city = city;
        this.cityCode = cityCode;
        this.district = district;
        this.adCode = adCode;
        this.township = township;
        this.neighborhood = neighborhood;
        this.streetNumber = streetNumber;
        this.roads = roads;
        this.pois = pois;
    }

    public String getFormatAddress() {
        return formatAddress;
    }

    public String getProvince() {
        return province;
    }

    public String getCity() {
        return city;
    }

    public String getCityCode() {
        return cityCode;
    }

    public String getDistrict() {
        return district;
    }

    public String getAdCode() {
        return adCode;
    }

    public String getTownship() {
        return township;
    }

    public String getNeighborhood() {
        return neighborhood;
    }

    public StreetNumber getStreetNumber() {
        return streetNumber;
    }

    public List<RegeocodeRoad> getRoads() {
        return roads;
    }

    /** The places within the query's radius, nearest first. */
    public List<PoiItem> getPois() {
        return pois;
    }
}
