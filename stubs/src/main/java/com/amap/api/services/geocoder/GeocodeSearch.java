/*
 * Stand-in for the AMap search SDK's GeocodeSearch (the real SDK asks AMap's servers, not reachable
 * here): geocoding and reverse geocoding answered from the place list (PlaceList) - the nearest street
 * number and the places around a point, the places matching a name. Results reach the listener on the
 * main thread, as the SDK delivers them.
 */
package com.amap.api.services.geocoder;

import android.content.Context;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceList;
import com.amap.api.services.core.SearchAnswer;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";

    /** Roads are listed within this many metres of the point, or the query's radius when larger. */
    private static final float ROAD_RADIUS_METERS = 1000;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    /**
     * Private in this stub, whereas the SDK's GeocodeSearch offers getFromLocation as a public
     * call that blocks and returns the address.
     */
    private RegeocodeAddress getFromLocation(RegeocodeQuery query) throws AMapException {
        if (query == null || query.getPoint() == null) {
            throw AMapException.invalidParams();
        }
        LatLonPoint point = query.getPoint();
        double lat = point.getLatitude();
        double lng = point.getLongitude();
        PlaceList.Place at = PlaceList.nearestAddress(lat, lng);
        List<PoiItem> pois = new ArrayList<>();
        List<RegeocodeRoad> roads = new ArrayList<>();
        if (at == null) {
            return new RegeocodeAddress(null, "", "", "", "", "", "", "", null, roads, pois);
        }
        String neighborhood = "";
        Set<String> roadNames = new LinkedHashSet<>();
        roadNames.add(at.street);
        // The road radius is at least the query's, so one pass gives the POIs (within the query's radius) too.
        for (PlaceList.Place p : PlaceList.around(lat, lng, Math.max(ROAD_RADIUS_METERS, query.getRadius()), false)) {
            if (p.distanceTo(lat, lng) <= query.getRadius()) {
                pois.add(p.toPoiItem());
                if (neighborhood.isEmpty() && p.type.startsWith("商务住宅")) {
                    neighborhood = p.name;
                }
            }
            if (!p.street.isEmpty()) {
                roadNames.add(p.street);
            }
        }
        for (String road : roadNames) {
            roads.add(new RegeocodeRoad(road));
        }
        StreetNumber number = new StreetNumber(at.street, at.number, at.point());
        return new RegeocodeAddress(at.formatAddress(), at.province, at.city, at.cityCode, at.district, at.adCode,
                at.township, neighborhood, number, roads, pois);
    }

    /**
     * Private here, whereas the SDK offers getFromLocationName as a public blocking call that
     * returns the list.
     */
    private List<GeocodeAddress> getFromLocationName(GeocodeQuery query) throws AMapException {
        if (query == null || query.getLocationName() == null || query.getLocationName().trim().isEmpty()) {
            throw AMapException.invalidParams();
        }
        List<GeocodeAddress> found = new ArrayList<>();
        for (PlaceList.Place p : PlaceList.geocode(query.getLocationName(), query.getCity())) {
            found.add(new GeocodeAddress(p.formatAddress() + (p.isArea() ? "" : p.name), p.adCode, p.point()));
        }
        return found;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        // Here the search itself runs on the main thread before the listener is called, whereas
        // the SDK searches on a worker thread and only delivers on the main thread.
        SearchAnswer.answer(() -> new RegeocodeResult(getFromLocation(query)), (result, code) -> {
            if (listener != null) {
                listener.onRegeocodeSearched(result, code);
            }
        });
    }

    public void getFromLocationNameAsyn(final GeocodeQuery query) {
        SearchAnswer.answer(() -> new GeocodeResult(getFromLocationName(query)), (result, code) -> {
            if (listener != null) {
                listener.onGeocodeSearched(result, code);
            }
        });
    }
}
