/*
 * Turns an okhttp Response into the result a request asks for. parseResponse first rejects non-2xx
 * codes. It then either streams the body into the request's download file or converts the body by
 * result type: InputStream, String and byte[] are built in, and anything else goes to the first
 * registered HFResponseParser that supports the type. Except for an InputStream result, the
 * response is closed before parseResponse returns or throws. Progress callbacks go through
 * runOnMain, which uses the Android main Looper when there is one.
 */
package com.garnonia.hyperion.core.hfasynchttp.http;

import android.os.Handler;
import android.os.Looper;

import com.garnonia.hyperion.core.hfasynchttp.http.i.HFCallback;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFProgressListener;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFResponse;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFResponseParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 把okhttp的Response转换为请求要求的结果：状态码检查，String、InputStream、byte[]结果，
 * 下载到文件（断点续传、自动重命名、进度），以及注册的自定义解析器。
 */
public final class HFResponseFactory {

    public static final HFResponseFactory INSTANCE = new HFResponseFactory();

    /**
     * Captures the first byte offset of a Content-Range value such as bytes 1000-4999/5000.
     */
    private static final Pattern CONTENT_RANGE_START = Pattern.compile("bytes\\s+(\\d+)-");
    /**
     * Captures the file name after filename=, with or without quotes, up to a quote or semicolon.
     */
    private static final Pattern DISPOSITION_FILE_NAME = Pattern.compile("filename\\s*=\\s*\"?([^\";]+)\"?");

    /**
     * The list is copy-on-write, so parseResponse can iterate while another thread registers a
     * parser.
     */
    private final List<HFResponseParser> parsers = new CopyOnWriteArrayList<HFResponseParser>();

    private HFResponseFactory() {
    }

    void registerParser(HFResponseParser parser) {
        // Null parsers and already registered ones (by equals) are ignored, so registration order
        // decides which parser wins.
        if (parser != null && !parsers.contains(parser)) {
            parsers.add(parser);
        }
    }

    /**
     * 非2xx状态码抛出HFHttpException；有下载参数时结果为下载的File；
     * InputStream结果不关闭响应，由调用方读取并关闭。
     */
    @SuppressWarnings("unchecked")
    public <T> T parseResponse(HFRequest request, Response response, Type type) throws HFHttpException, IOException {
        if (!response.isSuccessful()) {
            response.close();
            throw new HFHttpException(response.code(), response.message());
        }
        if (request.downloadParams() != null) {
            try {
                return (T) download(request, response);
            } finally {
                response.close();
            }
        }
        ResponseBody body = response.body();
        if (InputStream.class.equals(type)) {
            // Returned without closing the response: the caller owns the stream and must close it.
            return (T) body.byteStream();
        }
        try {
            if (String.class.equals(type)) {
                return (T) body.string();
            }
            if (byte[].class.equals(type)) {
                return (T) body.bytes();
            }
            for (HFResponseParser parser : parsers) {
                if (parser.isSupported(type)) {
                    // The parser must finish reading the body before it returns, because the
                    // finally block below closes the response.
                    return parser.parseResponse(new WrappedResponse(request, response), type);
                }
            }
            throw new IOException("No HFResponseParser supports result type " + type);
        } finally {
            response.close();
        }
    }

    private File download(HFRequest request, Response response) throws IOException {
        HFRequest.DownloadParams params = request.downloadParams();
        File target = params.downloadTo.getAbsoluteFile();
        File dir = target.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }

        ResponseBody body = response.body();
        long current = 0;
        // 断点续传：服务器按Range只返回了文件已有长度之后的部分（206）时追加写入
        boolean append = false;
        if (params.autoResume && response.code() == 206 && target.exists()) {
            Matcher m = CONTENT_RANGE_START.matcher(String.valueOf(response.header("Content-Range")));
            // The file is appended to only if the server resumed exactly at its current length.
            // Example: a 1000-byte file, Content-Range bytes 1000-4999/5000 and a 4000-byte body
            // give current 1000 and total 5000. Any other start rewrites the file from the
            // beginning. A missing header becomes the text null, which never matches.
            append = m.find() && Long.parseLong(m.group(1)) == target.length();
            current = append ? target.length() : 0;
        }
        // An unknown body length makes total -1, as HFProgressListener expects.
        long total = body.contentLength() < 0 ? -1 : body.contentLength() + current;

        HFProgressListener listener = request.progressListener() == null ? null : wrap(request.progressListener());
        InputStream in = body.byteStream();
        OutputStream out = new FileOutputStream(target, append);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                // Cancellation is checked once per read of up to 8192 bytes. The IOException
                // leaves the partly written file in place.
                if (request.isCanceled()) {
                    throw new IOException("Canceled");
                }
                out.write(buffer, 0, len);
                current += len;
                if (listener != null) {
                    listener.onProgress(current, total);
                }
            }
        } finally {
            out.close();
            in.close();
        }

        // 自动重命名：使用服务器在Content-Disposition中给出的文件名
        if (params.autoRename) {
            Matcher m = DISPOSITION_FILE_NAME.matcher(String.valueOf(response.header("Content-Disposition")));
            if (m.find()) {
                // getName keeps only the last path element of the server's name, so the renamed
                // file stays in the download directory.
                File renamed = new File(dir, new File(m.group(1).trim()).getName());
                // An existing file with the new name is deleted first. If the delete or the rename
                // fails, the original target is returned.
                if (!renamed.equals(target) && (!renamed.exists() || renamed.delete()) && target.renameTo(renamed)) {
                    return renamed;
                }
            }
        }
        return target;
    }

    /**
     * 在主线程执行；已在主线程或没有主线程Looper（非Android环境）时直接执行。
     */
    public static void runOnMain(Runnable task) {
        Looper main = Looper.getMainLooper();
        // Runs the task inline when already on the main thread or when there is no main Looper, so
        // it also works outside Android.
        if (main == null || main.getThread() == Thread.currentThread()) {
            task.run();
        } else {
            new Handler(main).post(task);
        }
    }

    /**
     * 把进度回调转到主线程
     */
    public static HFProgressListener wrap(final HFProgressListener listener) {
        return new HFProgressListener() {
            @Override
            public void onProgress(final long current, final long total) {
                runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.onProgress(current, total);
                    }
                });
            }
        };
    }

    /**
     * 带结果类型的回调，resultType决定响应解析成的类型。
     *
     * @param <T> result type
     */
    public abstract static class HFTypedCallback<T> implements HFCallback<T> {

        /**
         * The Type handed to parseResponse when this callback's response is parsed.
         */
        public abstract Type resultType();
    }

    /**
     * Exposes the okhttp response to custom parsers through HFResponse. headers builds a new
     * multimap on each call.
     */
    private static final class WrappedResponse implements HFResponse {
        private final HFRequest request;
        private final Response response;

        WrappedResponse(HFRequest request, Response response) {
            this.request = request;
            this.response = response;
        }

        @Override
        public HFRequest request() {
            return request;
        }

        @Override
        public int code() {
            return response.code();
        }

        @Override
        public String message() {
            return response.message();
        }

        @Override
        public Map<String, List<String>> headers() {
            return response.headers().toMultimap();
        }

        @Override
        public ResponseBody body() {
            return response.body();
        }
    }
}
