/*
 * Drives three kinds of update (a native hot fix patch, a React Native bundle and H5 offline cache
 * plugins) through three phases: check, download and apply. Each phase sets its own busy flag,
 * starts the matching subsystem with listener callbacks, and records each callback's outcome in
 * that type's HFUpdaterBean. It then calls the phase's finish method, which does nothing until no
 * selected type is still pending. Results reach HFUpdateListener on the main thread; when no
 * listener is set, a finished check starts the download by itself, and a finished download starts
 * the apply. setUpdaterConfig must be called before any phase, and RN and H5 updates only run once
 * setRNUpdater and setHFCache have supplied their handlers.
 */
package com.garnonia.hyperion.core.hfupdater;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.facebook.react.ReactInstanceManager;
import com.garnonia.hyperion.core.hfcache.HFCache;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheCheckReplaceListener;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheCheckUpdateListener;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheDownloadUpdateListener;
import com.garnonia.hyperion.core.hfdownloadmanager.HFDownloadTaskManager;
import com.garnonia.hyperion.core.hfhotfix.HFHotFixManager;
import com.garnonia.hyperion.core.hfhotfix.listener.HFHotFixListener;
import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfrnupdate.HFRNUpdater;
import com.garnonia.hyperion.core.hfrnupdate.interfaces.HFRNApplyUpdateListener;
import com.garnonia.hyperion.core.hfrnupdate.interfaces.HFRNCheckUpdateListener;
import com.garnonia.hyperion.core.hfrnupdate.interfaces.HFRNDownloadUpdateListener;
import com.garnonia.hyperion.core.hfrnupdate.utils.HFRNUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * @fileName : HFUpdater.java
 * @description : Updater for HF resources (hot fix & react native & h5 cache).
 */
public class HFUpdater {
    private static final String TAG = HFUpdater.class.getSimpleName();

    /**
     * Bit flags for the update types; checkUpdate(context) passes 1|2|4 = 7 to select all three,
     * and selectUpdateTypes tests each bean's bit against the mask.
     */
    public static final int HOT_FIX = 1;
    public static final int RN_UPDATE = 2;
    public static final int H5_CACHE = 4;

    /**
     * Public endpoint constants; none of this class's methods read them, so the addresses actually
     * used come from the subsystems and the config.
     */
    public static final String PRD_SERVER_ADDRESS = "https://updates.example/dmz/appupdate/checkupdate.do";
    public static final String DBG_SERVER_ADDRESS = "https://203.0.113.10:13443/dmz/appupdate/checkupdate.do";
    /**
     * The hot fix debug address is taken from HFHotFixManager rather than defined here.
     */
    public static final String HOT_FIX_DBG_SERVER_ADDRESS = HFHotFixManager.DEBUG_URL;
    public static final String HOT_FIX_PRD_SERVER_ADDRESS = "https://updates.example/dmz/fpatch/getPatch";
    public static final String HFCACHE_DBG_SERVER_ADDRESS = "https://203.0.113.10:13443/dmz/aopcore_dmz/manifest.mf";
    public static final String HFCACHE_PRD_SERVER_ADDRESS = "https://updates.example/dmz/aopcore_dmz/manifest.mf";
    public static final String RN_UPDATE_DBG_SERVER_ADDRESS = "https://203.0.113.10:13443/dmz/frn/rn/getUpdateInfo";
    public static final String RN_UPDATE_PRD_SERVER_ADDRESS = "https://updates.example/dmz/frn/rn/getUpdateInfo";

    /**
     * Lazily created by the synchronized getInstance, so every phase shares one set of state and
     * flags.
     */
    private static HFUpdater instance = null;
    /**
     * Bound to the main looper so runOnMainThread can post listener callbacks from any thread.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    private HFRNUpdater rnUpdater;                          //RN updater
    private HFCache hfCache;                                //HF offline cache

    /**
     * The three busy flags are each set at the start of their phase and cleared only in the
     * matching finish method, once every selected type has settled; a second request while one is
     * set is dropped, not queued.
     */
    private boolean checking = false;                           //Mark if is checking updates
    private boolean downloading = false;                        //Mark if is downloading updates
    private boolean applying = false;                           //Mark if is applying updates
    private HFUpdaterConfig config;                         //Config for HFUpdater
    private HFUpdateListener listener;                      //Listener
    /**
     * Filled in finishCheck only from downloadable types whose final priority is above 0, and
     * passed to onCheckUpdateSuccess.
     */
    private Set<String> descriptions = new HashSet<>();     //Description about updates
    /**
     * Replaced with fresh instances by reset() at the start of each check, which discards all
     * previous check, download and apply states.
     */
    private HFUpdaterBean hotFixBean = new HFUpdaterBean(HOT_FIX);
    private HFUpdaterBean rnBean = new HFUpdaterBean(RN_UPDATE);
    private HFUpdaterBean h5Bean = new HFUpdaterBean(H5_CACHE);
    /**
     * Always holds hot fix, RN and H5 in that order; adjustPriorities and the failure cascades in
     * finishCheck and finishDownload depend on this index order.
     */
    private List<HFUpdaterBean> updaterBeans;               //Model beans for each updates

    /**
     * Sum of the sizes of downloadable types with priority above 0; it is the denominator for
     * progress and for the slow download test.
     */
    private long totalSize;                                     //Total size of the download updates
    private long totalDownloadedSize;                           //Total downloaded size of the download updates
    /**
     * Highest final priority: 0 normal, 1 suggested, 2 forced; the restart and reload queries only
     * answer true when it is above 0.
     */
    private int maxPriority;                                    //Max priority of all the updates

    /**
     * Paths of H5 plugins that reported an update within the size limit; these are the only
     * plugins startDownload fetches.
     */
    private List<String> h5UpdatePlugins;                       //Mark which plugin needs update (download)
    /**
     * Filled for both update and no update reports, but not for check failures, so
     * onH5CheckUpdateFinish can tell whether any plugin answered.
     */
    private ArrayList<String> checkedPlugins;                   //Mark which plugins have been handled (no matter need update or not) when checking update

    /**
     * Latest byte count per H5 plugin, seeded with 0 when a plugin is found to need an update; the
     * entries are summed into the H5 bean's downloaded size.
     */
    private Map<String, Long> pluginDownloadedSizes;            //Map for mark downloaded size of each plugins
    /**
     * Cleared only by reset(), so a second downloadUpdate in the same cycle skips plugins already
     * fetched; startApply also uses this list as the set of plugins to replace.
     */
    private ArrayList<String> downloadedPlugins;                //Mark which plugins have been downloaded
    private ArrayList<String> replacedPlugins;                  //Mark which plugins have been replaced

    /**
     * The no-argument Handler takes the looper of the thread that first calls getInstance, and the
     * one-minute slow download check runs there.
     */
    private Handler handler = new Handler();                //Handler for the download timeout check
    /**
     * checkFailNotified is cleared only by reset(); the other two are also cleared when a download
     * or apply starts, so each fail callback is sent at most once per run of its phase.
     */
    private boolean checkFailNotified;                      //Mark if have notify check update fail, in order to avoid break check update callback
    private boolean downloadFailNotified;                   //Mark if have notify download fail, in order to avoid break download update callback
    private boolean applyFailNotified;                      //Mark if have notify apply update fail, in order to avoid break apply update callback

    //Downloaded plugin number (for h5 cache)
    private int downloadedPluginCount;
    //Applied plugin number (for h5 cache)
    private int appliedPluginCount;

    /**
     * Calls reset() so every collection and bean exists before the first phase.
     */
    private HFUpdater() {
        reset();
    }

    public static synchronized HFUpdater getInstance() {
        if (instance == null) {
            instance = new HFUpdater();
        }
        return instance;
    }

    /**
     * The three beans are set by the field initialisers and by reset(), so in practice this only
     * fails when setUpdaterConfig has not been called.
     */
    private boolean isReady() {
        boolean ready = false;
        if (null == config) {
            HFLogger.e(TAG, "错误: 更新器未进行配置");
        } else if (null != hotFixBean
                && null != rnBean
                && null != h5Bean) {
            ready = true;
        } else {
            HFLogger.e(TAG, "错误: 更新状态实例未初始化");
        }
        return ready;
    }

    /**
     * Called from both the RN and H5 progress callbacks so the total always reflects the latest
     * figure for each type.
     */
    private void updateTotalDownloadedSize() {
        totalDownloadedSize = hotFixBean.getDownloadedSize() + rnBean.getDownloadedSize() + h5Bean.getDownloadedSize();
    }

    /**
     * Runs at the start of each checkUpdate, after the check flag is taken; it does not touch the
     * three busy flags, and it clears the collections in place instead of replacing them.
     */
    private synchronized void reset() {
        totalDownloadedSize = 0;
        totalSize = 0;
        downloadedPluginCount = 0;
        appliedPluginCount = 0;
        maxPriority = 0;
        checkFailNotified = false;
        downloadFailNotified = false;
        applyFailNotified = false;

        hotFixBean = null;
        rnBean = null;
        h5Bean = null;
        hotFixBean = new HFUpdaterBean(HOT_FIX);
        rnBean = new HFUpdaterBean(RN_UPDATE);
        h5Bean = new HFUpdaterBean(H5_CACHE);

        if (null != descriptions) {
            descriptions.clear();
        } else {
            descriptions = new HashSet<>();
        }

        if (null != updaterBeans) {
            updaterBeans.clear();
        } else {
            updaterBeans = new ArrayList<>();
        }
        updaterBeans.add(hotFixBean);
        updaterBeans.add(rnBean);
        updaterBeans.add(h5Bean);

        if (null != h5UpdatePlugins) {
            h5UpdatePlugins.clear();
        } else {
            h5UpdatePlugins = new ArrayList<>();
        }

        if (null != checkedPlugins) {
            checkedPlugins.clear();
        } else {
            checkedPlugins = new ArrayList<>();
        }

        if (null != downloadedPlugins) {
            downloadedPlugins.clear();
        } else {
            downloadedPlugins = new ArrayList<>();
        }

        if (null != replacedPlugins) {
            replacedPlugins.clear();
        } else {
            replacedPlugins = new ArrayList<>();
        }

        if (null != pluginDownloadedSizes) {
            pluginDownloadedSizes.clear();
        } else {
            pluginDownloadedSizes = new HashMap<>();
        }
    }

    /**
     * Must be called before any phase; otherwise isReady makes every entry point return at once.
     */
    public synchronized void setUpdaterConfig(HFUpdaterConfig config) {
        this.config = config;
    }

    public HFUpdaterConfig getUpdaterConfig() {
        HFUpdaterConfig config = null;
        if (null != this.config) {
            config = this.config;
        } else {
            HFLogger.e(TAG, "错误: 更新器未进行配置");
        }
        return config;
    }

    /**
     * If no RN updater is set, a check deselects the RN type instead of waiting for it.
     */
    public synchronized void setRNUpdater(HFRNUpdater updater) {
        this.rnUpdater = updater;
    }

    public synchronized void setHFCache(HFCache cache) {
        this.hfCache = cache;
    }

    /**
     * Without a listener, the phases chain automatically: check goes into download, and download
     * goes into apply.
     */
    public void setUpdateListener(HFUpdateListener listener) {
        this.listener = listener;
    }

    /**
     * Checks all three types, 7 = 1|2|4.
     */
    public synchronized void checkUpdate(Context context) {
        checkUpdate(context, HOT_FIX | RN_UPDATE | H5_CACHE);
    }

    public synchronized void checkUpdate(Context context, int updateType) {
        checkUpdate(context, updateType, false);
    }

    /**
     * The order matters: the busy flag is taken before reset() so a concurrent caller is turned
     * away, then types are selected and all checks are started. The third parameter is not read by
     * this method.
     */
    public synchronized void checkUpdate(Context context, int updateType, boolean shouldSkipPatchCheck) {
        if (false == isReady()) {
            return;
        }

        if (false == checking) {
            HFLogger.i(TAG, "即将检查更新, 检查锁加锁");
            checking = true;
        } else {
            HFLogger.e(TAG, "检测到另一个检查更新任务进行中, 终止本次更新请求");
            return;
        }

        reset();

        selectUpdateTypes(updateType);

        checkAllUpdates(context);
    }

    //根据传入的更新类型选择需要更新的类型
    private synchronized void selectUpdateTypes(int updateType) {
        // A bean is selected when all of its bits are in the mask; for example, with updateType 6,
        // hot fix gives 1 & 6 = 0 and is skipped, while RN gives 2 & 6 = 2 and is selected.
        for (HFUpdaterBean bean : updaterBeans) {
            if (bean.getType() == (bean.getType() & updateType)) {
                bean.setToUpdate(true);
            }
        }
    }

    //根据各个更新的优先级, 提升其他更新的优先级 (0: 普通, 1: 建议, 2: 强制)
    private synchronized void adjustPriorities(Context context) {
        // Runs over the beans in list order, so a priority raised in one step is seen when its
        // bean is reached. A forced bean raises every earlier selected bean to forced, and later
        // beans only if they were suggested. A suggested bean raises earlier normal beans to
        // suggested. For example, hot fix 0, RN 2 and H5 1 become 2, 2 and 2; hot fix 0, RN 0 and
        // H5 1 become 1, 1 and 1.
        if (false == isReady()) {
            return;
        }

        for (int i = 0; i < updaterBeans.size(); i++) {
            HFUpdaterBean bean = updaterBeans.get(i);
            if (2 == bean.getPriority()) {
                if (2 > maxPriority) {
                    maxPriority = 2;
                }

                for (int j = i - 1; j >= 0; j--) {
                    HFUpdaterBean ubean = updaterBeans.get(j);
                    if (2 != ubean.getPriority() &&
                            ubean.isToUpdate()) {
                        HFLogger.i(TAG, String.format(Locale.getDefault(),
                                "更新类型 %d 被提升为强制更新",
                                ubean.getType()));

                        ubean.setPriority(2);
                    }
                }

                for (int j = i + 1; j < updaterBeans.size(); j++) {
                    HFUpdaterBean ubean = updaterBeans.get(j);
                    if (1 == ubean.getPriority() &&
                            ubean.isToUpdate()) {
                        HFLogger.i(TAG, String.format(Locale.getDefault(),
                                "更新类型 %d 被提升为强制更新",
                                ubean.getType()));

                        ubean.setPriority(2);
                    }
                }
            } else if (1 == bean.getPriority()) {
                if (0 == maxPriority) {
                    maxPriority = 1;
                }

                for (int j = i - 1; j >= 0; j--) {
                    HFUpdaterBean ubean = updaterBeans.get(j);
                    if (0 == ubean.getPriority() &&
                            ubean.isToUpdate()) {
                        HFLogger.i(TAG, String.format(Locale.getDefault(),
                                "更新类型 %d 被提升为建议更新",
                                ubean.getType()));

                        ubean.setPriority(1);
                    }
                }
            }
        }
    }

    //状态值 0: 未完成, 1: 成功, 2: 失败
    private synchronized void checkAllUpdates(final Context context) {
        // All three checks are started here, one after another. A selected type counts as pending
        // in finishCheck while its check state is still 0, so an early finishCheck call, from an
        // else branch or a fast callback, returns until every type has settled.
        if (false == isReady()) {
            return;
        }

        if (hotFixBean.isToUpdate()) {
            HFLogger.i(TAG, "检查热补丁更新");
            // The configured HTTP client, if any, is handed to the hot fix manager before its
            // check starts.
            if (null != config.getHTTPClient()) {
                HFHotFixManager.configHttps(config.getHTTPClient());
            }
            // 检查热补丁
            HFHotFixManager.checkFixFromServer(context,
                    config.getAppId(),
                    config.getAppVerName(),
                    config.getAesKey(),
                    config.getRsaKey(),
                    new HFHotFixListener() {
                        @Override
                        public void onHotFixSuccess(String description, int hotfixUpdateLevel) { //hotfixUpdateLevel :NATIVE热更新补丁等级
                            //有补丁更新
                            HFLogger.i(TAG, "native 热修复检查更新成功");
                            // The server's patch level becomes the bean's priority, and a
                            // successful check means a patch is available, so the type is marked
                            // to download.
                            hotFixBean.setPriority(hotfixUpdateLevel);
                            hotFixBean.setCheckState(1);
                            hotFixBean.setToDownload(true);

                            if (null != description && false == TextUtils.isEmpty(description.trim())) {
                                hotFixBean.addDescription(description);
                            }

                            finishCheck(context);
                        }

                        @Override
                        public void onHotFixFailed(int error, String errorMessage) {
                            // 3101 与 10000 视为无更新
                            if (3101 == error || 10000 == error) {
                                HFLogger.i(TAG, "native 热修复无更新");
                                hotFixBean.setCheckState(1);
                            } else {
                                HFLogger.e(TAG, String.format(Locale.getDefault(), "错误: native 热修复检查更新失败 (code: %d; msg: %s)", error, errorMessage));
                                hotFixBean.setCheckState(2);
                            }

                            finishCheck(context);
                        }
                    });

        } else {
            // The hot fix is not selected here, so finishCheck ignores it; the call only matters
            // if the other types have already settled.
            finishCheck(context);
        }

        if (null != rnUpdater && rnBean.isToUpdate()) {
            HFLogger.i(TAG, "检查 RN 热更新");
            rnUpdater.checkUpdate(config.getHTTPClient(), new HFRNCheckUpdateListener() {
                @Override
                public void onRNUpdateCheckSuccess(int type, long size, String description, int hotfixUpdateLevel) {
                    HFLogger.i(TAG, "RN 热更新检查更新成功");

                    // A success callback always means an update exists; the no-update case comes
                    // through onNoRNUpdate instead.
                    rnBean.setToDownload(true);
                    rnBean.setSize(size);

                    if (null != description && false == TextUtils.isEmpty(description.trim())) {
                        rnBean.addDescription(description);
                    }

                    rnBean.setPriority(hotfixUpdateLevel);
                    rnBean.setCheckState(1);

                    finishCheck(context);
                }

                @Override
                public void onRNUpdateCheckFailure(int errorCode, String errorMessage) {
                    HFLogger.e(TAG, String.format(Locale.getDefault(),
                            "错误: RN 热更新检查更新失败(code: %d msg: %s)",
                            errorCode,
                            errorMessage));

                    rnBean.setCheckState(2);

                    finishCheck(context);
                }

                @Override
                public void onNoRNUpdate() {
                    HFLogger.i(TAG, "没有 RN 热更新");

                    rnBean.setCheckState(1);
                    rnBean.setToDownload(false);

                    finishCheck(context);
                }
            });
        } else {
            // Deselecting RN keeps it from holding finishCheck open when there is no RN updater or
            // RN was not asked for.
            rnBean.setToUpdate(false);
            finishCheck(context);
        }

        if (null != hfCache && h5Bean.isToUpdate()) {
            HFLogger.i(TAG, "检查 H5 离线缓存更新");
            // The listener must be registered before hfCache.checkUpdate is called, because the
            // cache reports each plugin through it and then calls onH5CheckUpdateFinish once.
            hfCache.setCheckUpdateListener(new HFCacheCheckUpdateListener() {
                @Override
                public void onHasH5Update(String path, String version, long size, String description, int updatePriority) {
                    HFLogger.d(TAG, String.format(Locale.getDefault(), "插件 %s 存在更新", path));
                    // The limit is multiplied by 1024 before the comparison; with a limit of 500,
                    // a reported size of 600000 exceeds 512000, so the plugin is skipped but still
                    // recorded as checked.
                    if (size > config.getPkgSizeLimit() * 1024) {
                        HFLogger.d(TAG, String.format(Locale.getDefault(), "插件 %s 包大小超出限制(%d kb), 将跳过更新", path, config.getPkgSizeLimit()));
                        checkedPlugins.add(path);
                        return;
                    }

                    checkedPlugins.add(path);

                    h5Bean.setToDownload(true);
                    // Sizes add up across plugins, while the H5 priority keeps the highest level
                    // any plugin reports.
                    h5Bean.setSize(h5Bean.getSize() + size);

                    if (null != description && false == TextUtils.isEmpty(description.trim())) {
                        h5Bean.addDescription(description);
                    }

                    if (h5Bean.getPriority() < updatePriority) {
                        h5Bean.setPriority(updatePriority);
                    }

                    h5UpdatePlugins.add(path);

                    pluginDownloadedSizes.put(path, 0L);
                }

                @Override
                public void onNoH5Update(String pluginPath) {
                    HFLogger.d(TAG, String.format(Locale.getDefault(), "插件 %s 不存在更新", pluginPath));
                    checkedPlugins.add(pluginPath);
                }

                @Override
                public void onH5CheckUpdateFinish() {
                    HFLogger.i(TAG, "H5 缓存全部插件检查更新完成");
                    // The H5 check fails only when the cache has plugins and none of them reported
                    // a result, for example when every plugin's check failed; an empty plugin list
                    // counts as success.
                    if (checkedPlugins.isEmpty() && false == hfCache.getPluginIdList().isEmpty()) {
                        h5Bean.setCheckState(2);
                    } else {
                        h5Bean.setCheckState(1);
                    }

                    finishCheck(context);
                }

                @Override
                public void onH5UpdateCheckFailure(String pluginPath, int code) {
                    // A single plugin's failure is only logged, and completion is left to
                    // onH5CheckUpdateFinish.
                    HFLogger.e(TAG, String.format(Locale.getDefault(), "错误: H5 插件 %s 检查更新失败 (code: %d) ", pluginPath, code));
                }
            });
            hfCache.checkUpdate(hfCache.getPluginIdList(), false);
        } else {
            h5Bean.setToUpdate(false);
            finishCheck(context);
        }
    }

    private synchronized void finishCheck(final Context context) {
        // The check-flag test makes calls that arrive after the phase has finished, such as those
        // from the else branches, return without effect.
        if (false == isReady() || false == checking) {
            return;
        }

        //若所有更新类型均已检查完毕, 通知进行下载更新
        boolean isAllUpdateChecked = true;

        for (HFUpdaterBean updaterBean : updaterBeans) {
            if (updaterBean.isToUpdate() &&
                    0 == updaterBean.getCheckState()) {
                isAllUpdateChecked = false;
            }
        }

        if (false == isAllUpdateChecked) {
            return;
        }

        // Priorities are adjusted before the totals below are computed, so promoted types count
        // toward totalSize and the descriptions.
        adjustPriorities(context);

        HFLogger.i(TAG, "更新检查结束, 释放检查锁");
        // The flag is released before the listener is notified, so the listener may start a new
        // check.
        checking = false;

        int successCheckIndex = -1;

        final Set<Integer> allSuccessChecks = new HashSet<>();
        final Set<Integer> allNeedDownloadChecks = new HashSet<>();
        final Set<Integer> allFailedChecks = new HashSet<>();

        // Scans in list order and stops at the first failed type; successCheckIndex ends at the
        // last success before that failure. For example, hot fix success, RN failure and H5
        // success give index 0, so the H5 success is never added to allSuccessChecks.
        for (int i = 0; i < updaterBeans.size(); i++) {
            HFUpdaterBean bean = updaterBeans.get(i);
            if (false == bean.isToUpdate()) {
                continue;
            }

            if (2 == bean.getCheckState()) {
                break;
            }

            if (1 != bean.getCheckState()) {
                continue;
            }

            if (bean.isToDownload()) {
                allNeedDownloadChecks.add(bean.getType());
            }

            allSuccessChecks.add(bean.getType());
            successCheckIndex = i;
        }

        // Every selected type after the last success, the failed one included, loses its download
        // and is reported as failed. In the example above, both RN and H5 are cancelled and the H5
        // plugin list is cleared; an index of -1 cancels all selected types.
        for (int j = successCheckIndex + 1; j < updaterBeans.size(); j++) {
            HFUpdaterBean b = updaterBeans.get(j);
            if (false == b.isToUpdate()) {
                continue;
            }
            b.setToDownload(false);
            allFailedChecks.add(b.getType());

            if (b.getType() == H5_CACHE) {
                h5UpdatePlugins.clear();
            }
        }

        // Failed types are deselected, which later blocks their download in startDownload and
        // affects toUpdateAndRestart.
        for (HFUpdaterBean bean : updaterBeans) {
            if (bean.isToUpdate() && 2 == bean.getCheckState()) {
                bean.setToUpdate(false);
            }
        }

        // Only types with priority above 0 add to totalSize and descriptions, although every
        // downloadable type can raise maxPriority. For example, RN at 1 with size 2000 and H5 at 0
        // with size 5000 give totalSize 2000.
        for (HFUpdaterBean bean : updaterBeans) {
            if (bean.isToDownload()) {
                if (bean.getPriority() > 0) {
                    totalSize += bean.getSize();
                    descriptions.addAll(bean.getDescription());
                }
                if (bean.getPriority() > maxPriority) {
                    maxPriority = bean.getPriority();
                }
            }
        }

        // With a listener, the caller decides whether to call downloadUpdate; the fail callback is
        // sent at most once until the next reset.
        if (null != listener) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onCheckUpdateSuccess(allSuccessChecks, allNeedDownloadChecks, descriptions, maxPriority, totalSize);
                    if (false == checkFailNotified) {
                        checkFailNotified = true;
                        if (false == allFailedChecks.isEmpty()) {
                            listener.onCheckUpdateFail(allFailedChecks);
                        }
                    }
                }
            });
        } else {
            downloadUpdate(context);
        }
    }

    public synchronized void downloadUpdate(Context context) {
        if (false == isReady()) {
            return;
        }

        // The phase starts only if some type has something to fetch, and H5 counts only while
        // plugins remain in its list. If nothing is left, the method returns with no callback and
        // the download flag stays clear.
        if (false == downloading) {
            boolean oneTypeToDownload = false;
            for (HFUpdaterBean b : updaterBeans) {
                if (false == b.isToDownload()) {
                    continue;
                }

                if (H5_CACHE == b.getType()) {
                    if (h5UpdatePlugins.size() > 0) {
                        oneTypeToDownload = true;
                    }
                    continue;
                }

                oneTypeToDownload = true;
            }
            if (oneTypeToDownload) {
                HFLogger.i(TAG, "即将下载更新, 下载锁加锁");
                downloading = true;
                startDownload(context);
            }
        } else {
            HFLogger.e(TAG, "检测到另一个下载更新任务进行中, 终止本次下载请求");
        }
    }

    private synchronized void startDownload(final Context context) {
        if (false == isReady()) {
            return;
        }

        //重置回调
        downloadFailNotified = false;
        applyFailNotified = false;

        // Cleared on each start; plugins already downloaded are counted again in the loop below,
        // so the total still reaches the plugin count.
        downloadedPluginCount = 0;

        //一分钟后若下载量仍不足 100 KB, 中断未完成的下载
        final Runnable downloadUpdateRunnable = new Runnable() {
            @Override
            public void run() {
                // After 60000 ms, a download that is still pending is aborted if under 102400
                // bytes (100 KB) have arrived and that amount is below totalSize. With totalSize 0
                // the test never passes. If every type has finished by then, the check finds
                // nothing pending and does nothing.
                boolean allDownloadFinished = true;
                for (HFUpdaterBean b : updaterBeans) {
                    if (b.isToDownload() && 0 == b.getDownloadState()) {
                        allDownloadFinished = false;
                    }
                }
                if (false == allDownloadFinished) {
                    // totalDownloadedSize only advances through progress callbacks.
                    if (totalDownloadedSize < 102400L &&
                            totalDownloadedSize < totalSize) {
                        HFLogger.e(TAG, "下载网速太慢, 将中断未完成下载的更新");
                        // The H5 counter is set to the plugin count so the H5 wait in
                        // finishDownload is satisfied, and pending types are marked failed before
                        // all tasks are stopped.
                        downloadedPluginCount = h5UpdatePlugins.size();
                        for (HFUpdaterBean b : updaterBeans) {
                            if (b.isToDownload() && 0 == b.getDownloadState()) {
                                b.setDownloadState(2);
                            }
                        }
                        HFLogger.i(TAG, "停止所有下载");
                        HFDownloadTaskManager.getInstance().stop();
                        finishDownload(context);
                    }
                }
            }
        };

        handler.postDelayed(downloadUpdateRunnable, 60000L);

        // No download call is made for the hot fix; it is marked downloaded and ready to apply at
        // once.
        if (hotFixBean.isToDownload()) {
            HFLogger.i(TAG, "已下载热补丁");
            hotFixBean.setDownloadState(1);
            hotFixBean.setToApply(true);
        }

        // Pending states are set before the first finishDownload call below, so that call cannot
        // end the phase before the RN and H5 downloads have started.
        if (null != rnUpdater && rnBean.isToUpdate() && rnBean.isToDownload()) {
            HFLogger.i(TAG, "需要下载 RN 热更新");
            rnBean.setDownloadState(0);
        }

        if (null != hfCache && h5Bean.isToUpdate() && h5Bean.isToDownload() && h5UpdatePlugins.size() > 0) {
            for (String pluginId : h5UpdatePlugins) {
                if (false == downloadedPlugins.contains(pluginId)) {
                    HFLogger.i(TAG, "需要下载离线缓存更新包");
                    h5Bean.setDownloadState(0);
                }
            }
        }

        // When only the hot fix is to be downloaded, nothing is pending and the phase completes
        // here; later calls then return at the flag check.
        finishDownload(context);

        if (null != rnUpdater && rnBean.isToUpdate() && rnBean.isToDownload()) {
            HFLogger.i(TAG, "下载 RN 热更新");
            rnUpdater.downloadUpdate(new HFRNDownloadUpdateListener() {
                @Override
                public void onRNUpdateDownloadSuccess() {
                    HFLogger.i(TAG, "RN 更新包下载成功");

                    rnBean.setToApply(true);
                    rnBean.setDownloadState(1);

                    finishDownload(context);
                }

                @Override
                public void onRNUpdateDownloadFailure(int errorCode, String errorMessage) {
                    // Code -207 marks RN as downloaded without setting toApply, so finishDownload
                    // does not list RN among the successful downloads.
                    if (-207 == errorCode) {
                        rnBean.setDownloadState(1);
                    } else {
                        HFLogger.e(TAG, String.format(Locale.getDefault(),
                                "错误: RN 更新包下载失败 (code: %d msg: %s)",
                                errorCode,
                                errorMessage));
                        rnBean.setDownloadState(2);
                    }

                    finishDownload(context);
                }

                @Override
                public void onRNUpdateDownloadProgress(long currentSize, long totalSize) {
                    rnBean.setDownloadedSize(currentSize);
                    updateTotalDownloadedSize();
                    // The outer totalSize field is named through HFUpdater.this because the
                    // callback parameter hides it; this progress is posted to the main thread.
                    if (null != listener && HFUpdater.this.totalSize > 0) {
                        runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                listener.onDownloadUpdateProgress(totalDownloadedSize, HFUpdater.this.totalSize);
                            }
                        });
                    }
                }

                @Override
                public void onRNUpdateDownloadRetry(int retries) {
                    HFLogger.i(TAG, "第 " + retries + " 次重试下载 RN 更新包");
                }
            });
        } else {
            // Marking RN done and not downloadable keeps it from holding finishDownload open.
            rnBean.setToDownload(false);
            rnBean.setDownloadState(1);

            finishDownload(context);
        }

        if (null != hfCache && h5Bean.isToUpdate() && h5Bean.isToDownload() && h5UpdatePlugins.size() > 0) {
            HFLogger.i(TAG, "下载离线缓存更新包");
            // The plugin count is fixed here; each plugin raises downloadedPluginCount once,
            // whether skipped, done, failed or empty. For example, with 3 plugins, one already
            // downloaded and two callbacks, the count reaches 3 and finishDownload runs.
            final int allUpdatePluginCount = h5UpdatePlugins.size();
            for (String pluginId : h5UpdatePlugins) {
                if (downloadedPlugins.contains(pluginId)) {
                    HFLogger.i(TAG, "插件 " + pluginId + " 已下载完成, 无需再次下载");

                    downloadedPluginCount++;
                    if (downloadedPluginCount >= allUpdatePluginCount) {
                        finishDownload(context);
                    }
                } else {
                    hfCache.downloadUpdate(pluginId, new HFCacheDownloadUpdateListener() {
                        @Override
                        public synchronized void onH5UpdateNoUndownload(String pluginPath) {
                            HFLogger.i(TAG, "插件 " + pluginPath + " 不存在需下载的更新");

                            downloadedPluginCount++;
                            if (downloadedPluginCount >= allUpdatePluginCount) {
                                finishDownload(context);
                            }
                        }

                        @Override
                        public synchronized void onH5UpdateDownloadProgress(String pluginPath, long currentSize, long totalSize) {
                            // Keeps the latest figure per plugin and sums every entry; for
                            // example, plugin A at 300 and plugin B at 500 give an H5 downloaded
                            // size of 800. This callback calls the listener on the current thread.
                            pluginDownloadedSizes.put(pluginPath, currentSize);

                            long downloadedSize = 0;

                            for (String id : pluginDownloadedSizes.keySet()) {
                                downloadedSize += pluginDownloadedSizes.get(id);
                            }

                            h5Bean.setDownloadedSize(downloadedSize);

                            updateTotalDownloadedSize();
                            if (null != listener && HFUpdater.this.totalSize > 0) {
                                listener.onDownloadUpdateProgress(totalDownloadedSize, HFUpdater.this.totalSize);
                            }
                        }

                        @Override
                        public synchronized void onH5UpdateDownloadSuccess(String pluginPath) {
                            HFLogger.i(TAG, "插件 " + pluginPath + " 更新下载成功");

                            downloadedPluginCount++;
                            downloadedPlugins.add(pluginPath);
                            // One successful plugin is enough to mark the H5 type downloaded and
                            // ready to apply.
                            h5Bean.setDownloadState(1);

                            h5Bean.setToApply(true);

                            if (downloadedPluginCount >= allUpdatePluginCount) {
                                finishDownload(context);
                            }
                        }

                        @Override
                        public synchronized void onH5UpdateDownloadFailure(String pluginPath, int code) {
                            HFLogger.e(TAG, String.format(Locale.getDefault(), "插件 %s 更新下载失败 (code: %d)", pluginPath, code));

                            downloadedPluginCount++;

                            if (downloadedPluginCount >= allUpdatePluginCount) {
                                // H5 counts as failed only when every plugin has finished and none
                                // is in downloadedPlugins, which may include plugins fetched
                                // earlier in the same cycle.
                                if (downloadedPlugins.isEmpty()) {
                                    h5Bean.setDownloadState(2);
                                }

                                finishDownload(context);
                            }
                        }

                        @Override
                        public synchronized void onH5UpdateDownloadRetry(String pluginPath, int retries) {
                            HFLogger.i(TAG, "第 " + retries + " 次重试下载插件 " + pluginPath);
                        }
                    }, false);
                }
            }
        } else {
            // Marking H5 done and not downloadable keeps it from holding finishDownload open.
            h5Bean.setToDownload(false);
            h5Bean.setDownloadState(1);

            finishDownload(context);
        }
    }

    private synchronized void finishDownload(Context context) {
        if (false == isReady() || false == downloading) {
            return;
        }

        //如果热补丁下载成功, 允许应用
        if (1 == hotFixBean.getDownloadState()) {
            // A hot fix that counts as downloaded also gets apply state 1, so it needs no separate
            // apply step.
            hotFixBean.setToApply(true);
            hotFixBean.setApplyState(1);
        }

        //若所有更新类型均已下载完毕, 即可以通知下载完毕
        boolean isAllUpdateDownloaded = true;

        for (HFUpdaterBean updaterBean : updaterBeans) {
            if (updaterBean.isToDownload() &&
                    0 == updaterBean.getDownloadState()) {
                HFLogger.i(TAG, String.format(Locale.getDefault(),
                        "更新类型 %d 还在下载中, 暂不进入下载完成响应", updaterBean.getType()));
                isAllUpdateDownloaded = false;
            }
        }

        //离线缓存需等待所有插件的下载都结束后再响应
        if (h5Bean.isToDownload() && downloadedPluginCount < h5UpdatePlugins.size()) {
            HFLogger.i(TAG, "离线缓存插件还未下载完成, 暂不进入下载完成响应");
            isAllUpdateDownloaded = false;
        }

        if (false == isAllUpdateDownloaded) {
            return;
        }

        HFLogger.i(TAG, "更新下载结束, 释放下载锁");
        downloading = false;

        int successDownloadIndex = -1;

        final Set<Integer> allSuccessDownloads = new HashSet<>();
        final Set<Integer> allFailedDownloads = new HashSet<>();

        // Uses the same cascade as finishCheck, but a type succeeds only with download state 1 and
        // toApply set. The first failure, and every downloadable type after the last success, lose
        // their apply flag and are reported as failed.
        for (int i = 0; i < updaterBeans.size(); i++) {
            HFUpdaterBean bean = updaterBeans.get(i);
            if (false == bean.isToDownload()) {
                continue;
            }

            if (2 == bean.getDownloadState()) {
                break;
            }

            if (1 != bean.getDownloadState() ||
                    false == bean.isToApply()) {
                continue;
            }

            allSuccessDownloads.add(bean.getType());
            successDownloadIndex = i;
        }

        for (int j = successDownloadIndex + 1; j < updaterBeans.size(); j++) {
            HFUpdaterBean b = updaterBeans.get(j);
            if (false == b.isToDownload()) {
                continue;
            }
            b.setToApply(false);
            allFailedDownloads.add(b.getType());
        }

        // With a listener, the caller decides whether to call applyUpdate; without one, apply
        // starts right away.
        if (null != listener) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onDownloadUpdateSuccess(allSuccessDownloads);
                    if (false == downloadFailNotified) {
                        downloadFailNotified = true;
                        if (false == allFailedDownloads.isEmpty()) {
                            listener.onDownloadUpdateFail(allFailedDownloads);
                        }
                    }
                }
            });
        } else {
            applyUpdate(context);
        }
    }

    /**
     * Turns away a second apply while one is running; the apply flag is cleared only when
     * finishApply finds every type settled.
     */
    public synchronized void applyUpdate(Context context) {
        if (false == isReady()) {
            return;
        }

        if (false == applying) {
            HFLogger.i(TAG, "即将应用更新, 应用锁加锁");
            applying = true;
        } else {
            HFLogger.e(TAG, "检测到另一个应用更新任务进行中, 终止本次应用请求");
            return;
        }

        startApply(context);
    }

    private synchronized void startApply(final Context context) {
        if (false == isReady()) {
            return;
        }

        applyFailNotified = false;
        appliedPluginCount = 0;
        // Applying the hot fix here only marks it done; both branches call finishApply so a run
        // without RN or H5 can end at once.
        if (hotFixBean.isToApply()) {
            hotFixBean.setApplyState(1);
            finishApply(context);
        } else {
            finishApply(context);
        }

        // The RN apply depends on HFRNUtils.hasDownloadUpdate rather than on rnBean.isToApply(),
        // but finishApply only waits for and reports types whose apply flag is set.
        if (null != rnUpdater && HFRNUtils.hasDownloadUpdate(context)) {
            rnBean.setApplyState(0);
            rnUpdater.applyUpdate(new HFRNApplyUpdateListener() {
                @Override
                public void onRNUpdateApplySuccess() {
                    HFLogger.i(TAG, "RN更新应用成功");

                    rnBean.setApplyState(1);

                    finishApply(context);
                }

                @Override
                public void onRNUpdateApplyFailure(int errorCode, String errorMessage) {
                    HFLogger.e(TAG, "错误: RN更新应用失败");

                    rnBean.setApplyState(2);

                    finishApply(context);
                }

                @Override
                public void onNoUnApplyRNUpdate() {
                    HFLogger.i(TAG, "不存在未应用的RN更新");

                    rnBean.setApplyState(1);

                    finishApply(context);
                }
            });
        } else {
            rnBean.setToApply(false);

            finishApply(context);
        }

        // Counts all plugins downloaded in this cycle, including those from an earlier
        // downloadUpdate call.
        final int allUpdatePluginCount = downloadedPlugins.size();

        if (null != hfCache && h5Bean.isToApply() && allUpdatePluginCount > 0) {
            h5Bean.setApplyState(0);
            // The listener is registered before checkReplace. Every plugin result except
            // onH5UpdateNeedReplace raises appliedPluginCount, and finishApply runs when the count
            // reaches the number of downloaded plugins.
            hfCache.setCheckReplaceListener(new HFCacheCheckReplaceListener() {
                @Override
                public void onH5UpdateNeedReplace(String pluginPath) {
                    HFLogger.i(TAG, "插件 " + pluginPath + " 存在更新需要替换");
                }

                @Override
                public void onH5UpdateNoNeedReplace(String pluginId) {
                    HFLogger.i(TAG, "插件 " + pluginId + " 不存在需要替换的更新");
                    appliedPluginCount++;
                    replacedPlugins.add(pluginId);
                    h5Bean.setApplyState(1);

                    if (appliedPluginCount >= allUpdatePluginCount) {
                        finishApply(context);
                    }
                }

                @Override
                public void onH5UpdateReplaceSuccess(String pluginId) {
                    HFLogger.i(TAG, "插件 " + pluginId + " 替换更新成功");
                    appliedPluginCount++;
                    replacedPlugins.add(pluginId);
                    h5Bean.setApplyState(1);

                    if (appliedPluginCount >= allUpdatePluginCount) {
                        finishApply(context);
                    }
                }

                @Override
                public void onH5UpdateReplaceFailure(String pluginId, int code) {
                    HFLogger.i(TAG, "错误: 插件 " + pluginId + " 替换更新失败");
                    appliedPluginCount++;

                    if (appliedPluginCount >= allUpdatePluginCount) {
                        // H5 fails only if no plugin was replaced or found up to date by the time
                        // the last plugin has reported.
                        if (replacedPlugins.isEmpty()) {
                            h5Bean.setApplyState(2);
                        }

                        finishApply(context);
                    }
                }
            });
            hfCache.checkReplace(downloadedPlugins);
        } else {
            h5Bean.setToApply(false);

            finishApply(context);
        }
    }

    private synchronized void finishApply(final Context context) {
        // The apply-flag test makes late or repeated calls return without effect once the phase
        // has finished.
        if (false == isReady() || false == applying) {
            return;
        }

        //若所有更新类型均已应用完毕, 即可以通知应用完毕
        boolean isAllUpdateApplied = true;

        for (HFUpdaterBean updaterBean : updaterBeans) {
            if (updaterBean.isToApply() &&
                    0 == updaterBean.getApplyState()) {
                isAllUpdateApplied = false;
            }
        }

        //离线缓存需等待所有已下载插件的替换都结束后再响应
        if (h5Bean.isToApply() && appliedPluginCount < downloadedPlugins.size()) {
            isAllUpdateApplied = false;
        }

        if (false == isAllUpdateApplied) {
            return;
        }

        HFLogger.i(TAG, "更新应用结束, 释放应用锁");
        applying = false;

        final Set<Integer> allSuccessApplies = new HashSet<>();
        final Set<Integer> allFailedApplies = new HashSet<>();

        // Unlike the earlier phases, there is no cascade here: each type with its apply flag set
        // is reported as successful or failed on its own state.
        for (int i = 0; i < updaterBeans.size(); i++) {
            HFUpdaterBean bean = updaterBeans.get(i);
            if (false == bean.isToApply()) {
                continue;
            }

            if (1 == bean.getApplyState()) {
                allSuccessApplies.add(bean.getType());
            } else if (2 == bean.getApplyState()) {
                allFailedApplies.add(bean.getType());
            }
        }

        // Without a listener, the cycle ends here and no further phase follows.
        if (null != listener) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    listener.onApplyUpdateSuccess(allSuccessApplies);
                    if (false == applyFailNotified) {
                        applyFailNotified = true;
                        if (false == allFailedApplies.isEmpty()) {
                            listener.onApplyUpdateFail(allFailedApplies);
                        }
                    }
                }
            });
        }
    }

    /**
     * Restarts only when isNeedRestart holds. It waits 1000 ms on a Handler bound to the calling
     * thread's looper, then asks the hot fix manager to kill and restart with a further 100 ms
     * delay.
     */
    public void restartApp(final Context context) {
        if (null == context) {
            HFLogger.e(TAG, "错误: context 为空");
            return;
        }

        if (isNeedRestart()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    HFHotFixManager.killAndRestartDelayed(context, 100L);
                }
            }, 1000L);
        } else {
            HFLogger.i(TAG, "无需重启, 更新应用完成");
        }
    }

    /**
     * Delegates to the RN updater, so setRNUpdater must have been called first.
     */
    public void reloadBundle(Activity activity) {
        rnUpdater.reloadBundle(activity);
    }

    public void reloadBundle(Activity activity, ReactInstanceManager manager) {
        rnUpdater.reloadBundle(activity, manager);
    }

    /**
     * Reads the state left by the last check, and is true only if some update has priority above 0
     * and the hot fix type survived the check.
     */
    public boolean toUpdateAndRestart() {
        //如果有应用更新并更新了热补丁, 则可能会重启
        return maxPriority > 0 &&
                hotFixBean.isToUpdate();
    }

    /**
     * Read after download or apply; a hot fix keeps its apply flag only when its download counted
     * as successful.
     */
    public boolean isNeedRestart() {
        //如果有应用更新, 且热补丁存在更新, 则需要重启
        return maxPriority > 0 &&
                hotFixBean.isToApply();
    }

    /**
     * True when some update has priority above 0, no hot fix is pending and the RN type kept its
     * apply flag; reloading the bundle is enough then.
     */
    public boolean isNeedReload() {
        //如果有应用更新, 且热补丁不存在更新，而 RN 更新需要应用, 则不需要重启, 但需要重新加载 RN Bundle
        return maxPriority > 0 &&
                false == hotFixBean.isToApply() &&
                rnBean.isToApply();
    }

    /**
     * On the main thread the runnable runs at once, inside the caller's HFUpdater lock when called
     * from a finish method; on any other thread it is posted to the main looper.
     */
    private static void runOnMainThread(Runnable runnable) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }
}
