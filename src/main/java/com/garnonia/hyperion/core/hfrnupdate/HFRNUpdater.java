/*
 * Decides which React Native JS bundle the app loads and exposes update operations to native
 * callers and to JavaScript. getBundleUrl checks the downloaded bundle against its package info
 * file, the app version and a signature or V2 check. If anything is missing or fails, it schedules
 * the downloaded files for deletion and falls back to the bundle in assets. Check, download and
 * apply calls go to the HFRNUpdateManager singleton, and the React package registers a native
 * module named HFRNUpdater that makes the same calls from JavaScript. setReactInstanceManager must
 * run before the exception handler setters, because it creates the dev support manager they
 * configure.
 */
package com.garnonia.hyperion.core.hfrnupdate;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.devsupport.ReactInstanceDevCommandsHandler;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.soloader.SoLoader;
import com.garnonia.hyperion.core.hfasynchttp.http.HFHttpClient;
import com.garnonia.hyperion.core.hfcache.CacheUnzipper;
import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfrnupdate.interfaces.HFRNApplyUpdateListener;
import com.garnonia.hyperion.core.hfrnupdate.interfaces.HFRNCheckUpdateListener;
import com.garnonia.hyperion.core.hfrnupdate.interfaces.HFRNDownloadUpdateListener;
import com.garnonia.hyperion.core.hfrnupdate.interfaces.HFRNJSExecuteExceptionHandler;
import com.garnonia.hyperion.core.hfrnupdate.interfaces.HFRNJavascriptExceptionHandler;
import com.garnonia.hyperion.core.hfrnupdate.model.BaseBundlePackageData;
import com.garnonia.hyperion.core.hfrnupdate.model.BundlePackageData;
import com.garnonia.hyperion.core.hfrnupdate.model.BundlePackageDataV2;
import com.garnonia.hyperion.core.hfrnupdate.utils.BundleJsonHelper;
import com.garnonia.hyperion.core.hfrnupdate.utils.HFRNUtils;
import com.garnonia.hyperion.core.hfutils.HFAppUtils;
import com.garnonia.hyperion.core.hfutils.HFFileUtils;
import com.garnonia.hyperion.core.hfutils.HFIOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HFRNUpdater {
    public static final String TAG = HFRNUpdater.class.getSimpleName();
    public final static String PRD_SERVER_ADDRESS = "https://rn-update.example/dmz/frn/rn/getUpdateInfo";
    public final static String DBG_SERVER_ADDRESS = "https://203.0.113.10:13443/dmz/frn/rn/getUpdateInfo";
    public final static String PRD_SERVER_ADDRESS_V2 = "https://rn-update.example/dmz/appupdate/checkupdate.do";
    public final static String DBG_SERVER_ADDRESS_V2 = "https://203.0.113.10:13443/dmz/appupdate/checkupdate.do";

    private Context context;
    private Activity activity;
    /**
     * Set only when React builds the native module, so it is null until then; the native-side
     * update methods pass null rather than this field.
     */
    private ReactApplicationContext reactContext;
    private final String assetsPrefix = "assets://";

    private HFNativeModule nativeModule;
    private HFReactPackage reactPackage;

    private HFRNUpdaterConfig config = null;
    private Application application;
    //构造函数
    public HFRNUpdater(HFRNUpdaterConfig config, Activity activity) {
        // With a null activity, context stays null and that null is what every later call hands to
        // HFRNUpdateManager and HFRNUtils.
        if (activity != null) {
            SoLoader.init(activity, false);
            this.activity = activity;
            this.context = activity.getApplicationContext();
        }

        this.reactContext = null;
        this.devSupportManager = null;

        this.config = config;
        // getBundleUrl reads the config back through HFRNUtils.getUpdateConfig rather than
        // this.config, so the value registered here is the one it uses.
        HFRNUtils.setUpdateConfig(this.config);
    }

    public HFRNUpdater(HFRNUpdaterConfig config, Application application) {
        if (this.application != null) {
            HFLogger.e(TAG, "init call more than once, do nothing");
            return;
        }
        if (application != null) {
            SoLoader.init(application, false);
            this.context = application.getApplicationContext();
            this.application = application;
        }
        // With no activity, restartApp from JavaScript does nothing and applyUpdate passes a null
        // activity to the manager.
        this.activity = null;

        this.reactContext = null;

        this.devSupportManager = null;

        this.config = config;
        HFRNUtils.setUpdateConfig(this.config);
    }

    //用于app层拿到ReactContext实例
    private class HFNativeModule extends ReactContextBaseJavaModule {

        /**
         * Created by HFReactPackage each time React asks for native modules; each instance
         * overwrites the outer reactContext, so that field holds the context of the most recently
         * built module.
         */
        public HFNativeModule(ReactApplicationContext reactContext) {
            super(reactContext);

            HFRNUpdater.this.reactContext = reactContext;
        }

        @Override
        public String getName() {
            // The name JavaScript uses to reach this module through NativeModules.
            return "HFRNUpdater";
        }

        @Override
        public Map<String, Object> getConstants() {
            final Map<String, Object> constants = new HashMap<>();
            return constants;
        }

        @ReactMethod
        public void checkUpdate(final Callback callback) {
            // Runs the manager check off the calling thread; the result goes back through the
            // JavaScript callback, so no native listener is passed.
            new AsyncTask() {
                @Override
                protected Object doInBackground(Object[] params) {
                    HFRNUpdateManager.getInstance(context).checkUpdate(reactContext, callback, null);
                    return null;
                }
            }.execute();
        }

        @ReactMethod
        public void applyUpdate(final Callback callback) {
            new AsyncTask() {
                @Override
                protected Void doInBackground(Object[] params) {
                    // activity is null when the updater was built from an Application.
                    HFRNUpdateManager.getInstance(context).applyUpdate(activity, reactContext, callback, null);
                    return null;
                }
            }.execute();
        }

        @ReactMethod
        public void restartApp() {
            if (activity != null) {
                HFRNUpdateManager.getInstance(context).loadBundle(activity);
            }
        }

        @ReactMethod
        public void getImagePath(String imageURL, Callback callback) {
            // Runs directly on the thread React invokes it on; the path is delivered through the
            // callback.
            HFRNUtils.getImagePath(imageURL, context, callback);
        }
    }

    //创建nativeModule
    private class HFReactPackage implements ReactPackage {

        @Override
        public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
            List<NativeModule> modules = new ArrayList<>();

            // Keeps the latest module so the outer class can reach it.
            nativeModule = new HFNativeModule(reactContext);
            modules.add(nativeModule);
            return modules;
        }

        @Override
        public List<Class<? extends JavaScriptModule>> createJSModules() {
            return new ArrayList<>();
        }

        @Override
        public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
            return new ArrayList<>();
        }
    }

    /**
     * Stays null until allowRollbackOnJSExecuteException succeeds; both exception handler setters
     * depend on it.
     */
    private HFRNDevSupportManager devSupportManager;

    public boolean allowRollbackOnJSExecuteException(ReactInstanceManager instanceManager) {
        boolean success = true;
        // getDeclaredField looks only at this exact runtime class, so a subclass of
        // ReactInstanceManager throws NoSuchFieldException and the method returns false.
        Class<? extends ReactInstanceManager> instanceManagerCls = instanceManager.getClass();
        try {
            Field fContext = instanceManagerCls.getDeclaredField("mApplicationContext");
            Field fInterface = instanceManagerCls.getDeclaredField("mDevInterface");
            Field fBundleName = instanceManagerCls.getDeclaredField("mJSMainModuleName");
            Field fDevSupport = instanceManagerCls.getDeclaredField("mDevSupportManager");

            fContext.setAccessible(true);
            fInterface.setAccessible(true);
            fBundleName.setAccessible(true);
            fDevSupport.setAccessible(true);

            // These values are read from the current instance so the replacement manager is built
            // with the same context, command handler and main module name.
            Context oContext = (Context) fContext.get(instanceManager);
            ReactInstanceDevCommandsHandler oInterface = (ReactInstanceDevCommandsHandler) fInterface.get(instanceManager);
            String oBundleName = (String) fBundleName.get(instanceManager);

            devSupportManager = new HFRNDevSupportManager(activity, oContext, oInterface, oBundleName, false);
            // Swaps the instance manager's own dev support manager for ours, which is what lets a
            // JS execute exception trigger a rollback.
            fDevSupport.set(instanceManager, devSupportManager);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            success = false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    //替换ReactInstanceManager中的DevSupportManager，使其在发生javascript执行异常时可以回滚bundle
    public boolean setReactInstanceManager(ReactInstanceManager mReactInstanceManager, boolean disableAutoRollbackOnJSExecuteException) {
        boolean success = false;

        // When rollback is disabled, the instance manager is left untouched and false is returned.
        if (!disableAutoRollbackOnJSExecuteException) {
            success = this.allowRollbackOnJSExecuteException(mReactInstanceManager);
        }
        return success;
    }

    public boolean setJSExecuteExceptionHandler(HFRNJSExecuteExceptionHandler exceptionHandler) {
        boolean result = false;
        if (devSupportManager != null) {
            // Only possible after setReactInstanceManager succeeded, because that call is what
            // creates devSupportManager.
            devSupportManager.setJSExecuteExceptionHandler(exceptionHandler);
            result = true;
        } else {
            HFLogger.d(TAG, "DevSupportManager 为 null。请确保在执行 setReactInstanceManager() 之后调用本命令");
        }
        return result;
    }

    public boolean setJavascriptExceptionHandler(HFRNJavascriptExceptionHandler javascriptExceptionHandler) {
        boolean result = false;
        if (devSupportManager != null) {
            devSupportManager.setJavaScriptExceptionHandler(javascriptExceptionHandler);
            result = true;
        } else {
            HFLogger.e(TAG, "DevSupportManager 为 null。请确保在执行 setReactInstanceManager() 之后调用本命令");
        }

        return result;
    }

    //返回APP层
    public ReactPackage getReactPackage() {
        HFLogger.d(TAG, "getReactPackage");
        // Lazily created once and reused, so React always receives the same package instance.
        if (this.reactPackage == null) {
            this.reactPackage = new HFReactPackage();
        }
        return this.reactPackage;
    }


    //获取当前安装的Bundle版本号
    public int getBundleVer() {
        return HFRNUtils.getBundleVer(this.context);
    }

    public String getBundleUrl() {
        //获取bundle存放路径
        String bundleLocalFilePath = HFRNUtils.getLocalBundlePath(context);
        String assetsBundleFilePath = assetsPrefix + this.config.getBundleFileName();
        File bundleFile = new File(bundleLocalFilePath);
        boolean bundleValid = true;
        // 获取当前app版本
        String appVersion = HFAppUtils.getVersionName(this.context);
        File packageInfoFile = HFRNUtils.getPackageInfoFile(context);
        //先检查下载目录中是否存在工作目录、JS Bundle，不存在的话，直接返回Assets中的默认JS Bundle路径。
        if (!packageInfoFile.exists() || !bundleFile.exists()) {
            HFLogger.d(TAG, "更新目录不存在JS Bundle");
            //删除下载目录
            if (HFRNUtils.getBundleDirectory(this.context).exists()) HFFileUtils.deleteDirectory(bundleLocalFilePath);
            HFRNUpdateManager.getInstance(this.context).tagDelete();
            new AsyncRecycleTask(context).execute();
            HFLogger.d(TAG, "bundle url:" + assetsBundleFilePath);
            return assetsBundleFilePath;
        }

        //读取包信息文件中的内容
        int serverVersion = HFRNUtils.getServerVersion();
        BaseBundlePackageData packageData = null;
        switch (serverVersion) {
            case 1:
                packageData = BundleJsonHelper.readPackageFromFile(packageInfoFile);
                break;
            case 2:
                packageData = BundleJsonHelper.readPackageFromFileV2(packageInfoFile);
                break;
            default:
                //不做
        }

        // This fallback returns the asset path without tagDelete or the recycle task, unlike the
        // other failure paths.
        if (packageData == null) {
            return assetsBundleFilePath;
        }

        // 获取Assets目录下的公钥文件
        String encodePublicKey = null;
        AssetManager assetManager = this.context.getAssets();
        HFRNUpdaterConfig updaterConfig = HFRNUtils.getUpdateConfig();
        if (updaterConfig == null) {
            bundleValid = false;
        } else {
            try {
                // The public key is read even for version 2, so an IOException opening it marks
                // the bundle invalid there too.
                InputStream is = assetManager.open(updaterConfig.getServerPubKeyFileName());
                encodePublicKey = new String(HFIOUtils.readAllBytesAndClose(is));

                if (packageData == null) {
                    bundleValid = false;
                } else if (compareVersions(appVersion, packageData.appVer) > 0) {
                    //版本比对
                    //如果更新目录中记录的bundle已经不匹配了，直接删除工作目录，返回初始bundle
                    HFRNUpdateManager.getInstance(this.context).cleanBundle();
                    // Reached when compareVersions ranks the app version above the appVer recorded
                    // with the bundle, meaning the bundle was built for an older app; cleanBundle
                    // runs and the asset bundle is used.
                    bundleValid = false;
                } else {
                    // Version 1 verifies the bsign signature with the public key; version 2
                    // delegates to verifyBundleV2, which is not given the key.
                    switch (serverVersion) {
                        case 1:
                            // 签名检查
                            String bundleSign = ((BundlePackageData) packageData).bsign;
                            bundleValid = HFRNUpdateManager.getInstance(this.context).verifySign(bundleSign, encodePublicKey, bundleFile);
                            break;
                        case 2:
                            bundleValid = HFRNUpdateManager.getInstance(this.context).verifyBundleV2((BundlePackageDataV2) packageData, bundleFile);
                            break;
                        default:
                            bundleValid = false;
                    }
                }
            } catch (IOException e) {
                bundleValid = false;
            }
        }

        // Any failed check ends here: deletion is tagged, then the recycle task removes the
        // to-delete directory in the background.
        if (!bundleValid) {
            HFRNUpdateManager.getInstance(this.context).tagDelete();
            new AsyncRecycleTask(context).execute();
            //异步删除工作目录，并返回asset目录中的bundle文件路径
            bundleLocalFilePath = assetsBundleFilePath;
        }

        HFLogger.d(TAG, "bundle url:" + bundleLocalFilePath);
        return bundleLocalFilePath;
    }

    /**
     * Compares dot-separated versions segment by segment and returns the first nonzero result from
     * CacheUnzipper.compareVersion.
     */
    private static int compareVersions(String a, String b) {
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        int n = Math.max(pa.length, pb.length);
        for (int i = 0; i < n; i++) {
            // Missing segments count as "0": "2.1" against "2.1.3" compares ("2","2"), ("1","1"),
            // then ("0","3").
            int c = CacheUnzipper.compareVersion(i < pa.length ? pa[i] : "0", i < pb.length ? pb[i] : "0");
            if (c != 0) return c;
        }
        return 0;
    }

    public void checkUpdate(final HFRNCheckUpdateListener checkUpdateListener) {
        // No React context or callback is passed, so the result arrives only through the listener.
        HFRNUpdateManager.getInstance(this.context).checkUpdate(null, null, checkUpdateListener);
    }

    public void checkUpdate(final HFHttpClient httpClient, final HFRNCheckUpdateListener checkUpdateListener) {
        // Same as above, but the request goes through the given HTTP client.
        HFRNUpdateManager.getInstance(this.context).checkUpdate(null, null, httpClient, checkUpdateListener);
    }

    public void downloadUpdate(HFRNDownloadUpdateListener downloadUpdateListener) {
        HFRNUpdateManager.getInstance(this.context).downloadUpdate(null, null, downloadUpdateListener);
    }

    public void applyUpdate(HFRNApplyUpdateListener applyUpdateListener) {
        // Passes the stored activity, which is null when the updater was built from an
        // Application.
        HFRNUpdateManager.getInstance(this.context).applyUpdate(activity, null, null, applyUpdateListener);
    }

    /**
     * 重新加载bundle，刷新RN界面。
     *
     * @param activity 传入当前activity
     */
    @Deprecated
    public void restartApp(Activity activity) {
        if (activity != null) {
            // Ignored for a null activity.
            HFRNUpdateManager.getInstance(this.context).loadBundle(activity);
        }
    }

    /**
     * 重新加载bundle，刷新RN界面。
     *
     * @param activity 传入当前activity
     */
    public void reloadBundle(Activity activity) {
        // getBundleUrl is recomputed on every reload, so its checks and cleanup side effects run
        // each time.
        HFRNUpdateManager.getInstance(this.context).reloadBundle(activity, this.getBundleUrl());
    }

    public void reloadBundle(Activity activity, ReactInstanceManager mReactInstanceManager) {
        HFRNUpdateManager.getInstance(this.context).reloadBundle(activity, mReactInstanceManager, this.getBundleUrl());
    }

    //异步删除旧workDir
    class AsyncRecycleTask extends AsyncTask<Object, Void, Object> {
        /**
         * Kept separately from the outer context so the task can run with whatever context it was
         * given.
         */
        private Context context;

        public AsyncRecycleTask(Context context) {
            this.context = context;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Without a context the to-delete directory cannot be located, so nothing is removed.
            if (context == null) {
                HFLogger.e(TAG, "context is null");
                return null;
            }
            // Only the directory given by getToDeleteBundleDirectory is removed, and only if it
            // exists.
            File toDeleteDir = HFRNUtils.getToDeleteBundleDirectory(context);
            if (toDeleteDir.exists()) HFFileUtils.deleteDirectory(toDeleteDir.getAbsolutePath());
            return null;
        }
    }
}
