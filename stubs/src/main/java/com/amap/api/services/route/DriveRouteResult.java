/* Stand-in for the AMap search SDK's DriveRouteResult (the real SDK needs AMap's servers): the drive paths planned for a query. */
package com.amap.api.services.route;

import java.util.List;

/**
 * Holds only the paths here; the AMap SDK's result also gives the start and target points and the
 * query.
 */
public class DriveRouteResult {
    private final List<DrivePath> paths;

    public DriveRouteResult(List<DrivePath> paths) {
        this.paths = paths;
    }

    public List<DrivePath> getPaths() {
        return paths;
    }
}
