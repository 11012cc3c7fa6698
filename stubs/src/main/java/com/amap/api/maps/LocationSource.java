/* Stand-in for the AMap map SDK's LocationSource (the real SDK needs AMap's native map libraries): where an AMap with my-location enabled gets its fixes. */
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}
