/* Stand-in for the AMap map SDK's CameraUpdateFactory (the real SDK needs AMap's native map libraries): the camera changes the app asks for. */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

/**
 * Each factory wraps a Change that builds the next CameraPosition from the current one, keeping
 * tilt and bearing and clamping each zoom it sets to 3..20. newLatLngBounds picks zoom as log2 of
 * box pixels over the bounds' zoom-0 span, so 1024 over 256 gives 2.
 */
public final class CameraUpdateFactory {
    static final float MIN_ZOOM = 3;
    static final float MAX_ZOOM = 20;

    private CameraUpdateFactory() {
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition c, int width, int height) {
                return new CameraPosition(c.target, clampZoom(zoom), c.tilt, c.bearing);
            }
        });
    }

    public static CameraUpdate changeLatLng(final LatLng target) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition c, int width, int height) {
                return new CameraPosition(target, c.zoom, c.tilt, c.bearing);
            }
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition c, int width, int height) {
                return new CameraPosition(target, clampZoom(zoom), c.tilt, c.bearing);
            }
        });
    }

    /**
     * Centres the bounds and zooms so that they fit a box of width x height pixels (0: the map view's
     * size) less padding on every side.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height,
            final int padding) {
        return new CameraUpdate(new CameraUpdate.Change() {
            @Override
            public CameraPosition apply(CameraPosition c, int viewWidth, int viewHeight) {
                int w = (width > 0 ? width : viewWidth) - 2 * padding;
                int h = (height > 0 ? height : viewHeight) - 2 * padding;
                float zoom = c.zoom;
                double spanX = Projection.worldX(bounds.northeast.longitude, 0) - Projection.worldX(bounds.southwest.longitude, 0);
                double spanY = Projection.worldY(bounds.southwest.latitude, 0) - Projection.worldY(bounds.northeast.latitude, 0);
                if (w > 0 && h > 0) {
                    double fit = Math.min(spanX > 0 ? w / spanX : Double.MAX_VALUE, spanY > 0 ? h / spanY : Double.MAX_VALUE);
                    zoom = fit == Double.MAX_VALUE ? MAX_ZOOM : (float) (Math.log(fit) / Math.log(2));
                }
                return new CameraPosition(bounds.getCenter(), clampZoom(zoom), c.tilt, c.bearing);
            }
        });
    }
}
