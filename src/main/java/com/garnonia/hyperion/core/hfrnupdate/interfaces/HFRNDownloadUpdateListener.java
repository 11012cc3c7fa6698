/*
 * Reports byte progress, retry counts and the final result of fetching an RN update package.
 */
package com.garnonia.hyperion.core.hfrnupdate.interfaces;

/**
 * 下载 RN 更新结果监听 (下载并解压合并完成后回调成功)
 */
public interface HFRNDownloadUpdateListener {
    void onRNUpdateDownloadSuccess();

    void onRNUpdateDownloadFailure(int errorCode, String errorMessage);

    void onRNUpdateDownloadProgress(long currentSize, long totalSize);

    void onRNUpdateDownloadRetry(int retries);
}
