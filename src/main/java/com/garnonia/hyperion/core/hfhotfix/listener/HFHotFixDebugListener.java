package com.garnonia.hyperion.core.hfhotfix.listener;

import com.garnonia.hyperion.core.hfhotfix.model.PatchInfo;

/**
 * 补丁流程的调试回调
 */
public interface HFHotFixDebugListener {

    /**
     * 检测到比当前更新的补丁
     */
    void onDetectHotFix(PatchInfo patchInfo);

    /**
     * 下载状态变更
     *
     * @param state HFHotFixManager.DEBUG_DOWNLOADING / DEBUG_DOWNLOADED / DEBUG_DOWNLOAD_FAILED
     * @param info  下载中为进度(0-100)，下载完成为 "文件路径:大小"
     */
    void onDownloadHotFix(int state, Object info);

    /**
     * 流程信息（校验结果、成功或失败原因）
     */
    void onHotFixInfo(String msg);
}
