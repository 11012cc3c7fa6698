package com.garnonia.hyperion.core.hfcache;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.garnonia.hyperion.core.hfasynchttp.http.HFHttpClient;
import com.garnonia.hyperion.core.hfasynchttp.http.HFRequest;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFResult;
import com.garnonia.hyperion.core.hfcache.bean.CachePlugin;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheCheckReplaceListener;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheCheckUpdateListener;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheDownloadUpdateListener;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheUnzipCacheListener;
import com.garnonia.hyperion.core.hfcache.interfaces.HFCacheWebViewInterface;
import com.garnonia.hyperion.core.hfcache.manager.HFUpdateManager;
import com.garnonia.hyperion.core.hfcache.manager.PluginCache;
import com.garnonia.hyperion.core.hfcache.model.FetchManifestPlugin;
import com.garnonia.hyperion.core.hfcache.model.HFCachePlugin;
import com.garnonia.hyperion.core.hfendecrypt.AESCoder;
import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfutils.HFAppUtils;
import com.garnonia.hyperion.core.hfutils.HFDeviceUtils;
import com.garnonia.hyperion.core.hfutils.HFIOUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * HFCache <br>
 * 按插件拦截 WebView 请求，优先使用本地缓存资源。
 */

public class HFCache {
    /**
     * Both server addresses are resolved once, when the class loads, from a system property of the
     * given key; the literal is used only when that property is absent.
     */
    public static final String updateServer_PRD = System.getProperty("hfcache.updateServerPrd", "https://app-cms.example/dmz/aopcore_dmz/manifest.mf");
    public static final String updateServer_STG = System.getProperty("hfcache.updateServerStg", "http://203.0.113.10:13080/dmz/aopcore_dmz/manifest.mf");
    /**
     * 上下文
     */
    private Context context;
    /**
     * 插件列表缓存对象
     */
    private CacheMemento cacheMemento;
    /**
     * 本地化缓存管理器
     */
    private PluginCache pluginStorage;
    /**
     * 当前使用中的插件
     */
    private HFCachePlugin currentPlugin;

    /**
     * 资源等待状态的插件
     */
    private HFCachePlugin waitingPlugin;

    /**
     * 当前客户端正在使用插件
     */
    private HFCachePlugin recentPlugin;


    /**
     * Plugin of the previous cached navigation. dispatchManifestRequest compares it with the
     * recent plugin to detect a plugin switch, and dispatchCachedRequest updates it only for
     * cached navigations.
     */
    private HFCachePlugin prePlugin;

    /**
     * 当前待加载的 url
     */
    private String recentUrl;

    /**
     * Overwritten by checkUpdate for every plugin in its loop, so after a multi-plugin check it
     * holds the last plugin's parsed manifest, or null if that plugin's manifest was missing or
     * unparseable.
     */
    private CachePlugin manifestPlugin;

    /**
     * Returns null until checkUpdate has parsed a manifest, and also when the last plugin checked
     * had no usable manifest.
     */
    public CachePlugin getManifestPlugin() {
        return manifestPlugin;
    }

    /**
     * 是否开启debug模式
     */
    private boolean debug;

    /**
     * The three listener fields are set only through the synchronized setters below. checkReplace
     * and checkUpdate call the local copies and skip a callback when its copy is null.
     */
    private HFCacheDownloadUpdateListener downloadUpdateListener;

    private HFCacheCheckUpdateListener checkUpdateListener;

    private HFCacheCheckReplaceListener checkReplaceListener;

    /**
     * Consulted before any plugin lookup in loadUrl, postUrl and shouldInterceptRequest; it is
     * created only when the constructor receives a non-null context.
     */
    private OnlineCacheManager onlineCacheManager;

    /**
     * WebView
     */
    private WebView webView;
    /**
     * Passed to HFUpdateManager.fetchManifest and to the online update check to identify the app.
     */
    private String appName;

    /**
     * May be null after construction; getHttpClient creates a default client the first time it is
     * needed.
     */
    private HFHttpClient httpClient;

    /**
     * 构造函数
     *
     * @param context .
     * @param appName .
     */
    public HFCache(Context context, String appName, HFHttpClient httpClient) {
        // With a null context the constructor returns right after this line, so cacheMemento,
        // appName, onlineCacheManager and httpClient stay null; initCache checks for this case,
        // and shouldInterceptRequest can later take a context from the WebView.
        this.debug = false;
        if (context == null) {
            com.garnonia.hyperion.core.hflog.HFLogger.e("HFCache", "context 为空。HFCache 缓存机制启动失败！");
            return;
        }
        // Only the application context is kept, so the cache does not hold on to the caller's
        // Activity. CacheMemento still receives the context exactly as passed in.
        this.context = context.getApplicationContext();
        cacheMemento = new CacheMemento(context, this);
        this.appName = appName;
        this.onlineCacheManager = new OnlineCacheManager(this);
        this.httpClient = httpClient;
    }

    @Deprecated
    public HFCache(Context context) {
        // The app name is derived through HFAppUtils and no client is supplied, so getHttpClient
        // creates a default HFHttpClient on first use.
        this(context, HFAppUtils.getAppName(context), null);
    }

    @Deprecated
    public HFCache(String appName, Context context) {
        this(context, appName, null);
    }

    /**
     * 设置是否开启 debug 模式
     *
     * @param debug debug 标识
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * 添加内容
     *
     * @param HFPlugin  添加的内容
     */
    public void addHFCachePlugin(HFCachePlugin HFPlugin) {
        // Both add and remove delegate to CacheMemento, which owns the plugin list that every URL
        // lookup in this class searches.
        cacheMemento.addPlugin(HFPlugin);
    }

    /**
     * 删除列表内容
     *
     * @param HFPlugin  删除的内容
     */
    public void delHFCachePlugin(HFCachePlugin HFPlugin) {
        cacheMemento.removePlugin(HFPlugin);
    }

    public void destroy() {
        // Only the plugin list is cleared; currentPlugin, prePlugin, recentPlugin and
        // pluginStorage keep their values.
        cacheMemento.clear();
    }

    public void initCache() {
        initCache(null);
    }

    /**
     * 初始化内容
     */
    public void initCache(HFCacheUnzipCacheListener listener) {
        if (context == null) {
            HFLogger.e("HFCache", "mContext is null");
            return;
        }
        if (cacheMemento == null) {
            HFLogger.e("HFCache", "mCacheMemento is null");
            return;
        }
        // Replacement runs synchronously for every registered plugin, in list order, before the
        // bundled caches are unzipped. The WebView passed along is whatever shouldInterceptRequest
        // last stored, and it is null if interception has not run yet or clearWebview was called.
        ArrayList<String> pluginIds = cacheMemento.getPluginIds();
        checkReplace(pluginIds);
        CacheUnzipper.unzip(context, cacheMemento, webView, listener);
    }

    /**
     * 加载指定URL的h5页面
     * @param webView   用于加载的 WebView
     * @param url       需要加载的url
     * @param autoCache 是否本地缓存
     */
    public void loadUrl(HFCacheWebViewInterface webView, String url, boolean autoCache) {
        // URLs owned by online-cache plugins skip plugin matching and the replacement check and
        // are loaded directly through superLoadUrl.
        boolean online = onlineCacheManager.isOnlineCache(url);
        if(online){
            dispatchRequest(webView, url, null, C.GET);
        }else{
            if (cacheMemento != null) {
                final HFCachePlugin currentPlugin = cacheMemento.getRecentPlugin();
                final HFCachePlugin plugin = cacheMemento.findPluginByUrl(url);
                // checkReplaceRecentPlugin reads the field currentPlugin, which still holds the
                // previous navigation's plugin because dispatchCachedRequest updates it
                // afterwards. For example, with plugin A on screen and a URL of plugin B, A is
                // checked. While the WebView is shown, that check reports -3 and does not replace.
                if (currentPlugin == null || (plugin != null && !plugin.getPluginId().equals(currentPlugin.getPluginId()))) {
                    checkReplaceRecentPlugin();
                }
            }
            dispatchCachedRequest(webView, url, null, autoCache, C.GET);
        }
    }

    /**
     * Routes the same way as loadUrl but never runs a replacement check before dispatching.
     */
    public void postUrl(HFCacheWebViewInterface webView, String url, boolean autoCache, byte[] postData) {
        boolean online = onlineCacheManager.isOnlineCache(url);
        if(online){
            dispatchRequest(webView, url, postData, C.POST);
        }else{
            dispatchCachedRequest(webView, url, postData, autoCache, C.POST);
        }
    }

    public void resetCurrentPlugin() {
        // With currentPlugin cleared, checkReplace no longer treats any plugin as in use, and
        // PluginUpdateTask sees no current plugin.
        this.currentPlugin = null;
    }

    /**
     * 拦截 WebView 请求，优先使用本地缓存资源
     * @param view
     * @param url
     * @return 缓存的资源，返回 null 时走在线请求
     */
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // The view is kept for checkReplace, initCache and the update manager. Android calls this
        // method on a WebView worker thread rather than the UI thread.
        webView = view;
        WebResourceResponse onlineCache = onlineCacheManager.shouldInterceptRequest(view, url);
        if(onlineCache != null){
            return onlineCache;
        }

        // Returning null makes the WebView load the resource from the network itself; this is the
        // fallback at every early exit below.
        if(!cacheMemento.isOnline()){
            HFLogger.i("HFCache", "系统不支持缓存，直接在线请求：" + url);
            return null;
        }

        if(context == null){
            // Fills in a context when the constructor received none, so the CacheFileHelper calls
            // below have one.
            context = view.getContext().getApplicationContext();
        }

        if (!(view instanceof HFCacheWebViewInterface)) {
            HFLogger.i("HFCache", "非HFCacheWebViewInterface,直接在线请求：：" + url);
            return null;
        }
        // 判断当前URL的插件信息
        HFCachePlugin plugin = cacheMemento.findPluginByUrl(url);

        // 如果当前URL不属于任何的插件，则让父类进行处理。
        if (plugin == null) {
            HFLogger.i("HFCache", "当前url不处于任何插件，直接在线请求：" + url);
            return null;
        }

        if (!plugin.isInterceptUrlFiles(url)) {
            HFLogger.i("HFCache", "非可缓存格式，直接在线请求：" + url);
            return null;
        }

        // pt is the normalized path used as the key for manifest entries, while the non-manifest
        // branches below look up the cache by the full URL.
        String path = CacheFileHelper.getUrlPath(url);
        String pt = CacheFileHelper.normalizePath(path);

        if (!CacheFileHelper.isSameSite(url, plugin.getHostWebroot())) {
            HFLogger.i("HFCache", "不属于站点内链接，直接在线请求：" + url);
            return null;
        }

        // pluginStorage is a shared field that loadCachedResponse reads later, so it has to be set
        // before any branch below can serve a cached file.
        pluginStorage = cacheMemento.getPluginCache(plugin.getPluginId());
        // 阻塞模式下等待插件初始化和更新检查完成，超时后继续
        boolean checkUpdate = false;
        boolean initializing = false;
        // Polls every 100 ms until both halves of next are true or a timeout breaks out.
        // initializing and checkUpdate record states this request has already consumed, so a later
        // pass does not wait for them again.
        if (plugin.isBlockMode()) {
            long rest = 0;
            while (true) {
                final String pluginId = plugin.getPluginId();
                final String baseUrl = plugin.getHostWebroot();

                if (CacheFileHelper.isInitialized(context, pluginId)) {
                    // The initialized marker is consumed (set back to false) when the plugin has
                    // been updated or when the network is down for an offline-capable or local
                    // plugin. In the offline case the update check also counts as done, so the
                    // manifest branch is used.
                    if (plugin.isUpdated()) {
                        initializing = true;
                        CacheFileHelper.setInitialized(context, pluginId, false);
                    }
                    // ** 网络断开，判断切换到离线模式，需要把状态标志位更新
                    if (!HFDeviceUtils.isNetworkAvailable(context) && (plugin.isOfflineEnable() || CacheFileHelper.isLocal(baseUrl))){
                        initializing = true;
                        checkUpdate = true;
                        CacheFileHelper.setInitialized(context, pluginId, false);
                    }
                }

                // When a pending update check is reported, this request takes the
                // manifest-verification path and resets the plugin's update-checked flag.
                if (CacheFileHelper.needsUpdateCheck(context, pluginId)){
                    checkUpdate = true;
                    CacheFileHelper.setUpdateChecked(context, pluginId, false);
                }

                //next 表示资源准备完毕
                boolean next = (initializing || plugin.getInitTimeout() <= 0 || CacheFileHelper.isInitReady(context, cacheMemento) || CacheFileHelper.isPluginReady(context, pluginId))
                        && (checkUpdate || plugin.getLoadTimeout() <= 0 || CacheFileHelper.isUpdateChecked(context, pluginId));
                // next needs both halves. The init half holds when init was just consumed,
                // initTimeout is not positive, all plugins or this plugin are ready. The update
                // half holds when checkUpdate is set, loadTimeout is not positive, or the
                // update-checked flag is set. With both timeouts at 0, the loop exits at once with
                // checkUpdate false.
                if (next) {
                    break;
                }
                //等待中。
                try {

                    String msg = "等待资源准备就绪...(" + rest + "ms,Max:" + plugin.getInitTimeout() + "ms)";
                    HFLogger.i("HFCache", msg);

                    Thread.sleep(100);
                    // rest counts sleeps rather than wall-clock time: every pass adds 100 ms,
                    // however long the flag checks took.
                    rest += 100;
                    // waitingPlugin is shared by all concurrent interceptions. The first waiter
                    // records its plugin. A request for a different plugin takes over the field,
                    // clears its consumed flags and restarts its timer from zero.
                    if(waitingPlugin == null){
                        waitingPlugin = plugin;
                    }

                    if(!waitingPlugin.getPluginId().equals(pluginId) ){
                        HFLogger.i("HFCache", "发生插件更换，退出当前插件");
                        waitingPlugin = plugin;
                        pluginStorage = cacheMemento.getPluginCache(pluginId);
                        initializing = checkUpdate = false;
                        plugin.isBlockMode();
                        rest = 0;
                        continue;
                    }

                    HFLogger.i("HFCache", "isLocal:" + CacheFileHelper.isLocal(baseUrl) + ",root:" + baseUrl);
                    // For a remote webroot, running out of initTimeout marks the plugin
                    // initialized and ends the wait; otherwise running out of loadTimeout marks
                    // the update as checked. For example, with initTimeout 3000 the break happens
                    // once rest reaches 3100, after 31 sleeps.
                    if (!CacheFileHelper.isLocal(baseUrl)) {
                        if (!CacheFileHelper.isInitialized(context, pluginId) && plugin.getInitTimeout() > 0 && rest > plugin.getInitTimeout()) {
                            HFLogger.i("HFCache", pluginId + "插件缓存初始化超时");
                            CacheFileHelper.setInitialized(context, pluginId, true);
                            break;
                        } else if (plugin.getLoadTimeout() > 0 && rest > plugin.getLoadTimeout()) {
                            HFLogger.i("HFCache", pluginId + "检查更新超时");
                            CacheFileHelper.setUpdateChecked(context, pluginId, true);
                            break;
                        }
                    }else{
                        // A local webroot has no network to fall back on, so once rest passes
                        // initTimeout the request gets an empty HTML page.
                        if(rest > plugin.getInitTimeout()){
                            return emptyResponse();
                        }
                    }

                } catch (InterruptedException e) {
                    // An interrupted sleep is only logged: rest is not advanced for that pass and
                    // the loop keeps polling.
                    e.printStackTrace();
                }
            }
        }

        boolean local = CacheFileHelper.isLocal(url);
        // Until the update check is done, a remote URL is always downloaded again into its cache
        // file, looked up by full URL, and then served. When there is no cache entry, the WebView
        // fetches it instead.
        if(!checkUpdate && !local) {
            HFLogger.i("HFCache", "未完成更新检查，走网络请求:" + url);
            String cachePath = pluginStorage.getCachePath(url);
            if (cachePath != null) {
                return fetchResponse(url, new File(cachePath));
            } else {
                return null;
            }
        }else {
            // A manifest entry for pt means the cached file must match that MD5 before it is
            // served.
            String manifestMd5 = plugin.md5ForFilePath(context, pt);
            if (manifestMd5 != null) {
                String cachePath = pluginStorage.getCachePath(pt);
                if (cachePath != null) {
                    final File file = new File(cachePath);
                    if (file.exists()) {
                        // ** MD5校验
                        String cacheMd5 = CacheFileHelper.getFileMd5(cachePath);
                        // The comparison ignores case, so an upper-case and a lower-case hex
                        // digest of the same bytes match.
                        if (manifestMd5.equalsIgnoreCase(cacheMd5)) {
                            // ** 从本地拿资源
                            String info = String.format("文件 %s MD5检验成功！直接加载本地资源", cachePath);
                            HFLogger.i("HFCache", info);
                            return loadCachedResponse(url, file);
                        } else if (!local) {
                            // ** 从http拿资源
                            String info = String.format("文件 %s MD5检验失败(local:%s; manifest: %s)，走网络请求", cachePath, cacheMd5, manifestMd5);
                            // A mismatch on a remote URL downloads the file again over the stale
                            // copy. A local URL with a mismatch falls through to the empty
                            // response.
                            HFLogger.i("HFCache", info);
                            return fetchResponse(url, file);
                        }
                    }
                    else if (!local){
                        // The cache entry points at a file that no longer exists, so the entry is
                        // removed before the file is downloaded again to the same path.
                        pluginStorage.deleteCache(cachePath);
                        HFLogger.i("HFCache", "没找到本地对应的缓存文件，走网络请求");
                        return fetchResponse(url, file);
                    }
                }
            } else {
                // With no manifest entry, an existing file found by the full-URL key is served
                // without any MD5 check.
                String cachePath = pluginStorage.getCachePath(url);
                if (cachePath != null) {
                    File file = new File(cachePath);
                    if (file.exists()) {
                        return loadCachedResponse(url, file);
                    } else if (!local){
                        HFLogger.i("HFCache", "没找到 Manifest 文件对应的条目 ，走网络请求:" + pt);
                        return fetchResponse(url, file);
                    }
                }
            }

            // Local URLs never go to the network, so anything not served above returns a blank
            // HTML body rather than null.
            if(local){
                HFLogger.i("HFCache", "没找到 Manifest 文件对应的条目 ，本地插件，未找到返回空白:" + pt);
                return emptyResponse();
            }

            return null;
        }
    }

    private  WebResourceResponse emptyResponse(){
        // A zero-byte text/html body, which the WebView renders as a blank page.
        return   new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream("".getBytes()));
    }

    /**
     * Plugin matched by the last dispatched navigation; null when that URL matched no plugin or
     * after resetCurrentPlugin.
     */
    public HFCachePlugin getHFPlugin() {
        return currentPlugin;
    }

    /**
     * Whatever the last interception or refreshPluginStorage set; it may belong to a different
     * plugin than currentPlugin.
     */
    public PluginCache getPluginNativeStorage(){
        return pluginStorage;
    }

    /**
     * 非可缓存文件处理
     *
     * @param webViewInterface .
     * @param url              .
     * @param type             .
     */
    private void dispatchRequest(HFCacheWebViewInterface webViewInterface, String url, byte[] data, int type) {
        // Only GET is tested for, so any other type value is sent as a POST with data.
        if (type == C.GET) {
            webViewInterface.superLoadUrl(url);
        } else {
            webViewInterface.superPostUrl(url, data);
        }
    }

    /**
     * 根据 URL 分发当前的请求
     *
     * @param webViewInterface .
     * @param url              .
     * @param data             .
     * @param cached           .
     * @param requestType      .
     */
    private void dispatchCachedRequest(HFCacheWebViewInterface webViewInterface, String url, byte[] data, boolean cached, int requestType) {
        // A null or empty URL is ignored completely and nothing is loaded. Every other URL updates
        // currentPlugin, possibly to null, and recentUrl before branching.
        if (!TextUtils.isEmpty(url)) {
            currentPlugin = cacheMemento.findPluginByUrl(url);
            recentUrl = url ;
            if (currentPlugin == null) {
                dispatchRequest(webViewInterface, url, data, requestType);
            } else {
                recentPlugin = currentPlugin;
                //非 http/https 开头的 URL 只有本地插件地址才走缓存
                if (!url.startsWith("http:") && !url.startsWith("https:")) {
                    boolean isLocal = url.startsWith("local://");
                    if (url.startsWith("ftp:") || url.startsWith("ftps:") || url.startsWith("about:") || url.startsWith("javascript:")) {
                        dispatchRequest(webViewInterface, url, data, requestType);
                        return;
                    }
                    else if (!url.contains("://")) {
                        url = "local://" + url;
                        isLocal = true;
                    }

                    if (!isLocal) {
                        HFLogger.i("HFCache", "URL " + url + " 没有对应的插件，走在线请求");
                        dispatchRequest(webViewInterface, url, data, requestType);
                        return;
                    }
                }
                // prePlugin is updated only on cached navigations, so loads with autoCache false
                // do not affect plugin-switch detection.
                if (cached) {
                    if (!cacheMemento.isOnline()) {
                        dispatchRequest(webViewInterface, url, data, requestType);
                    } else {
                        dispatchManifestRequest(webViewInterface, url, data, requestType);
                    }
                    prePlugin = currentPlugin;
                } else {
                    dispatchRequest(webViewInterface, url, data, requestType);
                }
            }
        }
    }

    /**
     * 取得当前插件对应的插件缓存
     */
    private void refreshPluginStorage() {
        // When there is no current plugin, the previous pluginStorage is kept unchanged.
        if (currentPlugin != null) {
            final String pluginId = currentPlugin.getPluginId();
            pluginStorage = cacheMemento.getPluginCache(pluginId);
        }
    }

    public String getRecentUrl() {
        return recentUrl;
    }

    public void checkReplace(String pluginId){
        checkReplace(pluginId, false);
    }

    public void checkReplace(String pluginId, boolean forceUpdate) {
        HFCachePlugin currentPlugin = this.currentPlugin;
        // A plugin shown in a visible WebView is not replaced unless forceUpdate is true, and the
        // listener receives code -3. The comparison uses the field currentPlugin read once into a
        // local variable.
        if(webView != null && webView.isShown() && currentPlugin != null && pluginId.equals(currentPlugin.getPluginId()) && !forceUpdate){
            if (checkReplaceListener != null ) {
                checkReplaceListener.onH5UpdateReplaceFailure(pluginId, -3);
            }
            return;
        }
        HFCachePlugin plugin = cacheMemento.getPluginById(pluginId);
        if (plugin != null) {
            String context1 = "插件" + plugin.getPluginId() + "需要完成替换";
            // Download and verification run synchronously on the caller's thread, and verification
            // runs only after a successful download. Only a verified replacement sets the replaced
            // flag; any other outcome reports -5.
            if(CacheFileHelper.needsReplace(context, plugin)){
                if (checkReplaceListener != null ) {
                    checkReplaceListener.onH5UpdateNeedReplace(pluginId);
                }

                PluginCache pluginCache = new PluginCache(context, plugin);
                HFLogger.i("HFCache", context1);
                boolean downloaded = pluginCache.downloadAndReplace(pluginId, cacheMemento, webView, forceUpdate);
                boolean verified = false;
                if (downloaded ) {
                    verified = pluginCache.verifyReplace(pluginId, cacheMemento);
                }

                if (verified) {
                    CacheFileHelper.setReplaced(context, pluginId, true);
                    if (checkReplaceListener != null ) {
                        checkReplaceListener.onH5UpdateReplaceSuccess(pluginId);
                    }
                }else{
                    if (checkReplaceListener != null ) {
                        checkReplaceListener.onH5UpdateReplaceFailure(pluginId, -5);
                    }
                }

            }else{
                if (checkReplaceListener != null ) {
                    // When no replacement is needed, the listener gets both callbacks, so it sees
                    // a success in either case.
                    checkReplaceListener.onH5UpdateNoNeedReplace(pluginId);
                    checkReplaceListener.onH5UpdateReplaceSuccess(pluginId);
                }
            }
        }
    }

    public void checkReplace(ArrayList<String> pluginIds){
        checkReplace(pluginIds, false);
    }
    /**
     * Each id is checked independently, in list order, and a null list does nothing.
     */
    public void checkReplace(ArrayList<String> pluginIds, boolean forceUpdate){
        String context = "检查完成所有插件的替换";
        HFLogger.i("HFCache", context);
        if(pluginIds != null){
            for (String pluginId : pluginIds) {
                 checkReplace(pluginId, forceUpdate);
            }
        }
    }

    public void  checkReplace(ArrayList<String> pluginIds,HFCacheCheckReplaceListener checkReplaceListener, boolean forceUpdate){
        // The listener is registered here and on HFUpdateManager before the check, so it stays in
        // place for later calls too.
        setCheckReplaceListener(checkReplaceListener);
        checkReplace(pluginIds, forceUpdate);
    }

    /**
     * 缓存 H5 页面，插件切换时启动更新检查
     * @param webView
     * @param url
     * @param postData
     * @param requestType
     */
    private void dispatchManifestRequest(HFCacheWebViewInterface webView, String url, byte[] postData, int requestType) {
        HFLogger.i("HFCache", "doManifestCache : " + url);
        refreshPluginStorage();
        // refreshPluginStorage reads the field currentPlugin, while the switch test below uses
        // CacheMemento's recent plugin.
        final HFCachePlugin plugin = cacheMemento.getRecentPlugin();
        if (plugin == null) {
            dispatchRequest(webView, url, postData, requestType);
        } else {

            // 上一个视图与当前视图 插件不同的话 或者是第一次打开插件。
            if(plugin.isAutoUpdate() && (prePlugin == null || !prePlugin.getPluginId().equals(plugin.getPluginId()))){
                startManifestTask();

               // 当启动APP后发生过一次插件切换或者刷新的时候。切换前的插件初始化和更新都要重新加载
                final String pluginId = plugin.getPluginId();
                CacheFileHelper.setInitialized(context, pluginId, false);
                CacheFileHelper.setUpdateChecked(context, pluginId, false);
            }
            // The page itself always loads through the WebView; its resources are cached later, in
            // shouldInterceptRequest.
            dispatchRequest(webView, url, postData, requestType);
        }
    }

    public ArrayList<String> getPluginIdList(){
        return cacheMemento.getPluginIds();
    }
    /**
     * Each synchronized setter stores the listener locally and forwards it to the HFUpdateManager
     * singleton, so both the local callbacks and the manager's callbacks use the same listener.
     */
    public synchronized void setCheckUpdateListener(HFCacheCheckUpdateListener listener) {
        this.checkUpdateListener = listener;
        HFUpdateManager.getInstance().setCheckUpdateListener(listener);
    }

    public synchronized void setDownloadUpdateListener(HFCacheDownloadUpdateListener listener) {
        this.downloadUpdateListener = listener;
        HFUpdateManager.getInstance().setDownloadUpdateListener(listener);
    }

    public synchronized void setCheckReplaceListener(HFCacheCheckReplaceListener listener) {
        this.checkReplaceListener = listener;
        HFUpdateManager.getInstance().setCheckReplaceListener(listener);
    }

    public void checkUpdate(ArrayList<String> pluginIds){
        checkUpdate(pluginIds, false);
    }
    public void checkUpdate(ArrayList<String> pluginIds, boolean forceUpdate){
        checkUpdate(pluginIds, forceUpdate, false);
    }

    /**
     * Builds one request entry per known id, carrying the local manifest version, or "0" when the
     * manifest is missing or unparseable, after resetting that plugin's state. Unknown ids are
     * reported with -1 and left out. For example, with [a, b] where b is unknown, only a is sent
     * and the listener gets b with -1. All entries go out in a single fetchManifest call.
     */
    public void checkUpdate(ArrayList<String> pluginIds,boolean forceUpdate, boolean cacheToDisk) {
        ArrayList<FetchManifestPlugin> fetchManifestPlugins = new ArrayList<FetchManifestPlugin>();
        for (String pluginId : pluginIds) {
            FetchManifestPlugin fetchManifestPlugin = new FetchManifestPlugin();
            fetchManifestPlugin.pluginId = pluginId;
            HFCachePlugin hpc = cacheMemento.getPluginById(pluginId);
            if (hpc != null) {
                CacheFileHelper.resetPluginState(context, pluginId, false);
                File mf = CacheFileHelper.getManifestFile(context, hpc);
                manifestPlugin = mf.exists() ? CacheFileHelper.parseManifest(hpc, mf) : null;
                boolean parsed = manifestPlugin != null && !TextUtils.isEmpty(manifestPlugin.version);
                if (parsed) {
                    fetchManifestPlugin.pluginVersion = manifestPlugin.version;
                } else {
                    if (mf.exists()) {
                        HFLogger.e("HFCache", "manifest 文件：" + mf.getAbsolutePath() + "解析失败。\r\n将使用 version=0 请求该插件的 manifest ");
                    } else {
                        HFLogger.i("HFCache", "找不到 manifest 文件：" + mf.getAbsolutePath() + "\r\n将使用 version=0 请求该插件的 manifest ");
                    }
                    fetchManifestPlugin.pluginVersion = "0";
                }


                fetchManifestPlugins.add(fetchManifestPlugin);
            } else if (checkUpdateListener != null) {
                checkUpdateListener.onH5UpdateCheckFailure(pluginId, -1);
            }
        }
        HFUpdateManager.getInstance().fetchManifest(context, cacheMemento, webView, fetchManifestPlugins,appName, forceUpdate, cacheToDisk, getHttpClient());

    }
    public void checkOnlineUpdate(){
        // Checks online-cache plugins separately, passing the app's version name.
        onlineCacheManager.checkOnlineUpdate(context, appName, HFAppUtils.getVersionName(context));
    }

    public void checkAllUpdate(boolean forceUpdate){
        // Plugin updates are requested first, then the online check; the no-argument form forces
        // the update.
        checkUpdate(getPluginIdList(), forceUpdate);
        checkOnlineUpdate();
    }

    public void checkAllUpdate(){  checkAllUpdate(true);}

    public List<CachePlugin> getOnlinePlugins(){
        return onlineCacheManager.getAllPlugins();
    }

    public void clearAllOnlinePlugins(){
        onlineCacheManager.clearAllPlugins();
    }

    public HFCachePlugin getPrePlugin() {
        return prePlugin;
    }

    public HFCachePlugin getRecentPlugin() {
        return recentPlugin;
    }

    /**
     * Package-private accessors for classes in this package that receive this instance.
     */
    Context getContext() {
        return context;
    }

    boolean isDebug() {
        return debug;
    }

    public void downloadUpdate(String pluginId) {
        downloadUpdate(pluginId, false);
    }

    public void downloadUpdate(String pluginId, HFCacheDownloadUpdateListener listener, boolean forceUpdate){
        setDownloadUpdateListener(listener);
        downloadUpdate(pluginId, forceUpdate);
    }
    public void downloadUpdate(String pluginId, boolean forceUpdate) {
        // The third argument is always false here, while forceUpdate comes from the caller.
        HFUpdateManager.getInstance().downloadUpdate(pluginId, forceUpdate, false, context, cacheMemento, webView);
    }



    /**
     * Synchronized so that interceptions running on WebView worker threads share a single lazily
     * created client.
     */
    public synchronized HFHttpClient getHttpClient() {
        if(httpClient == null){
            httpClient = new HFHttpClient();
        }
        return httpClient;
    }

    /**
     * 等待当前插件的 manifest 文件就绪后检查更新
     */
    class PluginUpdateTask extends AsyncTask<Object, Void, Object> {
        @Override
        protected Object doInBackground(Object... params) {
            long waiting = 0;
            while (true) {
                if (context != null && currentPlugin != null) {
                    if (!CacheFileHelper.getManifestFile(context, currentPlugin).exists()) {
                        try {
                            Thread.sleep(100);
                            waiting += 100;
                            if (currentPlugin.getInitTimeout() <= 0) {
                                break;
                            }
                            if (waiting <= currentPlugin.getInitTimeout()) {
                                continue;
                            }
                        } catch (Exception e) {
                            HFLogger.e("HFCache", e.getMessage());
                            continue;
                        }
                    }
                } else {
                    try {
                        Thread.sleep(100);
                        waiting += 100;
                        if (waiting <= 1000) {
                            continue;
                        }
                    } catch (Exception e) {
                        HFLogger.e("HFCache", e.getMessage());
                        continue;
                    }
                }
                break;
            }

            ArrayList<String> pluginIds = new ArrayList<String>();
            if(currentPlugin != null && context != null){
                pluginIds.add(currentPlugin.getPluginId());
                checkUpdate(pluginIds);
            }
            return null;
        }
    }

    private void checkReplaceRecentPlugin(){
        // Does nothing when no navigation has matched a plugin yet.
        if(currentPlugin != null){
            ArrayList<String> pluginIds = new ArrayList<String>();
            pluginIds.add(currentPlugin.getPluginId());
            checkReplace(pluginIds, false);
        }
    }

    private void startManifestTask() {
        // Runs on AsyncTask's default executor, which on current Android runs queued tasks one at
        // a time.
        new PluginUpdateTask().execute();
    }
    /**
     * Request type codes; dispatchRequest treats every value other than GET as POST.
     */
    private static final class C {
        public static final int POST = 1;
        public static final int GET = 0;
    }

    /**
     * Whether to encrypt, and with which key, comes from CacheMemento's recent plugin, not
     * necessarily the plugin that matched the URL; with no recent plugin the WebView fetches the
     * resource itself.
     */
    private WebResourceResponse fetchResponse(String url, File file) {
        String path = CacheFileHelper.getUrlPath(url);
        String pt = CacheFileHelper.normalizePath(path);
        HFCachePlugin plugin = cacheMemento.getRecentPlugin();
        if (plugin == null) {
            HFLogger.e("HFCache" , "Recent plugin is null");
            return  null;
        }
        boolean encrypted = plugin.isFileEncrypted(context, pt);
        return downloadResponse(getHttpClient(), url, file, encrypted, plugin.getPluginKey());
    }

    /**
     * The url-keyed cachePath is used only as the name whose suffix picks the MIME type; the bytes
     * come from file, which in the manifest branch was found by the normalized path.
     */
    private WebResourceResponse loadCachedResponse( String url, File file) {
        String path = CacheFileHelper.getUrlPath(url);
        String pt = CacheFileHelper.normalizePath(path);

        // ** 使用资源
        String cachePath = pluginStorage.getCachePath(url);
        HFCachePlugin plugin = cacheMemento.getRecentPlugin();
        if (plugin == null) {
            HFLogger.e("HFCache" , "Recent plugin is null");
            return  null;
        }
        boolean encrypted = plugin.isFileEncrypted(context, pt);
        return buildCachedResponse(cachePath, file, encrypted, plugin.getPluginKey());
    }

    static WebResourceResponse downloadResponse(HFHttpClient httpClient, String url, File file, boolean encrypted, String key) {
        if (!url.startsWith("local://")) {  // ** 不缓存local://
            String pt = CacheFileHelper.normalizePath(url);
            HFResult httpResult = new HFRequest.Builder().url(url).downloadTo(file).build().execute(httpClient, File.class);
            if (httpResult.error() == null) {
                if (encrypted) {
                    encryptFile(file, key);
                }
                com.garnonia.hyperion.core.hflog.HFLogger.i("HFCache", "请求文件成功:\nuri：" + pt + "\n保存路径：" + file.getAbsolutePath());
                return buildCachedResponse(url, file, encrypted, key);
            }
            HFLogger.i("HFCache", "请求文件失败:" + httpResult.error().getMessage() + "\nuri:" + pt);
        }
        return null;
    }



    /**
     * The plain download is renamed to a ".tmp1" sibling, encrypted back to the original path, and
     * the temporary file is deleted. If the rename fails, the file is left as downloaded. The same
     * File is returned in every case.
     */
    private static File encryptFile(File file, String key) {
        String tmpFileName = file.getName() + ".tmp1";
        File tmpFile = new File(file.getParentFile(), tmpFileName);
        if (file.renameTo(tmpFile)) {
            try {
                AESCoder.encrypt(tmpFile, file, key);
            } catch (Exception e) {
                HFLogger.e("HFCache" ,  e );
            }
            tmpFile.delete();
        }
        return file;
    }

    /**
     * Reads the whole file into memory. An encrypted file is decrypted to a string and re-encoded
     * as UTF-8, and a null decryption result yields null. A missing or unreadable file is logged
     * and also yields null.
     */
    static WebResourceResponse buildCachedResponse(String url, File file, boolean encrypted, String key) {
        byte[] bytes;
        try {
            bytes = HFIOUtils.readAllBytesAndClose(new FileInputStream(file));
            if (encrypted) {
                final String jsonS = AESCoder.decryptBytes(bytes, key);
                if (jsonS == null) {
                    return null;
                }
                bytes = jsonS.getBytes("UTF-8");
            }
            WebResourceResponse wr;
            // The MIME type comes only from the string's suffix: ".css", ".js", ".svg" or ".svgz",
            // and text/html otherwise, always with UTF-8. For example, "main.js?v=2" ends in "=2"
            // and is served as text/html.
            if (url.endsWith(".css"))
                wr = new WebResourceResponse("text/css", "UTF-8", new ByteArrayInputStream(bytes));
            else if (url.endsWith(".js"))
                wr = new WebResourceResponse("text/javascript", "UTF-8", new ByteArrayInputStream(bytes));
            else if (url.endsWith(".svg") || url.endsWith(".svgz")) {
                wr = new WebResourceResponse("image/svg+xml", "UTF-8", new ByteArrayInputStream(bytes));
            } else
                wr = new WebResourceResponse("text/html", "UTF-8", new ByteArrayInputStream(bytes));
            HFLogger.i("HFCache", "使用文件缓存：" + url);
            return wr;
        } catch (FileNotFoundException e) {
            com.garnonia.hyperion.core.hflog.HFLogger.e("HFCache", "文件：" + url + "没找到");
        } catch (IOException e) {
            HFLogger.e("HFCache", "文件：" + url + "读取失败");
        }
        return null;
    }

    public void clearWebview(){
        // Once the reference is cleared, checkReplace's visible-WebView guard no longer applies
        // until shouldInterceptRequest stores a view again.
        webView = null;
    }

}
