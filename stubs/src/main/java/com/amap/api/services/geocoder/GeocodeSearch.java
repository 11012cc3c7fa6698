/*
 * Stand-in for the AMap search SDK's GeocodeSearch (the real SDK asks AMap's servers, not reachable
 * here): geocoding and reverse geocoding answered from the place list (PlaceList) - the nearest street
 * number and the places around a point, the places matching a name. Results reach the listener on the
 * main thread, as the SDK delivers them.
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceList;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeocodeSearch {
    public static final String AMAP = "autonavi";

    /** Roads are listed within this many metres of the point, or the query's radius when larger. */
    private static final float ROAD_RADIUS_METERS = 1000;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    private RegeocodeAddress getFromLocation(RegeocodeQuery query) throws AMapException {
        if (query == null || query.getPoint() == null) {
            throw new AMapException("invalid parameters", AMapException.CODE_AMAP_INVALID_USER_PARAMS);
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
        for (PlaceList.Place p : PlaceList.around(lat, lng, query.getRadius(), false)) {
            pois.add(p.toPoiItem());
            if (neighborhood.isEmpty() && p.type.startsWith("商务住宅")) {
                neighborhood = p.name;
            }
        }
        Map<String, PlaceList.Place> nearestOnRoad = new LinkedHashMap<>();
        nearestOnRoad.put(at.street, at);
        for (PlaceList.Place p : PlaceList.around(lat, lng, Math.max(ROAD_RADIUS_METERS, query.getRadius()), false)) {
            if (!p.street.isEmpty() && !nearestOnRoad.containsKey(p.street)) {
                nearestOnRoad.put(p.street, p);
            }
        }
        for (Map.Entry<String, PlaceList.Place> road : nearestOnRoad.entrySet()) {
            roads.add(new RegeocodeRoad(road.getKey()));
        }
        StreetNumber number = new StreetNumber(at.street, at.number, at.point());
        return new RegeocodeAddress(at.formatAddress(), at.province, at.city, at.cityCode, at.district, at.adCode,
                at.township, neighborhood, number, roads, pois);
    }

    private List<GeocodeAddress> getFromLocationName(GeocodeQuery query) throws AMapException {
        if (query == null || query.getLocationName() == null || query.getLocationName().trim().isEmpty()) {
            throw new AMapException("invalid parameters", AMapException.CODE_AMAP_INVALID_USER_PARAMS);
        }
        List<GeocodeAddress> found = new ArrayList<>();
        for (PlaceList.Place p : PlaceList.geocode(query.getLocationName(), query.getCity())) {
            found.add(new GeocodeAddress(p.formatAddress() + (p.isArea() ? "" : p.name), p.adCode, p.point()));
        }
        return found;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                RegeocodeResult result = null;
                int code = AMapException.CODE_AMAP_SUCCESS;
                try {
                    result = new RegeocodeResult(getFromLocation(query));
                } catch (AMapException e) {
                    code = e.getErrorCode();
                }
                if (listener != null) {
                    listener.onRegeocodeSearched(result, code);
                }
            }
        });
    }

    public void getFromLocationNameAsyn(final GeocodeQuery query) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                GeocodeResult result = null;
                int code = AMapException.CODE_AMAP_SUCCESS;
                try {
                    result = new GeocodeResult(getFromLocationName(query));
                } catch (AMapException e) {
                    code = e.getErrorCode();
                }
                if (listener != null) {
                    listener.onGeocodeSearched(result, code);
                }
            }
        });
    }
}
