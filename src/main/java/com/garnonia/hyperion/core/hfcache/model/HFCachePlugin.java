/*
 * Holds one offline-cache plugin's settings and answers, for each request URL, whether the file is
 * served from cache, its expected MD5 and whether it is encrypted. The setters return this, so
 * settings can be chained. The MD5 and encryption lookups both go through manifest(), which asks
 * CacheFileHelper to reparse the manifest only when the file, its modification time or its length
 * has changed. Repeated lookups therefore share one parsed CachePlugin.
 */
package com.garnonia.hyperion.core.hfcache.model;

import android.content.Context;

import com.garnonia.hyperion.core.hfcache.CacheFileHelper;
import com.garnonia.hyperion.core.hfcache.bean.CachePlugin;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 一个离线缓存插件: 站点根地址 (http(s):// 或 local://) 下的页面资源由本地缓存提供。
 * 内置包放在 assets 的 hfcache/&lt;pluginId&gt;.zip, 包内根目录有 manifest.mf。
 */
public class HFCachePlugin {
    /**
     * Extensions, compared in lower case, that isInterceptUrlFiles accepts.
     */
    private static final Set<String> DEFAULT_SUFFIXES = new HashSet<String>(Arrays.asList(
            "html", "htm", "js", "css", "json", "png", "jpg", "jpeg", "gif", "webp", "svg", "svgz", "ico",
            "woff", "woff2", "ttf"));

    private final String pluginId;
    /**
     * Always ends with '/', so relativePath strips whole directory names.
     */
    private final String hostWebroot;
    private String pluginKey;
    private boolean blockMode;
    private boolean offlineEnable;
    private boolean autoUpdate;
    private long initTimeout;
    private long loadTimeout;
    private boolean updated;
    private File manifestFile;
    /**
     * manifestFile, manifestModified and manifestLength record the file state the cached manifest
     * was parsed from. Only manifest() touches them, and it holds the object lock.
     */
    private long manifestModified;
    private long manifestLength;
    private CachePlugin manifest;

    public HFCachePlugin(String pluginId, String hostWebroot) {
        this.pluginId = pluginId;
        // A root given with or without a trailing slash ends up the same.
        this.hostWebroot = hostWebroot.endsWith("/") ? hostWebroot : hostWebroot + "/";
    }

    public String getPluginId() {
        return pluginId;
    }

    public String getHostWebroot() {
        return hostWebroot;
    }

    /** 加密文件的 AES 密钥 (16 位) */
    public String getPluginKey() {
        return pluginKey;
    }

    public HFCachePlugin setPluginKey(String pluginKey) {
        this.pluginKey = pluginKey;
        return this;
    }

    /** 阻塞模式: 拦截请求时等待插件初始化与更新检查 */
    public boolean isBlockMode() {
        return blockMode;
    }

    public HFCachePlugin setBlockMode(boolean blockMode) {
        this.blockMode = blockMode;
        return this;
    }

    public boolean isOfflineEnable() {
        return offlineEnable;
    }

    public HFCachePlugin setOfflineEnable(boolean offlineEnable) {
        this.offlineEnable = offlineEnable;
        return this;
    }

    /** 切换到该插件时自动检查更新 */
    public boolean isAutoUpdate() {
        return autoUpdate;
    }

    public HFCachePlugin setAutoUpdate(boolean autoUpdate) {
        this.autoUpdate = autoUpdate;
        return this;
    }

    public long getInitTimeout() {
        return initTimeout;
    }

    public long getLoadTimeout() {
        return loadTimeout;
    }

    public HFCachePlugin setTimeouts(long initTimeout, long loadTimeout) {
        this.initTimeout = initTimeout;
        this.loadTimeout = loadTimeout;
        return this;
    }

    /** 替换过更新后为 true, 拦截时据此重新初始化 */
    public boolean isUpdated() {
        return updated;
    }

    public void setUpdated(boolean updated) {
        this.updated = updated;
    }

    public boolean isInterceptUrlFiles(String url) {
        String path = CacheFileHelper.getUrlPath(url);
        // If there is no dot, or the last dot sits in a directory name, the check fails. Example:
        // '/app/css/Main.CSS' gives 'css' and is intercepted; '/app/v1.2/api' has its last dot
        // before the last slash and is not.
        int dot = path.lastIndexOf('.');
        return dot > path.lastIndexOf('/') && DEFAULT_SUFFIXES.contains(path.substring(dot + 1).toLowerCase(Locale.ROOT));
    }

    /** 规范化的 URL 路径 (CacheFileHelper.normalizePath) 相对于插件根目录的路径 */
    public String relativePath(String pt) {
        // The root is recomputed on every call from hostWebroot, in the normalized form the
        // caller's path must already have. With root '/app/', the path '/app/js/a.js' becomes
        // 'js/a.js'. A path outside the root comes back unchanged.
        String root = CacheFileHelper.normalizePath(CacheFileHelper.getUrlPath(hostWebroot));
        return pt.startsWith(root) ? pt.substring(root.length()) : pt;
    }

    /** 在用 manifest; 文件的修改时间与长度不变时沿用上次的解析结果 */
    private synchronized CachePlugin manifest(Context context) {
        // The file is looked up again on every call, so a change to a different manifest location
        // also fails the equals check and forces a reparse.
        File file = CacheFileHelper.getManifestFile(context, this);
        long modified = file.lastModified();
        long length = file.length();
        // On the first call manifestFile is null, so equals fails and the file is always parsed
        // once.
        if (!file.equals(manifestFile) || modified != manifestModified || length != manifestLength) {
            manifest = CacheFileHelper.parseManifest(this, file);
            manifestFile = file;
            manifestModified = modified;
            manifestLength = length;
        }
        return manifest;
    }

    /** 当前 manifest 中该文件的 MD5, 不在 manifest 中时为 null */
    public String md5ForFilePath(Context context, String pt) {
        CachePlugin manifest = manifest(context);
        // Manifest keys are plugin-relative paths, hence relativePath. An unlisted path gives
        // null, as does a null manifest.
        return manifest == null ? null : manifest.files.get(relativePath(pt));
    }

    public boolean isFileEncrypted(Context context, String pt) {
        CachePlugin manifest = manifest(context);
        // False both for a null manifest and for a file not listed in encryptFiles.
        return manifest != null && manifest.encryptFiles.contains(relativePath(pt));
    }
}
