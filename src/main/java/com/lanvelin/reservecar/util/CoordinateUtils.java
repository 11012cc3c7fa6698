/*
 * Converts between the map's LatLng and the search service's LatLonPoint by copying latitude and
 * longitude; a null argument throws NullPointerException.
 */
package com.lanvelin.reservecar.util;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;

/**
 * 地图坐标（LatLng）与搜索坐标（LatLonPoint）互转
 */
public class CoordinateUtils {

	public static LatLng toLatLng(LatLonPoint point) {
		return new LatLng(point.getLatitude(), point.getLongitude());
	}

	public static LatLonPoint toLatLonPoint(LatLng latLng) {
		return new LatLonPoint(latLng.latitude, latLng.longitude);
	}
}
