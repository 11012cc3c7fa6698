package com.pingan.fstandard.common.net.common;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.pingan.fstandard.common.net.callback.FHttpCallback;
import com.pingan.fstandard.common.utils.FBLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sends the SDK's requests: a form POST on a worker thread, the reply handed to the request's callback
 * on the main thread - the body itself when the response class is String, else read by Gson. Every
 * failure (no connection, an HTTP status other than 2xx, an unreadable reply) goes to error().
 */
public class HttpRequestManager {
    private static final String NETWORK_ERROR = "-1";
    private static final String PARSE_ERROR = "-2";
    private static final int TIMEOUT_MILLIS = 15000;
    private static final Pattern MAX_AGE = Pattern.compile("max-age=(\\d+)");
    private static final HttpRequestManager instance = new HttpRequestManager();

    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "fstandard-http");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    private Application application;

    public static HttpRequestManager getInstance() {
        return instance;
    }

    public void init(Application application) {
        this.application = application;
    }

    public Application getApplication() {
        return application;
    }

    public <T> void post(final RequestInfo<T> info) {
        final String form = encode(info.getParams());
        final String cacheKey = info.getUrl() + "?" + form;
        if (info.isUseCache()) {
            String cached = RequestCacheManager.getInstance().get(cacheKey);
            if (cached != null) {
                deliver(info, cached);
                return;
            }
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(info.getUrl()).openConnection();
                    connection.setConnectTimeout(TIMEOUT_MILLIS);
                    connection.setReadTimeout(TIMEOUT_MILLIS);
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    if (info.getHeaders() != null) {
                        for (Map.Entry<String, String> header : info.getHeaders().entrySet()) {
                            connection.setRequestProperty(header.getKey(), header.getValue());
                        }
                    }
                    OutputStream out = connection.getOutputStream();
                    out.write(form.getBytes("UTF-8"));
                    out.close();
                    int status = connection.getResponseCode();
                    if (status < 200 || status > 299) {
                        fail(info, String.valueOf(status), connection.getResponseMessage());
                        return;
                    }
                    String body = read(connection.getInputStream());
                    Matcher maxAge = MAX_AGE.matcher(String.valueOf(connection.getHeaderField("Cache-Control")));
                    if (maxAge.find() && Long.parseLong(maxAge.group(1)) > 0) {
                        RequestCacheManager.getInstance().put(info.getUrl(), cacheKey, body,
                                Long.parseLong(maxAge.group(1)) * 1000);
                    }
                    deliver(info, body);
                } catch (IOException e) {
                    FBLog.w("request failed: " + info.getUrl() + " " + e);
                    fail(info, NETWORK_ERROR, String.valueOf(e.getMessage()));
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
    }

    /** Reads the body as the request's response class and answers on the main thread. */
    private <T> void deliver(final RequestInfo<T> info, final String body) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                T response;
                try {
                    response = info.getResponseClass() == String.class
                            ? info.getResponseClass().cast(body)
                            : gson.fromJson(body, info.getResponseClass());
                } catch (RuntimeException e) {
                    FBLog.w("unreadable reply from " + info.getUrl() + ": " + e);
                    info.getCallback().error(PARSE_ERROR, String.valueOf(e.getMessage()));
                    return;
                }
                if (response == null) {
                    info.getCallback().error(PARSE_ERROR, "empty reply");
                    return;
                }
                info.getCallback().callback(response);
            }
        });
    }

    private void fail(final RequestInfo<?> info, final String code, final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                info.getCallback().error(code, message);
            }
        });
    }

    /** The parameters as a form body, in key order. */
    private static String encode(Map<String, ?> params) {
        StringBuilder form = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, ?> param : new TreeMap<String, Object>(params).entrySet()) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return form.toString();
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
