/*
 * Part of the backend stand-in (stubs/): the React Native bundle update server, both protocols the
 * updater speaks (V1 getUpdateInfo, V2 checkupdate.do). Each release is a JS bundle text. When a
 * release is published (one at start) it builds the update zips: a full one (the bundle) and a text
 * patch (diff-match-patch) from each older release, entries AES-encrypted with the app's key, and signs
 * MD5 values with the server's RSA private key (the app ships the public key, assets/hfrnupdate.pub).
 * Release 0 is the bundle the app ships (src/main/assets/index.android.bundle). A check answers from the
 * client's current version; after tamperNext() the next zip served does not match the MD5 its check
 * announced (set only by a test's own call).
 */
package stubs.backend;

import com.sksamuel.diffpatch.DiffMatchPatch;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Publishes two releases and routes both check endpoints and the zip prefix through register. Each
 * publish numbers its release one past the last and pre-builds, for "v1" and "v2", one full zip
 * and one patch zip from every earlier release into the zips map. update takes the newest release
 * and returns null when the client is at or past it. It names the patch zip when the client's
 * version is a known release and the full zip otherwise; for example, v1 with client 0 and latest
 * 1 gives "v1-1-from-0.zip". The MD5 is taken before any tampered copy, which is stored under a
 * "t"-prefixed name.
 */
public final class RnUpdateApi {
    /** The app's update id and its 16-character bundle key (HFRNUpdaterConfig.Builder(appId, key)). */
    public static final String APP_ID = "reservecar";
    public static final String APP_KEY = "rnbundle-key-016";
    public static final String V1_PATH = "/dmz/frn/rn/getUpdateInfo";
    public static final String V2_PATH = "/dmz/appupdate/checkupdate.do";
    static final String ZIP_PATH = "/dmz/frn/rn/bundle/";
    private static final String PRIVATE_KEY = "MIICeAIBADANBgkqhkiG9w0BAQEFAASCAmIwggJeAgOJPhDCFXymZHgAor4pGTx28TB1Ck9ARgzRqjQ04E1l216elVYKZZ7ebNZwq1kAvJQDDrZP+urw/Shk1hjbSs8bT2u85sWmlODjzqRfS/JjXT9J21aHvGQUutBSh7/B2/Hm6FeBlFQwNY7FnTW/jxb2jWbuAicTSX8tNj9KzirWBOX9tTtsUgVLYHJEkNJLuuH9qgnO1VBG/u+pAzvhKNF1FGAfTBi/74w/PjBKFAkGL7wg0aK9x9NSlYx2qr4JC0RXPd4c3ia8NFqN7sy/BJ9GMCIt7Ew2YY+0gfYrD4kR7IJptSflXvF2tfIjC0BEKFpb1ZPvHZ6X3DTZSTXP1i75jMU2XviwwEoEAzBWJbAYCPFH6f0+LOR5WsUsbNILKqMAHuZ1G2hjxDY4lkw/nGInMrJHkZtxT62hwKMseUoAtvE5hCMlBGvtzAI9fAWO8Pz4ZrBAbuEQxmAtsUJkfNzDit3z+eeComqilxJEx4h22DMbgxXIcdy2gML2CIqSLNOIk9ucrjymJctq7ussD6YAoe3VURAZNSlxXFJTu1VTRz1ECoqaW5Asp55MONKyP6o0NtO8LprPX2eLfrwjKPdXuabM+dNKLUYF0+deXVQYsToHN02LDhENDY2rmKy3Tgs7+srGJrOlmN/CvfALMbzm4SKcxP+0une6+6bGTc5iTh2PbGQH7rPdzd/WpRYT1n0q131JrnUv99CTMBW3+HX8VKBmq+CRL+WWF4dKn2/Qvs6OGXd5aJKZ2KQ+9CfR4JX/SNGh/rpvsfJru1eyBF9kVOBu01ITofSSlegV";

    private static final PrivateKey KEY = privateKey();

    private static final String SHIPPED_BUNDLE = "/* React Native bundle shipped with the app (version 0, no update applied). */\n"
            + "var bundleVersion = 0;\n"
            + "function greet(name) { return 'Hello, ' + name; }\n";

    private boolean tamperNext;

    static final class Release {
        int version;
        String text;
        int priority;
    }

    private final List<Release> releases = new ArrayList<>();
    private final Map<String, byte[]> zips = new ConcurrentHashMap<>();

    static void register(BackendServer s) {
        RnUpdateApi api = of(s);
        try {
            api.publish(SHIPPED_BUNDLE, 0);
            api.publish("/* React Native bundle, version 1 */\nvar bundleVersion = 1;\n"
                    + "function greet(name) { return 'Hello, ' + name + '!'; }\n", 1);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        s.route(V1_PATH, api::checkV1);
        s.route(V2_PATH, api::checkV2);
        s.routePrefix(ZIP_PATH, req -> {
            byte[] zip = api.zips.get(req.path.substring(ZIP_PATH.length()));
            return zip == null ? BackendServer.Reply.status(404, "no such bundle") : BackendServer.Reply.bytes("application/zip", zip);
        });
    }

    public static RnUpdateApi of(BackendServer s) {
        return s.area(RnUpdateApi.class, RnUpdateApi::new);
    }

    /** Publishes the next release; returns its version. */
    public synchronized int publish(String bundleText, int priority) throws Exception {
        Release r = new Release();
        r.version = releases.isEmpty() ? 0 : releases.get(releases.size() - 1).version + 1;
        r.text = bundleText;
        r.priority = priority;
        List<String> patches = new ArrayList<>();
        for (Release old : releases) {
            patches.add(new DiffMatchPatch().patch_toText(new DiffMatchPatch().patch_make(old.text, r.text)));
        }
        for (String protocol : new String[]{"v1", "v2"}) {
            zips.put(zipName(protocol, r.version, -1), zip("index.android.bundle", r.text));
            for (int i = 0; i < releases.size(); i++) {
                zips.put(zipName(protocol, r.version, releases.get(i).version),
                        zip(protocol.equals("v1") ? "android.jsbpatch" : "index.android.jsbpatch", patches.get(i)));
            }
        }
        releases.add(r);
        return r.version;
    }

    /** The next zip served differs from what its check announces. */
    public synchronized void tamperNext() {
        tamperNext = true;
    }

    private static String zipName(String protocol, int version, int from) {
        return protocol + "-" + version + (from < 0 ? "-full" : "-from-" + from) + ".zip";
    }

    private static byte[] zip(String entry, String text) throws Exception {
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(APP_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry(entry));
            z.write(aes.doFinal(text.getBytes(StandardCharsets.UTF_8)));
            z.closeEntry();
        }
        return out.toByteArray();
    }

    static String md5(byte[] b) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte x : MessageDigest.getInstance("MD5").digest(b)) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    private static PrivateKey privateKey() {
        try {
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The text (an MD5) encrypted with the private key (RSA, PKCS#1), Base64. */
    static String sign(PrivateKey key, String text) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(rsa.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The newest release when it is newer than the client's version, and the zip that brings the client to it. */
    private synchronized Object[] update(String protocol, int clientVersion, BackendServer.Request req) throws Exception {
        Release latest = releases.get(releases.size() - 1);
        if (clientVersion >= latest.version) {
            return null;
        }
        boolean known = false;
        for (Release r : releases) {
            known |= r.version == clientVersion;
        }
        String name = zipName(protocol, latest.version, known ? clientVersion : -1);
        byte[] zip = zips.get(name);
        String md5 = md5(zip);
        if (tamperNext) {
            tamperNext = false;
            name = "t" + name;
            byte[] served = zip.clone();
            served[served.length - 1] ^= 1;
            zips.put(name, served);
        }
        String url = req.origin() + ZIP_PATH + name;
        return new Object[]{latest, url, md5, (long) zip.length};
    }

    private BackendServer.Reply checkV1(BackendServer.Request req) throws Exception {
        if (!APP_ID.equals(req.p("appId"))) {
            return BackendServer.Reply.json(Json.obj("code", 3001, "msg", "unknown app"));
        }
        Object[] u = update("v1", req.p("ver").isEmpty() ? 0 : Integer.parseInt(req.p("ver")), req);
        if (u == null) {
            return BackendServer.Reply.json(Json.obj("code", 3003, "msg", "bundle is up to date"));
        }
        Release r = (Release) u[0];
        return BackendServer.Reply.json(Json.obj("code", 0, "msg", "ok", "data", Json.obj(
                "ver", r.version, "url", u[1], "sign", sign(KEY, (String) u[2]),
                "bsign", sign(KEY, md5(r.text.getBytes(StandardCharsets.UTF_8))), "encrypt", true, "increment", false,
                "size", u[3], "description", "bundle " + r.version, "priority", r.priority)));
    }

    private BackendServer.Reply checkV2(BackendServer.Request req) throws Exception {
        Matcher m = Pattern.compile("\"version\"\\s*:\\s*(\\d+)").matcher(req.p("e_data"));
        Object[] u = update("v2", m.find() ? Integer.parseInt(m.group(1)) : 0, req);
        Object rn;
        if (u == null) {
            rn = Json.obj("code", 20, "msg", "bundle is up to date");
        } else {
            Release r = (Release) u[0];
            rn = Json.obj("code", 30, "msg", "ok", "version", r.version, "url", u[1], "md5", u[2],
                    "content", Json.obj("index.android", md5(r.text.getBytes(StandardCharsets.UTF_8))),
                    "encrypt", true, "increment", false, "size", u[3], "description", "bundle " + r.version,
                    "priority", r.priority);
        }
        BackendServer.Reply reply = BackendServer.Reply.json(APP_ID.equals(req.p("appId"))
                ? Json.obj("code", 0, "msg", "ok", "rn", rn) : Json.obj("code", 1, "msg", "unknown app"));
        reply.headers.put("fmm-sign", sign(KEY, md5(reply.body)));
        return reply;
    }
}
