/* Stand-in for the AMap map SDK's UiSettings (the real SDK needs AMap's native map libraries): which controls and gestures the map offers. The stand-in shows no controls and takes no gestures, so the settings are not kept. */
package com.amap.api.maps;

public final class UiSettings {

    UiSettings() {
    }

    /**
     * Nothing is kept or shown here, unlike the SDK, which shows or hides its location button.
     */
    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }
}
