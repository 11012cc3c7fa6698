/*
 * Per-plugin callbacks for downloading an update package: nothing to download, byte progress,
 * retries, success, or failure with a code.
 */
package com.garnonia.hyperion.core.hfcache.interfaces;

/**
 * 离线缓存插件下载更新监听
 */
public interface HFCacheDownloadUpdateListener {
    void onH5UpdateNoUndownload(String pluginId);

    /**
     * HFUpdateManager passes the bytes received so far first, then the total.
     */
    void onH5UpdateDownloadProgress(String pluginId, long currentSize, long totalSize);

    void onH5UpdateDownloadSuccess(String pluginId);

    void onH5UpdateDownloadFailure(String pluginId, int code);

    void onH5UpdateDownloadRetry(String pluginId, int retries);
}
