/*
 * Runs the React Native hot-update cycle: it asks a server for a newer JS bundle, downloads and
 * verifies it, hands it to an unzip service, and later copies it over the live bundle directory,
 * with rollback and cleanup helpers. A lazily created singleton keeps a static Context and the
 * callbacks of the latest check or download, and the HTTP, download and broadcast callbacks report
 * through them. Steps pass state through HFRNUtils files and flags. Every step branches on
 * HFRNUtils.getServerVersion(), where 1 and 2 select different models and verification. Calls run
 * in the order checkUpdate, downloadUpdate, applyUpdate.
 */
package com.garnonia.hyperion.core.hfrnupdate;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.cxxbridge.JSBundleLoader;
import com.garnonia.hyperion.core.hfasynchttp.http.HFBaseCallback;
import com.garnonia.hyperion.core.hfasynchttp.http.HFHttpClient;
import com.garnonia.hyperion.core.hfasynchttp.http.HFRequestParam;
import com.garnonia.hyperion.core.hfdownloadmanager.HFDownloadListener;
import com.garnonia.hyperion.core.hfdownloadmanager.HFDownloadTask;
import com.garnonia.hyperion.core.hfdownloadmanager.HFDownloadTaskManager;
import com.garnonia.hyperion.core.hfendecrypt.Base64Coder;
import com.garnonia.hyperion.core.hfendecrypt.MD5Coder;
import com.garnonia.hyperion.core.hfendecrypt.RSACoder;
import com.garnonia.hyperion.core.hfjson.HFJson;
import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfrnupdate.interfaces.HFRNApplyUpdateListener;
import com.garnonia.hyperion.core.hfrnupdate.interfaces.HFRNCheckUpdateListener;
import com.garnonia.hyperion.core.hfrnupdate.interfaces.HFRNDownloadUpdateListener;
import com.garnonia.hyperion.core.hfrnupdate.model.BaseBundlePackageData;
import com.garnonia.hyperion.core.hfrnupdate.model.BaseFetchUpdateModel;
import com.garnonia.hyperion.core.hfrnupdate.model.BundlePackageData;
import com.garnonia.hyperion.core.hfrnupdate.model.BundlePackageDataV2;
import com.garnonia.hyperion.core.hfrnupdate.model.BundlePackageModel;
import com.garnonia.hyperion.core.hfrnupdate.model.FetchUpdateModel;
import com.garnonia.hyperion.core.hfrnupdate.model.FetchUpdateModelV2;
import com.garnonia.hyperion.core.hfrnupdate.model.appupdate.EData;
import com.garnonia.hyperion.core.hfrnupdate.model.appupdate.EModel;
import com.garnonia.hyperion.core.hfrnupdate.model.appupdate.HFUpdateMsgData;
import com.garnonia.hyperion.core.hfrnupdate.model.appupdate.RNData;
import com.garnonia.hyperion.core.hfrnupdate.utils.BundleJsonHelper;
import com.garnonia.hyperion.core.hfrnupdate.utils.EventManager;
import com.garnonia.hyperion.core.hfrnupdate.utils.HFRNUtils;
import com.garnonia.hyperion.core.hfutils.HFAppUtils;
import com.garnonia.hyperion.core.hfutils.HFDeviceUtils;
import com.garnonia.hyperion.core.hfutils.HFFileUtils;
import com.garnonia.hyperion.core.hfutils.HFNetworkUtils;
import com.garnonia.hyperion.core.hfutils.HFScreenUtils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 更新管理类
 */
public class HFRNUpdateManager {

    /**
     * The tag is taken from HFRNUpdater, not from this class, so every log line below is filed
     * under that class's simple name.
     */
    private static final String logTag = HFRNUpdater.class.getSimpleName();
    /**
     * 单例
     */
    private static HFRNUpdateManager instance;
    /**
     * 全局Context
     */
    private static Context context;
    /**
     * 接收解压结果广播
     */
    private UnzipFinishReceiver unzipFinishReceiver;
    /**
     * React context of the most recent checkUpdate or downloadUpdate. Every sendEvent in the
     * asynchronous callbacks targets it, so a newer call redirects events from an older request
     * that is still running.
     */
    private ReactApplicationContext ctx;
    /**
     * The check callback and listener are stored, not passed along, because the HTTP callback, the
     * V1/V2 response handlers and notifyCheckFailure all read them after checkUpdate has returned.
     */
    private Callback checkCallback;
    private HFRNCheckUpdateListener checkListener;

    /**
     * Read later by the download listener in startDownload and by UnzipFinishReceiver, which
     * reports the end result only after the unzip broadcast arrives.
     */
    private Callback downloadCallback;
    private HFRNDownloadUpdateListener downloadListener;


    private HFRNUpdateManager() {
    }

    /**
     * Every call replaces the shared static Context, even when the instance already exists, so the
     * last caller's context is what all file paths, services and receivers use. The lazy creation
     * is not synchronized. Internal code calls getInstance(this.context), which returns this same
     * object and leaves the context unchanged.
     */
    public static HFRNUpdateManager getInstance(Context context) {
        HFRNUpdateManager.context = context;
        if (null == instance) {
            instance = new HFRNUpdateManager();
        }
        return instance;
    }

    /**
     * 注册接收解压结果广播
     */
    private void registerUnzipReceiver() {
        // The action string must equal the one UnzipFinishReceiver.onReceive compares against, or
        // the broadcast would be delivered but ignored.
        IntentFilter intentFilter = new IntentFilter("hfrnupdate_unzip_finish");
        unzipFinishReceiver = new UnzipFinishReceiver();
        // The field keeps only the newest receiver, and that is the one unregisterUnzipReceiver
        // removes.
        context.registerReceiver(unzipFinishReceiver, intentFilter);
    }

    /**
     * 注销接收解压结果广播
     */
    private void unregisterUnzipReceiver() {
        // The null check and the reset to null make repeated unregistering harmless. It is reached
        // from several download failure paths and from onReceive.
        if (unzipFinishReceiver != null) {
            context.unregisterReceiver(unzipFinishReceiver);
            unzipFinishReceiver = null;
        }
    }

    /**
     * 空实现，已废弃。
     */
    @Deprecated
    public void setHFHttpClient(HFHttpClient client) {
    }

    /**
     * 通过重启 Activity 重新加载 JSBundle
     */
    @Deprecated
    public void loadBundle(Activity activity) {
        // Restarts the screen by finishing the activity and starting it again with its own launch
        // intent. A null activity does nothing.
        if (null != activity) {
            Intent intent = activity.getIntent();
            activity.finish();
            activity.startActivity(intent);
        }
    }

    /**
     * Returns null instead of throwing when the class is absent. A null result makes the next
     * getMethod call throw, and reloadBundle's catch of Throwable absorbs that.
     */
    private Class classForName(String claxx) {
        Class c = null;

        try {
            c = Class.forName(claxx);
        } catch (ClassNotFoundException ignored) {
        }

        return c;
    }

    /**
     * JSBundle重新加载
     * 主动使 {@link ReactActivity}之Context无效, 赋予原Activity重新装载新版本bundle
     *
     * @param activity
     * @param bundlePath 本地JSBundle包路径
     */
    public void reloadBundle(final Activity activity, final String bundlePath) {
        // The whole swap runs on the UI thread. It walks Activity.getApplication, then
        // ReactApplication.getReactNativeHost, then ReactNativeHost.getReactInstanceManager by
        // reflection, so no compile-time dependency on those host types is needed.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Method method = ReactActivity.class.getMethod("getApplication");
                    Object application = method.invoke(activity);
                    Class<?> reactApplication = classForName("com.facebook.react.ReactApplication");

                    method = reactApplication.getMethod("getReactNativeHost");
                    Object reactNativeHost = method.invoke(application);
                    Class<?> reactNativeHostCls = classForName("com.facebook.react.ReactNativeHost");

                    method = reactNativeHostCls.getMethod("getReactInstanceManager");
                    ReactInstanceManager reactInstance = (ReactInstanceManager) method.invoke(reactNativeHost);

                    // The runtime class is chosen by simple name. For XReactInstanceManagerImpl a
                    // file JSBundleLoader replaces the private mBundleLoader field; any other
                    // implementation gets the path string written into mJSBundleFile. If the field
                    // name is absent on the running class, a NoSuchFieldException ends in the
                    // catch below.
                    if (reactInstance.getClass().getSimpleName().equals("XReactInstanceManagerImpl")) {
                        JSBundleLoader jsBundleLoader = JSBundleLoader.createFileLoader(bundlePath, activity);
                        Field field = reactInstance.getClass().getDeclaredField("mBundleLoader");
                        field.setAccessible(true);
                        field.set(reactInstance, jsBundleLoader);
                    } else {
                        Field field = reactInstance.getClass().getDeclaredField("mJSBundleFile");
                        field.setAccessible(true);
                        field.set(reactInstance, bundlePath);
                    }

                    // The context is recreated only after the loader or path field has been
                    // replaced, so the rebuilt React context reads bundlePath. The activity is
                    // then restarted to attach to it.
                    method = reactInstance.getClass().getMethod("recreateReactContextInBackground");
                    method.invoke(reactInstance);

                    loadBundle(activity);
                } catch (Throwable t) {
                    HFLogger.e(logTag, t.getMessage());
                }
            }
        });
    }

    /**
     * JSBundle重新加载
     * 主动使 {@link ReactActivity}之Context无效, 赋予原Activity重新装载新版本bundle.
     *
     * @param activity
     * @param reactInstanceManager
     * @param bundlePath
     */
    public void reloadBundle(final Activity activity, ReactInstanceManager reactInstanceManager, final String bundlePath) {
        // Unlike the other overload, the caller supplies the manager. The field swap and method
        // lookup happen on the calling thread, while recreation and the activity restart are
        // posted to the main looper.
        try {
            ReactInstanceManager reactInstance = reactInstanceManager;
            if (reactInstance.getClass().getSimpleName().equals("XReactInstanceManagerImpl")) {
                JSBundleLoader jsBundleLoader = JSBundleLoader.createFileLoader(bundlePath, activity);
                Field field = reactInstance.getClass().getDeclaredField("mBundleLoader");
                field.setAccessible(true);
                field.set(reactInstance, jsBundleLoader);
            } else {
                Field field = reactInstance.getClass().getDeclaredField("mJSBundleFile");
                field.setAccessible(true);
                field.set(reactInstance, bundlePath);
            }

            // Looking the method up before posting means a missing method fails here,
            // synchronously, and nothing is posted.
            final Method method = reactInstance.getClass().getMethod("recreateReactContextInBackground");

            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    try {
                        // 重建 React 上下文
                        method.invoke(reactInstanceManager);
                        // 重新加载activity
                        loadBundle(activity);
                    } catch (Throwable t) {
                        HFLogger.e(logTag, t.getMessage());
                    }
                }
            };
            // 移动到主线程调用
            new Handler(Looper.getMainLooper()).post(runnable);

        } catch (Exception e) {
            HFLogger.e(logTag, e.getMessage());
        }
    }

    /**
     * Passes a null HTTP client, so unless an earlier gate fails first, the call always ends at
     * the null-client check with a -400 failure callback.
     */
    @Deprecated
    public synchronized void checkUpdate(ReactApplicationContext context, Callback checkCallback, HFRNCheckUpdateListener checkListener) {
        this.checkUpdate(context, checkCallback, null, checkListener);
    }

    /**
     * 检查更新
     *
     * @param context       RN上下文环境
     * @param checkCallback 检查回调
     * @param httpClient    HTTPClient
     * @param checkListener 检查监听
     */
    public synchronized void checkUpdate(ReactApplicationContext context, Callback checkCallback, HFHttpClient httpClient, HFRNCheckUpdateListener checkListener) {
        // 如果存在本地更新待应用，禁止更新
        if (HFRNUtils.hasUnAppliedUpdate(this.context)) {
            // The gates run in this order: an unapplied update is pending, a check or download is
            // in progress, there is no network, no HTTP client. Each one fails with -400 and
            // returns before setIsUpdating(true), so the flag is never changed by a rejected call.
            String errorMsg = "存在未应用更新，禁止本次更新请求。";
            HFLogger.e(logTag, errorMsg);
            EventManager.handleCheckUpdateFailCallback(-400, errorMsg, checkCallback, checkListener);
            return;
        }
        // 如果已经在更新了，那么不应该再判更新
        else if (HFRNUtils.isUpdating()) {
            String errorMsg = "正在更新，禁止本次更新请求。";
            HFLogger.e(logTag, errorMsg);
            EventManager.handleCheckUpdateFailCallback(-400, errorMsg, checkCallback, checkListener);
            return;
        }
        // 如果无网络连接，不再请求检查更新
        else if (!HFNetworkUtils.isNetworkAvailable(this.context)) {
            String errorMsg = "网络无连接，更新失败";
            HFLogger.e(logTag, errorMsg);
            EventManager.handleCheckUpdateFailCallback(-400, errorMsg, checkCallback, checkListener);
            return;
        } else if (httpClient == null) {
            String errorMsg = "HTTPClient 无效，更新失败。确保没有调用过时的 checkUpdate 接口。";
            HFLogger.e(logTag, errorMsg);
            EventManager.handleCheckUpdateFailCallback(-400, errorMsg, checkCallback, checkListener);
            return;
        }
        // The callbacks are saved only after the gates pass; the earlier failures report through
        // the parameters directly. this.context here is the static context set by getInstance, not
        // the ReactApplicationContext parameter.
        ctx = context;
        this.checkCallback = checkCallback;
        this.checkListener = checkListener;

        //读取更新配置
        HFRNUpdaterConfig updaterConfig = HFRNUtils.getUpdateConfig();
        // The live and temp locations each hold a package info file and a JS bundle file. The temp
        // pair holds a downloaded but unapplied update.
        File hfBundleFile = HFRNUtils.getPackageInfoFile(this.context);
        File tempHFBundleFile = HFRNUtils.getTempPackageInfoFile(this.context);
        File jsBundleFile = HFRNUtils.getLocalBundleFile(this.context);
        File tempJSBundleFile = HFRNUtils.getTempLocalBundleFile(this.context);
        String appId = updaterConfig.getAppId();
        String appVersion = HFAppUtils.getVersionName(this.context);
        String channel = updaterConfig.getChannelCode();
        String serverUrl = updaterConfig.getServerUrl();
        //设置为正在更新状态
        HFRNUtils.setIsUpdating(true);
        //获取正确的 API 版本
        int serverVersion = HFRNUtils.getServerVersion();
        //本地最新版本
        int lastVersion = 0;
        // The local version sent to the server prefers the temp pair and falls back to the live
        // pair, and a pair counts only if both files exist. For example, temp info present but
        // temp bundle missing uses the live info; if neither pair is complete, or the info fails
        // to parse, the version is 0.
        switch (serverVersion) {
            case 1:
                BundlePackageData localHFBundle = null;
                //优先读取临时目录中的版本
                if (tempHFBundleFile.exists() && tempJSBundleFile.exists()) {
                    // The reader returns the base package type, so the V1 subclass is cast to
                    // reach ver. V2 reads the same files through readPackageFromFileV2 and uses
                    // version.
                    localHFBundle = (BundlePackageData) BundleJsonHelper.readPackageFromFile(tempHFBundleFile);
                    lastVersion = localHFBundle != null ? localHFBundle.ver : 0;
                } else if (hfBundleFile.exists() && jsBundleFile.exists()) {
                    localHFBundle = (BundlePackageData) BundleJsonHelper.readPackageFromFile(hfBundleFile);
                    lastVersion = localHFBundle != null ? localHFBundle.ver : 0;
                }
                break;
            case 2:
                BundlePackageDataV2 localHFBundleV2 = null;
                //优先读取临时目录中的版本
                if (tempHFBundleFile.exists() && tempJSBundleFile.exists()) {
                    localHFBundleV2 = (BundlePackageDataV2) BundleJsonHelper.readPackageFromFileV2(tempHFBundleFile);
                    lastVersion = localHFBundleV2 != null ? localHFBundleV2.version : 0;
                } else if (hfBundleFile.exists() && jsBundleFile.exists()) {
                    localHFBundleV2 = (BundlePackageDataV2) BundleJsonHelper.readPackageFromFileV2(hfBundleFile);
                    lastVersion = localHFBundleV2 != null ? localHFBundleV2.version : 0;
                }
                break;
            // The flag was already set to true above, so this branch must clear it before
            // returning, or later checks would be refused as still updating.
            default:
                //提示url不对！ 不正确的更新服务器地址!
                String errorMsg = "不正确的更新服务器地址!";
                HFLogger.e(logTag, errorMsg);
                EventManager.handleCheckUpdateFailCallback(-400, errorMsg, checkCallback, checkListener);
                HFRNUtils.setIsUpdating(false);
                return;
        }

        /**
         * 获取设备参数
         */
        int width = HFScreenUtils.getScreenWidth(this.context); // 屏宽
        int height = HFScreenUtils.getScreenHeight(this.context); // 屏高
        //屏幕密度
        String density = String.valueOf(HFScreenUtils.getDensity(this.context));
        // Formats the density for the server. For example, 2.0 becomes "2" and then "2x", while
        // 2.75 keeps its decimals and becomes "2.75x".
        if (density.endsWith(".0")) {
            density = density.substring(0, density.length() - 2);
        }
        density = density.concat("x");

        switch (serverVersion) {
            case 1:
                //发送请求参数
                final String imei = HFDeviceUtils.getIMEI(this.context);
                final String os = "android";
                final String sysVer = HFDeviceUtils.getSystemVersion();
                final String provider = HFDeviceUtils.getProvider(this.context);
                final String model = HFDeviceUtils.getModel();
                FetchUpdateModel fetchUpdateModel = new FetchUpdateModel();
                fetchUpdateModel.appId = appId;
                fetchUpdateModel.appVer = appVersion;
                fetchUpdateModel.ver = lastVersion;
                fetchUpdateModel.imei = imei;
                fetchUpdateModel.os = os;
                fetchUpdateModel.sysVer = sysVer;
                fetchUpdateModel.provider = provider;
                fetchUpdateModel.channel = channel;
                fetchUpdateModel.model = model;
                fetchUpdateModel.width = width;
                fetchUpdateModel.height = height;
                fetchUpdateModel.density = density;

                fetchUpdate(serverUrl, fetchUpdateModel, httpClient);
                break;
            case 2:
                // V2 moves IMEI and provider into the encrypted e_model string and the local
                // version into the JSON e_data string. e_version is always 0.
                FetchUpdateModelV2 fetchUpdateModelV2 = new FetchUpdateModelV2();
                fetchUpdateModelV2.appId = appId;
                fetchUpdateModelV2.appVersion = appVersion;
                fetchUpdateModelV2.os = "android";
                fetchUpdateModelV2.osVersion = HFDeviceUtils.getSystemVersion();
                fetchUpdateModelV2.channel = channel;
                fetchUpdateModelV2.model = HFDeviceUtils.getModel();
                fetchUpdateModelV2.width = width;
                fetchUpdateModelV2.height = height;
                fetchUpdateModelV2.density = density;
                fetchUpdateModelV2.e_model = serializeEModel();
                fetchUpdateModelV2.e_version = 0;
                fetchUpdateModelV2.e_data = serializeEData(lastVersion);

                fetchUpdate(serverUrl, fetchUpdateModelV2, httpClient);
                break;
            default:
                //提示url不对！ 不正确的更新服务器地址!
                String msg = "不正确的更新服务器地址!";
                HFLogger.e(logTag, msg);
                EventManager.handleCheckUpdateFailCallback(-400, msg, checkCallback, checkListener);
                HFRNUtils.setIsUpdating(false);
                break;
        }
    }

    /**
     * Builds EData with rnData.version set to the local version and serializes it with HFJson. On
     * IOException it returns an empty string, so the request is still sent without it.
     */
    private String serializeEData(int lastVersion) {
        String e_data;
        EData data = new EData();
        RNData rnData = new RNData();
        rnData.version = lastVersion;
        data.rnData = rnData;
        try {
            e_data = HFJson.serialize(data);
            HFLogger.i("e_data: " + e_data);
        } catch (IOException e) {
            HFLogger.e("e_data 序列化失败!");
            e_data = "";
        }
        return e_data;
    }

    /**
     * Serializes IMEI and provider to JSON, encrypts the UTF bytes with the Base64-decoded RSA
     * public key from HFRNUtils.getPubKey using PKCS1 padding, then Base64-encodes the ciphertext.
     * A missing key, a serialization error or an encryption error each yield an empty string
     * instead of failing the check.
     */
    private String serializeEModel() {
        String e_model;
        EModel ext = new EModel();
        ext.imei = HFDeviceUtils.getIMEI(this.context);
        ext.provider = HFDeviceUtils.getProvider(this.context);
        try {
            String ext_json = HFJson.serialize(ext);
            HFLogger.i("e_model: " + ext_json);
            String key = HFRNUtils.getPubKey(this.context);
            if (null != key && !TextUtils.isEmpty(key)) {
                byte[] publicKey = Base64Coder.decode(key, 0);
                byte[] encode = RSACoder.encodeByPublicKey(ext_json.getBytes(), publicKey, "RSA/None/PKCS1Padding");
                e_model = new String(Base64Coder.encode(encode, 0));
            } else {
                e_model = "";
                HFLogger.e("e_model 序列化失败!");
            }
        } catch (IOException e) {
            HFLogger.e("e_model 序列化失败: " + e.getMessage());
            e_model = "";
        } catch (Exception e) {
            HFLogger.e("e_model 加密失败: " + e.getMessage());
            e_model = "";
        }
        return e_model;
    }

    /**
     * Builds the query parameters for the active API version and issues an asynchronous GET. The
     * success path parses the body and the failure path reports -400 with status and body; both
     * clear isUpdating afterwards, which ends the in-progress period begun in checkUpdate.
     */
    private synchronized void fetchUpdate(String url, BaseFetchUpdateModel updateModel, HFHttpClient httpClient) {
        int serverVersion = HFRNUtils.getServerVersion();
        HFRequestParam param = null;
        String paramString = "";
        switch (serverVersion) {
            case 1:
                param = ((FetchUpdateModel)updateModel).getParams();
                paramString = ((FetchUpdateModel)updateModel).getParamString();
                break;
            case 2:
                param = ((FetchUpdateModelV2)updateModel).getParams();
                paramString = ((FetchUpdateModelV2)updateModel).getParamString();
                break;
            default:
                HFLogger.e(logTag, "请求参数解析错误!");
                break;
        }

        if (param == null) {
            String errorMsg = "请求参数解析错误!";
            EventManager.handleCheckUpdateFailCallback(-400, errorMsg, checkCallback, checkListener);
            HFRNUtils.setIsUpdating(false);
        }

        HFLogger.i(logTag, "在线请求 JSBundle 更新。" + "url：" + url + "?" + paramString);
        // Both callbacks read the fields saved by checkUpdate, so they report to whichever caller
        // stored them last.
        httpClient.get(url, param, new HFBaseCallback() {
            @Override
            public void onSuccess(String content, Map<String, List<String>> headers, int statusCode) {

                HFLogger.i(logTag, "获取 JSBundle 更新信息成功");
                HFLogger.i(logTag, "接收到 JSBundle 更新报文：" + content);
                //解析请求结果
                parseUpdateResult(content, headers);
                //标记状态不在更新
                HFRNUtils.setIsUpdating(false);
            }

            @Override
            public void onFail(String content, Map<String, List<String>> headers, int statusCode) {
                String msg = "服务器通信失败！" + "statusCode:" + statusCode + "content: " + content;
                HFLogger.e(logTag, msg);
                EventManager.handleCheckUpdateFailCallback(-400, msg, checkCallback, checkListener);
                //标记状态不在更新
                HFRNUtils.setIsUpdating(false);
            }
        });
    }

    /**
     * Guards against a missing static context and an empty body, then dispatches on the server
     * version read now, not the one used to build the request. An unknown version produces no
     * callback here; the HTTP success handler still clears the flag.
     */
    private synchronized void parseUpdateResult(String result, Map<String, List<String>> headers) {
        //context为null
        if (null == this.context) {
            String msg = "Failed because context is null when parse json result";
            HFLogger.e(logTag, msg);
            EventManager.handleCheckUpdateFailCallback(-400, msg, checkCallback, checkListener);
            //标记状态不在更新
            HFRNUtils.setIsUpdating(false);
            return;
        }
        //返回报文为空
        if (TextUtils.isEmpty(result)) {
            String msg = "Failed because jsonString is empty when parse json result";
            HFLogger.e(logTag, msg);
            EventManager.handleCheckUpdateFailCallback(-400, msg, checkCallback, checkListener);
            //标记状态不在更新
            HFRNUtils.setIsUpdating(false);
            return;
        }
        //对请求结果进行解析
        int apiVer = HFRNUtils.getServerVersion();
        switch (apiVer) {
            case 1:
                handleV1Response(result, headers);
                break;
            case 2:
                handleV2Response(result, headers);
                break;
            default:
                break;
        }

    }

    /**
     * 处理 V1 版 API 返回结果.
     */
    private void handleV1Response(String result, Map<String, List<String>> headers) {
        // V1 response codes: 3003 reports -206, "up to date"; any other non-zero code sends an
        // updateEvent with the server code and message and reports -400; 0 with data is the
        // success path below. HFJson.parse throws IOException on bad JSON, which ends in the
        // catch.
        BundlePackageModel bundlePackageModel;
        BundlePackageData packageData;
        try {
            bundlePackageModel = HFJson.parse(result, BundlePackageModel.class);
            if (null != bundlePackageModel) {
                packageData = bundlePackageModel.data;
                if (bundlePackageModel.code == 3003) {
                    // JSBundle 不存在更新
                    EventManager.handleCheckUpdateFailCallback(-206, "JSBundle is update to date", checkCallback, checkListener);
                    HFLogger.i(logTag, "JSBundle is update to date");
                }
                //后台返回报文invalid
                else if (bundlePackageModel.code != 0) {
                    //发送错误事件
                    EventManager.sendEvent(ctx, "updateEvent", bundlePackageModel.code, bundlePackageModel.msg, null);
                    String errMsg = "request hfbundle.json error code: " + bundlePackageModel.code;
                    HFLogger.e(logTag, errMsg);
                    EventManager.handleCheckUpdateFailCallback(-400, errMsg, checkCallback, checkListener);
                }
                //成功
                if (bundlePackageModel.code == 0 && null != packageData) {
                    //保存版本号version  --  hfver:version
                    int newVersion = packageData.ver;
                    //判断当前版本是否是上次失败版本
                    if (HFRNUtils.isLastFailed(this.context, newVersion)) {
                        //发送失败跳过事件！
                        EventManager.sendEvent(ctx, "updateEvent", -408, "跳过上一次失败更新", null);
                        // A version that HFRNUtils.isLastFailed matches is skipped. It sends event
                        // -408 and reports -206, the same code as "no update", so callers treat it
                        // as nothing to do.
                        String skipMsg = "This version has been tagged as a fail update. Stop update. ";
                        HFLogger.e(logTag, skipMsg);
                        EventManager.handleCheckUpdateFailCallback(-206, skipMsg, checkCallback, checkListener);
                        return;
                    }
                    //将apk版本号保存在hfbundle.json的appVer字段下
                    packageData.appVer = HFAppUtils.getVersionName(this.context);
                    //将服务器请求的JSBundle的更新信息写入待下载文件
                    BundleJsonHelper.writePackageToFile(packageData, HFRNUtils.getToDownloadPackageInfoFile(this.context));
                    //标记 hasDownloadUpdate 为 false !
                    HFRNUtils.setHasDownloadUpdate(this.context, false);
                    // The pending package info is written to the to-download file before
                    // hasDownloadUpdate is cleared, so downloadUpdate finds both the file and a
                    // cleared flag. The package is then turned into a writable JSON map for the JS
                    // event; a JSONException here goes to the catch and reports -400.
                    JSONObject jsonObject = new JSONObject(HFJson.serialize(packageData));
                    //发送通知
                    EventManager.sendEvent(ctx, "updateEvent", bundlePackageModel.code, bundlePackageModel.msg,
                            BundleJsonHelper.convertJsonObjectToWriteable(jsonObject));
                    //回调通知
                    EventManager.handleCheckUpdateSuccessCallback(-200, "更新替换成功", packageData,
                            checkCallback, checkListener);
                }

            } else {
                // A body that parses to null is reported with the raw text appended to the
                // message.
                String errMsg = "bundlePackage is null,parse from json:" + result;
                HFLogger.e(logTag, errMsg);
                EventManager.handleCheckUpdateFailCallback(-400, errMsg, checkCallback, checkListener);
                //标记状态不在更新
                HFRNUtils.setIsUpdating(false);
            }
        } catch (IOException e) {
            String errMsg = "error parsing hfbundle.json file";
            HFLogger.e(logTag, errMsg);
            EventManager.handleCheckUpdateFailCallback(-400, errMsg, checkCallback, checkListener);
            //标记状态不在更新
            HFRNUtils.setIsUpdating(false);
        } catch (JSONException e) {
            String errMsg = "error serializing hfbundle.json file";
            HFLogger.e(logTag, errMsg);
            EventManager.handleCheckUpdateFailCallback(-400, errMsg, checkCallback, checkListener);
            //标记状态不在更新
            HFRNUtils.setIsUpdating(false);
        }
    }

    /**
     * 处理 V2 版 API 返回结果.
     */
    private synchronized void handleV2Response(String result, Map<String, List<String>> headers) {
        // V2 responses must carry an fmm-sign header, and it is checked before the body is parsed
        // at all. A missing header fails through notifyCheckFailure, which also clears isUpdating.
        if (headers == null || !headers.containsKey("fmm-sign")) {
            String errMsg = "检查更新失败: 后台返回报文没包含签名!";
            HFLogger.e(logTag, errMsg);
            notifyCheckFailure(errMsg);
            return;
        }
        // 校验返回报文签名
        List<String> signListString = headers.get("fmm-sign");
        // Only the first value of the header is used as the signature.
        String sign = signListString.get(0);
        // The signature is an RSA-encrypted MD5 of the exact body string, so any change to the
        // body, including whitespace, makes the check fail.
        boolean signMatch = verifyEncryptedMd5(sign, result);
        if (!signMatch) { // 如果签名校验失败
            String errMsg = "检查更新失败: 后台返回报文签名校验失败";
            HFLogger.e(logTag, errMsg);
            notifyCheckFailure(errMsg);
            return;
        }
        // 开始解析返回报文
        HFUpdateMsgData data;
        BundlePackageDataV2 packageData;
        try {
            data = HFJson.parse(result, HFUpdateMsgData.class);
            if (data != null) {
                // There are two levels of codes. A non-zero outer code fails with the server
                // message. Inside bundlePackage, code 20 means no update (-206); any code other
                // than 20 or 30 sends an event and fails; 30 with a non-null content map is the
                // success path.
                if (data.code != 0) {
                    String errMsg = "检查更新失败: " + data.message;
                    HFLogger.e(logTag, errMsg);
                    notifyCheckFailure(errMsg);
                } else {
                    packageData = data.bundlePackage;
                    if (packageData != null) {
                        Map<String, String> content = packageData.content;
                        // content maps file names to MD5 strings. verifyBundleV2 later looks up
                        // each extracted file by name in this map, so success requires it to be
                        // non-null.
                        if (packageData.code == 20) {
                            // JSBundle 不存在更新
                            EventManager.handleCheckUpdateFailCallback(-206, "不存在更新", checkCallback, checkListener);
                            HFLogger.i(logTag, "JSBundle is update to date");
                        }
                        else if (packageData.code != 30) {
                            //发送错误事件
                            EventManager.sendEvent(ctx, "updateEvent", packageData.code, packageData.msg, null);
                            String errMsg = "request hfbundle.json error code: " + packageData.code;
                            HFLogger.e(logTag, errMsg);
                            notifyCheckFailure(errMsg);
                            return;
                        }
                        //成功
                        if (packageData.code == 30 && null != content) {
                            //保存版本号version  --  hfver:version
                            int newVersion = packageData.version;
                            //判断当前版本是否是上次失败版本
                            if (HFRNUtils.isLastFailed(this.context, newVersion)) {
                                //发送失败跳过事件！
                                HFLogger.e(logTag, "This version has been tagged as a fail update. Stop update. ");
                                // The previously failed version is skipped exactly as in V1, but
                                // the callback message says "no update" instead of naming the
                                // skip.
                                EventManager.sendEvent(ctx, "updateEvent", -408, "跳过上一次失败更新", null);
                                EventManager.handleCheckUpdateFailCallback(-206, "不存在更新", checkCallback, checkListener);
                            } else {
                                //将apk版本号保存在hfbundle.json的appVer字段下
                                packageData.appVer = HFAppUtils.getVersionName(this.context);
                                //将服务器请求的JSBundle的更新信息写入待下载文件
                                BundleJsonHelper.writePackageToFile(packageData, HFRNUtils.getToDownloadPackageInfoFile(this.context));
                                //标记 hasDownloadUpdate 为 false !
                                HFRNUtils.setHasDownloadUpdate(this.context, false);
                                // Same write order as V1: the to-download info first, then the
                                // cleared flag, then the event and the success callback carrying
                                // the V2 package.
                                JSONObject jsonObject = new JSONObject(HFJson.serialize(packageData));
                                //发送通知
                                EventManager.sendEvent(ctx, "updateEvent", packageData.code, packageData.msg,
                                        BundleJsonHelper.convertJsonObjectToWriteable(jsonObject));
                                //回调通知
                                EventManager.handleCheckUpdateSuccessCallback(-200, "更新替换成功", packageData, checkCallback, checkListener);
                            }
                        }
                    } else {
                        // Outer code 0 with no bundlePackage is treated as a failure, not as "no
                        // update".
                        String errMsg = "返回报文不包含RN更新!";
                        HFLogger.e(logTag, errMsg);
                        notifyCheckFailure(errMsg);
                    }
                }
            } else {
                String errMsg = "jsonStr is empty!";
                HFLogger.e(logTag, errMsg);
                notifyCheckFailure(errMsg);
            }
        } catch (IOException e) {
            String errMsg = "error parsing hfbundle.json file";
            HFLogger.e(logTag, errMsg);
            notifyCheckFailure(errMsg);
        } catch (JSONException e) {
            String errMsg = "error serializing hfbundle.json file";
            HFLogger.e(logTag, errMsg);
            notifyCheckFailure(errMsg);
        }
    }

    /**
     * 通知检查更新失败
     *
     * @param errMsg
     */
    private void notifyCheckFailure(String errMsg) {
        // The flag is cleared before the callback, so a caller that starts a new check from inside
        // the callback is not rejected as still updating.
        HFRNUtils.setIsUpdating(false);
        EventManager.handleCheckUpdateFailCallback(-400, errMsg, checkCallback, checkListener);
    }

    /**
     * 下载更新
     */
    public synchronized void downloadUpdate(ReactApplicationContext context, Callback downloadCallback, HFRNDownloadUpdateListener downloadListener) {
        // hasDownloadUpdate is set to true after a verified download in startDownload and cleared
        // by each successful check. While it is true, a download request fails with -207 until the
        // next check clears it.
        if (HFRNUtils.hasDownloadUpdate(this.context)) {
            String errorMsg = "no update to download";
            HFLogger.i(logTag, errorMsg);
            EventManager.handleDownloadUpdateFailCallback(-207, errorMsg, downloadCallback, downloadListener);
            HFRNUtils.setIsUpdating(false);
            return;
        }
        if (null == this.context) {
            String errorMsg = "Failed because context is null when downloadUpdate";
            HFLogger.e(logTag, errorMsg);
            EventManager.handleDownloadUpdateFailCallback(-400, errorMsg, downloadCallback, downloadListener);
            HFRNUtils.setIsUpdating(false);
            return;
        }

        // This file is written only by a successful check, so it must exist for there to be
        // anything to download.
        File toDownloadPackageInfoFile = HFRNUtils.getToDownloadPackageInfoFile(this.context);
        if (!toDownloadPackageInfoFile.exists()) {
            String errorMsg = "no update to download because toDownloadPackageInfoFile not exist";
            HFLogger.i(logTag, errorMsg);
            EventManager.handleDownloadUpdateFailCallback(-207, errorMsg, downloadCallback, downloadListener);
            HFRNUtils.setIsUpdating(false);
            return;
        }
        int serverVersion = HFRNUtils.getServerVersion();
        BaseBundlePackageData bundlePackageData = null;
        //注册广播接收
        getInstance(this.context).registerUnzipReceiver();
        switch (serverVersion){
            case 1:
                bundlePackageData = BundleJsonHelper.readPackageFromFile(toDownloadPackageInfoFile);
                break;
            case 2:
                bundlePackageData = BundleJsonHelper.readPackageFromFileV2(toDownloadPackageInfoFile);
                break;
            default:

                break;
        }

        // A null result covers an unreadable file and an unknown server version, since the default
        // branch leaves the data null.
        if (null == bundlePackageData) {
            String errorMsg = "BundlePackageData:package info is null";
            HFLogger.e(logTag, errorMsg);
            //注销广播
            getInstance(this.context).unregisterUnzipReceiver();
            HFRNUtils.setIsUpdating(false);
            EventManager.handleDownloadUpdateFailCallback(-400, errorMsg, downloadCallback, downloadListener);
            return;
        }
        // The download callbacks are saved only here, after the data is read, so the earlier
        // failure returns report through the parameters.
        ctx = context;
        this.downloadCallback = downloadCallback;
        this.downloadListener = downloadListener;
        // TextUtils.isEmpty already covers null; an empty or missing URL fails with -400 before
        // any download starts.
        if (null == bundlePackageData.url || TextUtils.isEmpty(bundlePackageData.url)) {
            String errorMsg = "download url is null";
            HFLogger.e(logTag, errorMsg);
            //注销广播
            getInstance(this.context).unregisterUnzipReceiver();
            HFRNUtils.setIsUpdating(false);
            EventManager.handleDownloadUpdateFailCallback(-400, errorMsg, downloadCallback, downloadListener);
            return;
        }

        //如果的确存在更新的话
        HFLogger.i(logTag, "即将下载更新包" + bundlePackageData.url);
        //提取链接并下载
        String download_url = bundlePackageData.url;
        //分理出文件名
        String filename = HFRNUtils.extractFileNameFromUrl(download_url);
        // A file name that contains '/' or the platform separator is rejected, so the saved file
        // always sits directly in the root directory.
        if (filename != null && (filename.indexOf('/') >= 0 || filename.indexOf(File.separatorChar) >= 0)) {
            String errorMsg = "invalid download file name: " + filename;
            HFLogger.e(logTag, errorMsg);
            //注销广播
            getInstance(this.context).unregisterUnzipReceiver();
            HFRNUtils.setIsUpdating(false);
            EventManager.handleDownloadUpdateFailCallback(-400, errorMsg, downloadCallback, downloadListener);
            return;
        }
        // The version prefixes the saved file name. An unknown server version leaves it at 0.
        int version = 0;
        switch (serverVersion) {
            case 1:
                BundlePackageData bundlePackageData_V1 = (BundlePackageData) bundlePackageData;
                version = bundlePackageData_V1.ver;
                break;
            case 2:
                BundlePackageDataV2 bundlePackageData_V2 = (BundlePackageDataV2) bundlePackageData;
                version = bundlePackageData_V2.version;
                break;
            default:
                break;
        }
        // For example, version 12 and file name "pkg.zip" give root + "/12-pkg.zip", so downloads
        // of different versions with the same name get separate files.
        String savePath = HFRNUtils.getRootDirectory(this.context) + File.separator + String.valueOf(version) + "-" + filename;
        //开始下载
        startDownload(download_url, savePath, bundlePackageData);
    }

    /**
     * 请求下载HFBundle
     *
     * @param savePath       文件保存路径
     * @param data BundlePackageData
     */
    private synchronized void startDownload(final String url, final String savePath, BaseBundlePackageData data) {
        //下载
        HFDownloadTask task = HFDownloadTaskManager.getInstance()
                .requestTask(url, url, savePath, new HFDownloadListener() {
                    // The downloaded file is verified before anything moves. V1 checks the
                    // RSA-signed MD5 in sign against the whole file; V2 compares the plain md5
                    // field. On success, the to-download info becomes the temp info,
                    // hasDownloadUpdate is set, and the unzip service is started. The final
                    // success callback comes later, from UnzipFinishReceiver.
                    @Override
                    public void onSuccess(int statusCode, Map<String, List<String>> headers, File saveFile) {
                        HFLogger.i(logTag, url + "下载成功");
                        //发送事件
                        EventManager.sendEvent(ctx, "updateEvent", -201, "更新下载成功", null);
                        // res starts true and is set false on a failed check, an unknown version,
                        // or an unzip service that could not start. isUpdating is cleared after
                        // this switch, so the flag is off while the unzip is still running.
                        boolean res = true;
                        int apiVer = HFRNUtils.getServerVersion();
                        BundlePackageData bundlePackageData;
                        BundlePackageDataV2 bundlePackageV2;
                        boolean verify;
                        switch (apiVer) {
                            case 1:
                                bundlePackageData = (BundlePackageData) data;
                                verify = verifyPackageSign(bundlePackageData, saveFile);
                                if (verify) {
                                    //发送事件
                                    EventManager.sendEvent(ctx, "updateEvent", -202, "MD5校验成功", null);
                                    // The old temp info is deleted first so the rename has a free
                                    // target; File.renameTo's behaviour when the target exists
                                    // depends on the platform.
                                    File toDownloadPackageInfoFile = HFRNUtils.getToDownloadPackageInfoFile(context);
                                    File tempPackageInfoFile = HFRNUtils.getTempPackageInfoFile(context);
                                    if (tempPackageInfoFile.exists()) {
                                        tempPackageInfoFile.delete();
                                    }
                                    if (toDownloadPackageInfoFile.exists()) {
                                        //重命名 download->temp
                                        toDownloadPackageInfoFile.renameTo(tempPackageInfoFile);
                                    }
                                    // Setting the flag here, before the unzip, is what makes a
                                    // second downloadUpdate return -207 until a new check runs.
                                    HFRNUtils.setHasDownloadUpdate(context, true);
                                    res = startUnzipService(data, savePath);
                                } else
                                    res = false;
                                break;
                            case 2:
                                bundlePackageV2 = (BundlePackageDataV2) data;
                                verify = verifyPackageMd5(bundlePackageV2, saveFile);
                                if (verify) {
                                    //发送事件
                                    EventManager.sendEvent(ctx, "updateEvent", -202, "MD5校验成功", null);
                                    File toDownloadPackageInfoFile = HFRNUtils.getToDownloadPackageInfoFile(context);
                                    File tempPackageInfoFile = HFRNUtils.getTempPackageInfoFile(context);
                                    // V2 uses the delete and rename results only for debug logs;
                                    // the flag and the unzip start follow either way.
                                    if (tempPackageInfoFile.exists() && tempPackageInfoFile.delete()) {
                                        HFLogger.d(logTag, "临时 hfbundle.json 删除成功!");
                                    }
                                    if (toDownloadPackageInfoFile.exists() && toDownloadPackageInfoFile.renameTo(tempPackageInfoFile)) {
                                        HFLogger.d(logTag, "临时 hfbundle.json 替换成功!");
                                    }
                                    HFRNUtils.setHasDownloadUpdate(context, true);
                                    res = startUnzipService(data, savePath);
                                } else
                                    res = false;
                                break;
                            default:
                                // An unknown API version counts as a failed verification, so the
                                // failure event, the receiver removal and the -400 callback below
                                // run.
                                res = false;
                                break;
                        }
                        //状态标记为不在更新
                        HFRNUtils.setIsUpdating(false);
                        //验证失败的情况
                        if (!res) {
                            //发送事件
                            EventManager.sendEvent(ctx, "updateEvent", -402, "MD5校验失败", null);
                            //注销广播接收
                            getInstance(context).unregisterUnzipReceiver();
                            //回调下载失败
                            EventManager.handleDownloadUpdateFailCallback(-400, "bundle包验证失败", downloadCallback, downloadListener);
                        }
                    }

                    // A network failure sends event -401, clears the flag, removes the unzip
                    // receiver that will never fire, and reports -400 with the status code and the
                    // exception message, or "null" when there is no exception.
                    @Override
                    public void onFailure(int statusCode, Map<String, List<String>> headers, Throwable exception, File saveFile) {
                        String error = url + "下载失败,code:" + statusCode + ",msg:" + (exception != null ? exception.getLocalizedMessage() : "null");
                        HFLogger.e(logTag, error);
                        //发送事件
                        EventManager.sendEvent(ctx, "updateEvent", -401, "更新下载失败", null);
                        //状态标记为不在更新
                        HFRNUtils.setIsUpdating(false);
                        //注销广播接收
                        getInstance(context).unregisterUnzipReceiver();
                        //回调下载失败
                        EventManager.handleDownloadUpdateFailCallback(-400, error, downloadCallback, downloadListener);
                    }

                    // Each progress tick goes to EventManager with the total length in countLength
                    // and the bytes so far in currentLength.
                    @Override
                    public void onProgress(long countLength, long currentLength) {
                        //回调下载进度
                        EventManager.handleProgress(ctx, downloadListener, countLength, currentLength);
                    }

                    // Each retry sends event -410 and passes the retry count to the listener. The
                    // download itself keeps going.
                    @Override
                    public void onRetry(int retryCount) {
                        //发送事件
                        EventManager.sendEvent(ctx, "updateEvent", -410, "更新下载失败", null);
                        //回调
                        EventManager.handleDownloadRetry(retryCount, downloadListener);
                    }
                });
        //添加下载任务
        HFDownloadTaskManager.getInstance().addDownloadTask(task);
    }

    /**
     * 启动解压服务
     *
     * @param data BundlePackageData
     * @param filePath 文件来源目录
     *
     * @return 是否成功
     */
    private boolean startUnzipService(BaseBundlePackageData data, String filePath) {
        // Returns true when the service start was requested, not when the unzip succeeded. The
        // service is started only when the config and its encrypt key are non-null; otherwise
        // nothing starts and false makes startDownload report a failure.
        boolean res = true;
        //启动IntentService进行解压覆盖
        Intent startIntent = new Intent(context, HFRNUnzipService.class);
        startIntent.putExtra("serverVer", HFRNUtils.getServerVersion());
        startIntent.putExtra("filePath", filePath);
        Bundle data_bundle = new Bundle();
        // putSerializable requires the package data and the config to be Serializable. The server
        // version and the downloaded file path travel as plain extras.
        data_bundle.putSerializable("bundlePackageData", data);
        HFRNUpdaterConfig config = HFRNUtils.getUpdateConfig();
        if (config != null && config.getEndecryptKey() != null) {
            data_bundle.putSerializable("updaterConfig", config);
            startIntent.putExtras(data_bundle);
            HFLogger.d(logTag, "准备启动解压合并服务...");
            context.startService(startIntent);
        } else {
            res = false;
            HFLogger.e(logTag, "配置信息获取失败");
        }
        return res;
    }

    /**
     * 校验加签文件 for api v1
     *
     * @param packageData BundlePackageData
     * @param file        File
     * @return boolean
     */
    private boolean verifyPackageSign(BundlePackageData packageData, File file) {
        // V1 package check: an empty sign field or an empty public key fails at once, without
        // touching the file; otherwise verifySign compares the decrypted signature with the file's
        // MD5.
        boolean verify = false;
        String sign = packageData.sign;
        if (TextUtils.isEmpty(sign)) {
            HFLogger.e(logTag, "返回报文不存在签名，文件校验失败！");
            return verify;
        }
        String key = HFRNUtils.getPubKey(this.context);
        if (null == key || TextUtils.isEmpty(key)) {
            HFLogger.e(logTag, file.getAbsolutePath() + "文件校验失败");
            return verify;
        }
        return verifySign(sign, key, file);
    }

    /**
     * 校验Md5值 for api v2
     *
     * @param packageData BundlePackageDataV2
     * @param file        File
     * @return boolean
     */
    private boolean verifyPackageMd5(BundlePackageDataV2 packageData, File file) {
        // V2 package check: the download must match the md5 field exactly. An empty field fails
        // without hashing.
        boolean verify = false;
        String md5 = packageData.md5;
        if (TextUtils.isEmpty(md5)) {
            HFLogger.e(logTag, "返回报文不存在md5值，文件校验失败！");
            return verify;
        }
        return verifyMD5(md5, file);
    }

    /**
     * 根据 httpHead 中的 fmm-sign 签名检查 json报文是否合法
     * @param encryptSign 后台返回的报文头部的 sign
     * @param reportJsonString 后台返回的报文主体
     * @return 报文是否合法
     */
    private boolean verifyEncryptedMd5(String encryptSign, String reportJsonString) {
        // Base64-decodes the public key and the header signature, decrypts the signature with
        // RSA/ECB/PKCS1Padding, and compares the UTF-8 text to MD5Coder.md5 of the body string.
        // Any decoding or crypto exception leaves the result false with no log entry. The match
        // uses equals, so the case of the hex digits must agree.
        boolean result = false;
        if (TextUtils.isEmpty(encryptSign)) {
            HFLogger.e(logTag, "返回报文不存在签名，文件校验失败！");
            return result;
        }
        String key = HFRNUtils.getPubKey(this.context);
        if (null == key || TextUtils.isEmpty(key)) {
            return result;
        }
        try {
            byte[] keyBytes = Base64Coder.decode(key, 0);
            byte[] signBytes = Base64Coder.decode(encryptSign, 0);
            byte[] decryptBytes = RSACoder.decodeByPublicKey(signBytes, keyBytes, "RSA/ECB/PKCS1Padding");
            String decryptSign = new String(decryptBytes, "UTF-8");
            String md5 = MD5Coder.md5(reportJsonString);
            HFLogger.i(logTag, "解密后得到的MD5值：" + decryptSign
                    + "\n实际MD5值：" + md5);
            if (!TextUtils.isEmpty(encryptSign) && !TextUtils.isEmpty(md5) && decryptSign.equals(md5)) {
                result = true;
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * 校验主bundle for v1
     *
     * @param packageData BundlePackageData
     * @param file        File
     * @return boolean
     */
    private boolean verifyBundleSign(BundlePackageData packageData, File file) {
        // The same RSA/MD5 scheme as verifyPackageSign, but it uses bsign, the signature of the
        // extracted JS bundle, not the downloaded package.
        boolean verify = false;
        String bSign = packageData.bsign;
        if (TextUtils.isEmpty(bSign)) {
            HFLogger.e(logTag, "返回报文不存在签名，文件校验失败！");
            return verify;
        }
        String key = HFRNUtils.getPubKey(this.context);
        if (null == key || TextUtils.isEmpty(key)) {
            HFLogger.e(logTag, file.getAbsolutePath() + "文件校验失败");
            return verify;
        }
        return verifySign(bSign, key, file);
    }

    /**
     * 校验合并bundle for v2
     *
     * @param packageData BundlePackageData
     * @param file        File
     * @return boolean
     */
    public boolean verifyBundleV2(BundlePackageDataV2 packageData, File file){
        // The key looked up is whatever HFRNUtils.trimFileName returns for the file, so extracted
        // file names must match the keys of the server's content map. A file with no entry fails,
        // and so does a mismatched hash.
        boolean verify = false;
        Map<String, String>md5Map = packageData.content;
        String fileName = HFRNUtils.trimFileName(file);
        if (md5Map.containsKey(fileName)){
            String md5 = md5Map.get(fileName);
            verify = verifyMD5(md5, file);
        }else{
            HFLogger.e(logTag, "返回报文不存在md5信息，文件校验失败！");
            return verify;
        }

        return verify;
    }

    /**
     * 校验
     *
     * @param sign String
     * @param key  String
     * @param file File
     * @return boolean
     */
    public boolean verifySign(String sign, String key, File file) {
        // The file must exist and both strings must be non-empty, otherwise it returns false
        // without decoding. The decrypted bytes are read as UTF-8 text and must equal
        // MD5Coder.md5(file) exactly; exceptions are logged with the file path and give false.
        boolean result = false;

        if (file.exists() && !TextUtils.isEmpty(sign) && !TextUtils.isEmpty(key)) {
            try {
                byte[] keyBytes = Base64Coder.decode(key, 0);
                byte[] signBytes = Base64Coder.decode(sign, 0);
                byte[] decryptBytes = RSACoder.decodeByPublicKey(signBytes, keyBytes, "RSA/ECB/PKCS1Padding");
                String decryptSign = new String(decryptBytes, "UTF-8");
                String md5 = MD5Coder.md5(file);
                HFLogger.i(logTag, "解密后得到的MD5值：" + decryptSign
                        + "\n实际MD5值：" + md5);
                if (!TextUtils.isEmpty(sign) && !TextUtils.isEmpty(md5) && decryptSign.equals(md5)) {
                    HFLogger.i(logTag, file.getAbsolutePath() + "文件签名校验成功");
                    result = true;
                } else {
                    HFLogger.e(logTag, file.getAbsolutePath() + "文件签名校验失败"
                            + " (expected: " + decryptSign + "; real: " + md5 + ")");
                }
            } catch (Exception e) {
                HFLogger.e(logTag, file.getAbsolutePath() + "文件签名校验失败" + "：" + e.getMessage());
            }
        }

        return result;
    }

    /**
     * md5 校验文件
     *
     * @param md5   String
     * @param file  File
     * @return boolean
     */
    public boolean verifyMD5(String md5, File file) {
        // Plain comparison without decryption: the expected MD5 must equal the file's computed MD5
        // character for character. A missing file or an empty expected value gives false without
        // hashing.
        boolean result = false;
        if (file.exists() && !TextUtils.isEmpty(md5)) {
            String realMd5 = MD5Coder.md5(file);
            HFLogger.i(logTag, "解密后得到的MD5值：" + md5
                    + "\n实际MD5值：" + realMd5);
            if (!TextUtils.isEmpty(realMd5) && md5.equals(realMd5)) {
                HFLogger.i(logTag, file.getAbsolutePath() + "文件签名校验成功");
                result = true;
            } else {
                HFLogger.e(logTag, file.getAbsolutePath() + "文件签名校验失败"
                        + " (expected: " + md5 + "; real: " + realMd5 + ")");
            }
        }
        return result;
    }

    /**
     * 应用更新
     *
     * @param activity	Activity
     */
    public void applyUpdate(Activity activity, ReactApplicationContext context,
                            Callback applyCallback, HFRNApplyUpdateListener applyListener) {
        // Acts only when HFRNUtils reports an unapplied update. A successful swap restarts the
        // activity if one was given and reports -204. A failed swap discards the temp update,
        // which also tags the version as failed, and reports -404.
        String msg;
        HFLogger.d(logTag, "检查是否有未应用RN热更新...");
        if (HFRNUtils.hasUnAppliedUpdate(this.context)) {
            HFLogger.d(logTag, "存在未应用的RN热更新!");
            //试着使用更新包替换旧包
            boolean switchSuccess = applyTempUpdate();
            if (switchSuccess) {
                //开始载入新的 JSBundle
                if (activity != null) {
                    loadBundle(activity);
                }
                // -204 is reported even when activity is null, as in the overload below, so the
                // caller must reload the bundle itself.
                EventManager.handleApplyUpdateCallback(-204, "更新替换成功", applyCallback, applyListener);
            } else {
                //丢弃已经下载的更新
                discardTempUpdate();
                msg = "应用更新失败";
                //回调应用更新失败
                EventManager.handleApplyUpdateCallback(-404, msg, applyCallback, applyListener);
            }

        } else {
            HFLogger.d(logTag, "不存在未应用的RN热更新");
            msg = "不存在未应用的更新";
            HFLogger.i(logTag, msg);
            // The -208 event goes to the context passed in, not to the stored ctx.
            EventManager.sendEvent(context, "updateEvent", -208, msg, null);
            EventManager.handleApplyUpdateCallback(-208, msg, applyCallback, applyListener);
        }
    }

    /**
     * Without an activity there is no automatic restart; only the files are swapped.
     */
    public void applyUpdate(ReactApplicationContext context, Callback applyCallback, HFRNApplyUpdateListener applyListener) {
        applyUpdate(null, context, applyCallback, applyListener);
    }

    /**
     * 替换旧的JSBundle包为临时目录中的包
     */
    private synchronized boolean applyTempUpdate() {
        //检查文件夹存在情况
        File tempPackageInfoFile = HFRNUtils.getTempPackageInfoFile(this.context);
        // Paths of the staged update: the package info, the main bundle, and the directory of
        // sub-bundles.
        File tempLocalBundleFile = HFRNUtils.getTempLocalBundleFile(this.context);
        File tempSubPackageDirectory = HFRNUtils.getTempSubBundleDirectory(this.context);

        if (!tempPackageInfoFile.exists()) {
            HFLogger.e(logTag, "临时目录不存在 hfbundle.json 文件，更新应用失败");
            return false;
        }
        int serverVersion = HFRNUtils.getServerVersion();
        // V1 requires the temp main bundle. V2 accepts its absence and checks the main bundle only
        // when it exists.
        if (serverVersion == 1 && !tempLocalBundleFile.exists()) {
            HFLogger.e(logTag, "临时目录不存在 jsbundle 文件，更新应用失败");
            return false;
        }

        BaseBundlePackageData tempPackageData;

        //读取临时文件夹中的Bundle包配置信息
        switch (serverVersion){
            case 1:
                tempPackageData = BundleJsonHelper.readPackageFromFile(tempPackageInfoFile);
                break;
            case 2:
                tempPackageData = BundleJsonHelper.readPackageFromFileV2(tempPackageInfoFile);
                break;
            default:
                HFLogger.e(logTag, "服务器版本错误!");
                return false;
        }

        if (null == tempPackageData) {
            HFLogger.e(logTag, "hfbundle.json 解析失败，更新应用失败");
            return false;
        }

        // The staged files are verified again at apply time, against the package info stored next
        // to them, before any live file is touched.
        if (tempLocalBundleFile.exists()) {
            switch (serverVersion){
                case 1:
                    if (!verifyBundleSign((BundlePackageData) tempPackageData, tempLocalBundleFile)) {
                        HFLogger.e(logTag, "临时目录 jsbundle 校验失败, 更新被拒绝");
                        return false;
                    }
                    break;
                case 2:
                    if (!verifyBundleV2((BundlePackageDataV2) tempPackageData, tempLocalBundleFile)) {
                        HFLogger.e(logTag, "临时目录主 jsbundle 校验失败, 更新被拒绝");
                        return false;
                    }
                    break;
                default:
                    HFLogger.e(logTag, "服务器版本错误!");
                    return false;
            }
        }
        // 校验子包
        if (serverVersion >= 2) {
            File[] subPackageFiles = tempSubPackageDirectory.listFiles();
            if (subPackageFiles != null && subPackageFiles.length > 0) {
                for (File subPackageFile : subPackageFiles) {
                    if (!verifyBundleV2((BundlePackageDataV2) tempPackageData, subPackageFile)) {
                        HFLogger.e(logTag, "临时目录 jsbundle 校验失败, 更新被拒绝");
                        return false;
                    }
                }
            }
        }

        File tempBundleDirectory = HFRNUtils.getTempBundleDirectory(this.context);
        File bundleDirectory = HFRNUtils.getBundleDirectory(this.context);
        File oldBundleDirectory = HFRNUtils.getOldBundleDirectory(this.context);

        //检测原来是否存在 old 目录，若存在则先删除
        if (oldBundleDirectory.exists()) {
            // The old backup is deleted first so the backup below holds only the current live
            // bundle. backupBundleDirectory also deletes it.
            HFFileUtils.deleteDirectory(oldBundleDirectory.getAbsolutePath());
        }

        //备份更新
        backupBundleDirectory();

        //判断是否是增量更新
        boolean copyRes = false;
        // Incremental updates copy the temp directory onto the live one, so live files the update
        // does not include stay, and then the temp directory is removed. Full updates use
        // replaceFolder, whose return value decides success. An IOException on either path returns
        // false, and applyUpdate then discards the temp update.
        if (tempPackageData.increment) {
            HFLogger.i(logTag, "增量更新，直接复制替换临时目录");
            try {
                HFFileUtils.copyFolder(tempBundleDirectory, bundleDirectory);
                HFFileUtils.deleteDirectory(tempBundleDirectory.getAbsolutePath());
                copyRes = true;
            } catch (IOException e) {
                copyRes = false;
            }
        } else {
            HFLogger.i(logTag, "全量更新，替换整个目录");
            try {
                copyRes = HFFileUtils.replaceFolder(tempBundleDirectory, bundleDirectory);
            } catch (IOException e) {
                copyRes = false;
            }
        }
        // This result is what applyUpdate uses to decide between restarting and discarding.
        if (copyRes) {
            HFLogger.i(logTag, "复制替换成功: " + tempBundleDirectory.getAbsolutePath() + "->" + bundleDirectory.getAbsolutePath());
            return true;
        } else {
            HFLogger.i(logTag, "复制替换失败，更新应用失败");
            return false;
        }
    }

    /**
     * 备份原bundle包
     *
     * @return boolean
     */
    private synchronized boolean backupBundleDirectory() {
        // The backup runs only when both the live directory and the live bundle file exist.
        // Otherwise nothing is copied and it still returns true, so a first install counts as
        // backed up.
        File bundleDirectory = HFRNUtils.getBundleDirectory(this.context);
        File oldBundleDirectory = HFRNUtils.getOldBundleDirectory(this.context);
        File bundleFile = HFRNUtils.getLocalBundleFile(this.context);
        /**
         * 备份原来的版本
         * 需要 bundleDirectory 与 bundleFile 同时存在
         */
        HFLogger.i(logTag, "即将备份更新目录...");

        boolean bRes = true;

        if (bundleDirectory.exists() && bundleFile.exists()) {
            if (oldBundleDirectory.exists()) {
                HFFileUtils.deleteDirectory(oldBundleDirectory.getAbsolutePath());
            }
            HFLogger.i(logTag, "存在本地目录，备份该目录");
            try {
                HFFileUtils.copyFolder(bundleDirectory, oldBundleDirectory);
                HFLogger.i(logTag, "成功备份目录：" + bundleDirectory.getAbsolutePath() + "->" + oldBundleDirectory.getAbsolutePath());
            } catch (IOException e) {
                bRes = false;
                HFLogger.e(logTag, "备份更新目录失败!");
            }
        } else {
            HFLogger.i(logTag, "不存在本地目录，无需备份");
        }
        return bRes;
    }

    /**
     * 回滚
     */
    public synchronized boolean rollbackBundle() {
        // The current version is tagged as failed before any file change, so the tag holds
        // whatever the file outcome. The temp directory is always deleted. With a backup, the live
        // directory is removed and replaced by the backup. Without one, the live directory is
        // deleted and the result of that deletion is returned.
        boolean res = false;  //  返回结果！
        HFRNUtils.tagCurVerAsFail(HFRNUpdateManager.context);
        //判断是否存在old
        File oldBundleDirectory = HFRNUtils.getOldBundleDirectory(HFRNUpdateManager.context);
        File bundleDirectory = HFRNUtils.getBundleDirectory(HFRNUpdateManager.context);
        File tempBundleDirectory = HFRNUtils.getTempBundleDirectory(HFRNUpdateManager.context);
        //无论何种情况，先删除temp目录！
        if (tempBundleDirectory.exists()) {
            HFFileUtils.deleteDirectory(tempBundleDirectory.getAbsolutePath());
        }
        if (oldBundleDirectory.exists()) {
            try {
                //直接删除当前版本！
                if (bundleDirectory.exists()) {
                    HFFileUtils.deleteDirectory(bundleDirectory.getAbsolutePath());
                }
                //复制替换
                boolean copyRes = HFFileUtils.replaceFolder(oldBundleDirectory, bundleDirectory);
                if (copyRes) {
                    res = true;
                    HFLogger.i(logTag, "回滚成功！");
                } else {
                    HFLogger.e(logTag, "回滚失败！");
                }
            } catch (IOException e) {
                res = false;
            }
        } else {
            //此种情况说明老版本不存在！
            HFLogger.e(logTag, "本地不存在老版本的备份，直接删除本地的更新文件夹！");
            //直接删除本地目录即可
            res = HFFileUtils.deleteDirectory(bundleDirectory.getAbsolutePath());
        }
        return res;
    }

    /**
     * 删除bundle包
     *
     * @return boolean
     */
    public synchronized boolean cleanBundle() {
        // The temp, to-download and to-delete directories are always removed. The result reflects
        // only the deletion of the live directory, so it is false when there was no live
        // directory.
        boolean res = false;  //  返回结果！
        //获取目录
        File tempBundleDirectory = HFRNUtils.getTempBundleDirectory(HFRNUpdateManager.context);
        File bundleDirectory = HFRNUtils.getBundleDirectory(HFRNUpdateManager.context);
        File toDownloadBundleDirectory = HFRNUtils.getToDownloadBundleDirectory(HFRNUpdateManager.context);
        File toDeleteBundleDirectory = HFRNUtils.getToDeleteBundleDirectory(HFRNUpdateManager.context);

        // 先删除temp、download、delete 目录
        if (tempBundleDirectory.exists()) {
            HFFileUtils.deleteDirectory(tempBundleDirectory.getAbsolutePath());
        }
        if (toDownloadBundleDirectory.exists()) {
            HFFileUtils.deleteDirectory(toDownloadBundleDirectory.getAbsolutePath());
        }
        if (toDeleteBundleDirectory.exists()) {
            HFFileUtils.deleteDirectory(toDeleteBundleDirectory.getAbsolutePath());
        }

        //判断本地版本 若存在则删除
        if (bundleDirectory.exists()) {
            //删除
            res = HFFileUtils.deleteDirectory(bundleDirectory.getAbsolutePath());
        }

        return res;
    }

    /**
     * 丢弃更新
     * 标记当前版本为失败版本，并删除临时目录中的更新文件
     */
    private synchronized void discardTempUpdate() {
        //标记当前版本为失败版本
        HFRNUtils.tagCurVerAsFail(HFRNUpdateManager.context);
        //删除 jsbundle 更新包
        File tempBundleFile = HFRNUtils.getTempLocalBundleFile(HFRNUpdateManager.context);
        // Called when applying fails. It tags the current version as failed, deletes the temp
        // bundle file and the temp info file, then the whole temp directory, so hasUnAppliedUpdate
        // checks that look at these files find nothing staged.
        if (tempBundleFile.exists()) {
            tempBundleFile.delete();
        }
        //删除临时 hfbundle.json
        File tempInfoFile = HFRNUtils.getTempPackageInfoFile(HFRNUpdateManager.context);
        if (tempInfoFile.exists()) {
            tempInfoFile.delete();
        }
        //更新包中含有其他文件，需要同时删除
        File tempBundleDirectory = HFRNUtils.getTempBundleDirectory(HFRNUpdateManager.context);
        if (tempBundleDirectory.exists()) {
            HFFileUtils.deleteDirectory(tempBundleDirectory.getAbsolutePath());
        }
    }

    /**
     * 标记删除当前bundle为在下一次更新时进行删除,删除后返回true,不删除返回false.
     * @return boolean
     */
    public synchronized boolean tagDelete(){
        // res stays true when there is no live directory. Otherwise it is the result of renaming
        // the live directory to the to-delete location, which is cleared first so the rename has a
        // free target.
        boolean res = true;
        //获取目录
        File bundleDirectory = HFRNUtils.getBundleDirectory(HFRNUpdateManager.context);
        File toDeleteBundleDirectory = HFRNUtils.getToDeleteBundleDirectory(HFRNUpdateManager.context);

        // 先删除待删除目录
        if (toDeleteBundleDirectory.exists()) {
            HFFileUtils.deleteDirectory(toDeleteBundleDirectory.getAbsolutePath());
        }
        if (bundleDirectory.exists()){
            res = bundleDirectory.renameTo(toDeleteBundleDirectory);
        }
        return res;
    }

    /**
     * 用于接收解压结果,解压完成后发送事件
     */
    private class UnzipFinishReceiver extends BroadcastReceiver {

        /**
         * Only the unzip-finish action is handled; the result is the boolean extra "res",
         * defaulting to false. Success sends event -203 and the download success callback -202;
         * failure sends -403 and -400. Both cases unregister the receiver, so each download gets
         * exactly one result.
         */
        @Override
        public void onReceive(Context context, final Intent intent) {
            HFLogger.d(logTag, "收到解压合并结果");
            String action = intent.getAction();

            //判断解压结果
            if (action.equals("hfrnupdate_unzip_finish")) {
                //获取解压结果
                boolean res = intent.getBooleanExtra("res", false);
                if (res) {
                    //发送更新事件
                    EventManager.sendEvent(ctx, "updateEvent", -203, "更新解压成功", null);
                    EventManager.handleDownloadUpdateSuccessCallback(-202, "下载更新成功", downloadCallback, downloadListener);
                } else {
                    //发送更新事件
                    EventManager.sendEvent(ctx, "updateEvent", -403, "更新解压失败", null);
                    //发送下载更新失败回调
                    EventManager.handleDownloadUpdateFailCallback(-400, "收到解压合并结果:合并失败", downloadCallback, downloadListener);
                }
                //移除广播接收
                getInstance(HFRNUpdateManager.context).unregisterUnzipReceiver();
            }
        }
    }

}
