/*
 * Stand-in for the AMap search SDK's AMapException (the real SDK needs AMap's servers): the result
 * codes the search stand-ins hand to their listeners.
 */
package com.amap.api.services.core;

public class AMapException extends Exception {
    public static final int CODE_AMAP_SUCCESS = 1000;
    public static final int CODE_AMAP_INVALID_USER_PARAMS = 1901;

    private final int errorCode;

    public AMapException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    /** The exception a search throws for a missing or empty query. */
    public static AMapException invalidParams() {
        return new AMapException("invalid parameters", CODE_AMAP_INVALID_USER_PARAMS);
    }

    public int getErrorCode() {
        return errorCode;
    }
}
