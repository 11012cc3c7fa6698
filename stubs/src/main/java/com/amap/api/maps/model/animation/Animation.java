/* Stand-in for the AMap map SDK's marker Animation (the real SDK needs AMap's native map libraries): a change of a marker over a duration. */
package com.amap.api.maps.model.animation;

import com.amap.api.maps.model.Marker;

public abstract class Animation {
    private long duration = 250;

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getDuration() {
        return duration;
    }

    /** Sets the marker to the state at fraction (0 start, 1 end) of the animation; Marker.startAnimation calls it. */
    public abstract void apply(Marker marker, float fraction);
}
