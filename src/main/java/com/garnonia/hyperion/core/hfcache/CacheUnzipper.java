/*
 * One background thread named HFCacheUnzipper goes through the registered plugins in order. For
 * each plugin it extracts the bundled asset zip into a fresh "bundled" directory and compares its
 * manifest version with the manifest now in use. It moves the bundle over "current" only when the
 * bundle is newer or no manifest in use can be parsed. Whatever the outcome, the plugin is then
 * marked ready and initialized, and the listener is told on that worker thread whether the step
 * succeeded.
 */
package com.garnonia.hyperion.core.hfcache;

import android.content.Context;
import android.webkit.WebView;

import com.garnonia.hyperion.core.hfcache.bean.CachePlugin;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheUnzipCacheListener;
import com.garnonia.hyperion.core.hfcache.model.HFCachePlugin;
import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfutils.HFFileUtils;
import com.garnonia.hyperion.core.hfutils.HFZipUtils;

import java.io.File;
import java.io.IOException;

/**
 * 在后台把 assets/hfcache/&lt;pluginId&gt;.zip 解压为插件的在用目录, 本地没有或内置包版本更新时
 */
public class CacheUnzipper {
    private static final String TAG = "HFCache";

    public static void unzip(final Context context, final CacheMemento cacheMemento, WebView webView,
                             final HFCacheUnzipCacheListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // getPluginIds returns a copy. A plugin removed during the loop gives null here
                // and is skipped.
                for (String pluginId : cacheMemento.getPluginIds()) {
                    HFCachePlugin plugin = cacheMemento.getPluginById(pluginId);
                    if (plugin == null) {
                        continue;
                    }
                    boolean ok = unzipPlugin(context, plugin);
                    // These flags are set even when unzipPlugin failed, for example when there is
                    // no bundled zip. The plugin counts as ready either way.
                    CacheFileHelper.setPluginReady(context, pluginId, true);
                    CacheFileHelper.setInitialized(context, pluginId, true);
                    if (listener != null) {
                        listener.onUnzipFinish(pluginId, ok);
                    }
                }
            }
        }, "HFCacheUnzipper").start();
    }

    static boolean unzipPlugin(Context context, HFCachePlugin plugin) {
        String pluginId = plugin.getPluginId();
        File bundled = CacheFileHelper.getPluginDir(context, pluginId, "bundled");
        try {
            // Clears what an earlier run left behind, so old files do not mix with this extract.
            HFFileUtils.deleteDirectory(bundled.getAbsolutePath());
            bundled.mkdirs();
            HFZipUtils.unzipInputStream(context.getAssets().open("hfcache/" + pluginId + ".zip"), bundled.getAbsolutePath());
        } catch (IOException e) {
            HFLogger.i(TAG, "插件 " + pluginId + " 没有内置包");
            HFFileUtils.deleteDirectory(bundled.getAbsolutePath());
            return false;
        }
        CachePlugin bundledManifest = CacheFileHelper.parseManifest(plugin, new File(bundled, CacheFileHelper.MANIFEST));
        CachePlugin currentManifest = CacheFileHelper.parseManifest(plugin, CacheFileHelper.getManifestFile(context, plugin));
        if (bundledManifest == null) {
            HFFileUtils.deleteDirectory(bundled.getAbsolutePath());
            return false;
        }
        // A version in use that is equal or newer keeps "current" and counts as success. For
        // example, current "12" against bundled "10" compares as 1, so the bundle is thrown away
        // and true is returned.
        if (currentManifest != null && compareVersion(currentManifest.version, bundledManifest.version) >= 0) {
            HFFileUtils.deleteDirectory(bundled.getAbsolutePath());
            return true;
        }
        File current = CacheFileHelper.getPluginDir(context, pluginId, "current");
        boolean moved;
        try {
            // An IOException while moving the bundle into "current" is treated the same as a move
            // that returns false.
            moved = HFFileUtils.replaceFolder(bundled, current);
        } catch (IOException e) {
            moved = false;
        }
        HFLogger.i(TAG, "插件 " + pluginId + " 内置包解压" + (moved ? "成功" : "失败"));
        return moved;
    }

    /** 版本比较: 都是数字时按数值, 否则按字符串 */
    public static int compareVersion(String a, String b) {
        try {
            // "9" against "10" compares as numbers and gives -1. "1.2" against "1.10" fails to
            // parse, so the strings are compared and "1.2" sorts after "1.10". A null version
            // fails parseLong and is then compared as the text "null".
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        } catch (NumberFormatException e) {
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
    }
}
