/*
 * Callbacks for each stage of an update round, each naming the update types involved as a set. A
 * successful check also reports the descriptions, the highest priority and the total size to
 * download; download progress comes as running byte totals.
 */
package com.garnonia.hyperion.core.hfupdater;

import java.util.Set;

/**
 * HFUpdater 各阶段的结果, 以更新类型 (HFUpdater.HOT_FIX, RN_UPDATE, H5_CACHE) 的集合表示。
 * 设置了监听时, 由调用方在检查成功后调用 downloadUpdate, 下载成功后调用 applyUpdate。
 */
public interface HFUpdateListener {
    void onCheckUpdateSuccess(Set<Integer> checkedTypes, Set<Integer> toDownloadTypes, Set<String> descriptions,
                              int maxPriority, long totalSize);

    void onCheckUpdateFail(Set<Integer> failedTypes);

    void onDownloadUpdateProgress(long downloadedSize, long totalSize);

    void onDownloadUpdateSuccess(Set<Integer> downloadedTypes);

    void onDownloadUpdateFail(Set<Integer> failedTypes);

    void onApplyUpdateSuccess(Set<Integer> appliedTypes);

    void onApplyUpdateFail(Set<Integer> failedTypes);
}
