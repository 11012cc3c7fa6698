/*
 * Per-plugin callbacks for whether a downloaded update must replace the current files, and for the
 * replacement's outcome with a failure code.
 */
package com.garnonia.hyperion.core.hfcache.interfaces;

/**
 * 离线缓存插件替换 (应用已下载更新) 监听
 */
public interface HFCacheCheckReplaceListener {
    void onH5UpdateNeedReplace(String pluginId);

    void onH5UpdateNoNeedReplace(String pluginId);

    void onH5UpdateReplaceSuccess(String pluginId);

    void onH5UpdateReplaceFailure(String pluginId, int code);
}
