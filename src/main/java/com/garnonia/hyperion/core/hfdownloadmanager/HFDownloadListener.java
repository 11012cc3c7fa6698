package com.garnonia.hyperion.core.hfdownloadmanager;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 下载监听器
 */
public interface HFDownloadListener {

    /**
     * 下载成功
     *
     * @param statusCode 状态码
     * @param headers    响应头
     * @param saveFile   下载的文件
     */
    void onSuccess(int statusCode, Map<String, List<String>> headers, File saveFile);

    /**
     * 下载失败
     *
     * @param statusCode 错误码，见{@link HFDownloadException}
     * @param headers    响应头
     * @param throwable  失败原因
     * @param saveFile   下载的目标文件
     */
    void onFailure(int statusCode, Map<String, List<String>> headers, Throwable throwable, File saveFile);

    /**
     * 下载进度
     *
     * @param current 已下载字节数
     * @param total   总字节数，未知时为-1
     */
    void onProgress(long current, long total);

    /**
     * 重试
     *
     * @param retryCount 第几次重试
     */
    void onRetry(int retryCount);
}
