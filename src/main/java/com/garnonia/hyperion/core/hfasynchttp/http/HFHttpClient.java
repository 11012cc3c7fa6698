/*
 * Wraps OkHttp behind a lazily built, cached client: every setter changes the shared builder and
 * then clears the cached client, so the next getOkHttpClient call builds a new one with the new
 * settings. Requests run either asynchronously, where executeAsync enqueues a Call whose result
 * reaches the caller through CallbackAdapter, or synchronously, where executeSync blocks and packs
 * data or exception into a SimpleResult. Both paths send requests the mock client accepts to it
 * instead of the network. One RequestTracker is shared by both paths, by the cancel methods and by
 * the request listener setter, while the deprecated get/post/download/upload helpers fill an
 * HFRequestParam and funnel into the two paths.
 */
package com.garnonia.hyperion.core.hfasynchttp.http;

import android.content.Context;
import android.text.TextUtils;

import com.garnonia.hyperion.core.hfasynchttp.http.internal.CallbackAdapter;
import com.garnonia.hyperion.core.hfasynchttp.http.internal.PersistentCookieStore;
import com.garnonia.hyperion.core.hfasynchttp.http.internal.SimpleResult;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFCallback;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFMockHandler;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFRequestListener;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFResponseParser;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFResult;
import com.garnonia.hyperion.core.hfasynchttp.mock.HFMockCall;
import com.garnonia.hyperion.core.hfasynchttp.mock.HFMockClient;
import com.garnonia.hyperion.core.hflog.HFLogger;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.CookieHandler;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Dispatcher;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

/**
 * Web请求客户端。
 *
 */
public class HFHttpClient {
    /**
     * Null until setMockHandler is called; while null, every request goes to the network.
     */
    private HFMockClient mockClient;
    /**
     * Holds all configuration; setters change it and then clear client, because an OkHttpClient
     * that is already built does not see later builder changes.
     */
    private OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
    /**
     * Cached result of builder.build(); null means not yet built or stale, so getters that read it
     * directly return defaults until the next request or getOkHttpClient call.
     */
    private OkHttpClient client;
    private RequestTracker tracker = new RequestTracker();
    /**
     * Passed to createCall and createMockCall for every request; checked in setBaseUrl.
     */
    private String baseUrl;

    /**
     * 设置请求超时时间
     *
     * @param timeOut 超时时间（单位毫秒）
     */
    public void setTimeOut(long timeOut) {
        if (builder != null) {
            // Values under one second are replaced by ten seconds, e.g. 500 becomes 10000 ms while
            // 1000 is kept; the three setters below use the same rule.
            timeOut = timeOut < 1000 ? 10 * 1000 : timeOut;
            builder.connectTimeout(timeOut, TimeUnit.MILLISECONDS);
            builder.writeTimeout(timeOut, TimeUnit.MILLISECONDS);
            builder.readTimeout(timeOut, TimeUnit.MILLISECONDS);
            // Clearing the cache makes the next request rebuild from the updated builder; Calls
            // already created keep the client they came from.
            client = null;
        }
    }

    /**
     * 设置连接超时时间
     *
     * @param timeOut 超时时间（单位毫秒）
     */
    public void setConnectTimeout(long timeOut) {
        if (builder != null) {
            timeOut = timeOut < 1000 ? 10 * 1000 : timeOut;
            builder.connectTimeout(timeOut, TimeUnit.MILLISECONDS);
            client = null;
        }
    }

    /**
     * 设置写入超时时间
     *
     * @param timeOut 超时时间（单位毫秒）
     */
    public void setWriteTimeout(long timeOut) {
        if (builder != null) {
            timeOut = timeOut < 1000 ? 10 * 1000 : timeOut;
            builder.writeTimeout(timeOut, TimeUnit.MILLISECONDS);
            client = null;
        }
    }

    /**
     * 设置读取超时时间
     *
     * @param timeOut 超时时间（单位毫秒）
     */
    public void setReadTimeout(long timeOut) {
        if (builder != null) {
            timeOut = timeOut < 1000 ? 10 * 1000 : timeOut;
            builder.readTimeout(timeOut, TimeUnit.MILLISECONDS);
            client = null;
        }
    }

    /**
     * Double-checked lazy build: the outer check skips locking once a client exists, and the inner
     * check keeps two threads from both building one.
     */
    public OkHttpClient getOkHttpClient() {
        if (client == null) {
            synchronized (this) {
                if (client == null) {
                    client = builder.build();
                }
            }
        }
        return client;
    }

    /**
     * 异步执行请求
     *
     * @param request  Web请求对象
     * @param callback 回调接口
     * @param <T>      返回数据泛型
     */
    <T> void executeAsync(final HFRequest request, final HFCallback<T> callback) {
        // The caller's callback is wrapped by the tracker first and then passed through
        // HFCompatibleUtil; the resulting typedCallback is what both the mock path and the network
        // path report to.
        HFResponseFactory.HFTypedCallback<T> proxyCallback = tracker.wrapCallback(request, callback);
        // 兼容处理
        HFResponseFactory.HFTypedCallback typedCallback = HFCompatibleUtil.compatible(request, proxyCallback);

        // 需要mock的请求会在这里处理掉
        if (mockClient != null && mockClient.needMock(request)) {
            // Mocked requests return here without tracker.onRequestStart and without any OkHttp
            // call.
            HFMockCall mockCall = request.createMockCall(mockClient, baseUrl);
            mockClient.mockMethod(mockCall, typedCallback);
            return;
        }

        // 通过HFRequest创建okhttp需要的Call
        Call call = request.createCall(getOkHttpClient(), baseUrl);

        // Runs only after createCall succeeded, so an exception from createCall reaches the caller
        // before the tracker records a start.
        tracker.onRequestStart(request);
        // 加入请求队列
        Callback okHttpCallback = new CallbackAdapter<>(typedCallback, request, HFResponseFactory.INSTANCE, tracker);

        // enqueue returns at once; OkHttp runs the call on its dispatcher, and CallbackAdapter,
        // given the factory and the tracker, handles the response.
        call.enqueue(okHttpCallback);
    }

    /**
     * 同步执行请求
     *
     * @param request 请求对象
     * @param type    返回数据类型
     * @param <T>     返回数据泛型
     * @return 请求结果
     */
    <T> HFResult<T> executeSync(HFRequest request, Type type) {
        boolean success;
        // Added before anything can throw, so the removeRequest in parseResponse or errorResult
        // always has a matching entry.
        tracker.addRequest(request);
        // Parsing uses the adjusted type; the final compatibleResult takes the caller's.
        Type callerType = type;
        type = HFCompatibleUtil.compatible(request, type);

        HFResult<T> result;
        try {
            // The mock call's Response is parsed like a network one, but onRequestStart and
            // onRequestEnd are not called for it.
            if (mockClient != null && mockClient.needMock(request)) {
                // mock请求
                result = parseResponse(request, request.createMockCall(mockClient, baseUrl).execute(), type);
            } else {
                // 通过HFRequest创建okhttp需要的Call
                Call call = request.createCall(getOkHttpClient(), baseUrl);

                tracker.onRequestStart(request);
                Response response = null;
                try {
                    // Blocks the calling thread until the response arrives or a timeout fires.
                    response = call.execute();
                } finally {
                    // Inside finally so onRequestEnd runs even when execute throws; a null
                    // response or a non-2xx code such as 404 is reported as failed.
                    success = (response != null) && response.isSuccessful();
                    tracker.onRequestEnd(request, !success);
                }
                // Parsing is attempted whatever the status code; a failure reported by the factory
                // as an exception ends in the catch below.
                result = parseResponse(request, response, type);
            }
        } catch (Exception e) {
            // Exceptions from call creation, execution or parsing become an error result, so
            // executeSync reports these failures through its return value instead of throwing.
            result = errorResult(request, e);
        }

        return HFCompatibleUtil.compatibleResult(request, callerType, result);
    }

    /**
     * The body is parsed before removeRequest, so if parsing throws, errorResult removes the
     * request instead; headers are copied into a multimap and the exception slot is null.
     */
    private <T> HFResult<T> parseResponse(HFRequest request, Response response, Type type) throws HFHttpException, IOException {
        T data = HFResponseFactory.INSTANCE.parseResponse(request, response, type);

        tracker.removeRequest(request);
        return new SimpleResult<>(
                request,
                response.code(),
                response.message(),
                data,
                response.headers().toMultimap(),
                null);
    }

    /**
     * Ends the tracker entry on every failure path; an HFHttpException keeps its own code and
     * message, while any other exception carries its localized message, with data and headers null
     * in both cases.
     */
    private <T> HFResult<T> errorResult(HFRequest request, Exception e) {
        tracker.removeRequest(request);

        if (e instanceof HFHttpException) {
            HFHttpException he = (HFHttpException) e;
            return new SimpleResult<>(
                    request,
                    he.getCode(),
                    he.getMessage(),
                    null,
                    null,
                    e);
        } else {
            // 未捕获的异常使用-1作为错误码
            return new SimpleResult<>(
                    request,
                    -1,
                    e.getLocalizedMessage(),
                    null,
                    null,
                    e);
        }
    }

    /**
     * 注册一个自己定制的{@link HFResponseParser}实现。
     * <p>
     *
     * @param parser 自定义的Parser。
     */
    public static void registerResponseParser(HFResponseParser parser) {
        // Registers on the shared HFResponseFactory.INSTANCE, so the parser applies to every
        // HFHttpClient, not just one instance.
        HFResponseFactory.INSTANCE.registerParser(parser);
    }

    /**
     * 异步Get方法请求
     *
     * @param url      请求Url
     * @param param    请求参数
     * @param callback 网络请求回调接口
     */
    @Deprecated
    public void get(String url, HFRequestParam param, HFBaseCallback callback) {
        // A null or empty URL returns silently, so the callback is never called.
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (param == null) {
            param = new HFRequestParam();
        }

        // Sets the type on the caller's param object, replacing any type already set there.
        param.setType(TYPE.GET);

        // Only an HFProgressCallback is passed as progress listener; any other callback gives
        // null.
        HFRequest request = param.buildRequest(url, (callback instanceof HFProgressCallback) ? (HFProgressCallback) callback : null);
        executeAsync(request, callback);
    }

    /**
     * 同步Get方法请求
     *
     * @param url          请求Url
     * @param param        请求参数
     * @param responseType 返回类型，{@link RESPONSE_TYPE}
     * @return 同步请求的返回值
     */
    @Deprecated
    public HFSyncResponse syncGet(String url, HFRequestParam param, RESPONSE_TYPE responseType) {
        // Unlike the async helpers, an empty URL yields a null return rather than an
        // HFSyncResponse.
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        if (param == null) {
            param = new HFRequestParam();
        }
        param.setType(TYPE.GET);
        // Any responseType other than STRING, null included, asks for InputStream; sync requests
        // get no progress listener.
        return HFSyncResponse.from(executeSync(param.buildRequest(url, null), responseType == RESPONSE_TYPE.STRING ? String.class : InputStream.class));
    }

    /**
     * 异步Post方法请求
     *
     * @param url      请求Url
     * @param param    请求参数
     * @param callback 网络请求回调接口
     */
    @Deprecated
    public void post(String url, HFRequestParam param, HFBaseCallback callback) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (param == null) {
            param = new HFRequestParam();
        }

        // Same steps as get, with POST as the type.
        param.setType(TYPE.POST);
        HFRequest request = param.buildRequest(url, (callback instanceof HFProgressCallback) ? (HFProgressCallback) callback : null);
        executeAsync(request, callback);
    }

    /**
     * 同步Post方法请求
     *
     * @param url          请求Url
     * @param param        请求参数
     * @param responseType 返回类型
     * @return 同步请求的返回值
     */
    @Deprecated
    public HFSyncResponse syncPost(String url, HFRequestParam param, RESPONSE_TYPE responseType) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        if (param == null) {
            param = new HFRequestParam();
        }
        param.setType(TYPE.POST);
        // Same type choice as syncGet: String for STRING, InputStream otherwise.
        return HFSyncResponse.from(executeSync(param.buildRequest(url, null), responseType == RESPONSE_TYPE.STRING ? String.class : InputStream.class));
    }

    /**
     * 异步下载方法
     *
     * @param url      请求url
     * @param param    请求参数
     * @param callback 网络请求回调接口
     */
    @Deprecated
    public void download(String url, HFRequestParam param, HFProgressCallback callback) {
        // Delegates with no cookie, so no cookie header is added.
        download(url, param, callback, null);
    }

    /**
     * 异步下载方法
     *
     * @param url      请求url
     * @param param    请求参数
     * @param callback 网络请求回调接口
     * @param cookie   cookie
     */
    @Deprecated
    public void download(String url, HFRequestParam param, HFProgressCallback callback, String cookie) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (param == null) {
            param = new HFRequestParam();
        }

        param.setType(TYPE.DOWNLOD);
        if (!TextUtils.isEmpty(cookie)) {
            // A non-empty cookie string is sent as the "cookie" header, added to the param before
            // the request is built.
            param.addHeader("cookie", cookie);
        }
        // The one callback serves both as progress listener and as result callback.
        HFRequest request = param.buildRequest(url, callback);
        executeAsync(request, callback);
    }

    /**
     * 同步下载方法
     *
     * @param url          请求url
     * @param param        请求参数
     * @param responseType 返回类型
     * @return 同步请求的返回值
     */
    @Deprecated
    public HFSyncResponse syncDownload(String url, HFRequestParam param, RESPONSE_TYPE responseType) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (param == null) {
            param = new HFRequestParam();
        }
        param.setType(TYPE.DOWNLOD);
        // Same type choice as syncGet, with DOWNLOD as the request type.
        return HFSyncResponse.from(executeSync(param.buildRequest(url, null), responseType == RESPONSE_TYPE.STRING ? String.class : InputStream.class));
    }

    /**
     * 异步请求方法上传本地文件
     *
     * @param url      请求url
     * @param param    请求参数
     * @param callback 网络请求回调接口
     */
    @Deprecated
    public void upload(String url, HFRequestParam param, HFProgressCallback callback) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (param == null) {
            param = new HFRequestParam();
        }
        // Upload requests, like downloads, always pass the callback as progress listener.
        param.setType(TYPE.UPLOAD);
        HFRequest request = param.buildRequest(url, callback);
        executeAsync(request, callback);
    }

    /**
     * 同步请求方法上传本地文件
     *
     * @param url          请求url
     * @param param        请求参数
     * @param responseType 返回类型
     * @return 同步请求的返回值
     */
    @Deprecated
    public HFSyncResponse syncUpload(String url, HFRequestParam param, RESPONSE_TYPE responseType) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (param == null) {
            param = new HFRequestParam();
        }
        param.setType(TYPE.UPLOAD);
        return HFSyncResponse.from(executeSync(param.buildRequest(url, null), responseType == RESPONSE_TYPE.STRING ? String.class : InputStream.class));
    }

    public void cancelByTag(Object tag) {
        // The three cancel methods delegate to the shared RequestTracker.
        tracker.cancelByTag(tag);
    }

    public void cancelByUrl(String url) {
        tracker.cancelByUrl(url);
    }

    public void cancelAll() {
        tracker.cancelAll();
    }

    /**
     * 设置Socket工厂
     *
     * @param socketFactory socket工厂
     */
    public void setSocketFactory(SocketFactory socketFactory) {
        if (builder != null) {
            // Same pattern as the other setters: change the builder, then clear the cached client.
            builder.socketFactory(socketFactory);
            client = null;
        }
    }

    public SocketFactory getSocketFactory() {
        // Reads only the built client, so this is null until the client is built, even after
        // setSocketFactory.
        return (client != null) ? client.socketFactory() : null;
    }

    /**
     * 设置SSLSocket工厂
     *
     * @param socketFactory SSLSocket工厂
     */
    public void setSslSocketFactory(SSLSocketFactory socketFactory) {
        if (builder != null) {
            builder.sslSocketFactory(socketFactory);
            client = null;
        }
    }

    public SSLSocketFactory getSslSocketFactory() {
        // Null until the client is built, as for getSocketFactory.
        return (client != null) ? client.sslSocketFactory() : null;
    }

    /**
     * 设置Hostname验证器
     *
     * @param hostnameVerifier 验证接口
     */
    public void setHostnameVerifier(HostnameVerifier hostnameVerifier) {
        if (builder != null) {
            builder.hostnameVerifier(hostnameVerifier);
            client = null;
        }
    }

    public HostnameVerifier getHostnameVerifier() {
        // Null until the client is built, as for getSocketFactory.
        return (client != null) ? client.hostnameVerifier() : null;
    }

    /**
     * 设置代理
     *
     * @param proxyType 代理类型
     * @param host      地址
     * @param port      端口
     */
    @Deprecated
    public void setProxy(PROXY_TYPE proxyType, String host, int port) {
        // Starts as DIRECT; a null proxyType throws NullPointerException at the switch.
        Proxy.Type type = Proxy.Type.DIRECT;
        switch (proxyType) {
            case DIRECT:
                type = Proxy.Type.DIRECT;
                break;
            case HTTP:
                type = Proxy.Type.HTTP;
                break;
            case SOCKS:
                type = Proxy.Type.SOCKS;
                break;
            default:
                break;
        }

        setProxy(type, host, port);
    }

    /**
     * 设置代理
     *
     * @param proxyType 代理类型
     * @param host      地址
     * @param port      端口
     */
    public void setProxy(Proxy.Type proxyType, String host, int port) {
        // An empty host ignores the call and leaves any earlier proxy in place.
        if (TextUtils.isEmpty(host)) {
            return;
        }

        // InetSocketAddress tries to resolve the host here and throws IllegalArgumentException for
        // a port outside 0 to 65535, e.g. 70000.
        InetSocketAddress address = new InetSocketAddress(host, port);
        Proxy proxy = new Proxy(proxyType, address);
        if (builder != null) {
            builder.proxy(proxy);
            client = null;
        }
    }

    /**
     * 设置连接失败时是否重试
     *
     * @param retry 是否重试
     */
    public void setRetryOnConnectionFailure(boolean retry) {
        if (builder != null) {
            builder.retryOnConnectionFailure(retry);
            client = null;
        }
    }

    public void setFollowRedirects(boolean followRedirects) {
        if (builder != null) {
            builder.followRedirects(followRedirects);
            client = null;
        }
    }

    public void setFollowSslRedirects(boolean followRedirects) {
        if (builder != null) {
            builder.followSslRedirects(followRedirects).build();
            client = null;
        }
    }

    public int getHttpConnectionCount() {
        // Zero until the client is built; afterwards the count of pooled connections.
        return (client != null) ? client.connectionPool().connectionCount() : 0;
    }

    /**
     * 暂时不支持设置CookieHandler，仅提供CookieJar
     * <p>
     * 失效方法，不进行处理
     *
     * @param cookieHandler
     */
    @Deprecated
    public void setCookieHandler(CookieHandler cookieHandler) {

    }

    @Deprecated
    public CookieHandler getCookieHandler() {
        // Always null, whatever was passed to setCookieHandler.
        return null;
    }

    public void setCookieJar(CookieJar cookieJar) {
        // A null jar is ignored, keeping the previous one.
        if (builder != null && cookieJar != null) {
            builder.cookieJar(cookieJar);
            client = null;
        }
    }

    public CookieJar getCookieJar() {
        // Unlike the other getters this builds the client if needed, so it reflects the current
        // builder settings.
        return getOkHttpClient().cookieJar();
    }

    /**
     * 打开或关闭默认的cookie 处理池
     *
     * @param context 上下文
     * @param enable  是否启用默认cookie处理
     */
    public void enableDefaultCookie(Context context, boolean enable) {

        // true installs a jar backed by PersistentCookieStore, false one that neither stores nor
        // sends cookies; either replaces a jar set through setCookieJar, and the last call wins.
        if (enable) {
            if (builder != null) {
                builder.cookieJar(new CookieJar() {

                    // One store per enableDefaultCookie(true) call, built with the given context.
                    private final PersistentCookieStore cookieStore = new PersistentCookieStore(context);

                    @Override
                    public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {
                        // Null arguments are logged and dropped instead of throwing.
                        if (httpUrl == null || list == null) {
                            HFLogger.e("HFHttpClient", "saveFromResponse httpUrl=" + httpUrl + ", list=" + list);
                        } else {
                            for (Cookie cookie : list) {
                                cookieStore.add(httpUrl, cookie);
                            }
                        }
                    }

                    @Override
                    public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                        return cookieStore.get(httpUrl);
                    }
                });
                client = null;
            }
        } else {
            builder.cookieJar(new CookieJar() {
                @Override
                public void saveFromResponse(HttpUrl httpUrl, List<Cookie> list) {

                }

                @Override
                public List<Cookie> loadForRequest(HttpUrl httpUrl) {
                    // An empty list means no cookies are attached to any request.
                    return Collections.emptyList();
                }
            });
            client = null;
        }
    }


    /**
     * 未使用失效方法
     * 暂未使用，暂时不进行处理
     *
     * @param enable 是否开启
     */
    @Deprecated
    public void setEnableUrlEncode(boolean enable) {

    }

    public void addNetworkInterceptor(Interceptor networkInterceptor) {
        if (builder != null) {
            builder.addNetworkInterceptor(networkInterceptor);
            client = null;
        }
    }

    public void addInterceptor(Interceptor interceptor) {
        if (builder != null) {
            builder.addInterceptor(interceptor);
            client = null;
        }
    }

    public List<Interceptor> networkInterceptors() {
        // Before the client is built this returns an immutable empty list, while interceptors()
        // returns a new mutable ArrayList.
        return (client != null) ? client.networkInterceptors() : Collections.<Interceptor>emptyList();
    }

    public List<Interceptor> interceptors() {
        return (client != null) ? client.interceptors() : new ArrayList<Interceptor>();
    }

    /**
     * 设置mock处理器，需要mock的请求将交给它处理
     *
     * @param handler
     */
    public void setMockHandler(HFMockHandler handler) {
        // Replaces any previous mock client; nothing in this class sets mockClient back to null.
        mockClient = new HFMockClient(HFResponseFactory.INSTANCE, handler);
    }

    /**
     * 设置mock处理器，需要mock的请求将交给它处理
     *
     * @param handler
     * @param executorService
     */
    public void setMockHandler(HFMockHandler handler, ExecutorService executorService) {
        // Same as the one-argument form, but the mock client also gets the given ExecutorService.
        mockClient = new HFMockClient(HFResponseFactory.INSTANCE, handler, executorService);
    }

    public void setBaseUrl(String baseUrl) {
        if (baseUrl != null && !HFHttpUtil.isHttpPrefix(baseUrl)) {
            throw new IllegalArgumentException("BaseUrl must start with http:// or https://");
        }
        this.baseUrl = baseUrl;
    }

    public void setRequestExecutor(ExecutorService executorService) {
        if (builder != null) {
            // Wraps the executor in a new Dispatcher, replacing the previous dispatcher together
            // with any limits set on it.
            builder.dispatcher(new Dispatcher(executorService));
            client = null;
        }
    }

    public void setRequestListener(HFRequestListener listener) {
        // Stored on the tracker, which is shared by both request paths.
        tracker.setListener(listener);
    }

    /**
     * 网络请求类型
     *
     * @deprecated
     */
    @Deprecated
    public enum TYPE {
        /**
         * Set by the deprecated helpers through HFRequestParam.setType.
         */
        GET,
        POST,
        DOWNLOD,
        UPLOAD;
    }

    /**
     * 同步请求时的返回类型，
     * 当为STRING是，返回responseString；
     * 当为STREAM时，返回responseStream。
     *
     * @deprecated
     */
    @Deprecated
    public enum RESPONSE_TYPE {
        /**
         * Only selects the class executeSync parses into: String for STRING, InputStream
         * otherwise.
         */
        STRING,
        STREAM;
    }

    /**
     * 代理类型
     *
     * @deprecated use {@link Proxy.Type}
     */
    @Deprecated
    public enum PROXY_TYPE {
        /**
         * Mapped one-to-one onto Proxy.Type by the deprecated setProxy.
         */
        DIRECT,
        HTTP,
        SOCKS;
    }
}
