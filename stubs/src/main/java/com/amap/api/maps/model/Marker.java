/*
 * Stand-in for the AMap map SDK's Marker (the real SDK needs AMap's native map libraries): a point on
 * an AMap with a title and an info window (the stand-in draws no image); a marker set by pixels stays at that point of the
 * screen, so its position follows the camera.
 */
package com.amap.api.maps.model;

import android.graphics.Point;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.animation.Animation;

public final class Marker {
    private final AMap map;
    private LatLng position;
    private Point pixels;
    private String title;
    private Animation animation;
    private boolean removed;

    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        // The options' icon, draggable and visible settings are dropped here and in
        // setMarkerOptions; the SDK's marker keeps and uses them.
        position = options.getPosition();
        title = options.getTitle();
    }

    public LatLng getPosition() {
        return pixels != null ? map.getProjection().fromScreenLocation(pixels) : position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        this.pixels = null;
        map.refreshInfoWindow();
    }

    /** Keeps the marker at this point of the map view (x, y in pixels) whatever the camera does. */
    public void setPositionByPixels(int x, int y) {
        this.pixels = new Point(x, y);
        map.refreshInfoWindow();
    }

    /** Takes the title and (when given) position of the options. */
    public void setMarkerOptions(MarkerOptions options) {
        title = options.getTitle();
        if (options.getPosition() != null) {
            setPosition(options.getPosition());
        }
        map.refreshInfoWindow();
    }

    /** The stand-in draws no marker image, so the image is not kept. */
    public void setIcon(BitmapDescriptor icon) {
    }

    public String getTitle() {
        return title;
    }

    public void showInfoWindow() {
        if (!removed) {
            map.showInfoWindow(this);
        }
    }

    public void hideInfoWindow() {
        if (isInfoWindowShown()) {
            map.hideInfoWindow();
        }
    }

    public boolean isInfoWindowShown() {
        return map.getInfoWindowMarker() == this;
    }

    public void setAnimation(Animation animation) {
        this.animation = animation;
    }

    /** Starts the animation set (false when none is): the stand-in draws no marker, so nothing changes. */
    public boolean startAnimation() {
        return animation != null;
    }

    public void remove() {
        if (!removed) {
            hideInfoWindow();
            removed = true;
            map.removeMarker(this);
        }
    }

    public void destroy() {
        remove();
    }
}
