/*
 * Stand-in for the AMap map SDK's MapView (the real SDK draws with AMap's native map libraries, not
 * available here): a plain view holding an AMap (camera, markers, listeners); it shows the map's info
 * window as a child view at its marker and keeps the camera across a saved instance state.
 */
package com.amap.api.maps;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public class MapView extends FrameLayout {
    private static final String STATE_CAMERA = "com.amap.api.maps.camera";
    private final AMap map = new AMap(this);
    private View infoWindow;

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        double[] saved = savedInstanceState == null ? null : savedInstanceState.getDoubleArray(STATE_CAMERA);
        if (saved != null && saved.length == 3) {
            map.restoreCamera(new CameraPosition(new LatLng(saved[0], saved[1]), (float) saved[2], 0, 0));
        }
    }

    public void onResume() {
        map.onResume();
    }

    /**
     * Empty in this stub; the SDK's MapView pauses drawing its map here.
     */
    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition c = map.getCameraPosition();
        outState.putDoubleArray(STATE_CAMERA, new double[] {c.target.latitude, c.target.longitude, c.zoom});
    }

    public void onDestroy() {
        map.onDestroy();
    }

    /** AMap calls this: shows window (null: none) with its bottom centre at the marker's point. */
    void showInfoWindow(View window, Point at) {
        if (infoWindow != null) {
            removeView(infoWindow);
        }
        infoWindow = window;
        if (window != null) {
            if (window.getParent() instanceof ViewGroup) {
                ((ViewGroup) window.getParent()).removeView(window);
            }
            addView(window, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            placeInfoWindow(at);
        }
    }

    void placeInfoWindow(Point at) {
        if (infoWindow != null && at != null) {
            infoWindow.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            LayoutParams params = (LayoutParams) infoWindow.getLayoutParams();
            params.leftMargin = at.x - infoWindow.getMeasuredWidth() / 2;
            params.topMargin = at.y - infoWindow.getMeasuredHeight();
            infoWindow.setLayoutParams(params);
        }
    }
}
