package com.garnonia.hyperion.core.hfasynchttp.http.i;

/**
 * 上传或下载进度监听
 */
public interface HFProgressListener {

    /**
     * @param current 已传输的字节数
     * @param total   总字节数，未知时为-1
     */
    void onProgress(long current, long total);
}
