/*
 * Part of the backend stand-in (stubs/): chat between a user and the driver of an order - messages both ways
 * (sendNewMsg; a driver's message is pushed to the user as NEWCHAT over the XMPP stand-in), the user's unread
 * messages (getNewMsg, readNewMsg), uploaded images and voice clips served back (uploadImg, upload/...), the
 * driver of an order (getDriverInfo). Starts the XMPP stand-in (XmppServer) and pushes each order status
 * change to the order's user over it.
 */
package stubs.backend;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public final class ChatApi {

    /** The push that tells the app a driver wrote. */
    public static final String NEW_CHAT = "NEWCHAT";

    /** One chat message. */
    public static final class Chat {
        public final int chatId;
        public final String fromUserId;
        public final String fromUserType;
        public final String toUserId;
        public final String content;
        public final String sendType;
        public final String voiceTime;
        public final String orderId;
        public final String orderType;
        public final String sendTime;
        public volatile boolean read;

        Chat(int chatId, BackendServer.Request req) {
            this.chatId = chatId;
            fromUserId = req.p("fromUserId");
            fromUserType = req.p("fromUserType");
            toUserId = req.p("toUserId");
            content = req.p("content");
            sendType = req.p("sendType");
            voiceTime = req.p("voiceTime");
            orderId = req.p("orderId");
            orderType = req.p("orderType");
            sendTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        }
    }

    private final BackendServer server;
    public final List<Chat> chats = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();

    private ChatApi(BackendServer server) {
        this.server = server;
    }

    public static ChatApi of(BackendServer s) {
        return s.area(ChatApi.class, () -> new ChatApi(s));
    }

    static void register(BackendServer s) {
        ChatApi api = of(s);
        XmppServer.of(s);
        String base = Settings.base();
        s.route(base + "sendNewMsg", api::send);
        s.route(base + "getNewMsg", api::unread);
        s.route(base + "readNewMsg", req -> {
            for (String id : req.p("read_chatIds").split(",")) {
                for (Chat c : api.chats) {
                    if (String.valueOf(c.chatId).equals(id.trim())) {
                        c.read = true;
                    }
                }
            }
            return BackendServer.Reply.json(Json.obj("error", "0"));
        });
        s.route(base + "uploadImg", api::upload);
        s.routePrefix(base + "upload/", req -> {
            byte[] b = api.uploads.get(req.path.substring(base.length()));
            String type = req.path.endsWith(".amr") ? "audio/amr" : req.path.endsWith(".png") ? "image/png"
                    : "image/jpeg";
            return b == null ? BackendServer.Reply.status(404, "not found") : BackendServer.Reply.bytes(type, b);
        });
        // the static map renderer's stand-in: a plain picture of the asked size, a dot at the centre
        s.route("/staticimage", req -> {
            int w = Integer.parseInt(req.p("width").isEmpty() ? "320" : req.p("width"));
            int h = Integer.parseInt(req.p("height").isEmpty() ? "240" : req.p("height"));
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = img.createGraphics();
            g.setColor(new java.awt.Color(0xE8F0E0));
            g.fillRect(0, 0, w, h);
            g.setColor(java.awt.Color.RED);
            g.fillOval(w / 2 - 6, h / 2 - 6, 12, 12);
            g.dispose();
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            javax.imageio.ImageIO.write(img, "png", out);
            return BackendServer.Reply.bytes("image/png", out.toByteArray());
        });
        s.route(base + "getDriverInfo", req -> {
            Orders.Order o = Orders.of(s).order(req.p("orderId"));
            Orders.Car car = o == null ? null : o.car;
            if (car == null) {
                return BackendServer.Reply.json(Json.obj("error", "1"));
            }
            return BackendServer.Reply.json(Json.obj("error", "0", "driverId", car.employeeId, "driverName",
                    car.driver, "driverHead", "", "orderTime",
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(o.createdAt))));
        });
        Orders.of(s).addListener(o -> {
            String code = statusPush(o);
            State.User user = s.state.users.get(o.userNumber);
            if (code != null && user != null) {
                XmppServer.of(s).push(user, code);
            }
        });
    }

    /**
     * The push of an order's new status, as the app reads it: 1-4 private car, 51-54 designated driver,
     * 61-64 intercity, 71-74 taxi; the last digit is taken, under way, arrived, finished.
     */
    static String statusPush(Orders.Order o) {
        String step = Orders.ACCEPTED.equals(o.status) ? "1" : Orders.IN_TRIP.equals(o.status) ? "2"
                : Orders.ARRIVED.equals(o.status) ? "3" : Orders.FINISHED.equals(o.status) ? "4" : null;
        if (step == null) {
            return null;
        }
        String service = Orders.DRIVING.equals(o.service) ? "5" : Orders.INTERCITY.equals(o.service) ? "6"
                : Orders.TAXI.equals(o.service) ? "7" : "";
        return service + step;
    }

    /** fromUserType "1" is the user writing to the driver; any other is the driver, pushed to the user. */
    private BackendServer.Reply send(BackendServer.Request req) {
        if (req.p("fromUserId").isEmpty() || req.p("toUserId").isEmpty()) {
            return BackendServer.Reply.json(Json.obj("error", "500"));
        }
        Chat c = new Chat(ids.incrementAndGet(), req);
        chats.add(c);
        if (!"1".equals(c.fromUserType)) {
            State.User user = server.state.users.get(c.toUserId);
            if (user != null) {
                XmppServer.of(server).push(user, NEW_CHAT);
            }
        }
        return BackendServer.Reply.json(Json.obj("error", "0", "chatId", String.valueOf(c.chatId)));
    }

    /** The messages the driver (toUserId) wrote to the user (fromUserId) about the order, not yet read. */
    private BackendServer.Reply unread(BackendServer.Request req) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Chat c : chats) {
            if (!c.read && c.fromUserId.equals(req.p("toUserId")) && c.toUserId.equals(req.p("fromUserId"))
                    && (req.p("orderId").isEmpty() || c.orderId.equals(req.p("orderId")))) {
                list.add(Json.obj("chatId", String.valueOf(c.chatId), "fromUserId", c.fromUserId, "toUserId",
                        c.toUserId, "content", c.content, "sendType", c.sendType, "voiceTime", c.voiceTime,
                        "orderId", c.orderId, "sendTime", c.sendTime));
            }
        }
        return BackendServer.Reply.json(Json.obj("error", "0", "chats", list));
    }

    private BackendServer.Reply upload(BackendServer.Request req) {
        byte[] file = req.files.get("imgFile");
        if (file == null || file.length == 0) {
            return BackendServer.Reply.json(Json.obj("error", "1"));
        }
        boolean jpeg = file.length > 3 && (file[0] & 0xff) == 0xff && (file[1] & 0xff) == 0xd8;
        boolean png = file.length > 3 && (file[0] & 0xff) == 0x89 && file[1] == 'P';
        String path = "upload/" + ids.incrementAndGet() + (jpeg ? ".jpg" : png ? ".png" : ".amr");
        uploads.put(path, file);
        return BackendServer.Reply.json(Json.obj("error", "0", "imgPath", path));
    }
}
