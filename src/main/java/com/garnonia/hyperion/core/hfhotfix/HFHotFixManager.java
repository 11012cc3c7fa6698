/*
 * Runs the hot-fix patch lifecycle as static methods. checkFixFromServer stores the keys and
 * starts one PatchFetcher against the debug or release endpoint. That fetcher calls back into
 * isNewerPatch, verifyPatch and onPatchDownloaded, and applyPatch later installs the saved file
 * through HotFixUtil once a PatchChecker has re-validated it. All persistent state lives in one
 * private SharedPreferences file: the RSA and AES keys, the app version the patch belongs to, the
 * patch record as JSON, and a disabled patch id. The static patchFetcher field guards against
 * overlapping checks, and the lazily created patchApi is shared so HTTPS configuration made before
 * a check applies to it.
 */
package com.garnonia.hyperion.core.hfhotfix;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garnonia.hyperion.core.hfasynchttp.http.HFHttpClient;
import com.garnonia.hyperion.core.hfhotfix.util.HotFixUtil;
import com.garnonia.hyperion.core.hfhotfix.util.SignatureVerifier;
import com.garnonia.hyperion.core.hfhotfix.listener.HFHotFixDebugListener;
import com.garnonia.hyperion.core.hfhotfix.listener.HFHotFixListener;
import com.garnonia.hyperion.core.hfhotfix.model.PatchInfo;
import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfutils.HFFileUtils;

import java.io.File;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

public class HFHotFixManager {

    /**
     * 操作成功
     */
    public static final int CODE_SUCCESS = 0;

    /**
     * 操作失败
     */
    public static final int CODE_FAILED = 1;

    /**
     * 请求参数错误
     */
    public static final int CODE_INVALID_PARAM = 2;

    /**
     * 验签失败
     */
    public static final int CODE_INVALID_SIGN = 3;

    /**
     * 服务端内部错误
     */
    public static final int CODE_INNER_ERROR = 5;

    /**
     * 未知异常
     */
    public static final int CODE_UNKOWN_ERROR = 4;

    /**
     * 权限不足
     */
    public static final int CODE_NO_PERMISSION = 6;

    /**
     * 未登录
     */
    public static final int CODE_NOT_LOGIN = 7;

    /**
     * 返回数据json解析错误
     */
    public static final int CODE_JSON_PRASE_ERROR = -1000;

    /**
     * 没有可用补丁
     */
    public static final int CODE_NO_PATCH = 3101;

    /**
     * 代码未更新
     */
    public static final int CODE_NO_UPDATE = 10000;

    /**
     * 文件IO错误
     */
    public static final int CODE_IO_ERROR = 10001;

    /**
     * 下载失败
     */
    public static final int CODE_DOWNLOAD_ERROR = 10002;

    /**
     * 验签失败
     */
    public static final int CODE_VERIFY_ERROR = 10003;

    /**
     * 解密失败
     */
    public static final int CODE_DECODE_FILE_ERROR = 10004;

    /**
     * 下载中状态变更
     */
    public static final int DEBUG_DOWNLOADING = 1;
    /**
     * 下载完成状态变更
     */
    public static final int DEBUG_DOWNLOADED = 2;
    /**
     * 下载失败状态变更
     */
    public static final int DEBUG_DOWNLOAD_FAILED = 3;
    /**
     * 线上请求地址
     */
    public static final String RELEASE_URL = System.getProperty("hfhotfix.releaseUrl", "https://release.example/dmz/fpatch/getPatch");

    /**
     * debug请求地址（设置debug模式需要修改）
     */
    public static String DEBUG_URL = System.getProperty("hfhotfix.debugUrl", "https://203.0.113.10:13443/dmz/fpatch/getPatch");
    /**
     * 保存AESKey的key
     */
    private static final String SP_KEY_ASE_KEY = "ase_key";
    /**
     * 保存SP名称
     */
    private static final String SP_NAME = "sp_hot_fix_setting";
    /**
     * 保存RSAKey的key
     */
    private static final String SP_KEY_RES_KEY = "rsa_key";
    /**
     * Read only when a new fetch starts, to choose between DEBUG_URL and RELEASE_URL; changing it
     * afterwards does not redirect a check that is already running.
     */
    private static boolean debugMode = false;
    /**
     * Non-null while a server check is in progress, so checkFixFromServer refuses to start a
     * second one. It is package-private because PatchFetcher sets it back to null, on the main
     * thread, when it reports success or failure.
     */
    static PatchFetcher patchFetcher;

    /**
     * One instance is handed to every new PatchFetcher, so SSL or client settings made through
     * configHttps carry over to all later checks.
     */
    private static PatchApi patchApi;

    /**
     * 设置debug模式
     *
     * @param debug false:请求线上地址，true:请求测试地址
     */
    @Deprecated
    public static void setDebug(boolean debug) {
        // The single flag drives both the endpoint choice here and HotFixUtil's local-asset mode.
        setDebug(debug, debug);
    }

    /**
     * 设置debug模式
     *
     * @param debug         false:请求线上地址，true:请求测试地址
     * @param useLocalAsset true:使用assets下的补丁文件作为补丁
     */
    public static void setDebug(boolean debug, boolean useLocalAsset) {
        debugMode = debug;
        // Only the endpoint flag is kept in this class; the asset flag is handed to HotFixUtil and
        // not stored here.
        HotFixUtil.setDebug(useLocalAsset);
    }

    /**
     * 设置debug模式
     *
     * @param debug    false:请求线上地址，true:请求测试地址
     * @param debugUrl 测试地址
     * @deprecated
     */
    @Deprecated
    public static void setDebug(boolean debug, String debugUrl) {
        setDebug(debug, debug, debugUrl);
    }

    /**
     * 设置debug模式
     *
     * @param debug         false:请求线上地址，true:请求测试地址
     * @param useLocalAsset true:使用assets下的补丁文件作为补丁
     * @param debugUrl      测试地址
     */
    public static void setDebug(boolean debug, boolean useLocalAsset, String debugUrl) {
        debugMode = debug;
        HotFixUtil.setDebug(useLocalAsset);
        // A null or empty debugUrl keeps the current DEBUG_URL, which starts as the system
        // property value or its built-in default.
        if (!TextUtils.isEmpty(debugUrl)) {
            DEBUG_URL = debugUrl;
        }
    }

    /**
     * 直接应用外部带路径的补丁文件,测试使用
     */
    public static void applyDebugPatch(Context context, String localPatchFullPath) {
        // Invalid input and a missing file both return without any feedback.
        if (context == null || TextUtils.isEmpty(localPatchFullPath)) return;
        File file = new File(localPatchFullPath);
        if (file.exists()) {
            File destFile = file;
            // A path without the .apk suffix is copied to a sibling with ".apk" appended, and that
            // copy is installed; for example "p.patch" is installed as "p.patch.apk". No
            // PatchChecker is involved on this path, unlike applyPatch.
            if (!localPatchFullPath.endsWith(".apk")) {
                destFile = new File(localPatchFullPath + ".apk");
                HotFixUtil.copyFile(file, destFile);
            }
            HotFixUtil.installPatches(context, new File[]{destFile});
        }
    }

    /**
     * 检查是否有补丁更新
     *
     * @param context     context
     * @param appId       appId
     * @param appVersion  appVersion
     * @param aesKey      用于解密补丁文件的aesKey
     * @param rsaKey      用于校验补丁的rsaKey
     * @param hotFixListener 补丁回调
     */
    @Deprecated
    public static void checkFixFromServer(Context context, int appId, String appVersion,
                                          String aesKey, String rsaKey,
                                          final HFHotFixListener hotFixListener) {
        // The numeric id is turned into its decimal text, so 1001 is sent as "1001".
        checkFixFromServer(context, String.valueOf(appId), appVersion, aesKey, rsaKey, hotFixListener);
    }

    /**
     * 检查是否有补丁更新
     *
     * @param context     context
     * @param appId       appId
     * @param appVersion  appVersion
     * @param aesKey      用于解密补丁文件的aesKey
     * @param rsaKey      用于校验补丁的rsaKey
     * @param hotFixListener 补丁回调
     */
    public static void checkFixFromServer(Context context, String appId, String appVersion,
                                          String aesKey, String rsaKey,
                                          final HFHotFixListener hotFixListener) {
        // A null context returns before any listener is called.
        if (context == null) return;
        checkFixFromServer(context, appId, appVersion, aesKey, rsaKey, hotFixListener, null);
    }


    /**
     * 检查是否有补丁更新
     *
     * @param context         context
     * @param appId           appId
     * @param appVersion      appVersion
     * @param aesKey          用于解密补丁文件的aesKey
     * @param rsaKey          用于校验补丁的rsaKey
     * @param hotFixListener     补丁回调
     * @param debugHotFixListener 补丁回调
     */
    @Deprecated
    public static void checkFixFromServer(Context context, int appId, String appVersion,
                                          String aesKey, String rsaKey,
                                          HFHotFixListener hotFixListener,
                                          HFHotFixDebugListener debugHotFixListener) {
        checkFixFromServer(context, String.valueOf(appId), appVersion, aesKey, rsaKey, hotFixListener, debugHotFixListener);
    }

    /**
     * 检查是否有补丁更新
     *
     * @param context         context
     * @param appId           appId
     * @param appVersion      appVersion
     * @param aesKey          用于解密补丁文件的aesKey
     * @param rsaKey          用于校验补丁的rsaKey
     * @param hotFixListener     补丁回调
     * @param debugHotFixListener 补丁回调
     */
    public static void checkFixFromServer(Context context, String appId, String appVersion,
                                          String aesKey, String rsaKey,
                                          HFHotFixListener hotFixListener,
                                          HFHotFixDebugListener debugHotFixListener) {
        // A null context ends the call without notifying either listener.
        if (context == null) return;
        //保存key
        saveKeys(context, rsaKey, aesKey);

        // The keys are saved before this guard, so a call rejected because a check is running
        // still overwrites the stored key pair.
        if (patchFetcher == null) {
            patchFetcher = new PatchFetcher(hotFixListener, debugHotFixListener, getPatchApi());
            // The endpoint is fixed when the fetch starts, from the debug flag as it is at that
            // moment.
            String url = debugMode ? DEBUG_URL : RELEASE_URL;
            patchFetcher.requestPatchInfo(context, appId, appVersion, aesKey, rsaKey, url);
        } else {
            // The listeners passed to this rejected call are never invoked; only the running
            // fetcher's listeners get a result.
            HFLogger.i("HFHotFixManager", "is checking hotfix already");
        }
    }

    /**
     * 程序入口初始化时需要调用，用于安装内置补丁
     */
    public static void init(Context context) {
        // Installs the bundled patch through HotFixUtil; a null context does nothing.
        if (context != null) {
            //安装内置补丁
            HotFixUtil.applyBundledPatch(context);
        }
    }

    /**
     * 保存AES和RSA key
     *
     * @param context context
     * @param rsaKey  rsaKey
     * @param aesKey  aesKey
     */
    private static void saveKeys(Context context, String rsaKey, String aesKey) {
        if (context == null) return;
        // Both keys must be non-empty; if either is missing, nothing is written and the previously
        // stored pair stays.
        if (!TextUtils.isEmpty(rsaKey) && !TextUtils.isEmpty(aesKey)) {
            getPrefs(context)
                    .edit()
                    .putString(SP_KEY_RES_KEY, rsaKey)
                    .putString(SP_KEY_ASE_KEY, aesKey)
                    .apply();
        }
    }

    /**
     * 初始化在线补丁
     *
     * @param context    context
     * @param appVersion appVersion
     * @param rsaKey     用于校验补丁的rsaKey
     * @deprecated
     */
    @Deprecated
    public static void applyPatch(Context context, String appVersion, String rsaKey) {
        if (context == null) return;
        // This legacy overload only seeds the RSA key when none is stored, so an existing key is
        // never replaced here.
        if (getPrefs(context).getString(SP_KEY_RES_KEY, null) == null
                && !TextUtils.isEmpty(rsaKey)) {
            getPrefs(context)
                    .edit()
                    .putString(SP_KEY_RES_KEY, rsaKey)
                    .apply();
        }
        applyPatch(context, appVersion);
    }

    /**
     * 初始化在线补丁
     *
     * @param context    context
     * @param appVersion appVersion
     * @return true: 补丁安装成功, false:安装失败
     */
    public static boolean applyPatch(Context context, final String appVersion) {
        if (context == null) return false;

        // The key is read from preferences, not passed in, so checkFixFromServer or the legacy
        // overload must have stored it at some earlier point.
        String rsaKey = getPrefs(context).getString(SP_KEY_RES_KEY, null);
        if (TextUtils.isEmpty(rsaKey)) {
            HotFixUtil.logMessage("HFHotFixManager", "no rsakey saved in sharedPreferences, drop to install Patch");
            return false;
        }

        // HotFixUtil chooses the file to install, and the checker built here can veto it by
        // returning false.
        return HotFixUtil.applyPatch(context, createVerifier(context, appVersion, rsaKey));
    }

    /**
     * 根据当前补丁记录和当前RsaKey,创建一个补丁校验类,校验补丁是否有效
     */
    private static HotFixUtil.PatchChecker createVerifier(final Context context, final String appVersion, final String rsaKey) {
        // The checker reads the patch record when accept runs, not when the checker is created, so
        // it always judges against the latest stored record.
        return new HotFixUtil.PatchChecker() {
            @Override
            public boolean accept(File file) {
                PatchInfo patchInfo = getPatchInfo(context);
                //判断当前文件是否在禁用列表里
                if (patchInfo == null || !isPatchEnabled(context, appVersion, patchInfo)) {
                    HFLogger.e("HFHotFixManager", String.format("Patch version: %s is disabled", "" + patchInfo));
                    clearPatchPrefs(context);
                    return false;
                }

                boolean vaild = true;
                String patchRsaMd5 = patchInfo.sign;
                HFLogger.e("HFHotFixManager", "RsaMd5:" + patchRsaMd5);
                HFLogger.e("HFHotFixManager", "PatchFile:" + file.getAbsolutePath() + ",size:" + file.length());
                // The cheap checks come first; because of short-circuiting, the signature check
                // only runs on an existing, non-empty file that has a sign value.
                if (TextUtils.isEmpty(patchRsaMd5)
                        || !file.exists()
                        || file.length() == 0
                        || !verifyPatch(context, file, patchRsaMd5, rsaKey)) {
                    HFLogger.e("HFHotFixManager", "Patch rsa md5 is empty");
                    vaild = false;
                }
                // Any failure above clears every preference, the same full wipe as a disabled
                // patch.
                if (!vaild) clearPatchPrefs(context);

                return vaild;
            }
        };
    }

    /**
     * 判断更新下来的补丁是否需要更新
     *
     * @param context context
     * @param info    info
     */
    static boolean isNewerPatch(Context context, String appVersion, PatchInfo info, String rsaKey) {
        // The default is to download. The offer is rejected only when the stored record is for the
        // same app version, the stored file still passes the checker, and the stored patchId is at
        // least the offered one. For example, stored 5 and offered 5 gives false; offered 6 gives
        // true; a record from another app version gives true.
        boolean newer = true;

        //验证文件是否可用
        if (appVersion.equals(getPrefs(context).getString("key_hot_fix_patch_app_version", null))) {
            HotFixUtil.PatchChecker verifier = createVerifier(context, appVersion, rsaKey);
            // accept can clear all preferences as a side effect; a stored patch that fails the
            // checker leaves newer as true, so a download follows.
            if (verifier.accept(HotFixUtil.getPatchFile(context))) {
                PatchInfo patchInfo = getPatchInfo(context);
                HFLogger.e("HFHotFixManager", "NewId:" + info.patchId + ",OldId:" + (patchInfo == null ? "null" : patchInfo.patchId));
                if (patchInfo != null && info.patchId <= patchInfo.patchId) {
                    newer = false;
                }
            }
        }
        return newer;
    }

    /**
     * 停用当前patch,不删除
     */
    public static void disablePatch(Context context) {
        if (context == null) return;
        PatchInfo patchInfo = getPatchInfo(context);
        if (patchInfo == null) return;

        // The patch id is stored rather than a boolean, and isPatchEnabled compares it with the
        // current record's id. onPatchDownloaded also removes the flag, so a newly downloaded
        // patch is never blocked by it.
        getPrefs(context).edit().putInt("key_hot_fix_patch_disable_value", patchInfo.patchId).apply();
    }

    /**
     * 删除优化后的补丁文件
     *
     * @param context
     */
    public static void deletePatch(Context context) {
        if (context == null) return;
        // Only the hotfixopt directory under the files dir is removed; the preferences and the
        // stored patch record are left as they are.
        HFFileUtils.deleteDirectory(new File(context.getFilesDir(), "hotfixopt").getAbsolutePath());
    }

    /**
     * 删除记录
     */
    private static void removeDisableFlag(Context context) {
        getPrefs(context).edit().remove("key_hot_fix_patch_disable_value").apply();
    }

    /**
     * 判断当前补丁是否可用,不是当前app版本号的记录会被清除并返回false
     *
     * @param context      context
     * @param info         info
     * @return true: patch checked, false: patch is disabled
     */
    private static boolean isPatchEnabled(Context context, String appVersion, PatchInfo info) {
        // A null appVersion counts as disabled, but nothing is cleared in that case.
        if (appVersion != null) {
            if (!appVersion.equals(getPrefs(context).getString("key_hot_fix_patch_app_version", null))) {
                //不是当前app版本的补丁,将之前补丁清除
                getPrefs(context).edit().clear().apply();
                return false;
            }
            //判断补丁是否被禁用
            int disableFlag = getPrefs(context).getInt("key_hot_fix_patch_disable_value", -1);
            if (disableFlag == info.patchId) {
                return false;
            }
            return true;
        }
        return false;
    }


    /**
     * 校验补丁文件是否完整
     *
     * @param context context
     * @param patch   补丁文件
     * @param sign    服务端返回的签名
     * @param rsaKey  本地保留的rsakey
     * @return true:文件完整 flase:文件不完整
     */
    static boolean verifyPatch(Context context, File patch, String sign, String rsaKey) {
        return verifyPatch(context, patch, sign, rsaKey, null);
    }

    /**
     * 校验补丁文件是否完整
     *
     * @param context  context
     * @param patch    补丁文件
     * @param sign     服务端返回的签名
     * @param rsaKey   本地保留的rsakey
     * @param listener 回调
     * @return true:文件完整 flase:文件不完整
     */
    static boolean verifyPatch(Context context, File patch, String sign, String rsaKey, HFHotFixDebugListener listener) {
        boolean needUpdate = true;
        // Both checks always run (they are not short-circuited), so the message below reports both
        // results.
        boolean useApk = SignatureVerifier.verifyApk(context, patch);
        boolean useMd5 = SignatureVerifier.verifySignature(patch, sign, rsaKey);
        // The message reads, for example, "Check Apk:true,Md5:false"; it goes to the debug
        // listener when one is given and to the log otherwise.
        String msg = String.format("Check Apk:%b,Md5:%b", useApk, useMd5);
        if (listener != null) {
            listener.onHotFixInfo(msg);
        } else {
            HFLogger.e("HFHotFixManager", msg);
        }
        // The patch counts as valid only if both the APK check and the signature check pass.
        if (!useApk || !useMd5) {
            needUpdate = false;
        }

        return needUpdate;
    }

    /**
     * 清除记录
     */
    private static void clearPatchPrefs(Context context) {
        // Clears the entire preferences file, including the stored RSA and AES keys, not just the
        // patch record.
        getPrefs(context).edit().clear().apply();
    }

    /**
     * 存储当前补丁版本
     *
     * @param context    context
     * @param appVersion appVersion
     * @param info       补丁记录info
     */
    private static void savePatchInfo(Context context, String appVersion, PatchInfo info) {
        //清除历史记录
        String lastVersion = getPrefs(context).getString("key_hot_fix_patch_app_version", null);
        SharedPreferences.Editor editor = getPrefs(context).edit();
        if (!TextUtils.isEmpty(lastVersion)) {
            editor.remove(lastVersion)
                    .remove("key_hot_fix_patch_app_version")
                    .remove("key_hot_fix_patch_info")
                    .apply();
        }

        // The record is stored as info.toString() and read back by getPatchInfo through
        // PatchInfo.fromJson, so those two have to stay compatible.
        editor.putString("key_hot_fix_patch_app_version", appVersion)
                .putString("key_hot_fix_patch_info", info.toString())
                .apply();
    }

    /**
     * 读取当前存储的补丁版本
     *
     * @param context context
     */
    public static PatchInfo getPatchInfo(Context context) {
        PatchInfo patchInfo = null;
        String lastVersion = getPrefs(context).getString("key_hot_fix_patch_app_version", null);
        // A record is returned only when the app-version key is also set; the JSON alone is not
        // enough.
        if (!TextUtils.isEmpty(lastVersion)) {
            String patchJson = getPrefs(context).getString("key_hot_fix_patch_info", null);
            if (!TextUtils.isEmpty(patchJson)) {
                patchInfo = PatchInfo.fromJson(patchJson);
            }
        }
        return patchInfo;
    }

    /**
     * 获取模块SharedPreferences
     */
    private static SharedPreferences getPrefs(Context context) {
        // Every key this class uses lives in this one private file, which is why clear() elsewhere
        // removes keys, records and flags together.
        return context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
    }

    /**
     * 补丁文件下载完毕
     *
     * @param context
     * @param patchInfo
     * @param patch
     */
    static void onPatchDownloaded(Context context, String appVersion, PatchInfo patchInfo, File patch, PatchFetcher fetcher) {
        //拷贝补丁文件到固定位置
        if (HotFixUtil.copyPatch(context, patch)) {
            //存储补丁版本信息
            savePatchInfo(context, appVersion, patchInfo);
            //移除上一个版本的disable记录
            removeDisableFlag(context);
            // This runs on the fetcher's background thread. The record is saved only after the
            // copy succeeds, the disable flag is removed so the new patch is not blocked, and
            // notifySuccess moves the listener calls to the main thread.
            fetcher.notifySuccess("Patch saved success", patchInfo);
        } else {
            // A failed copy leaves the stored record and disable flag unchanged and reports
            // CODE_IO_ERROR.
            fetcher.notifyFailure(CODE_IO_ERROR, "Patch save failed");
        }
    }

    /**
     * 配置https
     *
     * @param socketFactory socketFactory
     * @param verifier      verifier
     */
    public static void configHttps(SSLSocketFactory socketFactory, HostnameVerifier verifier) {
        // This goes through the shared PatchApi, which creates a default client first if none has
        // been set.
        getPatchApi().configSsl(socketFactory, verifier);
    }

    /**
     * 配置https client
     *
     * @param httpClient httpClient
     */
    public static void configHttps(HFHttpClient httpClient) {
        // This replaces the client outright; any later configSsl call acts on this client.
        getPatchApi().setClient(httpClient);
    }

    static PatchApi getPatchApi() {
        if (patchApi == null) {
            patchApi = new PatchApi();

        }
        return patchApi;
    }

    /**
     * 重启当前app所有进程
     *
     * @param context context
     * @param delay   delay
     */
    public static void killAndRestartDelayed(Context context, long delay) {
        // The restart is scheduled through HotFixUtil with the given delay before
        // killOtherProcesses is called.
        HotFixUtil.scheduleRestart(context, delay);
        HotFixUtil.killOtherProcesses(context);
    }

    /**
     * 退出当前app所有进程
     *
     * @param context context
     */
    public static void killSelfApp(Context context) {
        // This only calls killOtherProcesses, the same second step that killAndRestartDelayed
        // performs.
        HotFixUtil.killOtherProcesses(context);
    }

    /**
     * 检查依赖包是否异常,是否可以进行热修复
     */
    public static boolean canHotFix() {
        // The answer depends only on whether the named class can be loaded through Class.forName.
        try {
            Class.forName("com.garnonia.hyperion.core.hfhotfix.HotFixClass");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
