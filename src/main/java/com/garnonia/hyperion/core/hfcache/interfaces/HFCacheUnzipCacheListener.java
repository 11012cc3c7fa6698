/*
 * Reports once per plugin whether its bundled package was extracted.
 */
package com.garnonia.hyperion.core.hfcache.interfaces;

/**
 * 内置插件包解压监听, 每个插件一次
 */
public interface HFCacheUnzipCacheListener {
    void onUnzipFinish(String pluginId, boolean success);
}
