/*
 * Part of the backend stand-in (stubs/): the offline web cache's manifest server. Each plugin release is
 * a set of files; when published (one release of plugin "demo" at start) it builds the plugin zip
 * (manifest.mf with each file's MD5, and the files) and a manifest naming the zip and its MD5. A plugin
 * request answers with the newest manifest; "online=1" lists the online sites (none).
 */
package stubs.backend;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class CacheApi {
    public static final String MANIFEST_PATH = "/dmz/aopcore_dmz/manifest.mf";
    static final String ZIP_PATH = "/dmz/aopcore_dmz/plugin/";

    private final Map<String, Map<String, Object>> manifests = new ConcurrentHashMap<>();
    private final Map<String, byte[]> zips = new ConcurrentHashMap<>();

    static void register(BackendServer s) {
        CacheApi api = of(s);
        Map<String, String> files = new LinkedHashMap<>();
        files.put("index.html", "<!DOCTYPE html>\n<html><head><script src=\"js/app.js\"></script></head>"
                + "<body>Demo plugin, version 2 from the server</body></html>\n");
        files.put("js/app.js", "var pluginVersion = 2;\n");
        try {
            api.publish("demo", "2", files);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        s.route(MANIFEST_PATH, api::manifest);
        s.routePrefix(ZIP_PATH, req -> {
            byte[] zip = api.zips.get(req.path.substring(ZIP_PATH.length()));
            return zip == null ? BackendServer.Reply.status(404, "no such plugin zip") : BackendServer.Reply.bytes("application/zip", zip);
        });
    }

    public static CacheApi of(BackendServer s) {
        return s.area(CacheApi.class, CacheApi::new);
    }

    /** Publishes a plugin release made of the given files (relative path to text). */
    public void publish(String pluginId, String version, Map<String, String> files) throws Exception {
        Map<String, Object> md5s = new LinkedHashMap<>();
        for (Map.Entry<String, String> f : files.entrySet()) {
            md5s.put(f.getKey(), RnUpdateApi.md5(f.getValue().getBytes(StandardCharsets.UTF_8)));
        }
        Map<String, Object> manifest = Json.obj("pluginId", pluginId, "version", version,
                "description", pluginId + " " + version, "priority", 1, "files", md5s, "encrypt", new ArrayList<>());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry("manifest.mf"));
            z.write(Json.write(manifest).getBytes(StandardCharsets.UTF_8));
            for (Map.Entry<String, String> f : files.entrySet()) {
                z.putNextEntry(new ZipEntry(f.getKey()));
                z.write(f.getValue().getBytes(StandardCharsets.UTF_8));
            }
        }
        String name = pluginId + "-" + version + ".zip";
        zips.put(name, out.toByteArray());
        manifest.put("md5", RnUpdateApi.md5(out.toByteArray()));
        manifest.put("size", out.size());
        manifest.put("url", ZIP_PATH + name);
        manifests.put(pluginId, manifest);
    }

    private BackendServer.Reply manifest(BackendServer.Request req) {
        if ("1".equals(req.p("online"))) {
            return BackendServer.Reply.json(Json.obj("plugins", new ArrayList<>()));
        }
        Map<String, Object> m = manifests.get(req.p("pluginId"));
        if (m == null) {
            return BackendServer.Reply.status(404, "no such plugin");
        }
        Map<String, Object> reply = new LinkedHashMap<>(m);
        reply.put("url", req.origin() + m.get("url"));
        return BackendServer.Reply.json(reply);
    }
}
