/*
 * Serves resources for online sites listed by the manifest server. A URL that starts with a listed
 * hostWebroot maps to a file under hfcache_online/<pluginId>/<version>/<relative path>. If that
 * file exists it is returned; otherwise the response is downloaded into that path.
 * checkOnlineUpdate replaces the site list and deletes the cache directory of every earlier site
 * whose id and version pair is no longer listed, so a version change discards the old files. The
 * list is guarded by the instance lock, and the HTTP callback takes the same lock before swapping
 * it.
 */
package com.garnonia.hyperion.core.hfcache;

import android.content.Context;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.garnonia.hyperion.core.hfasynchttp.http.HFBaseCallback;
import com.garnonia.hyperion.core.hfasynchttp.http.HFRequestParam;
import com.garnonia.hyperion.core.hfcache.bean.CachePlugin;
import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfutils.HFFileUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 在线缓存: manifest 服务列出的在线站点 (无内置包), 其资源第一次请求时下载并按版本缓存, 之后从缓存提供。
 * 站点版本变化时旧版本的缓存被删除。
 */
public class OnlineCacheManager {
    private static final String TAG = "HFCache";
    private final HFCache hfCache;
    private final List<CachePlugin> plugins = new ArrayList<CachePlugin>();

    public OnlineCacheManager(HFCache hfCache) {
        this.hfCache = hfCache;
    }

    /**
     * The first listed match wins, not the longest. Entries with no hostWebroot never match.
     */
    private synchronized CachePlugin findPlugin(String url) {
        for (CachePlugin plugin : plugins) {
            if (plugin.hostWebroot != null && url.startsWith(plugin.hostWebroot)) {
                return plugin;
            }
        }
        return null;
    }

    public boolean isOnlineCache(String url) {
        // The null check is needed because findPlugin calls startsWith on the URL.
        return url != null && findPlugin(url) != null;
    }

    private static File rootDir(Context context) {
        return new File(context.getFilesDir(), "hfcache_online");
    }

    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        CachePlugin plugin = findPlugin(url);
        Context context = hfCache.getContext();
        if (plugin == null || context == null) {
            return null;
        }
        // Removes from the URL's normalized path as many characters as the webroot's normalized
        // path has. For example, a webroot path "/site/" (6 chars) and a URL path "/site/js/a.js"
        // give "js/a.js".
        String relative = CacheFileHelper.normalizePath(CacheFileHelper.getUrlPath(url))
                .substring(CacheFileHelper.normalizePath(CacheFileHelper.getUrlPath(plugin.hostWebroot)).length());
        // An empty remainder means the request is for the webroot itself. Returning null leaves
        // that load to the WebView.
        if (relative.isEmpty()) {
            return null;
        }
        // The version is part of the path, so each version gets its own directory tree. A null
        // version becomes the directory "null".
        File file = new File(new File(new File(rootDir(context), plugin.pluginId), String.valueOf(plugin.version)), relative);
        if (file.exists()) {
            return HFCache.buildCachedResponse(url, file, false, null);
        }
        // Creates the parent directories before the download writes the file.
        file.getParentFile().mkdirs();
        return HFCache.downloadResponse(hfCache.getHttpClient(), url, file, false, null);
    }

    /**
     * 向 manifest 服务查询本应用的在线站点列表
     */
    public void checkOnlineUpdate(final Context context, String appName, String appVersion) {
        if (context == null) {
            return;
        }
        HFRequestParam param = new HFRequestParam()
                .addParams("online", "1")
                .addParams("appName", appName == null ? "" : appName)
                .addParams("appVersion", appVersion == null ? "" : appVersion);
        String server = hfCache.isDebug() ? HFCache.updateServer_STG : HFCache.updateServer_PRD;
        hfCache.getHttpClient().get(server, param, new HFBaseCallback() {
            @Override
            public void onSuccess(String content, Map<String, List<String>> headers, int code) {
                try {
                    // The new list is fully parsed before the lock is taken. Any parse error goes
                    // to the catch and leaves both the old list and its files untouched.
                    JSONArray list = new JSONObject(content).getJSONArray("plugins");
                    List<CachePlugin> latest = new ArrayList<CachePlugin>();
                    for (int i = 0; i < list.length(); i++) {
                        latest.add(CachePlugin.fromJson(list.getJSONObject(i).toString()));
                    }
                    synchronized (OnlineCacheManager.this) {
                        for (CachePlugin old : plugins) {
                            File dir = new File(new File(rootDir(context), old.pluginId), String.valueOf(old.version));
                            boolean kept = false;
                            for (CachePlugin p : latest) {
                                // A directory is kept only if the new list has the same id with
                                // the same version. For example, old ("a","3") and new ("a","4")
                                // cause a/3 to be deleted.
                                kept |= p.pluginId.equals(old.pluginId) && String.valueOf(p.version).equals(String.valueOf(old.version));
                            }
                            if (!kept) {
                                HFFileUtils.deleteDirectory(dir.getAbsolutePath());
                            }
                        }
                        // The list is swapped only after the old directories have been deleted,
                        // all inside the same lock.
                        plugins.clear();
                        plugins.addAll(latest);
                    }
                } catch (Exception e) {
                    HFLogger.e(TAG, "在线插件列表解析失败: " + e.getMessage());
                }
            }

            @Override
            public void onFail(String content, Map<String, List<String>> headers, int code) {
                HFLogger.e(TAG, "在线插件列表请求失败: " + code);
            }
        });
    }

    public synchronized List<CachePlugin> getAllPlugins() {
        return new ArrayList<CachePlugin>(plugins);
    }

    public synchronized void clearAllPlugins() {
        plugins.clear();
        Context context = hfCache.getContext();
        if (context != null) {
            // With no context the list is still cleared, but the files stay on disk.
            HFFileUtils.deleteDirectory(rootDir(context).getAbsolutePath());
        }
    }
}
