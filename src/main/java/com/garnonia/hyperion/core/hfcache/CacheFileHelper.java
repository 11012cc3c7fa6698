/*
 * Collects the file layout and per-plugin flags of the offline cache. Paths are built under
 * files/hfcache without touching the disk, and manifests are read as JSON into CachePlugin. URL
 * helpers reduce URLs to paths and compare origins. The initialized, ready, checked and replaced
 * flags live in one SharedPreferences file, keyed by flag prefix plus plugin id; they default to
 * false and are written with commit.
 */
package com.garnonia.hyperion.core.hfcache;

import android.content.Context;
import android.content.SharedPreferences;

import com.garnonia.hyperion.core.hfcache.bean.CachePlugin;
import com.garnonia.hyperion.core.hfcache.model.HFCachePlugin;
import com.garnonia.hyperion.core.hfendecrypt.MD5Coder;
import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfutils.HFFileUtils;

import java.io.File;

/**
 * 离线缓存的目录, URL 路径与插件状态。
 * 每个插件: files/hfcache/&lt;id&gt;/current (在用), replace (已下载待替换), download (下载中的包与 manifest)。
 */
public class CacheFileHelper {
    private static final String TAG = "HFCache";
    private static final String STATE = "hfcache_state";
    public static final String MANIFEST = "manifest.mf";

    public static File getPluginDir(Context context, String pluginId, String kind) {
        // 不创建目录: 写入的一方 (解压、下载、写 manifest) 自己创建
        return new File(new File(new File(context.getFilesDir(), "hfcache"), pluginId), kind);
    }

    public static File getManifestFile(Context context, HFCachePlugin plugin) {
        // Points at the manifest of the version in use, under the current directory.
        return new File(getPluginDir(context, plugin.getPluginId(), "current"), MANIFEST);
    }

    public static CachePlugin parseManifest(HFCachePlugin plugin, File manifest) {
        // A missing manifest and one that fails to read or parse both give null; only the failure
        // is logged.
        if (!manifest.exists()) {
            return null;
        }
        try {
            return CachePlugin.fromJson(HFFileUtils.readUtf8(manifest));
        } catch (Exception e) {
            HFLogger.e(TAG, "manifest 解析失败: " + manifest.getAbsolutePath());
            return null;
        }
    }

    public static String getFileMd5(String path) {
        return MD5Coder.md5(new File(path));
    }

    /** scheme://host 之后的路径 (local:// 保留第一段), 不含查询与锚点 */
    public static String getUrlPath(String url) {
        String rest = url;
        int scheme = url.indexOf("://");
        if (scheme >= 0) {
            rest = url.substring(scheme + 3);
            if (!isLocal(url)) {
                int slash = rest.indexOf('/');
                rest = slash < 0 ? "" : rest.substring(slash);
            }
        }
        int cut = rest.length();
        // Cuts at whichever of ? and # comes first.
        for (char c : new char[]{'?', '#'}) {
            int i = rest.indexOf(c);
            if (i >= 0 && i < cut) {
                cut = i;
            }
        }
        return rest.substring(0, cut);
    }

    /** 去掉开头的 "/" 与路径中的 "./" */
    public static String normalizePath(String path) {
        // Example: /./a/./b becomes /a/b and then a/b. The loop strips any mix of leading / and
        // ./, such as ././a.
        String p = path.replace("/./", "/");
        while (p.startsWith("/") || p.startsWith("./")) {
            p = p.substring(p.startsWith("/") ? 1 : 2);
        }
        return p;
    }

    private static String origin(String url) {
        int scheme = url.indexOf("://");
        if (scheme < 0) {
            return url;
        }
        int slash = url.indexOf('/', scheme + 3);
        return slash < 0 ? url : url.substring(0, slash);
    }

    public static boolean isSameSite(String url, String webroot) {
        return origin(url).equalsIgnoreCase(origin(webroot));
    }

    public static boolean isLocal(String url) {
        return url != null && url.startsWith("local://");
    }

    private static SharedPreferences state(Context context) {
        return context.getSharedPreferences(STATE, Context.MODE_PRIVATE);
    }

    private static boolean get(Context context, String key) {
        return state(context).getBoolean(key, false);
    }

    private static void set(Context context, String key, boolean value) {
        // commit writes synchronously, so a flag is on disk when the setter returns.
        state(context).edit().putBoolean(key, value).commit();
    }

    public static boolean isInitialized(Context context, String pluginId) {
        return get(context, "initialized_" + pluginId);
    }

    public static void setInitialized(Context context, String pluginId, boolean value) {
        set(context, "initialized_" + pluginId, value);
    }

    /** 内置包已解压 */
    public static boolean isPluginReady(Context context, String pluginId) {
        return get(context, "ready_" + pluginId);
    }

    public static void setPluginReady(Context context, String pluginId, boolean value) {
        set(context, "ready_" + pluginId, value);
    }

    public static boolean isInitReady(Context context, CacheMemento cacheMemento) {
        // True only when every plugin's built-in package is marked ready; an empty id list gives
        // true.
        for (String pluginId : cacheMemento.getPluginIds()) {
            if (!isPluginReady(context, pluginId)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isUpdateChecked(Context context, String pluginId) {
        return get(context, "checked_" + pluginId);
    }

    public static void setUpdateChecked(Context context, String pluginId, boolean value) {
        set(context, "checked_" + pluginId, value);
    }

    /** 更新检查已完成, 本次请求应按当前 manifest 校验缓存文件 */
    public static boolean needsUpdateCheck(Context context, String pluginId) {
        // Reads the same checked flag that setUpdateChecked and resetPluginState write.
        return isUpdateChecked(context, pluginId);
    }

    /** 检查更新前复位: 更新检查状态设为 checked, 清除替换标记 */
    public static void resetPluginState(Context context, String pluginId, boolean checked) {
        setUpdateChecked(context, pluginId, checked);
        setReplaced(context, pluginId, false);
    }

    public static boolean isReplaced(Context context, String pluginId) {
        return get(context, "replaced_" + pluginId);
    }

    public static void setReplaced(Context context, String pluginId, boolean value) {
        set(context, "replaced_" + pluginId, value);
    }

    /** 存在已下载并解压、等待替换的更新 */
    public static boolean needsReplace(Context context, HFCachePlugin plugin) {
        // Only the presence of the manifest in the replace directory counts; the other files there
        // are not checked.
        return new File(getPluginDir(context, plugin.getPluginId(), "replace"), MANIFEST).exists();
    }
}
