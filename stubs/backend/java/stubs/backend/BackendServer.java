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
import java.util.function.Supplier;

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

        /** http:// and the host the client asked for (as the app reaches the stand-in). */
        public String origin() {
            return "http://" + headers.getOrDefault("host", "127.0.0.1");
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

        /** A plain HTML page. */
        public static Reply html(String title, String body) {
            Reply r = text("<html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>" + body
                    + "</body></html>");
            r.contentType = "text/html; charset=utf-8";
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

    /** The handler for a logged-in user; without one the reply is "0" (not logged in), as the app reads it. */
    static Handler loggedIn(Handler h) {
        return req -> req.user == null ? Reply.text("0") : h.handle(req);
    }

    public final State state = new State();
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Map<String, Handler> prefixRoutes = new ConcurrentHashMap<>();
    /** The state of each area of the API that keeps one (Orders, ChatApi, ...), by its class. */
    private final Map<Class<?>, Object> areas = new ConcurrentHashMap<>();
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

    /** One page of list: page "page" (from 0) of "count" rows (defaultCount when not given). */
    static <T> List<T> page(List<T> list, Request req, int defaultCount) {
        int count = req.p("count").isEmpty() ? defaultCount : Math.max(1, (int) OrderingApi.number(req.p("count")));
        int from = Math.max(0, (int) OrderingApi.number(req.p("page"))) * count;
        return new ArrayList<>(list.subList(Math.min(from, list.size()), Math.min(from + count, list.size())));
    }

    /** The area of this stand-in of that class, made at its first use. */
    <T> T area(Class<T> type, Supplier<T> make) {
        return type.cast(areas.computeIfAbsent(type, k -> make.get()));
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

    private void serve(HttpExchange ex) throws IOException {
        Request req = new Request();
        Reply reply;
        boolean newSession = false;
        try {
            req.method = ex.getRequestMethod();
            req.path = ex.getRequestURI().getPath();
            ex.getRequestHeaders().forEach((k, v) -> req.headers.put(k.toLowerCase(), v.get(0)));
            req.sessionId = cookie(req.headers.get("cookie"), "JSESSIONID");
            if (req.sessionId == null) {
                // A new session (a login binds its user to it), sent back in a cookie.
                req.sessionId = state.newSession();
                newSession = true;
            }
            req.body = readAll(ex.getRequestBody());
            parseQuery(ex.getRequestURI().getRawQuery(), req.params);
            String ct = req.headers.getOrDefault("content-type", "");
            if (ct.startsWith("application/x-www-form-urlencoded")) {
                parseQuery(new String(req.body, StandardCharsets.UTF_8), req.params);
            } else if (ct.startsWith("multipart/form-data")) {
                Multipart.parse(ct, req.body, req.params, req.files);
            }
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
        if (newSession) {
            ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + req.sessionId + "; Path=/");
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
