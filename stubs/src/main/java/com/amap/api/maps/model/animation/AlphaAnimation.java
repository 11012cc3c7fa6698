/* Stand-in for the AMap map SDK's AlphaAnimation (the real SDK needs AMap's native map libraries): fades a marker from one opacity to another; the stand-in draws no markers, so there is nothing to fade. */
package com.amap.api.maps.model.animation;

public class AlphaAnimation extends Animation {

    public AlphaAnimation(float fromAlpha, float toAlpha) {
    }
}
