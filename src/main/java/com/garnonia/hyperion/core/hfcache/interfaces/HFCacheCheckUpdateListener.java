/*
 * Per-plugin callbacks for an update check: update found with its manifest data, no update, or
 * failure with a code, plus one finish call.
 */
package com.garnonia.hyperion.core.hfcache.interfaces;

/**
 * 离线缓存插件检查更新监听
 */
public interface HFCacheCheckUpdateListener {
    void onHasH5Update(String pluginId, String version, long size, String description, int updatePriority);

    void onNoH5Update(String pluginId);

    /** 本次请求的全部插件都已有结果 */
    void onH5CheckUpdateFinish();

    void onH5UpdateCheckFailure(String pluginId, int code);
}
