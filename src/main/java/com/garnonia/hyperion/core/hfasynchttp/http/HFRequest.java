/*
 * Describes one HTTP GET or POST call and turns it into an OkHttp Call. A caller fills
 * HFRequest.Builder with a relative URL, path placeholders, query parameters, headers and at most
 * one body style (form fields, multipart parts or a raw body), and build() wraps that builder in
 * an HFRequest. createCall() takes an OkHttp client and a base URL; only then is the final URL
 * assembled, the OkHttp Request built from the builder and the Call stored. A request can create a
 * call only once, and clone() gives a copy whose call is cleared.
 */
package com.garnonia.hyperion.core.hfasynchttp.http;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;

import com.garnonia.hyperion.core.hfasynchttp.http.a.ProgressRequestBody;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFCallback;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFMediaType;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFProgressListener;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFRequestBody;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFResult;
import com.garnonia.hyperion.core.hfasynchttp.mock.HFMockCall;
import com.garnonia.hyperion.core.hfasynchttp.mock.HFMockClient;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**http请求对象，支持GET、POST请求类型
 * 可以配置请求的URL、路径参数、查询参数、表单参数、HTTP Header、上传body、下载文件、tag、进度监听等参数
 * <ul>
 *     <li>对GET 请求，可以设置查询参数和HTTP Header。
 *     <li>对POST 请求，可以设置表单参数、multipart/form-data参数、body参数、上传文件/字节、HTTP Header。
 *     <li>对下载文件的请求，可以设置下载文件参数、HTTP Header。
 * </ul>
 * 该对象由Builder创建，只能执行一次。
 * 可以clone该对象，重新得到一个未执行的HFRequest。
 *
 * @see HFRequest.DownloadParams
 * @see HFRequest.Builder
 * @see com.garnonia.hyperion.core.hfasynchttp.http.HFResponse
 *
 * Http Request
 */
public final class HFRequest implements Cloneable {

    /*************************************静态变量***********************************/
    /**
     * GET请求类型
     ******/
    public static final int GET = 0;
    /**
     * POST请求类型
     ******/
    public static final int POST = 1;

    /*****************************成员变量************************************/
    /**
     * 请求参数，用于构造Request的方法参数以及URL参数
     ******/
    private final Builder builder;

    /**
     * 进度监听
     ******/
    private final HFProgressListener progressListener;

    /**
     * Okhttp3 Call对象
     ******/
    private Call call;

    /**
     * 是否取消了该请求
     */
    private volatile boolean canceled;

    /**
     * 下载参数
     */
    private DownloadParams downloadParams;

    /**
     * 请求的url
     **/
    private String url;

    /**
     * The OkHttp request built in createCall(); it stays null before that and after
     * createMockCall(), so headers() returns an empty map in both cases.
     */
    private Request request;

    /**
     * Keeps a reference to the builder, so url() and tag() read the builder's current state, while
     * progressListener and downloadParams are copied at build time and later builder calls do not
     * change them.
     */
    private HFRequest(Builder builder) {
        this.builder = builder;
        this.progressListener = builder.progressListener;
        this.downloadParams = builder.downloadParams;
    }

    /**
     * Joins the base URL stored by createCall() with the builder's URL; before a call is created
     * the base part is still null.
     */
    public String url() {
        return HFHttpUtil.combineUrl(url, builder.url);
    }

    public int method() {
        return builder.post ? POST : GET;
    }

    public HFProgressListener progressListener() {
        return progressListener;
    }

    /**
     * Headers are read from the built OkHttp request, so they reflect header(), addHeader(),
     * removeHeader() and headers() in the order they were applied.
     */
    public Map<String, List<String>> headers() {
        return request != null ? request.headers().toMultimap() : Collections.EMPTY_MAP;
    }

    public DownloadParams downloadParams() {
        return downloadParams;
    }

    public Object tag() {
        return builder.tag;
    }

    /**
     * A request counts as executed as soon as a call object exists, even if that call was
     * cancelled or failed.
     */
    public boolean isExecuted() {
        return call != null;
    }

    public boolean isCanceled() {
        // Combines the local flag set by cancel() with the OkHttp call's own state, so cancelling
        // directly on the Call is also reported.
        return canceled || (call != null && call.isCanceled());
    }

    /**
     * 取消请求
     */
    void cancel() {
        // The flag is set first so a request that has no call yet still reports itself as
        // cancelled.
        this.canceled = true;
        if (call != null) {
            call.cancel();
        }
    }

    @Override
    public String toString() {
        return "HFRequest{" +
                "url='" + url() + '\'' +
                ", downloadParams=" + downloadParams +
                ", progressListener=" + progressListener +
                ",tag=" + builder.tag +
                ",isCanceled:" + canceled +
                '}';
    }

    /**
     * 复制当前请求，复制出的请求尚未执行。
     *
     * @return the cloned HFRequest instance
     */
    @Override
    public HFRequest clone() {
        // The copy is shallow and shares the same Builder; clearing call makes isExecuted() false
        // on the copy and lets createCall() run on it again.
        HFRequest request = null;
        try {
            request = (HFRequest) super.clone();
            request.call = null;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return request;
    }

    /*************************构造Okhttp对象*******************************************/
    Call createCall(OkHttpClient client, String url) {
        // Guards the one-shot rule: a second createCall() or createMockCall() on the same instance
        // throws IllegalStateException.
        if (this.call != null) {
            throw new IllegalStateException("HFRequest can only execute once!!!");
        }

        // The base URL is stored before the request is built so that url() returns the combined
        // address from now on.
        this.url = url;
        //create okhttp request
        this.request = builder.createRequest(url);
        this.call = client.newCall(request);
        return call;
    }

    /**
     * 通过mock客户端创建Call
     *
     * @param client
     * @param url
     * @return
     */
    HFMockCall createMockCall(HFMockClient client, String url) {
        // Shares the one-shot guard with createCall(), but skips building an OkHttp Request; the
        // mock client receives this HFRequest itself.
        if (this.call != null) {
            throw new IllegalStateException("HFRequest can only execute once!!!");
        }

        this.url = url;
        this.call = client.mockCall(this);
        return (HFMockCall) call;
    }

    /***********************************请求执行入口**********************************/
    /**
     * 同步类接口,执行同步请求，注意不要在Main线程调用该方法，可能会阻塞UI线程。
     *
     * @param client     HFHttpClient对象。
     * @param resultType 请求的结果类型
     * @param <T>
     * @return HFResult<T>对象。
     */
    public <T> HFResult<T> execute(HFHttpClient client, Type resultType) {
        // Both arguments are checked here so that a null fails with IllegalArgumentException
        // before any work is handed to the client.
        if (client == null) {
            throw new IllegalArgumentException("Param client(HFHttpClient) is null");
        }
        if (resultType == null) {
            throw new IllegalArgumentException("Param resultType(Type) is null!!!");
        }

        return client.executeSync(this, resultType);
    }


    /**
     * 异步类接口，通过HFCallback执行异步请求，通过HFCallback来返回请求的结果。
     * 注意：此方法不允许重复调用。
     *
     * @param client   HFHttpClient对象。
     * @param callback 请求成功或失败的回调接口
     * @param <T>
     * @see HFCallback
     */
    public <T> void enqueue(HFHttpClient client, HFCallback<T> callback) {
        if (client == null) {
            throw new IllegalArgumentException("Param client(HFHttpClient) is null");
        }
        if (callback == null) {
            throw new IllegalArgumentException("Param callback(HFCallback<T>) is null!!!");
        }

        // Argument checks mirror execute(); the client decides how and on which thread the
        // callback is invoked.
        client.executeAsync(this, callback);
    }

    /*******************************Builder结构类**************************************/
    /**
     * 用于创建HFRequest对象。
     * builder通过多种方式设置请求的参数，然后调用build()方法来创建一个HFRequest请求。
     *
     * @see HFRequest
     *
     * Build Http Request Object
     */
    public static final class Builder {
        /**
         * 设置的URL
         **/
        private String url;
        /**
         * False means GET. createRequest() also forces it to false when no body was set, so post()
         * without a body still sends a GET.
         */
        private boolean post;
        /**
         * 设置的自定义body
         **/
        private RequestBody body;
        /**
         * 表单参数
         */
        private okhttp3.FormBody.Builder formBuilder;
        /**
         * multipart/form-data参数
         */
        private okhttp3.MultipartBody.Builder multipartBuilder;
        /**
         * MediaType是否设置了，默认multipart/form-data
         */
        private boolean multipartTypeSet;
        /**
         * okhttp3的请求的request
         */
        private final okhttp3.Request.Builder requestBuilder = new Request.Builder();
        /**
         * 进度监听接口
         */
        private HFProgressListener progressListener;
        /**
         * 请求的tag
         **/
        private Object tag;
        /**
         * 下载目标参数信息
         **/
        private DownloadParams downloadParams;


        /**
         * 路径参数
         **/
        private HashMap<String, Pair<String, Boolean>> pathParams;
        /**
         * Query parameters as (key, (value, alreadyEncoded)) pairs; duplicates are kept, so
         * param("a","1") twice produces a=1&a=1, and the list is sorted in place each time the URL
         * is built.
         */
        private List<Pair<String, Pair<String, Boolean>>> params;

        public Builder() {
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder url(URL url) {
            this.url = url.toString();
            return this;
        }

        public Builder pathHolder(String key, String holder) {
            return pathHolder(key, holder, false);
        }

        /**
         * Null key or holder is silently ignored; a repeated key replaces the earlier holder
         * because pathParams is a HashMap.
         */
        public Builder pathHolder(String key, String holder, boolean encoded) {
            if (key != null && holder != null) {
                pathParams().put(key, new Pair<String, Boolean>(holder, encoded));
            }

            return this;
        }

        public Builder pathHolders(Map<String, String> pathHolders, boolean encoded) {
            if (pathHolders != null) {
                // Every entry gets the same encoded flag; a null value is stored as a pair holding
                // null.
                for (String key : pathHolders.keySet()) {
                    pathParams().put(key, new Pair<String, Boolean>(pathHolders.get(key), encoded));
                }
            }

            return this;
        }

        /**
         * header() replaces any earlier values of that name, while addHeader() below appends
         * another value.
         */
        public Builder header(String name, String value) {
            requestBuilder.header(name, value);
            return this;
        }

        public Builder addHeader(String name, String value) {
            requestBuilder.addHeader(name, value);
            return this;
        }

        public Builder removeHeader(String name) {
            requestBuilder.removeHeader(name);
            return this;
        }

        /**
         * Replaces every header set so far with the map's contents, so calls to header() made
         * before this one are lost.
         */
        public Builder headers(Map<String, String> headers) {
            requestBuilder.headers(Headers.of(headers));
            return this;
        }

        public Builder tag(Object tag) {
            // The tag goes both to the OkHttp request and to this builder, which is where
            // HFRequest.tag() reads it.
            requestBuilder.tag(tag);
            this.tag = tag;
            return this;
        }

        public Builder progress(HFProgressListener progressListener) {
            this.progressListener = progressListener;
            return this;
        }

        /**
         * 添加query参数，参数名和参数值在拼接URL时进行UTF-8编码。
         *
         * @param key
         * @param value
         * @return
         */
        public Builder param(String key, String value) {
            return param(key, value, false);
        }

        public Builder param(String key, Object value) {
            return param(key, value == null ? null : value.toString());
        }

        /**
         * Null values are dropped; the key is not checked here and is encoded later in
         * buildUrlWithParams() unless encoded is true.
         */
        public Builder param(String key, String value, boolean encoded) {
            if (value != null) {

                if (params == null) {
                    params = new ArrayList<Pair<String, Pair<String, Boolean>>>();
                }

                params.add(new Pair<String, Pair<String, Boolean>>(key, new Pair<String, Boolean>(value, encoded)));
            }

            return this;
        }

        public Builder form(String name, String value) {
            return form(name, value, false);
        }

        /**
         * 以键值对的方式，添加字段（url编码过的，则使用encoded=true的方式），没有url编码过，
         * 则使用 form() 方法添加字段。
         *
         * @param name  参数名，需要编码过的。
         * @param value 参数值，需要编码过的。
         * @return
         */
        public Builder formEncoded(String name, String value) {
            return form(name, value, true);
        }

        /**
         * ensureForm() throws if a raw body or multipart part was already added, so form fields
         * can only be mixed with other form fields.
         */
        public Builder form(String name, String value, boolean encoded) {
            ensureForm();
            if (encoded) {
                formBuilder.addEncoded(name, value);
            } else {
                formBuilder.add(name, value);
            }
            return this;
        }

        public Builder multipart(String name, String value) {
            ensureMultipart();
            multipartBuilder.addFormDataPart(name, value);
            return this;
        }

        /**
         * Setting the type marks multipartTypeSet, which stops buildBody() from overwriting it
         * with multipart/form-data.
         */
        public Builder multipartType(HFMediaType mediaType) {
            ensureMultipart();
            multipartBuilder.setType(mediaType.raw());
            multipartTypeSet = true;
            return this;
        }

        public Builder multipart(HFRequestBody part) {
            if (part != null) {
                ensureMultipart();
                multipartBuilder.addPart(part.raw());
            }
            return this;
        }

        /**
         * Each list in the map becomes one header name with several values; see toHeaders() for
         * how repeats are handled.
         */
        public Builder multipartMap(Map<String, List<String>> headers, HFRequestBody part) {
            if (part != null) {
                ensureMultipart();
                Headers hs = toHeaders(headers);
                multipartBuilder.addPart(hs, part.raw());
            }
            return this;
        }

        /**
         * Unlike multipartMap(), each header name here has a single value taken from the map.
         */
        public Builder multipart(Map<String, String> headers, HFRequestBody part) {
            if (part != null) {
                ensureMultipart();
                Headers hs = Headers.of(headers);
                multipartBuilder.addPart(hs, part.raw());
            }
            return this;
        }

        /**
         * 添加任意类型的 MultipartPart
         *
         * @param fileName
         * @param body
         * @return
         */
        private Builder addMultipartPart(String key, String fileName, RequestBody body) {
            // A null body adds nothing and does not create the multipart builder, so exclusivity
            // checks are not triggered either.
            if (body != null) {
                ensureMultipart();
                multipartBuilder.addFormDataPart(key, fileName, body);
            }
            return this;
        }

        /**
         * 对于 multipart/form-data 类型的 body，可添加非 File 的任意类型的 MultipartPart。
         *
         * @param key      请求参数名
         * @param fileName 文件名字
         * @param part     HFRequestBody 实例
         * @return
         */
        public Builder multipart(String key, String fileName, HFRequestBody part) {
            return part != null ? addMultipartPart(key, fileName, part.raw()) : this;
        }

        /**
         * 对于 multipart/form-data 类型的 body，可添加 File 类型的 MultipartPart。
         *
         * @param key      请求参数名
         * @param fileName 文件名字
         * @param file     File 实例
         * @return
         */
        public Builder multipart(String key, String fileName, File file) {
            // The MIME type is guessed from fileName, not from the file's path, so a part named
            // "report.pdf" gets the type guessed for that name even if the file itself is
            // different.
            return file != null ? addMultipartPart(key, fileName, fileBody(HFMediaType.guessFile(fileName), file)) : this;
        }

        /**
         * 对于 multipart/form-data 类型的 body，可添加指定MIME类型的 File 类型的 MultipartPart。
         *
         * @param key       请求参数名
         * @param fileName  文件名字
         * @param file      文件内容
         * @param mediaType 文件MIME类型
         * @return
         */
        public Builder multipart(String key, String fileName, File file, String mediaType) {
            // Unlike the other file overload, a null file is not filtered out here, and the MIME
            // string is parsed as given.
            return addMultipartPart(key, fileName, fileBody(MediaType.parse(mediaType), file));
        }

        /**
         * 添加字符串类型的 body。
         *
         * @param mediaType 字符串内容的 MIME 类型。
         * @param value     字符串内容。
         * @return
         */
        public Builder body(String mediaType, String value) {
            // A null value leaves the builder unchanged; otherwise checkBodyExclusive() throws if
            // form or multipart data exists, and a later body call replaces this one.
            if (value != null) {
                checkBodyExclusive();
                this.body = RequestBody.create(MediaType.parse(mediaType), value);
            }
            return this;
        }

        /**
         * 添加文件类型的 body。
         *
         * @param mediaType 文件类型。
         * @param file      File 实例。
         * @return
         */
        public Builder body(String mediaType, File file) {
            if (file != null) {
                checkBodyExclusive();
                this.body = RequestBody.create(MediaType.parse(mediaType), file);
            }
            return this;
        }

        /**
         * 添加文件类型的 body。数据的 MediaType 根据文件名动态推算。
         *
         * @param file
         * @return
         */
        public Builder body(File file) {
            return file != null ? body(HFHttpUtil.guessMimeType(file.getName()), file) : this;
        }

        /**
         * 添加文件类型的 body。数据的 MediaType 根据文件名动态推算。
         *
         * @param filePath
         * @return
         */
        public Builder body(String filePath) {
            return TextUtils.isEmpty(filePath) ? this : body(new File(filePath));
        }

        /**
         * Unlike the other body overloads, this one has no null check and calls raw() on the
         * argument directly.
         */
        public Builder body(HFRequestBody body) {
            checkBodyExclusive();
            this.body = body.raw();
            return this;
        }

        /**
         * 设置下载文件目标参数，下载到targetFile文件
         *
         * @param targetFile 下载到的目标文件
         * @param autoResume 是否支持断点续传
         * @param autoRename 是否自动重命名
         * @return Builder实例。
         */
        public Builder downloadTo(String targetFile, boolean autoResume, boolean autoRename) {
            return downloadTo(new File(targetFile), autoResume, autoRename);
        }

        /**
         * 设置下载文件目标参数，下载到targetFile文件
         *
         * @param targetFile 下载到的目标文件
         * @param autoResume 是否支持断点续传
         * @param autoRename 是否自动重命名
         * @return
         */
        public Builder downloadTo(File targetFile, boolean autoResume, boolean autoRename) {
            // Replaces any earlier download target; the resulting DownloadParams is copied into
            // HFRequest when build() runs.
            if (targetFile == null) {
                throw new IllegalStateException("Call downloadTo() method with null targetFile parm is not allowed!!!");
            }

            downloadParams = new DownloadParams(targetFile, autoResume, autoRename);

            return this;
        }

        /**
         * 不支持断点续传，autoRename也为false
         *
         * @param targetFile
         * @return
         */
        public Builder downloadTo(File targetFile) {
            return downloadTo(targetFile, false, false);
        }

        public Builder downloadTo(String targetFile) {
            return downloadTo(targetFile, false, false);
        }

        public Builder get() {
            this.post = false;
            return this;
        }

        public Builder post() {
            this.post = true;
            return this;
        }

        public Builder method(@Method int method) {
            // Any value other than GET selects POST, so for example 1 or 5 both set post to true.
            this.post = method != GET;
            return this;
        }

        /**
         * 创建一个HFRequest
         *
         * @return a HFRequest has been prepared to execute.
         */
        public HFRequest build() {
            // Only the URL is required; headers, parameters and body are optional and checked
            // later when the OkHttp request is built.
            if (url == null) {
                throw new IllegalStateException("url is not set for this HFRequest.Builder, do you forget to set Url?");
            }

            return new HFRequest(this);
        }

        /**
         * Used by Internal, 根据当前设置的参数创建Okhttp的Request。
         * 没有body时按GET请求处理。
         *
         * @return
         */
        Request createRequest(String baseUrl) {
            // The final URL is base URL plus relative URL with path placeholders filled and sorted
            // query parameters appended.
            String tempUrl = buildUrlWithParams(baseUrl);

            RequestBody requestBody = buildBody();
            // With no form, multipart or raw body the method falls back to GET, because this code
            // never sends a POST without a body.
            if (requestBody == null)
                post = false;

            // Upload progress is only reported for POST requests that carry a body; the listener
            // is wrapped and the body is decorated with ProgressRequestBody.
            if (progressListener != null && requestBody != null && post) {
                HFProgressListener progressListener = HFResponseFactory.wrap(this.progressListener);
                requestBody = new ProgressRequestBody(requestBody, progressListener);
            }

            // requestBuilder is reused, so every header and tag set on the builder is carried into
            // the request built here.
            requestBuilder.url(tempUrl).method(post ? "POST" : "GET", requestBody);
            return requestBuilder.build();
        }

        private RequestBody fileBody(MediaType mediaType, File file) {
            return RequestBody.create(mediaType, file);
        }

        /**
         * Created on first use so that builders without path placeholders keep pathParams null,
         * which replacePathParams() treats as nothing to replace.
         */
        private HashMap<String, Pair<String, Boolean>> pathParams() {
            if (pathParams == null) {
                pathParams = new HashMap<String, Pair<String, Boolean>>();
            }

            return pathParams;
        }

        private String replacePathParams(String url, Map<String, Pair<String, Boolean>> pathParams) {
            if (pathParams != null) {
                for (String key : pathParams.keySet()) {
                    Pair<String, Boolean> holder = pathParams.get(key);
                    // Values not flagged as encoded are passed through Uri.encode, and
                    // String.replace swaps every occurrence, so "/u/{id}/{id}" with id "a b"
                    // becomes "/u/a%20b/a%20b".
                    String value = holder.second ? holder.first : Uri.encode(holder.first, "UTF-8");
                    //替换路径中{key}形式的占位符
                    url = url.replace("{" + key + "}", value);
                }
            }

            return url;
        }

        /**
         * Called before setting a raw body: a raw body cannot follow multipart or form data, but
         * an earlier raw body may be replaced.
         */
        private void checkBodyExclusive() {
            if (multipartBuilder != null) {
                throw new IllegalStateException("multipart-method and body-method can't use together");
            }

            if (formBuilder != null) {
                throw new IllegalStateException("form-method and multipart-method can't use together");
            }
        }

        /**
         * Enforces that multipart parts never mix with a raw body or form fields, then creates the
         * multipart builder lazily on first use.
         */
        private void ensureMultipart() {
            if (body != null) {
                throw new IllegalStateException("body-method and multipart-method can't use together");
            }

            if (formBuilder != null) {
                throw new IllegalStateException("form-method and multipart-method can't use together");
            }

            if (multipartBuilder == null) {
                multipartBuilder = new MultipartBody.Builder();
            }
        }

        /**
         * Same exclusivity rule as ensureMultipart(), from the form side; the FormBody builder is
         * created on first form() call.
         */
        private void ensureForm() {
            if (body != null) {
                throw new IllegalStateException("body-method and form-method can't use together");
            }

            if (multipartBuilder != null) {
                throw new IllegalStateException("multipart-method and form-method can't use together");
            }
            if (formBuilder == null) {
                formBuilder = new FormBody.Builder();
            }
        }

        private Headers toHeaders(Map<String, List<String>> headers) {
            Headers.Builder headerBuilder = new Headers.Builder();
            Set<Entry<String, List<String>>> entries = headers.entrySet();
            for (Entry<String, List<String>> entry : entries) {
                boolean first = true;
                Iterator<String> it = entry.getValue().iterator();
                while (it.hasNext()) {
                    String value = it.next();
                    // The first value of each name uses set(), replacing any earlier entry with
                    // that name, and the rest use add(), so ["a","b"] for X gives two X headers
                    // with values a and b.
                    if (first) {
                        headerBuilder.set(entry.getKey(), value);
                        first = false;
                    } else {
                        headerBuilder.add(entry.getKey(), value);
                    }
                }
            }
            return headerBuilder.build();
        }

        /**
         * 返回具体的RequestBody对象，如果RequestBody为null，则Request为GET请求
         *
         * @return
         */
        private RequestBody buildBody() {
            RequestBody body;
            // Because the three styles are mutually exclusive, at most one branch has data; with
            // none of them set the result is null and the request becomes a GET.
            if (formBuilder != null) {
                body = formBuilder.build();
            } else if (multipartBuilder != null) {
                // Without an explicit multipartType() call the body is sent as
                // multipart/form-data.
                if (!multipartTypeSet) {
                    multipartBuilder.setType(MultipartBody.FORM);
                }
                body = multipartBuilder.build();
            } else {
                body = this.body;
            }

            return body;
        }

        /**
         * 拼接基准url、路径参数和排序后的query参数。
         *
         * @param baseUrl 基准url
         * @return build以后的URL
         */
        private String buildUrlWithParams(String baseUrl) {
            // Path placeholders are filled in the relative URL before it is combined with the base
            // URL.
            String tempUrl = HFHttpUtil.combineUrl(baseUrl, replacePathParams(this.url, pathParams));

            if (params != null && !params.isEmpty()) {
                int tempPos = tempUrl.indexOf("?");

                StringBuilder tempUrlBuilder = new StringBuilder(tempUrl);
                if (tempPos == -1) {
                    tempUrlBuilder.append("?");
                } else if ((tempPos < tempUrl.length() - 1) && !tempUrl.endsWith("&")) {
                    tempUrlBuilder.append("&");
                }

                //sort query parameters
                Collections.sort(params, PARAM_ORDER);

                // params was just sorted in place with PARAM_ORDER, so b=2, a=3, a=1 is written as
                // a=1&a=3&b=2.
                boolean first = true;
                for (Pair<String, Pair<String, Boolean>> param : params) {
                    // Key and value share one encoded flag; when it is false both are passed
                    // through Uri.encode, otherwise they are written as given.
                    String pKey = param.second.second ? param.first : Uri.encode(param.first, "UTF-8");
                    String pValue = param.second.second ? param.second.first : Uri.encode(param.second.first, "UTF-8");

                    if (first) {
                        tempUrlBuilder.append(pKey).append("=").append(pValue);
                        first = false;
                    } else {
                        tempUrlBuilder.append("&").append(pKey).append("=").append(pValue);
                    }
                }

                return tempUrlBuilder.toString();
            } else {
                return tempUrl;
            }
        }
    }

    /**
     * Source-only marker for the int accepted by Builder.method(); it has no runtime effect.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Method {
    }

    /**
     * 下载参数
     * Params for download.
     */
    public static final class DownloadParams {
        /**
         * download to the file...
         */
        public final File downloadTo;
        /**
         * auto Resume downloading
         */
        public final boolean autoResume;
        /**
         * auto rename the target file
         */
        public final boolean autoRename;

        /**
         * Only created by Builder.downloadTo(), which rejects a null target file, so downloadTo is
         * non-null for instances made there.
         */
        private DownloadParams(File downloadTo, boolean autoResume, boolean autoRename) {
            this.downloadTo = downloadTo;
            this.autoResume = autoResume;
            this.autoRename = autoRename;
        }

        @Override
        public String toString() {
            return "DownloadParams{" +
                    "downloadTo=" + downloadTo +
                    ", autoResume=" + autoResume +
                    ", autoRename=" + autoRename +
                    '}';
        }
    }

    /**
     * Orders query parameters by key and, for equal keys, by value, both with String.compareTo,
     * giving a stable URL for the same set of parameters.
     */
    private static final Comparator<Pair<String, Pair<String, Boolean>>> PARAM_ORDER = new Comparator<Pair<String, Pair<String, Boolean>>>() {
        public int compare(Pair<String, Pair<String, Boolean>> left, Pair<String, Pair<String, Boolean>> right) {
            if (left.first.equals(right.first)) {
                return left.second.first.compareTo(right.second.first);
            } else {
                return left.first.compareTo(right.first);
            }
        }
    };
}
