/*
 * Carries a download error code and maps any download exception to one. HTTP failures keep their
 * status code; everything else gets one of the negative constants.
 */
package com.garnonia.hyperion.core.hfdownloadmanager;

import com.garnonia.hyperion.core.hfasynchttp.http.HFHttpException;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * 下载错误。错误码：HTTP错误为其状态码，其余为负数。
 */
public class HFDownloadException extends Exception {
    /** 未知错误 */
    public static final int ERROR_UNKNOWN = -100;
    /** 找不到主机 */
    public static final int ERROR_UNKNOWN_HOST = -101;
    /** 超时 */
    public static final int ERROR_TIMEOUT = -102;
    /** 网络或文件读写错误 */
    public static final int ERROR_IO = -103;
    /** 任务已取消 */
    public static final int ERROR_CANCELED = -108;
    /** 没有该任务 */
    public static final int ERROR_NO_TASK = -109;

    /**
     * Either an HTTP status or one of the ERROR_ constants.
     */
    private final int errorCode;

    public HFDownloadException(int errorCode) {
        // Default message, e.g. 'download error -102' for a timeout.
        this(errorCode, "download error " + errorCode);
    }

    public HFDownloadException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    /**
     * 把下载的异常归为错误码
     */
    public static int classifyError(Exception error) {
        if (error instanceof HFDownloadException) {
            // An exception that already carries a code keeps it, so reclassifying gives the same
            // value.
            return ((HFDownloadException) error).getErrorCode();
        }
        if (error instanceof HFHttpException) {
            return ((HFHttpException) error).getCode();
        }
        // UnknownHostException and SocketTimeoutException are both IOExceptions. They must be
        // tested before the IOException branch, or both would become ERROR_IO.
        if (error instanceof UnknownHostException) {
            return ERROR_UNKNOWN_HOST;
        }
        if (error instanceof SocketTimeoutException) {
            return ERROR_TIMEOUT;
        }
        if (error instanceof IOException) {
            return ERROR_IO;
        }
        return ERROR_UNKNOWN;
    }
}
