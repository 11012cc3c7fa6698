/*
 * Runs one check-download-verify cycle. requestPatchInfo queries the server with the current patch
 * id, and HFHotFixManager.isNewerPatch decides whether to download. downloadPatch then queues the
 * file through HFDownloadTaskManager, and the inner DownloadTask decrypts and verifies it on a
 * worker thread before handing it to HFHotFixManager.onPatchDownloaded. Every outcome goes through
 * notifySuccess or notifyFailure, which call the listeners on the main thread and clear
 * HFHotFixManager.patchFetcher so a new check can start. downloadTask is static and shared across
 * fetchers, downloadListener belongs to one instance, and DownloadTask.cleanup resets both.
 */
package com.garnonia.hyperion.core.hfhotfix;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.garnonia.hyperion.core.hfasynchttp.http.HFHttpException;
import com.garnonia.hyperion.core.hfasynchttp.http.HFRequest;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFCallback;
import com.garnonia.hyperion.core.hfdownloadmanager.HFDownloadListener;
import com.garnonia.hyperion.core.hfdownloadmanager.HFDownloadTask;
import com.garnonia.hyperion.core.hfdownloadmanager.HFDownloadTaskManager;
import com.garnonia.hyperion.core.hfhotfix.listener.HFHotFixDebugListener;
import com.garnonia.hyperion.core.hfhotfix.listener.HFHotFixListener;
import com.garnonia.hyperion.core.hfhotfix.model.ApiResult;
import com.garnonia.hyperion.core.hfhotfix.model.PatchInfo;
import com.garnonia.hyperion.core.hfhotfix.util.EncryptUtil;
import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfutils.HFDeviceUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

/**
 * 提供补丁下载,校验服务
 */
public class PatchFetcher {
    /**
     * Created at class load and bound to the main looper; runOnMainThread posts to it.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Static, so a later fetcher can remove a task left in the manager by an earlier one.
     */
    private static HFDownloadTask downloadTask;
    /**
     * Computed once per class load and passed to EncryptUtil.decryptFile as the option argument;
     * it is null if decoding fails.
     */
    private static final String decryptOption = loadDecryptOption();
    private HFHotFixListener hotFixListener;
    private HFHotFixDebugListener debugListener;

    private PatchApi patchApi;
    /**
     * Tracks the current download; DownloadTask compares itself with this field to drop callbacks
     * from a superseded download.
     */
    private DownloadTask downloadListener;

    /**
     * The Base64 constant is decoded once; an encoding failure is swallowed and leaves the result
     * null.
     */
    private static String loadDecryptOption() {
        String decryptOption = null;
        try {
            decryptOption = new String(Base64.decode(
                    "QUVTL0VDQi9QS0NTNVBhZGRpbmc=".getBytes("US-ASCII"), Base64.NO_WRAP),
                    "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return decryptOption;
    }

    public PatchFetcher(HFHotFixListener hotFixListener, HFHotFixDebugListener debugListener, PatchApi patchApi) {
        this.hotFixListener = hotFixListener;
        this.debugListener = debugListener;
        this.patchApi = patchApi;
    }

    /**
     * 获取离线补丁回调
     *
     * @param context    context
     * @param appId      appId
     * @param appVersion appVersion
     * @param aesKey     用于解密补丁文件的aesKey
     * @param rsaKey     用于校验补丁的rsaKey
     * @param url        请求URL
     */
    public void requestPatchInfo(Context context, final String appId, final String appVersion,
                                 final String aesKey, final String rsaKey, String url) {
        // The callbacks and the download listener outlive this call, so they keep the application
        // context rather than the caller's context.
        final Context appContext = context.getApplicationContext();
        PatchInfo nowPatch = HFHotFixManager.getPatchInfo(context);
        // With no stored record the server receives patchId=0.
        int patchId = 0;
        if (nowPatch != null) patchId = nowPatch.patchId;
        final Map<String, Object> baseParams = PatchApi.buildBaseParams(context, appId, appVersion);
        // patchId is added before fetchWithParams, so it is part of the signed parameters.
        baseParams.put("patchId", patchId);

        HFLogger.e("HFPatch", "url:" + url + ",params:" + baseParams);
        patchApi.fetchWithParams(url, baseParams, new HFCallback<ApiResult>() {
            @Override
            public void onSuccess(ApiResult response, Map<String, List<String>> headers, HFRequest request) {
                handleResult(response, headers, request);
            }

            // This is a plain helper inside the callback, not an override; only onSuccess calls
            // it.
            public void handleResult(ApiResult apiResult, Map<String, List<String>> headers, HFRequest request) {
                HFLogger.i("HFPatchFetcher", "GetPatchInfo:" + apiResult);
                // Only code 0 with data counts as an offer. Any other server code, such as
                // CODE_NO_PATCH (3101), is forwarded to the listeners unchanged.
                if (apiResult.code == 0 && apiResult.data != null) {
                    // isNewerPatch can clear all stored preferences as a side effect when the
                    // local patch fails its checks.
                    boolean newer = HFHotFixManager.isNewerPatch(appContext, appVersion, apiResult.data, rsaKey);
                    if (newer) {
                        //通知监听器已经检测更新下来的补丁文件
                        if (debugListener != null) {
                            debugListener.onDetectHotFix(apiResult.data);
                        }
                        downloadPatch(appContext, appVersion, apiResult.data, aesKey, rsaKey);
                    } else {
                        HFLogger.e("HFPatchFetcher", "no need to update");
                        notifyFailure(HFHotFixManager.CODE_NO_UPDATE, "no update patch");
                    }
                } else {
                    HFLogger.e("HFPatchFetcher", "code:" + apiResult.code + ",msg:" + apiResult.msg + ",app:" + appVersion + "," + appId);
                    notifyFailure(apiResult.code, apiResult.msg);
                }
            }

            @Override
            public void onFailed(Exception exception, HFRequest request) {
                // Errors are mapped as follows: an HFHttpException keeps its own code, an
                // IOException becomes CODE_IO_ERROR (10001), and anything else becomes -1.
                String msg = exception.getMessage();
                int code;
                if (exception instanceof HFHttpException) {
                    code = ((HFHttpException) exception).getCode();
                } else if (exception instanceof IOException) {
                    code = HFHotFixManager.CODE_IO_ERROR;
                } else {
                    code = -1;
                }

                HFLogger.e("HFPatchFetcher", "GetPatchInfo:" + code + ",msg:" + msg);
                notifyFailure(code, msg);
            }
        });
    }

    /**
     * 下载远程补丁文件
     */
    public void downloadPatch(Context context, String appVersion, PatchInfo patchInfo, String aesKey, String rsaKey) {
        //如果当前正在下载相同的补丁，则不重试
        if (downloadListener != null && downloadTask != null && downloadListener.info.equals(patchInfo) && !downloadTask.isDone()) {
            // downloadListener is per instance, so this only triggers when the same fetcher is
            // asked to download the same patch twice while the first download is unfinished; the
            // running download continues.
            HFLogger.e("HFPatchFetcher", "已经正在下载:" + patchInfo.downloadUrl);
            notifyFailure(HFHotFixManager.CODE_DOWNLOAD_ERROR, "已经正在下载:" + patchInfo.downloadUrl);
            return;
        }
        // With no app root directory nothing is queued and CODE_IO_ERROR is reported.
        File downDir = HFDeviceUtils.getAppRootDir(context);
        if (downDir != null) {
            if (!downDir.exists()) {
                downDir.mkdirs();
            }
            // The fixed name download.patch is deleted before every download, so only one download
            // at a time uses this path.
            String filePath = downDir.getAbsolutePath() + File.separator + "download.patch";
            File localFile = new File(filePath);
            if (localFile.exists()) {
                //删除文件
                localFile.delete();
            }

            // Replacing the listener makes any older DownloadTask's onSuccess see itself as stale
            // and drop its result.
            downloadListener = new DownloadTask(context, appVersion, patchInfo, aesKey, rsaKey);
            //下载当前patch内容
            final String fileName = "patch" + patchInfo.patchId;
            //删除下载ID,避免重复下载报错
            HFDownloadTaskManager.getInstance().getTaskIdSet().remove(fileName);
            // Removing the task id and the previous task lets requestTask reuse the name
            // "patch<id>" without the manager rejecting it as a duplicate.
            if (downloadTask != null) {
                HFDownloadTaskManager.getInstance().getTaskList().remove(downloadTask);
            }
            downloadTask = HFDownloadTaskManager.getInstance().requestTask(fileName, patchInfo.downloadUrl, filePath, downloadListener);
            HFDownloadTaskManager.getInstance().addDownloadTask(downloadTask);
        } else {
            HFLogger.e("HFPatchFetcher", "getAppRootDir is null");
            notifyFailure(HFHotFixManager.CODE_IO_ERROR, "getAppRootDir is null");
        }
    }

    /**
     * Writes download_decode.patch next to the encrypted file, replacing any earlier copy. Any
     * exception returns null, which the caller reports as CODE_DECODE_FILE_ERROR.
     */
    private static File decryptPatch(File patchFile, String aesKey) {
        File dir = patchFile.getParentFile();
        File decodeFile = new File(dir, "download_decode.patch");
        if (decodeFile.exists()) {
            decodeFile.delete();
        }
        try {
            EncryptUtil.decryptFile(patchFile, decodeFile, aesKey, decryptOption, null);
        } catch (Exception e) {
            HFLogger.e("HFPatchFetcher", e);
            decodeFile = null;
        }
        return decodeFile;
    }

    /**
     * 补丁下载成功
     */
    public void notifySuccess(final String msg, final PatchInfo info) {
        // Listeners always run on the main thread, whichever thread reports the result.
        PatchFetcher.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (debugListener != null) {
                    debugListener.onHotFixInfo(msg);
                }

                if (hotFixListener != null) {
                    // info is dereferenced here, so notifySuccess needs a non-null PatchInfo.
                    hotFixListener.onHotFixSuccess(info.description, info.priority);
                }

                // The guard is reset after the listeners have run, so a listener that starts a new
                // check from inside its callback is still rejected.
                HFHotFixManager.patchFetcher = null;
            }
        });
    }

    /**
     * 补丁下载失败
     *
     * @param code 错误码
     * @param msg  错误信息
     */
    public void notifyFailure(final int code, final String msg) {
        PatchFetcher.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (debugListener != null) {
                    debugListener.onHotFixInfo(msg);
                }

                if (hotFixListener != null) {
                    hotFixListener.onHotFixFailed(code, msg);
                }

                // Every failure path, including the "already downloading" case, releases the guard
                // in HFHotFixManager.
                HFHotFixManager.patchFetcher = null;
            }
        });
    }

    /**
     * Runs the task inline on the main thread and posts it otherwise, so callers on any thread get
     * main-thread delivery.
     */
    private static void runOnMainThread(Runnable runnable) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Serves both as the download listener and as the Runnable that decrypts and verifies the file
     * off the download callback thread.
     */
    private class DownloadTask implements HFDownloadListener, Runnable {
        private PatchInfo info;
        private Context context;
        private String appVersion;
        private String rsaKey;
        private String aesKey;
        private File patchFile;

        public DownloadTask(Context context, String appVersion, PatchInfo info, String aesKey, String rsaKey) {
            this.context = context;
            this.info = info;
            this.appVersion = appVersion;
            this.aesKey = aesKey;
            this.rsaKey = rsaKey;
        }

        @Override
        public void onRetry(int currRetryCount) {

        }

        @Override
        public void onSuccess(int code, Map<String, List<String>> headers, File saveFile) {
            // A stale listener drops its references and calls cleanup, which clears the shared
            // downloadTask and downloadListener fields.
            if (downloadListener != this) {
                info = null;
                context = null;
                cleanup();
                return;
            }

            if (debugListener != null) {
                debugListener.onDownloadHotFix(HFHotFixManager.DEBUG_DOWNLOADED, saveFile.getAbsolutePath() + ":" + saveFile.length());
            }
            // The file is stored for run(), which the new thread executes.
            patchFile = saveFile;
            new Thread(this).start();
            // cleanup runs right after the thread starts; the thread only uses this object's own
            // fields, not the shared ones it resets.
            cleanup();
        }

        @Override
        public void onProgress(long current, long total) {
            // The product is computed in long before the cast, so large byte counts do not
            // overflow; for example 512 of 2048 gives 25.
            int progress = (int) (current * 100 / total);
            if (debugListener != null) {
                debugListener.onDownloadHotFix(HFHotFixManager.DEBUG_DOWNLOADING, progress);
            }
        }

        @Override
        public void onFailure(int code, Map<String, List<String>> headers, Throwable throwable, File failFile) {
            if (debugListener != null) {
                debugListener.onDownloadHotFix(HFHotFixManager.DEBUG_DOWNLOAD_FAILED, 0);
            }
            // A null throwable gives a null message to the listeners.
            notifyFailure(HFHotFixManager.CODE_DOWNLOAD_ERROR, throwable != null ? throwable.getLocalizedMessage() : null);
            cleanup();
        }

        /**
         * Removes the task id and the task from the manager, then clears both tracking fields so a
         * later downloadPatch starts fresh.
         */
        public void cleanup() {
            if (downloadTask != null) {
                HFDownloadTaskManager.getInstance().getTaskIdSet().remove(downloadTask.getTaskId());
                HFDownloadTaskManager.getInstance().getTaskList().remove(downloadTask);
            }
            downloadListener = null;
            downloadTask = null;
        }

        @Override
        public void run() {
            File decodedPatch = decryptPatch(patchFile, aesKey);
            // The debug listener is passed so the result of the APK and signature checks is
            // reported to it instead of the log.
            boolean isPatchVaild = decodedPatch != null && HFHotFixManager.verifyPatch(context, decodedPatch, info.sign, rsaKey, debugListener);
            if (isPatchVaild) {
                //下载更新成功
                HFHotFixManager.onPatchDownloaded(context, appVersion, info, decodedPatch, PatchFetcher.this);
            } else {
                // A decryption failure overrides the verify error, giving CODE_DECODE_FILE_ERROR
                // (10004) instead of CODE_VERIFY_ERROR (10003).
                int code = HFHotFixManager.CODE_VERIFY_ERROR;
                String msg = "patch sign verify error";
                if (decodedPatch == null) {
                    code = HFHotFixManager.CODE_DECODE_FILE_ERROR;
                    msg = "aes decode file error";
                }
                notifyFailure(code, msg);
            }

            //删除下载及解密后的文件
            if (decodedPatch != null) {
                // Deletion happens after onPatchDownloaded has copied the decrypted file into
                // place; the encrypted download is removed in every case.
                decodedPatch.delete();
            }
            patchFile.delete();
        }
    }
}
