/*
 * Starts an HTTP server on a free loopback port that answers a few fixed paths. It also offers a
 * helper that pumps Robolectric's main looper while a test waits for asynchronous callbacks. One
 * handler on the root context serves every path, choosing the answer by exact path or, for /file,
 * by prefix. Tests build their URLs from base and stop server themselves.
 */
package com.garnonia.hyperion.core.hfasynchttp.http;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

/** Loopback server for the library tests: echo, 404, a file, cookies. */
public final class TestServer {
    public final HttpServer server;
    public final String base;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port, so the real port is read back into base only
        // after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String path = ex.getRequestURI().getPath();
                byte[] answer;
                int code = 200;
                // For example, a GET to /echo?a=1 with no body answers "GET a=1 "; with no query
                // the middle part reads null.
                if (path.equals("/echo")) {
                    answer = (ex.getRequestMethod() + " " + ex.getRequestURI().getRawQuery() + " " + read(ex.getRequestBody())).getBytes(StandardCharsets.UTF_8);
                } else if (path.startsWith("/file")) {
                    // Any path starting with /file gets 102400 bytes cycling through 0..255 (byte
                    // 300 holds 44), so /file0 to /file5 all serve the same data.
                    answer = new byte[100 * 1024];
                    for (int i = 0; i < answer.length; i++) {
                        answer[i] = (byte) i;
                    }
                } else if (path.equals("/login")) {
                    ex.getResponseHeaders().add("Set-Cookie", "session=s42; Path=/");
                    answer = "ok".getBytes(StandardCharsets.UTF_8);
                } else if (path.equals("/whoami")) {
                    answer = String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).getBytes(StandardCharsets.UTF_8);
                } else {
                    code = 404;
                    answer = "no such page".getBytes(StandardCharsets.UTF_8);
                }
                ex.sendResponseHeaders(code, answer.length);
                OutputStream out = ex.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        for (int n; (n = in.read(b)) != -1; ) {
            out.write(b, 0, n);
        }
        return out.toString("UTF-8");
    }

    /**
     * Runs the main looper until the condition holds (async callbacks are delivered there) or the time is up.
     *
     * @return whether the condition holds
     */
    public static boolean idleUntil(long timeoutMillis, Callable<Boolean> done) throws Exception {
        // The condition is tested before the clock, so a condition that already holds returns at
        // once; the 5 ms sleep gives worker threads time to post their callbacks.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return true;
    }
}
