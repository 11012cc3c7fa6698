/*
 * Stand-in for the AMap map SDK's AMap (the real SDK draws with AMap's native map libraries, not
 * available here): the state of a map - camera, markers, one info window, listeners, and my-location
 * through a LocationSource. Camera moves fire the camera-change listener (change, then finish); an
 * animation ends after its duration on the main thread, and a newer move cancels it.
 */
package com.amap.api.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

public class AMap {
    /** Where a new map looks: the SDK's default centre and zoom. */
    static final CameraPosition DEFAULT_CAMERA = new CameraPosition(new LatLng(39.90923, 116.397428), 10, 0, 0);
    static final long DEFAULT_ANIMATION_MS = 250;

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);

        void onCameraChangeFinish(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final MapView mapView;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera = DEFAULT_CAMERA;
    private OnCameraChangeListener cameraChangeListener;
    private InfoWindowAdapter infoWindowAdapter;
    private Marker infoWindowMarker;
    private Runnable animation;
    private CancelableCallback animationCallback;
    private MyLocationStyle myLocationStyle = new MyLocationStyle();
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private boolean locationActive;
    private boolean firstFix = true;

    private final LocationSource.OnLocationChangedListener myLocationListener =
            new LocationSource.OnLocationChangedListener() {
                @Override
                public void onLocationChanged(Location location) {
                    if (location == null) {
                        return;
                    }
                    boolean first = firstFix;
                    firstFix = false;
                    if (myLocationStyle.movesCamera(first)) {
                        moveCamera(CameraUpdateFactory.changeLatLng(
                                new LatLng(location.getLatitude(), location.getLongitude())));
                    }
                }
            };

    AMap(MapView mapView) {
        this.mapView = mapView;
    }

    CameraPosition getCameraPosition() {
        return camera;
    }

    void restoreCamera(CameraPosition position) {
        camera = position;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        return new Projection(camera, mapView.getWidth(), mapView.getHeight());
    }

    public void moveCamera(CameraUpdate update) {
        cancelAnimation();
        setCamera(update.apply(camera, mapView.getWidth(), mapView.getHeight()));
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, DEFAULT_ANIMATION_MS, null);
    }

    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        animateCamera(update, DEFAULT_ANIMATION_MS, callback);
    }

    /**
     * When the delay ends, the camera jumps straight to the target and the listener fires once.
     * The SDK instead moves the camera through in-between positions, calling onCameraChange along
     * the way.
     */
    public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
        cancelAnimation();
        final CameraPosition target = update.apply(camera, mapView.getWidth(), mapView.getHeight());
        animationCallback = callback;
        animation = new Runnable() {
            @Override
            public void run() {
                CancelableCallback done = animationCallback;
                animation = null;
                animationCallback = null;
                setCamera(target);
                if (done != null) {
                    done.onFinish();
                }
            }
        };
        handler.postDelayed(animation, Math.max(0, durationMs));
    }

    private void cancelAnimation() {
        if (animation != null) {
            handler.removeCallbacks(animation);
            animation = null;
            CancelableCallback cancelled = animationCallback;
            animationCallback = null;
            if (cancelled != null) {
                cancelled.onCancel();
            }
        }
    }

    private void setCamera(CameraPosition position) {
        camera = position;
        refreshInfoWindow();
        OnCameraChangeListener l = cameraChangeListener;
        if (l != null) {
            l.onCameraChange(position);
            l.onCameraChangeFinish(position);
        }
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    /** Removes every marker (and the info window). */
    public void clear() {
        for (Marker marker : new ArrayList<>(markers)) {
            marker.remove();
        }
    }

    /** Marker.remove calls this. */
    public void removeMarker(Marker marker) {
        markers.remove(marker);
        if (infoWindowMarker == marker) {
            hideInfoWindow();
        }
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Marker.showInfoWindow calls this: the adapter's window (or its contents, or the title) shows on the map view. */
    public void showInfoWindow(Marker marker) {
        // Here, a view from getInfoContents becomes the whole window, and the fallback shows the
        // title alone. The SDK places such contents inside its default frame, and its default
        // window also shows the marker's snippet.
        View window = null;
        if (infoWindowAdapter != null) {
            window = infoWindowAdapter.getInfoWindow(marker);
            if (window == null) {
                window = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (window == null && marker.getTitle() != null) {
            TextView title = new TextView(mapView.getContext());
            title.setText(marker.getTitle());
            window = title;
        }
        infoWindowMarker = window == null ? null : marker;
        mapView.showInfoWindow(window, window == null ? null : getProjection().toScreenLocation(marker.getPosition()));
    }

    public void hideInfoWindow() {
        infoWindowMarker = null;
        mapView.showInfoWindow(null, null);
    }

    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** Moves the info window with its marker. */
    public void refreshInfoWindow() {
        if (infoWindowMarker != null) {
            mapView.placeInfoWindow(getProjection().toScreenLocation(infoWindowMarker.getPosition()));
        }
    }

    public void setMyLocationStyle(MyLocationStyle style) {
        myLocationStyle = style == null ? new MyLocationStyle() : style;
    }

    /** A new source replaces the old one; with my-location on, the map activates it. */
    public void setLocationSource(LocationSource source) {
        if (locationSource != source) {
            deactivateLocation();
        }
        locationSource = source;
        if (myLocationEnabled) {
            activateLocation();
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        if (enabled) {
            activateLocation();
        } else {
            deactivateLocation();
        }
    }

    private void deactivateLocation() {
        if (locationSource != null && locationActive) {
            locationSource.deactivate();
            locationActive = false;
        }
    }

    /**
     * With no source set, nothing is located here. The SDK then locates with its own built-in
     * location.
     */
    private void activateLocation() {
        if (locationSource != null) {
            if (!locationActive) {
                firstFix = true;
            }
            locationActive = true;
            locationSource.activate(myLocationListener);
        }
    }

    void onResume() {
        if (myLocationEnabled) {
            activateLocation();
        }
    }

    void onDestroy() {
        cancelAnimation();
        handler.removeCallbacksAndMessages(null);
    }
}
