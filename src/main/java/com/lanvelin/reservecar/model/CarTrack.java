/*
 * Holds one vehicle's track for the map: plate number, the reported positions, an estimated
 * arrival text and the SmoothMoveMarker that animates along them. getMarker and setMarker read and
 * write the same field as getSmoothMarker and setSmoothMarker, so either pair can be used.
 */
package com.lanvelin.reservecar.model;

import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.utils.overlay.SmoothMoveMarker;

import java.util.List;

/**
 * 车辆轨迹：车牌号、依次上报的位置、预计到达时间以及在地图上平滑移动的标记
 */
public class CarTrack {

	private String carNumber;
	private List<LatLng> points;
	private String duration;
	private SmoothMoveMarker smoothMarker;

	public String getCarNumber() {
		return carNumber;
	}

	public void setCarNumber(String carNumber) {
		this.carNumber = carNumber;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public void setPoints(List<LatLng> points) {
		// Stores the caller's list reference as given.
		this.points = points;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public SmoothMoveMarker getSmoothMarker() {
		return smoothMarker;
	}

	public void setSmoothMarker(SmoothMoveMarker smoothMarker) {
		this.smoothMarker = smoothMarker;
	}

	/** 同 getSmoothMarker */
	public SmoothMoveMarker getMarker() {
		return smoothMarker;
	}

	/** 同 setSmoothMarker */
	public void setMarker(SmoothMoveMarker marker) {
		this.smoothMarker = marker;
	}
}
