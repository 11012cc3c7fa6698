/*
 * Part of the backend stand-in (stubs/): parcels (同城快递) - delivery modes, prices computed from distance,
 * weight and value, parcel orders per user, and a stand-in courier who takes each order and moves it along
 * one step every time its owner fetches it (0 dispatching, 1 taken, 2 picked up, 3 on the way, 4 delivered,
 * 5 done; 9 cancelled). A member-paid order (payType 1) waits at 2 until it is paid from the balance.
 * It also answers getDriverPosition, for the couriers and for the ride cars of the ordering state (Orders).
 */
package stubs.backend;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

final class ParcelApi {

    /** A delivery mode: start price (covers START_KM and START_KG), price per further km and kg, minutes. */
    static final class Mode {
        final String code;
        final String name;
        final BigDecimal start;
        final BigDecimal perKm;
        final BigDecimal perKg;
        final int baseMinutes;
        final int minutesPerKm;

        Mode(String code, String name, String start, String perKm, String perKg, int baseMinutes, int minutesPerKm) {
            this.code = code;
            this.name = name;
            this.start = new BigDecimal(start);
            this.perKm = new BigDecimal(perKm);
            this.perKg = new BigDecimal(perKg);
            this.baseMinutes = baseMinutes;
            this.minutesPerKm = minutesPerKm;
        }
    }

    static final int START_KM = 3;
    static final int START_KG = 5;
    /** Insurance: this share of the declared value is added to the price. */
    static final BigDecimal INSURANCE_RATE = new BigDecimal("0.01");
    static final Mode[] MODES = {
        new Mode("1", "普通配送", "10", "2", "1", 40, 5),
        new Mode("2", "加急配送", "15", "3", "1.5", 20, 3),
    };
    static final String[] STATUS_NAMES = {"正在分派", "已接单", "已取件", "配送中", "已送达", "订单完成"};

    static final class Parcel {
        final String orderId;
        final String owner;
        final Map<String, String> form;
        final Mode mode;
        final BigDecimal expense;
        final String createTime;
        volatile String status = "0";
        String payType;
        String completeTime = "";
        BigDecimal realPay;
        BigDecimal couponsPay;
        String judgment = "-1";
        String commentary = "";

        Parcel(String orderId, String owner, Map<String, String> form, Mode mode, BigDecimal expense) {
            this.orderId = orderId;
            this.owner = owner;
            this.form = form;
            this.mode = mode;
            this.expense = expense;
            this.createTime = now();
            this.payType = form.getOrDefault("payType", "1");
        }
    }

    private final BackendServer server;
    private final AtomicInteger ids = new AtomicInteger(5000);
    final Map<String, Parcel> parcels = new ConcurrentHashMap<>();

    private ParcelApi(BackendServer server) {
        this.server = server;
    }

    static void register(BackendServer s) {
        ParcelApi api = new ParcelApi(s);
        String base = Settings.base() + "post/";
        s.route(base + "getPostType", req -> BackendServer.Reply.json(api.modes()));
        s.route(base + "getPostPrice", BackendServer.loggedIn(api::price));
        s.route(base + "makeOrder", BackendServer.loggedIn(api::makeOrder));
        s.route(base + "getMyOrders", BackendServer.loggedIn(api::myOrders));
        s.route(base + "getAssignmentOrder", req -> api.fetch(req, req.p("orderId")));
        s.route(base + "getCurrentOrder", req -> api.fetch(req, api.current(req.user)));
        s.route(base + "callCarCancelOrder", BackendServer.loggedIn(api::cancel));
        s.route(base + "callCarPay", BackendServer.loggedIn(api::pay));
        s.route(base + "callCarDoJudgment", BackendServer.loggedIn(api::judge));
        s.route(Settings.base() + "getDriverPosition", api::position);
    }

    private List<Map<String, Object>> modes() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 0; i < MODES.length; i++) {
            // "default" "0" marks the preselected mode.
            list.add(Json.obj("code", MODES[i].code, "name", MODES[i].name, "default", i == 0 ? "0" : "1"));
        }
        return list;
    }

    static Mode mode(String code) {
        for (Mode m : MODES) {
            if (m.code.equals(code)) {
                return m;
            }
        }
        return null;
    }

    /** start + perKm beyond START_KM + perKg beyond START_KG + insurance on the value, in yuan (2 places). */
    static BigDecimal price(Mode m, int away, int weight, int value) {
        BigDecimal p = m.start
                .add(m.perKm.multiply(BigDecimal.valueOf(Math.max(0, away - START_KM))))
                .add(m.perKg.multiply(BigDecimal.valueOf(Math.max(0, weight - START_KG))))
                .add(INSURANCE_RATE.multiply(BigDecimal.valueOf(Math.max(0, value))));
        return p.setScale(2, RoundingMode.HALF_UP);
    }

    static String yuan(BigDecimal b) {
        return b.stripTrailingZeros().toPlainString();
    }

    private BackendServer.Reply price(BackendServer.Request req) {
        Mode m = mode(req.p("postMode"));
        int[] n = numbers(req);
        if (m == null || n == null) {
            return BackendServer.Reply.text("-1");
        }
        return BackendServer.Reply.json(Json.obj("time", "约" + (m.baseMinutes + m.minutesPerKm * n[0]) + "分钟送达",
                "price", yuan(price(m, n[0], n[1], n[2]))));
    }

    /** away (km), weight (kg), value (yuan) as whole non-negative numbers, or null. */
    private static int[] numbers(BackendServer.Request req) {
        try {
            int[] n = {Integer.parseInt(req.p("away")), Integer.parseInt(req.p("weight")),
                Integer.parseInt(req.p("value"))};
            return n[0] < 0 || n[1] < 0 || n[2] < 0 ? null : n;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private BackendServer.Reply makeOrder(BackendServer.Request req) {
        Mode m = mode(req.p("postMode"));
        int[] n = numbers(req);
        if (m == null || n == null || req.p("fromPoint").split(";").length != 2
                || req.p("toPoint").split(";").length != 2) {
            return BackendServer.Reply.text("订单信息不完整");
        }
        String id = String.valueOf(ids.incrementAndGet());
        Parcel parcel = new Parcel(id, req.user.number, new ConcurrentHashMap<>(req.params), m,
                price(m, n[0], n[1], n[2]));
        parcels.put(id, parcel);
        return BackendServer.Reply.text("1");
    }

    /** The user's parcels, newest first, page by page. */
    private BackendServer.Reply myOrders(BackendServer.Request req) {
        List<Map<String, Object>> page = new ArrayList<>();
        for (Parcel p : BackendServer.page(mine(req.user), req, 10)) {
            page.add(Json.obj("orderId", p.orderId, "createDate", p.createTime, "destinationOn", p.form.get("from"),
                    "destination", p.form.get("to"), "status", statusName(p.status)));
        }
        return BackendServer.Reply.json(page);
    }

    private List<Parcel> mine(State.User u) {
        List<Parcel> mine = new ArrayList<>();
        for (Parcel p : parcels.values()) {
            if (p.owner.equals(u.number)) {
                mine.add(p);
            }
        }
        mine.sort((a, b) -> Integer.parseInt(b.orderId) - Integer.parseInt(a.orderId));
        return mine;
    }

    private String current(State.User u) {
        if (u != null) {
            for (Parcel p : mine(u)) {
                if (!"5".equals(p.status) && !"9".equals(p.status)) {
                    return p.orderId;
                }
            }
        }
        return "";
    }

    private Parcel owned(BackendServer.Request req, String orderId) {
        Parcel p = parcels.get(orderId);
        return p == null || req.user == null || !p.owner.equals(req.user.number) ? null : p;
    }

    /** The order as the order screen reads it; the courier then moves it one step on. */
    private BackendServer.Reply fetch(BackendServer.Request req, String orderId) {
        Parcel p = owned(req, orderId);
        if (p == null) {
            return BackendServer.Reply.text("0");
        }
        synchronized (p) {
            BackendServer.Reply reply = BackendServer.Reply.json(detail(p, req.user));
            advance(p);
            return reply;
        }
    }

    private static void advance(Parcel p) {
        int s = Integer.parseInt(p.status);
        if (s >= 5 || (s == 2 && "1".equals(p.payType))) {
            return;
        }
        p.status = String.valueOf(s + 1);
        if (s + 1 == 4) {
            p.completeTime = now();
        }
    }

    private Map<String, Object> detail(Parcel p, State.User u) {
        Map<String, Object> m = Json.obj("orderId", p.orderId, "orderStatusCode", p.status, "expense", yuan(p.expense),
                "addressFrom", p.form.get("from"), "addressTo", p.form.get("to"), "pointFrom", p.form.get("fromPoint"),
                "pointTo", p.form.get("toPoint"), "nameFrom", p.form.get("fromName"), "nameTo", p.form.get("toName"),
                "createTime", p.createTime, "completeTime", p.completeTime, "postType", p.mode.name,
                "itemsType", p.form.getOrDefault("itemsType", ""), "away", p.form.get("away"),
                "weight", p.form.get("weight"), "value", p.form.get("value"), "payType", p.payType,
                "judgment", p.judgment, "commentary", p.commentary, "face", "");
        if (!"0".equals(p.status)) {
            m.putAll(Json.obj("driver", "快递员" + p.orderId, "carNumber", "快递" + p.orderId, "carTypeName", "电动车",
                    "phone", "1380000" + p.orderId, "employeeId", "post" + p.orderId));
        }
        if (p.realPay != null) {
            m.putAll(Json.obj("realPay", yuan(p.realPay), "realPayType", "余额支付"));
        }
        if (p.couponsPay != null) {
            m.putAll(Json.obj("couponsPay", yuan(p.couponsPay), "couponsPayType", "优惠券抵扣"));
        }
        // The coupons a parcel of this price may use: for any service (type "0") or parcels ("2").
        List<Map<String, Object>> coupons = OrderDetailsApi.usable(u, "2", p.expense.toPlainString());
        m.put("couponsCount", String.valueOf(coupons.size()));
        for (int i = 0; i < coupons.size(); i++) {
            m.put("couponsId" + i, String.valueOf(coupons.get(i).get("couponsId")));
            m.put("couponsValue" + i, String.valueOf(coupons.get(i).get("faceValue")));
        }
        return m;
    }

    private BackendServer.Reply cancel(BackendServer.Request req) {
        Parcel p = owned(req, req.p("orderId"));
        if (p == null) {
            return BackendServer.Reply.text("订单不存在");
        }
        synchronized (p) {
            // Only before pickup, as the order screen offers it.
            if (!"0".equals(p.status) && !"1".equals(p.status)) {
                return BackendServer.Reply.text("订单已取件，无法取消");
            }
            p.status = "9";
        }
        return BackendServer.Reply.text("取消成功");
    }

    /** Pays a member-paid parcel from the balance, less the coupon given (which is then used up). */
    private BackendServer.Reply pay(BackendServer.Request req) {
        State.User u = req.user;
        Parcel p = owned(req, req.p("orderId"));
        if (p == null) {
            return BackendServer.Reply.text("订单不存在");
        }
        synchronized (u) {
            if (!"1".equals(p.payType) || !"2".equals(p.status)) {
                return BackendServer.Reply.text("订单无需支付");
            }
            Map<String, Object> coupon = OrderDetailsApi.coupon(u, "2", p.expense, req.p("couponId"));
            if (!req.p("couponId").isEmpty() && coupon == null) {
                return BackendServer.Reply.text("优惠券不可用");
            }
            OrderDetailsApi.Charge charge = new OrderDetailsApi.Charge(coupon, p.expense);
            if (!charge.covered(u)) {
                return BackendServer.Reply.text("余额不足，请先充值");
            }
            charge.debit(u);
            charge.useCoupon(u);
            if (coupon != null) {
                p.couponsPay = charge.off;
            }
            p.realPay = charge.due;
            p.payType = "2";
        }
        return BackendServer.Reply.text("支付成功");
    }

    private BackendServer.Reply judge(BackendServer.Request req) {
        Parcel p = owned(req, req.p("orderId"));
        int stars = (int) OrderingApi.number(req.p("judgment"));
        if (p == null || !"5".equals(p.status)) {
            return BackendServer.Reply.text("订单尚未完成");
        }
        if (stars < 1 || stars > 5 || req.p("commentary").trim().isEmpty()) {
            return BackendServer.Reply.text("评价不完整");
        }
        p.judgment = String.valueOf(stars);
        p.commentary = req.p("commentary");
        return BackendServer.Reply.text("1");
    }

    /**
     * getDriverPosition: where the driver of employeeId is. A parcel's courier ("post" + orderId) waits near
     * the sender until pickup, is halfway on the way and at the receiver once delivered; any other id is a
     * ride car of the ordering state, at the position it has driven to.
     */
    private BackendServer.Reply position(BackendServer.Request req) {
        String employee = req.p("employeeId");
        Parcel p = employee.startsWith("post") ? parcels.get(employee.substring(4)) : null;
        if (p != null) {
            String[] from = p.form.get("fromPoint").split(";");
            String[] to = p.form.get("toPoint").split(";");
            int s = Integer.parseInt(p.status);
            double share = s <= 1 ? -0.1 : s == 2 ? 0 : s == 3 ? 0.5 : 1;
            double fromLat = Double.parseDouble(from[0]);
            double fromLng = Double.parseDouble(from[1]);
            return located("快递" + p.orderId, fromLat + share * (Double.parseDouble(to[0]) - fromLat),
                    fromLng + share * (Double.parseDouble(to[1]) - fromLng));
        }
        Orders rides = Orders.of(server);
        for (Orders.Car car : rides.cars) {
            if (car.employeeId.equals(employee)) {
                double[] at = rides.position(car, System.currentTimeMillis());
                return located(car.number, at[0], at[1]);
            }
        }
        return BackendServer.Reply.json(Json.obj("error", "1", "correspond", new ArrayList<>()));
    }

    private static BackendServer.Reply located(String carNumber, double lat, double lng) {
        return BackendServer.Reply.json(Json.obj("error", "0", "correspond", List.of(Json.obj("car_number", carNumber,
                "lat", String.valueOf(lat), "lng", String.valueOf(lng), "duration", "5"))));
    }

    static String statusName(String status) {
        int s = Integer.parseInt(status);
        return s == 9 ? "已取消" : STATUS_NAMES[s];
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }
}
