/*
 * Stand-in for the AMap map SDK's Marker (the real SDK needs AMap's native map libraries): a point on
 * an AMap with an image, a title and an info window; a marker set by pixels stays at that point of the
 * screen, so its position follows the camera.
 */
package com.amap.api.maps.model;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.maps.AMap;
import com.amap.api.maps.model.animation.Animation;

public final class Marker {
    private final AMap map;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LatLng position;
    private Point pixels;
    private BitmapDescriptor icon;
    private String title;
    private boolean draggable;
    private boolean visible;
    private float alpha = 1;
    private Animation animation;
    private boolean removed;

    public Marker(AMap map, MarkerOptions options) {
        this.map = map;
        position = options.getPosition();
        icon = options.getIcon();
        title = options.getTitle();
        draggable = options.isDraggable();
        visible = options.isVisible();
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

    /** Takes the title and (when given) position and image of the options. */
    public void setMarkerOptions(MarkerOptions options) {
        title = options.getTitle();
        draggable = options.isDraggable();
        visible = options.isVisible();
        if (options.getPosition() != null) {
            setPosition(options.getPosition());
        }
        if (options.getIcon() != null) {
            icon = options.getIcon();
        }
        map.refreshInfoWindow();
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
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

    /** Runs the animation set: its start state now, its end state after its duration. */
    public boolean startAnimation() {
        final Animation a = animation;
        if (a == null) {
            return false;
        }
        a.apply(this, 0);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                a.apply(Marker.this, 1);
            }
        }, a.getDuration());
        return true;
    }

    public void remove() {
        if (!removed) {
            hideInfoWindow();
            removed = true;
            handler.removeCallbacksAndMessages(null);
            map.removeMarker(this);
        }
    }

    public void destroy() {
        remove();
    }
}
