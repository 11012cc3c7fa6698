/* Stand-in for the AMap map SDK's marker Animation (the real SDK needs AMap's native map libraries): a change of a marker over a duration. The stand-in draws no markers (Marker.startAnimation changes nothing seen), so nothing is kept. */
package com.amap.api.maps.model.animation;

public abstract class Animation {

    /**
     * Ignored here, whereas the SDK uses it as the animation's length.
     */
    public void setDuration(long duration) {
    }
}
