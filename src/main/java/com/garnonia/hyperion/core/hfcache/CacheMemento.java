/*
 * Keeps the registered HFCachePlugin objects and one PluginCache per plugin in two maps keyed by
 * plugin id, in registration order. addPlugin, removePlugin and clear always change both maps
 * together, so every registered id has a cache object. Every map access locks the instance, and
 * getPluginIds returns a copy, so a background thread can walk the ids while plugins are added or
 * removed. It also resolves a URL to the plugin with the longest matching webroot, reports whether
 * the files directory is writable, and passes recent-plugin and debug questions on to HFCache.
 */
package com.garnonia.hyperion.core.hfcache;

import android.content.Context;

import com.garnonia.hyperion.core.hfcache.manager.PluginCache;
import com.garnonia.hyperion.core.hfcache.model.HFCachePlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HFCache 注册的插件列表与各插件的本地缓存
 */
public class CacheMemento {
    private final Context context;
    private final HFCache hfCache;
    private final Map<String, HFCachePlugin> plugins = new LinkedHashMap<String, HFCachePlugin>();
    private final Map<String, PluginCache> caches = new LinkedHashMap<String, PluginCache>();

    public CacheMemento(Context context, HFCache hfCache) {
        this.context = context.getApplicationContext();
        this.hfCache = hfCache;
    }

    public synchronized void addPlugin(HFCachePlugin plugin) {
        // Registering an id that is already present replaces both the plugin and its PluginCache
        // with a new one.
        plugins.put(plugin.getPluginId(), plugin);
        caches.put(plugin.getPluginId(), new PluginCache(context, plugin));
    }

    public synchronized void removePlugin(HFCachePlugin plugin) {
        plugins.remove(plugin.getPluginId());
        caches.remove(plugin.getPluginId());
    }

    public synchronized void clear() {
        plugins.clear();
        caches.clear();
    }

    public synchronized ArrayList<String> getPluginIds() {
        return new ArrayList<String>(plugins.keySet());
    }

    public synchronized HFCachePlugin getPluginById(String pluginId) {
        return plugins.get(pluginId);
    }

    public synchronized PluginCache getPluginCache(String pluginId) {
        return caches.get(pluginId);
    }

    /** 站点根地址是 url 前缀的插件 (多个时取最长的根地址) */
    public synchronized HFCachePlugin findPluginByUrl(String url) {
        HFCachePlugin found = null;
        for (HFCachePlugin plugin : plugins.values()) {
            String root = plugin.getHostWebroot();
            if ((url.startsWith(root) || url.equals(root.substring(0, root.length() - 1)))
                    && (found == null || root.length() > found.getHostWebroot().length())) {
                found = plugin;
            }
        }
        return found;
    }

    /** WebView 最近加载的插件 */
    public HFCachePlugin getRecentPlugin() {
        return hfCache.getRecentPlugin();
    }

    /** 缓存可用: 应用文件目录可写 */
    public boolean isOnline() {
        File root = new File(context.getFilesDir(), "hfcache");
        // Creates the hfcache directory if it is missing. The result is false when the directory
        // cannot be created or cannot be written.
        return (root.isDirectory() || root.mkdirs()) && root.canWrite();
    }

    /** manifest 服务地址: debug 时用测试环境 */
    public String getUpdateServer() {
        return hfCache.isDebug() ? HFCache.updateServer_STG : HFCache.updateServer_PRD;
    }
}
