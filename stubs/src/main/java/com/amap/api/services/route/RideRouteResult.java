/* Stand-in for the AMap search SDK's RideRouteResult (the real SDK needs AMap's servers): the app only names it in its route listeners; the stand-in plans drive routes only. */
package com.amap.api.services.route;

/**
 * Carries no paths here, unlike the AMap SDK class, which lists the planned ride paths.
 */
public class RideRouteResult {
}
