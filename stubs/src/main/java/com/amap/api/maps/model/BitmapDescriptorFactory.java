/* Stand-in for the AMap map SDK's BitmapDescriptorFactory (the real SDK needs AMap's native map libraries): makes marker images. */
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /**
     * Loads nothing in this stub; the SDK decodes the resource into the descriptor's image.
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap);
    }
}
