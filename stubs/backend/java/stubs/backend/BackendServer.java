/*
 * Stand-in for the app's backend servers (stubs/, not the real service): one JDK HttpServer on this machine
 * that keeps its state in memory and computes every answer from that state and the request. Each area of
 * the API registers its routes from its own class (see register()).
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class BackendServer {

    /** One request: form/query parameters, uploaded files, the session's user. */
    public static class Request {
        public String method;
        public String path;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, byte[]> files = new LinkedHashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public byte[] body = new byte[0];
        public String sessionId;
        /** The logged-in user of this session, or null. */
        public State.User user;

        public String p(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }
    }

    /** One reply. */
    public static class Reply {
        public int status = 200;
        public String contentType = "text/plain; charset=utf-8";
        public byte[] body = new byte[0];
        public final Map<String, String> headers = new LinkedHashMap<>();

        public static Reply text(String s) {
            Reply r = new Reply();
            r.body = s.getBytes(StandardCharsets.UTF_8);
            return r;
        }

        public static Reply json(Object o) {
            Reply r = text(Json.write(o));
            r.contentType = "application/json; charset=utf-8";
            return r;
        }

        public static Reply bytes(String contentType, byte[] b) {
            Reply r = new Reply();
            r.contentType = contentType;
            r.body = b;
            return r;
        }

        public static Reply status(int status, String s) {
            Reply r = text(s);
            r.status = status;
            return r;
        }
    }

    public interface Handler {
        Reply handle(Request req) throws Exception;
    }

    public final State state = new State();
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Map<String, Handler> prefixRoutes = new ConcurrentHashMap<>();
    private HttpServer http;
    /** Every request path served, in order (for logs). */
    public final List<String> log = java.util.Collections.synchronizedList(new ArrayList<String>());

    /** Routes a path such as "/wsbg/callCarLoginNew" (exact). */
    public void route(String path, Handler h) {
        routes.put(path, h);
    }

    /** Routes every path that starts with prefix. */
    public void routePrefix(String prefix, Handler h) {
        prefixRoutes.put(prefix, h);
    }

    /** The areas of the API; each adds its routes. */
    private void register() {
        AccountApi.register(this);
        OrderingApi.register(this);
        OrderDetailsApi.register(this);
        WalletApi.register(this);
        ChatApi.register(this);
        ParcelApi.register(this);
        RnUpdateApi.register(this);
        CacheApi.register(this);
        HotFixApi.register(this);
    }

    public static BackendServer start(int port) throws IOException {
        BackendServer s = new BackendServer();
        s.register();
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        s.http.setExecutor(Executors.newCachedThreadPool());
        s.http.createContext("/", s::serve);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** http://127.0.0.1:port */
    public String origin() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    private void serve(HttpExchange ex) throws IOException {
        Request req = new Request();
        Reply reply;
        try {
            req.method = ex.getRequestMethod();
            req.path = ex.getRequestURI().getPath();
            ex.getRequestHeaders().forEach((k, v) -> req.headers.put(k.toLowerCase(), v.get(0)));
            req.body = readAll(ex.getRequestBody());
            parseQuery(ex.getRequestURI().getRawQuery(), req.params);
            String ct = req.headers.getOrDefault("content-type", "");
            if (ct.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(req.body, StandardCharsets.UTF_8), req.params);
            } else if (ct.startsWith("multipart/form-data")) {
                Multipart.parse(ct, req.body, req.params, req.files);
            }
            req.sessionId = cookie(req.headers.get("cookie"), "JSESSIONID");
            req.user = state.sessionUser(req.sessionId);
            log.add(req.path);
            Handler h = routes.get(req.path);
            if (h == null) {
                String best = null;
                for (String prefix : prefixRoutes.keySet()) {
                    if (req.path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                        best = prefix;
                    }
                }
                h = best == null ? null : prefixRoutes.get(best);
            }
            reply = h == null ? Reply.status(404, "not found: " + req.path) : h.handle(req);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.status(500, "500");
        }
        if (req.sessionId == null || reply.headers.containsKey("X-New-Session")) {
            String sid = reply.headers.remove("X-New-Session");
            if (sid == null) {
                sid = state.newSession();
            }
            ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sid + "; Path=/");
        }
        reply.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply.body);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void parseQuery(String q, Map<String, String> into) {
        if (q == null || q.isEmpty()) {
            return;
        }
        for (String pair : q.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static String cookie(String header, String name) {
        if (header == null) {
            return null;
        }
        for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(name)) {
                return kv[1];
            }
        }
        return null;
    }

    /** Starts the stand-in on the port given (default 8080; 0 for any free one) and keeps it running. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        BackendServer s = start(port);
        System.out.println("backend stand-in listening on " + s.origin());
        Thread.currentThread().join();
    }
}
