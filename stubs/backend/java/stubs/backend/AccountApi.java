/*
 * Part of the backend stand-in (stubs/): accounts - the SMS-code gateway stand-in (prints the code it
 * "sends") and login with that code.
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
            BackendServer.Reply r = BackendServer.Reply.json(userJson(u));
            String sid = req.sessionId;
            if (sid == null) {
                sid = s.state.newSession();
                r.headers.put("X-New-Session", sid);
            }
            s.state.bind(sid, u);
            return r;
        });
    }

    static java.util.Map<String, Object> userJson(State.User u) {
        return Json.obj("name", u.name, "number", u.number, "uid", u.uid, "openfire", u.openfire(),
                "userType", "1", "id", String.valueOf(u.id), "homeName", u.homeName, "homePoint", u.homePoint,
                "homeCity", u.homeCity, "companyName", u.companyName, "companyPoint", u.companyPoint,
                "companyCity", u.companyCity, "pinganOpen", u.pinganOpen, "faceUrl", u.faceUrl, "face", "",
                "sex", u.sex, "times", "0", "mileage", "0");
    }
}
