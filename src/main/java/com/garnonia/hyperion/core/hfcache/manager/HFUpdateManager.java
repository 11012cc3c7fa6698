/*
 * Process-wide singleton that checks for and downloads offline plugin updates. fetchManifest sends
 * one GET per plugin. When the answer is newer, or forceUpdate is set, it saves the raw manifest
 * in the plugin's "download" directory and, if downloadNow is set, calls downloadUpdate.
 * downloadUpdate reads that saved manifest and queues the package download. When the download
 * completes, unpack checks the MD5, extracts into "replace" and moves the manifest there; that
 * manifest is the marker PluginCache.downloadAndReplace looks for. Listeners are read once per
 * call, so changing one affects only later calls.
 */
package com.garnonia.hyperion.core.hfcache.manager;

import android.content.Context;
import android.webkit.WebView;

import com.garnonia.hyperion.core.hfasynchttp.http.HFBaseCallback;
import com.garnonia.hyperion.core.hfasynchttp.http.HFHttpClient;
import com.garnonia.hyperion.core.hfasynchttp.http.HFRequestParam;
import com.garnonia.hyperion.core.hfcache.CacheFileHelper;
import com.garnonia.hyperion.core.hfcache.CacheMemento;
import com.garnonia.hyperion.core.hfcache.CacheUnzipper;
import com.garnonia.hyperion.core.hfcache.bean.CachePlugin;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheCheckReplaceListener;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheCheckUpdateListener;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheDownloadUpdateListener;
import com.garnonia.hyperion.core.hfcache.model.FetchManifestPlugin;
import com.garnonia.hyperion.core.hfcache.model.HFCachePlugin;
import com.garnonia.hyperion.core.hfdownloadmanager.HFDownloadListener;
import com.garnonia.hyperion.core.hfdownloadmanager.HFDownloadTaskManager;
import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfutils.HFFileUtils;
import com.garnonia.hyperion.core.hfutils.HFZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 离线缓存插件的更新: 向 manifest 服务查询各插件最新 manifest, 有新版本时下载插件包,
 * 校验 MD5 后解压到 replace 目录, 等待 HFCache.checkReplace 替换。
 * 失败码: -1 插件未注册, -2 服务器通信失败, -3 manifest 解析失败, -4 包下载失败, -5 包校验或解压失败
 */
public class HFUpdateManager {
    private static final String TAG = "HFCache";
    private static HFUpdateManager instance;

    private HFCacheCheckUpdateListener checkUpdateListener;
    private HFCacheDownloadUpdateListener downloadUpdateListener;

    /**
     * Lazily creates the single instance; the class lock prevents two threads from creating two.
     */
    public static synchronized HFUpdateManager getInstance() {
        if (instance == null) {
            instance = new HFUpdateManager();
        }
        return instance;
    }

    public synchronized void setCheckUpdateListener(HFCacheCheckUpdateListener listener) {
        this.checkUpdateListener = listener;
    }

    public synchronized void setDownloadUpdateListener(HFCacheDownloadUpdateListener listener) {
        this.downloadUpdateListener = listener;
    }

    /** 替换由 HFCache.checkReplace 完成并通知它自己的监听, 这里不再保存 */
    public synchronized void setCheckReplaceListener(HFCacheCheckReplaceListener listener) {
    }

    private static File pendingManifest(Context context, String pluginId) {
        // The saved manifest sits in the plugin's "download" directory until unpack moves it to
        // "replace".
        return new File(CacheFileHelper.getPluginDir(context, pluginId, "download"), CacheFileHelper.MANIFEST);
    }

    /**
     * 查询各插件的最新 manifest。forceUpdate 时同版本也视为有更新; downloadNow 时有更新即下载。
     */
    public void fetchManifest(final Context context, final CacheMemento cacheMemento, final WebView webView,
                              final ArrayList<FetchManifestPlugin> plugins, String appName, final boolean forceUpdate,
                              final boolean downloadNow, HFHttpClient httpClient) {
        // All callbacks of this call report to the listener captured here.
        final HFCacheCheckUpdateListener listener = checkUpdateListener;
        // A one-element array serves as a counter the anonymous callbacks can change. It is
        // guarded by locking on the array itself.
        final int[] answered = {0};
        // With an empty list no callback will ever run, so the finish call is made at once.
        if (plugins.isEmpty() && listener != null) {
            listener.onH5CheckUpdateFinish();
        }
        for (final FetchManifestPlugin fetch : plugins) {
            HFRequestParam param = new HFRequestParam()
                    .addParams("pluginId", fetch.pluginId)
                    .addParams("version", fetch.pluginVersion)
                    .addParams("appName", appName == null ? "" : appName);
            httpClient.get(cacheMemento.getUpdateServer(), param, new HFBaseCallback() {
                @Override
                public void onSuccess(String content, Map<String, List<String>> headers, int code) {
                    try {
                        CachePlugin latest = CachePlugin.fromJson(content);
                        boolean newer = CacheUnzipper.compareVersion(latest.version, fetch.pluginVersion) > 0;
                        // Installed "5" with latest "6" counts as newer. With forceUpdate, latest
                        // "5" also counts, but a server version of "0" never counts as an update,
                        // even when forced.
                        if (newer || (forceUpdate && !"0".equals(latest.version))) {
                            // The manifest is written before downloadUpdate runs, because
                            // downloadUpdate reads it back from disk.
                            HFFileUtils.writeUtf8(pendingManifest(context, fetch.pluginId), content);
                            if (listener != null) {
                                listener.onHasH5Update(fetch.pluginId, latest.version, latest.size, latest.description, latest.priority);
                            }
                            if (downloadNow) {
                                downloadUpdate(fetch.pluginId, forceUpdate, false, context, cacheMemento, webView);
                            }
                        } else if (listener != null) {
                            listener.onNoH5Update(fetch.pluginId);
                        }
                    } catch (Exception e) {
                        HFLogger.e(TAG, "插件 " + fetch.pluginId + " manifest 解析失败: " + e.getMessage());
                        if (listener != null) {
                            listener.onH5UpdateCheckFailure(fetch.pluginId, -3);
                        }
                    }
                    // Answers are counted on the success path and the failure path. With three
                    // plugins, the finish call runs after the third answer, whatever order the
                    // answers arrive in.
                    answered(fetch);
                }

                @Override
                public void onFail(String content, Map<String, List<String>> headers, int code) {
                    HFLogger.e(TAG, "插件 " + fetch.pluginId + " 检查更新失败: " + code + " " + content);
                    if (listener != null) {
                        listener.onH5UpdateCheckFailure(fetch.pluginId, -2);
                    }
                    answered(fetch);
                }

                private void answered(FetchManifestPlugin fetch) {
                    // The update-checked flag is set whether the request succeeded or failed.
                    CacheFileHelper.setUpdateChecked(context, fetch.pluginId, true);
                    boolean last;
                    synchronized (answered) {
                        // The count is compared with the list size at the moment of the answer.
                        last = ++answered[0] == plugins.size();
                    }
                    if (last && listener != null) {
                        listener.onH5CheckUpdateFinish();
                    }
                }
            });
        }
    }

    /**
     * 下载检查到的插件更新包, 解压到 replace 目录; 替换由 HFCache.checkReplace 完成
     * (调用方都传 replaceNow = false; forceUpdate 与 webView 不再使用, 参数留给 HFCache 的调用)。
     */
    public void downloadUpdate(final String pluginId, boolean forceUpdate, boolean replaceNow, final Context context,
                               final CacheMemento cacheMemento, WebView webView) {
        final HFCacheDownloadUpdateListener listener = downloadUpdateListener;
        final HFCachePlugin plugin = cacheMemento.getPluginById(pluginId);
        final File manifestFile = pendingManifest(context, pluginId);
        final CachePlugin manifest = plugin == null ? null : CacheFileHelper.parseManifest(plugin, manifestFile);
        // An unregistered plugin, a missing or unparsable saved manifest, or a manifest with no
        // url all lead to onH5UpdateNoUndownload, and nothing is queued.
        if (manifest == null || manifest.url == null) {
            if (listener != null) {
                listener.onH5UpdateNoUndownload(pluginId);
            }
            return;
        }
        // The zip goes next to the saved manifest and is named with the id and version, such as
        // "news-7.zip".
        final File zip = new File(manifestFile.getParentFile(), pluginId + "-" + manifest.version + ".zip");
        HFDownloadTaskManager manager = HFDownloadTaskManager.getInstance();
        // The task key is built from the plugin id and version, so downloads of the same version
        // of the same plugin share a key.
        manager.addDownloadTask(manager.requestTask("hfcache-" + pluginId + "-" + manifest.version, manifest.url,
                zip.getAbsolutePath(), new HFDownloadListener() {
                    @Override
                    public void onSuccess(int statusCode, Map<String, List<String>> headers, File saveFile) {
                        // unpack's result decides between the success callback and failure code
                        // -5.
                        boolean ok = unpack(context, plugin, manifest, manifestFile, saveFile);
                        if (listener != null) {
                            if (ok) {
                                listener.onH5UpdateDownloadSuccess(pluginId);
                            } else {
                                listener.onH5UpdateDownloadFailure(pluginId, -5);
                            }
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Map<String, List<String>> headers, Throwable exception, File saveFile) {
                        HFLogger.e(TAG, "插件 " + pluginId + " 下载失败: " + statusCode);
                        if (listener != null) {
                            listener.onH5UpdateDownloadFailure(pluginId, -4);
                        }
                    }

                    @Override
                    public void onProgress(long countLength, long currentLength) {
                        if (listener != null) {
                            // onProgress gives the total first; the listener receives the current
                            // size first.
                            listener.onH5UpdateDownloadProgress(pluginId, currentLength, countLength);
                        }
                    }

                    @Override
                    public void onRetry(int retryCount) {
                        if (listener != null) {
                            listener.onH5UpdateDownloadRetry(pluginId, retryCount);
                        }
                    }
                }));
    }

    /** 校验包 MD5, 解压到 replace 目录并放入新 manifest */
    private static boolean unpack(Context context, HFCachePlugin plugin, CachePlugin manifest, File manifestFile, File zip) {
        String pluginId = plugin.getPluginId();
        try {
            String md5 = CacheFileHelper.getFileMd5(zip.getAbsolutePath());
            // A manifest without md5 always fails here. The comparison ignores letter case.
            if (manifest.md5 == null || !manifest.md5.equalsIgnoreCase(md5)) {
                HFLogger.e(TAG, "插件 " + pluginId + " 包校验失败 (expected: " + manifest.md5 + "; real: " + md5 + ")");
                return false;
            }
            File replace = CacheFileHelper.getPluginDir(context, pluginId, "replace");
            // Clears files from an earlier unpack so they do not stay in the new update.
            HFFileUtils.deleteDirectory(replace.getAbsolutePath());
            replace.mkdirs();
            HFZipUtils.unzipInputStream(new FileInputStream(zip), replace.getAbsolutePath());
            // The manifest is moved last. Its presence in "replace" is what downloadAndReplace
            // checks, so an extraction that stopped partway is never swapped in. If the rename
            // fails, the result is false even though the files were extracted.
            return manifestFile.renameTo(new File(replace, CacheFileHelper.MANIFEST));
        } catch (Exception e) {
            HFLogger.e(TAG, "插件 " + pluginId + " 解压失败: " + e.getMessage());
            return false;
        } finally {
            // The zip is deleted in every case, including an MD5 mismatch, so trying again needs a
            // new download.
            zip.delete();
        }
    }
}
