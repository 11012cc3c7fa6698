/*
 * Part of the backend stand-in (stubs/): the shared state - users and sessions. Each API area keeps the
 * rest of its state in its own class.
 */
package stubs.backend;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class State {

    public static class User {
        public final String number;
        public final String uid;
        public final int id;
        public String name = "";
        public String sex = "";
        /** The SMS code last sent to this user and its random token (both must match at login). */
        public String code = "";
        public String verifyRandomCode = "";
        public String faceUrl = "";
        public String homeName = "";
        public String homePoint = "";
        public String homeCity = "";
        public String companyName = "";
        public String companyPoint = "";
        public String companyCity = "";
        public String pinganOpen = "0";
        public String payPassword = "";
        /** Balance in yuan. */
        public double balance;
        public final Map<String, Object> extra = new ConcurrentHashMap<>();

        User(String number, int id) {
            this.number = number;
            this.id = id;
            this.uid = "u" + id;
        }

        /** The XMPP (openfire) account of this user. */
        public String openfire() {
            return "user" + number;
        }
    }

    private final AtomicInteger ids = new AtomicInteger(1000);
    public final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public String newSession() {
        return Long.toHexString(Double.doubleToLongBits(Math.random())) + Integer.toHexString(ids.incrementAndGet());
    }

    public User user(String number) {
        return users.computeIfAbsent(number, n -> new User(n, ids.incrementAndGet()));
    }

    public User sessionUser(String sessionId) {
        String number = sessionId == null ? null : sessions.get(sessionId);
        return number == null ? null : users.get(number);
    }

    public void bind(String sessionId, User u) {
        if (u == null) {
            sessions.remove(sessionId);
        } else {
            sessions.put(sessionId, u.number);
        }
    }

    public User byOpenfire(String account) {
        for (User u : users.values()) {
            if (u.openfire().equals(account)) {
                return u;
            }
        }
        return null;
    }
}
