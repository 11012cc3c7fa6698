/* Stand-in for the AMap map SDK's BitmapDescriptor (the real SDK needs AMap's native map libraries): the image of a marker, a bitmap or a drawable resource. */
package com.amap.api.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The bitmap, or null for a resource image. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
