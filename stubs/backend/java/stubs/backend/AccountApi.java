/*
 * Part of the backend stand-in (stubs/): accounts - the SMS-code gateway stand-in (prints the code it
 * "sends") and login with that code; the profile (name, sex, face), the wallet payment password, the plain
 * pages the web screens load (FAQ, terms, driver recruit) and the app's version file with the package it names.
 */
package stubs.backend;

import java.security.SecureRandom;

final class AccountApi {
    private static final SecureRandom RANDOM = new SecureRandom();

    private AccountApi() {
    }

    static void register(BackendServer s) {
        String base = Settings.base();
        s.route(base + "callCarGetVerify", req -> {
            State.User u = s.state.user(req.p("phoneNumber"));
            u.code = String.format("%04d", RANDOM.nextInt(10000));
            u.verifyRandomCode = Long.toHexString(RANDOM.nextLong());
            System.out.println("[sms] to " + u.number + ": your code is " + u.code);
            return BackendServer.Reply.text(u.verifyRandomCode);
        });
        s.route(base + "callCarLoginNew", req -> {
            State.User u = s.state.users.get(req.p("account"));
            if (u == null || u.code.isEmpty() || !u.code.equals(req.p("password"))
                    || !u.verifyRandomCode.equals(req.p("verifyRandomCode"))) {
                return BackendServer.Reply.text("0");
            }
            s.state.bind(req.sessionId, u);
            return BackendServer.Reply.json(userJson(u));
        });
        s.route(base + "callCarGetMyInfo", BackendServer.loggedIn(req -> BackendServer.Reply.json(Json.obj(
                "name", req.user.name, "account", req.user.number, "sex", req.user.sex, "face", "",
                "faceUrl", req.user.faceUrl))));
        s.route(base + "callCarEditMyInfo", BackendServer.loggedIn(req -> {
            req.user.name = req.p("name");
            req.user.sex = req.p("sex");
            if (req.params.containsKey("faceUrl")) {
                req.user.faceUrl = req.p("faceUrl");
            }
            return BackendServer.Reply.text("1");
        }));
        // The wallet payment password: "1" set, "2" none yet; a change must name the one set.
        s.route(base + "getPAPass", BackendServer.loggedIn(req -> BackendServer.Reply.text(
                req.user.payPassword.isEmpty() ? "2" : "1")));
        s.route(base + "setPAPass", BackendServer.loggedIn(req -> {
            State.User u = req.user;
            if (!u.payPassword.isEmpty() && !u.payPassword.equals(req.p("oldPAPassword"))) {
                return BackendServer.Reply.text("2");
            }
            u.payPassword = req.p("newPAPassword");
            return BackendServer.Reply.text("1");
        }));
        for (String page : new String[] {base + "question.html", base + "protocolNew.html", base + "protocol.html",
                "/tf/employee.html"}) {
            s.route(page, req -> {
                String title = req.path.endsWith("question.html") ? "用户指南"
                        : req.path.endsWith("employee.html") ? "司机招募" : "服务条款";
                return BackendServer.Reply.html(title, "<h1>" + title + "</h1>");
            });
        }
        s.route(VERSION_PATH, req -> {
            BackendServer.Reply r = BackendServer.Reply.text("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<update>"
                    + "<versionCode>" + VERSION_CODE + "</versionCode><versionName>" + VERSION_NAME
                    + "</versionName><url>" + req.origin() + APK_PATH + "</url><updateLog>"
                    + UPDATE_LOG + "</updateLog></update>");
            r.contentType = "text/xml; charset=utf-8";
            return r;
        });
        s.route(APK_PATH, req -> BackendServer.Reply.bytes("application/vnd.android.package-archive", apk()));
    }

    static final String VERSION_PATH = "/DidaService/tf/CarReserveVersion.xml";
    static final String APK_PATH = "/DidaService/tf/ReserveCar.apk";
    static final int VERSION_CODE = 2;
    static final String VERSION_NAME = "1.1";
    static final String UPDATE_LOG = "1.1：优化登录与个人信息";

    /** The package the version file names: a zip holding the version it stands for. */
    private static byte[] apk() throws java.io.IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(out)) {
            zip.putNextEntry(new java.util.zip.ZipEntry("version.txt"));
            zip.write((VERSION_CODE + " " + VERSION_NAME).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    static java.util.Map<String, Object> userJson(State.User u) {
        return Json.obj("name", u.name, "number", u.number, "uid", u.uid, "openfire", u.openfire(),
                "userType", "1", "id", String.valueOf(u.id), "homeName", u.homeName, "homePoint", u.homePoint,
                "homeCity", u.homeCity, "companyName", u.companyName, "companyPoint", u.companyPoint,
                "companyCity", u.companyCity, "pinganOpen", u.pinganOpen, "faceUrl", u.faceUrl, "face", "",
                "sex", u.sex, "times", "0", "mileage", "0");
    }
}
