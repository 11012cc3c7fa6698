/*
 * Maps URLs to files in one plugin's "current" directory, swaps in a downloaded update from
 * "replace", and checks the current files against the manifest's MD5s. downloadAndReplace locks
 * the instance so two swaps on the same PluginCache cannot overlap; path lookups and verification
 * take no lock.
 */
package com.garnonia.hyperion.core.hfcache.manager;

import android.content.Context;
import android.webkit.WebView;

import com.garnonia.hyperion.core.hfcache.CacheFileHelper;
import com.garnonia.hyperion.core.hfcache.CacheMemento;
import com.garnonia.hyperion.core.hfcache.bean.CachePlugin;
import com.garnonia.hyperion.core.hfcache.model.HFCachePlugin;
import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfutils.HFFileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * 一个插件的本地缓存文件
 */
public class PluginCache {
    private static final String TAG = "HFCache";
    private final Context context;
    private final HFCachePlugin plugin;

    public PluginCache(Context context, HFCachePlugin plugin) {
        this.context = context.getApplicationContext();
        this.plugin = plugin;
    }

    /**
     * URL 或规范化路径对应的缓存文件路径; 插件根目录本身没有文件, 返回 null
     */
    public String getCachePath(String urlOrPath) {
        // A full URL, detected by "://", is reduced to its normalized path. Any other input is
        // treated as an already normalized path.
        String pt = urlOrPath.contains("://")
                ? CacheFileHelper.normalizePath(CacheFileHelper.getUrlPath(urlOrPath)) : urlOrPath;
        String relative = plugin.relativePath(pt);
        // An empty relative path means the plugin root, which has no file of its own.
        if (relative.isEmpty()) {
            return null;
        }
        return new File(CacheFileHelper.getPluginDir(context, plugin.getPluginId(), "current"), relative).getAbsolutePath();
    }

    public boolean deleteCache(String cachePath) {
        File file = new File(cachePath);
        // A file that does not exist counts as deleted, so the result is true both then and when
        // the delete succeeds.
        return !file.exists() || file.delete();
    }

    /**
     * 用已下载解压的更新 (replace 目录) 替换在用目录
     */
    public synchronized boolean downloadAndReplace(String pluginId, CacheMemento cacheMemento, WebView webView, boolean forceUpdate) {
        File replace = CacheFileHelper.getPluginDir(context, pluginId, "replace");
        File current = CacheFileHelper.getPluginDir(context, pluginId, "current");
        // unpack moves the manifest into "replace" last, so if it is absent there is no complete
        // update to swap in.
        if (!new File(replace, CacheFileHelper.MANIFEST).exists()) {
            return false;
        }
        boolean moved;
        try {
            moved = HFFileUtils.replaceFolder(replace, current);
        } catch (IOException e) {
            moved = false;
        }
        HFLogger.i(TAG, "插件 " + pluginId + " 替换" + (moved ? "成功" : "失败"));
        if (moved) {
            // The plugin is marked updated only after a successful move.
            plugin.setUpdated(true);
        }
        return moved;
    }

    /**
     * 在用目录中的每个文件都与 manifest 的 MD5 一致
     */
    public boolean verifyReplace(String pluginId, CacheMemento cacheMemento) {
        CachePlugin manifest = CacheFileHelper.parseManifest(plugin, CacheFileHelper.getManifestFile(context, plugin));
        if (manifest == null) {
            return false;
        }
        File current = CacheFileHelper.getPluginDir(context, pluginId, "current");
        // Every listed file must exist and match its MD5, ignoring case, and the first mismatch
        // ends the check. Files on disk that the manifest does not list are not checked. An empty
        // files map gives true.
        for (Map.Entry<String, String> entry : manifest.files.entrySet()) {
            File file = new File(current, entry.getKey());
            if (!file.exists() || !entry.getValue().equalsIgnoreCase(CacheFileHelper.getFileMd5(file.getAbsolutePath()))) {
                HFLogger.e(TAG, "插件 " + pluginId + " 文件校验失败: " + entry.getKey());
                return false;
            }
        }
        return true;
    }
}
