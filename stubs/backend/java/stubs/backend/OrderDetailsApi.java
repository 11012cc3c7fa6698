/*
 * Part of the backend stand-in (stubs/): order details, trips and coupons - one order as the order screens
 * read it (driver, position, fare; the stand-in driver starts the trip on reaching the pickup and ends it at
 * the destination), cancelling, the pay check and payment from the balance less a coupon, the pay
 * parameters for Alipay and WeChat (their apps never report back here, so such an order stays unpaid),
 * the online bank page that pays the order, the Zhenxing wallet trade, ratings, the trip lists and their
 * statistics per service, coupons per user and the codes that redeem them.
 */
package stubs.backend;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

final class OrderDetailsApi {
    /** Redeemable codes: code, title, face value, minimum fare, service type ("0" any, "1" car, "3" driving, "4" taxi). */
    static final String[][] CODES = {
        {"XINREN10", "新人出行券", "10", "20", "0"},
        {"ZHUANCHE5", "专车出行券", "5", "10", "1"},
        {"DAIJIA20", "代驾出行券", "20", "50", "3"},
        {"CHUZU3", "出租车券", "3", "10", "4"},
        {"ZHOUMO8", "周末出行券", "8", "30", "0"},
        {"JIEJIA6", "节假日出行券", "6", "20", "0"},
        {"JICHANG15", "机场专车券", "15", "60", "1"},
        {"YEJIAN4", "夜间出行券", "4", "15", "0"},
        {"TONGQIN2", "通勤出行券", "2", "5", "0"},
        {"DAIJIA10", "代驾优惠券", "10", "30", "3"},
        {"HUIGUI12", "老友回归券", "12", "40", "0"},
    };
    /** Coupon type (as the pay screens ask for) of each service. */
    private static final String[][] COUPON_TYPES = {{Orders.CAR, "1"}, {Orders.DRIVING, "3"}, {Orders.TAXI, "4"}};
    private static final AtomicInteger COUPON_IDS = new AtomicInteger(300);
    /** A car within this many metres of a point has reached it. */
    private static final double REACHED_METRES = 1;

    private final BackendServer server;
    private final Orders orders;

    private OrderDetailsApi(BackendServer server) {
        this.server = server;
        this.orders = Orders.of(server);
    }

    static void register(BackendServer s) {
        OrderDetailsApi api = new OrderDetailsApi(s);
        String base = Settings.base();
        // Per service: current order, order by id, cancel, trip list, statistics.
        String[][] paths = {
            {Orders.CAR, "getCurrentOrder", "getAssignmentOrder", "callCarCancelOrder", "getMyOrders", "callCarGetInfo"},
            {Orders.INTERCITY, "back/getCurrentOrder", "back/getAssignmentOrder", "back/callCarCancelOrder",
                "back/getMyOrders", "callBackCarGetInfo"},
            {Orders.TAXI, "getCurrentTaxiOrder", "getAssignmentTaxiOrder", "taxiCancelOrder", "getMyTaxiOrders",
                "taxiGetInfo"},
            {Orders.DRIVING, "getCurrentDrivingOrder", "getAssignmentDrivingOrder", "drivingCancelOrder",
                "getMyDrivingOrders", "drivingGetInfo"},
        };
        for (String[] p : paths) {
            String service = p[0];
            s.route(base + p[1], BackendServer.loggedIn(req -> api.show(req, service, true)));
            s.route(base + p[2], BackendServer.loggedIn(req -> api.show(req, service, false)));
            s.route(base + p[3], BackendServer.loggedIn(req -> api.cancel(req, service)));
            s.route(base + p[4], BackendServer.loggedIn(req -> api.trips(req, service)));
            s.route(base + p[5], BackendServer.loggedIn(req -> api.statistics(req, service)));
        }
        s.route(base + "callCarPay_check", BackendServer.loggedIn(api::payCheck));
        s.route(base + "callCarPay", BackendServer.loggedIn(api::pay));
        s.route(base + "drivingPay", BackendServer.loggedIn(api::pay));
        for (String path : new String[] {"callCarPayYeepay", "backCallCarPayYeepay", "taxiCallCarPayYeepay"}) {
            s.route(base + path, BackendServer.loggedIn(api::bankPay));
        }
        s.routePrefix(base + "orderPayYeepay/", api::bankPage);
        for (String path : new String[] {"alipay/getTradeUrl", "alipay/getBackTradeUrl", "alipay/getTaxiTradeUrl"}) {
            s.route(base + path, BackendServer.loggedIn(api::alipay));
        }
        for (String path : new String[] {"wxpay/getPayInfo", "wxpay/getBackPayInfo", "wxpay/getTaxiPayInfo"}) {
            s.route(base + path, BackendServer.loggedIn(api::wxpay));
        }
        s.route(base + "pingan/getTradeUrl", api::walletTrade);
        s.route(base + "callCarDoJudgment", BackendServer.loggedIn(api::judge));
        s.route(base + "callCarMyCouponsTwo", BackendServer.loggedIn(api::coupons));
        s.route(base + "callCarCodeToCoupons", BackendServer.loggedIn(api::redeem));
    }

    // --- orders

    private Orders.Order owned(BackendServer.Request req, String service) {
        Orders.Order o = orders.order(req.p("orderId"));
        return o == null || req.user == null || !o.userNumber.equals(req.user.number)
                || service != null && !service.equals(o.service) ? null : o;
    }

    /** The stand-in driver boards the rider on reaching the pickup and ends the trip at the destination. */
    private void advance(Orders.Order o, long now) {
        if (o.car == null) {
            return;
        }
        double[] at = orders.position(o.car, now);
        if (Orders.ACCEPTED.equals(o.status) && Orders.distance(at[0], at[1], o.fromLat, o.fromLng) < REACHED_METRES) {
            orders.startTrip(o, now);
        } else if (Orders.IN_TRIP.equals(o.status) && Orders.distance(at[0], at[1], o.toLat, o.toLng) < REACHED_METRES) {
            orders.arrive(o, now);
        }
    }

    private BackendServer.Reply show(BackendServer.Request req, String service, boolean current) {
        Orders.Order o = current ? orders.last(req.user.number, service) : owned(req, service);
        if (o == null) {
            return BackendServer.Reply.text("500");
        }
        synchronized (o) {
            advance(o, System.currentTimeMillis());
            return BackendServer.Reply.json(detail(o, req.user));
        }
    }

    /** The fare of the order: the trip's when driven, else the forecast (intercity: the seats' fee). */
    private static String fare(Orders.Order o) {
        if (!o.expense.isEmpty()) {
            return o.expense;
        }
        if (Orders.INTERCITY.equals(o.service) && !o.orderFee.isEmpty()) {
            return Orders.seatFee(o);
        }
        return o.estimate;
    }

    private Map<String, Object> detail(Orders.Order o, State.User u) {
        Map<String, Object> m = Json.obj("orderId", o.id, "orderStatusCode", o.status, "expense", fare(o),
                "startPoint", o.fromName, "endPoint", o.toName, "pointOn", o.fromLat + ";" + o.fromLng,
                "pointOff", o.toLat + ";" + o.toLng, "linkName", o.linkName, "reservationTime", o.reservationTime,
                "carType", o.carType, "userBalance", WalletApi.money(u.balance), "isPingAn", u.pinganOpen,
                "pingAnAccount", WalletApi.money(WalletApi.zxBalance(u)), "couponsCount",
                String.valueOf(usable(u, couponType(o.service), fare(o)).size()),
                "judgment", String.valueOf(o.extra.getOrDefault("judgment", "-1")),
                "commentary", String.valueOf(o.extra.getOrDefault("commentary", "")), "face", "");
        Orders.Car car = o.car;
        if (car != null) {
            Orders.CarType type = orders.carType(car.type);
            m.putAll(Json.obj("driver", car.driver, "carNumber", car.number, "carTypeName",
                    type == null ? "" : type.name, "phone", car.phone, "employee_id", car.employeeId));
        }
        if (!o.expense.isEmpty()) {
            long minutes = Math.max(1, o.tripSeconds / 60);
            m.putAll(Json.obj("mileage", Orders.money(o.mileage), "duration", minutes + "分钟"));
            Orders.CarType t = orders.carType(o.carType);
            if (t != null && !Orders.INTERCITY.equals(o.service)) {
                m.putAll(Json.obj("startPriceDescribe", "起步价", "startPrice", Orders.money(t.startAt),
                        "mileageDescribe", "里程费", "mileagePrice",
                        Orders.money(Math.max(0, o.mileage - t.startKm) * t.preKm),
                        "timeDescribe", "时长费", "timePrice", Orders.money(o.tripSeconds / 60.0 * t.preMin)));
            }
        }
        for (String[] paid : new String[][] {{"realPay", "余额支付"}, {"couponsPay", "优惠券抵扣"}, {"onlinePay", "在线支付"}}) {
            if (o.extra.containsKey(paid[0])) {
                m.put(paid[0], String.valueOf(o.extra.get(paid[0])));
                m.put(paid[0] + "Type", paid[1]);
            }
        }
        return m;
    }

    private BackendServer.Reply cancel(BackendServer.Request req, String service) {
        Orders.Order o = owned(req, service);
        if (o == null) {
            return BackendServer.Reply.text("订单不存在");
        }
        synchronized (o) {
            if (!Orders.WAITING.equals(o.status) && !Orders.ACCEPTED.equals(o.status)) {
                return BackendServer.Reply.text("行程已开始，无法取消");
            }
            orders.cancel(o, System.currentTimeMillis());
        }
        return BackendServer.Reply.text("取消成功");
    }

    // --- payments

    /** What paying the order takes: the fare less the coupon's share; or why it cannot be paid. */
    private static final class Bill {
        Orders.Order order;
        Charge charge;
        String refused;
    }

    private Bill bill(BackendServer.Request req) {
        Bill b = new Bill();
        b.order = owned(req, null);
        if (b.order == null) {
            b.refused = "订单不存在";
            return b;
        }
        if (!Orders.ARRIVED.equals(b.order.status)) {
            b.refused = Orders.FINISHED.equals(b.order.status) ? "订单已支付" : "行程尚未结束";
            return b;
        }
        // A taxi's fare is what its meter shows, as the rider enters it.
        BigDecimal fare = new BigDecimal(Orders.TAXI.equals(b.order.service) && !req.p("expense").isEmpty()
                ? req.p("expense") : fare(b.order)).setScale(2, RoundingMode.HALF_UP);
        Map<String, Object> coupon = coupon(req.user, couponType(b.order.service), fare, req.p("couponId"));
        if (!req.p("couponId").isEmpty() && coupon == null) {
            b.refused = "优惠券不可用";
            return b;
        }
        b.charge = new Charge(coupon, fare);
        return b;
    }

    /** Takes the bill as paid: the coupon is used up, the order finished. */
    private void settle(State.User u, Bill b, String paidBy) {
        if (b.charge.coupon != null) {
            b.charge.useCoupon(u);
            b.order.extra.put("couponsPay", b.charge.off.toPlainString());
        }
        b.order.extra.put(paidBy, b.charge.due.toPlainString());
        orders.finish(b.order, System.currentTimeMillis());
    }

    /** {"code": "1"} the balance covers what is due, "2" it does not (pay another way), "0" with the reason. */
    private BackendServer.Reply payCheck(BackendServer.Request req) {
        Bill b = bill(req);
        if (b.refused != null) {
            return BackendServer.Reply.json(Json.obj("code", "0", "message", b.refused));
        }
        boolean covered = b.charge.covered(req.user);
        return BackendServer.Reply.json(Json.obj("code", covered ? "1" : "2", "message", covered ? "" : "余额不足"));
    }

    /** Pays from the balance, less the coupon given. */
    private BackendServer.Reply pay(BackendServer.Request req) {
        State.User u = req.user;
        synchronized (u) {
            Bill b = bill(req);
            if (b.refused != null) {
                return BackendServer.Reply.text(b.refused);
            }
            if (!b.charge.covered(u)) {
                return BackendServer.Reply.text("余额不足，请选择其他支付方式");
            }
            b.charge.debit(u);
            settle(u, b, "realPay");
        }
        return BackendServer.Reply.text("支付成功");
    }

    /** The online bank page's address for what is due: {"code": "1", "url"}. */
    private BackendServer.Reply bankPay(BackendServer.Request req) {
        Bill b = bill(req);
        if (b.refused != null) {
            return BackendServer.Reply.json(Json.obj("code", "0", "message", b.refused));
        }
        return BackendServer.Reply.json(Json.obj("code", "1", "url", req.origin() + Settings.base() + "orderPayYeepay/pay?orderId=" + b.order.id + "&couponId="
                + req.p("couponId") + "&expense=" + req.p("expense")));
    }

    /** The bank page (GET .../pay) and its pay button (POST .../confirm): the bank pays what is due. */
    private BackendServer.Reply bankPage(BackendServer.Request req) {
        Orders.Order o = orders.order(req.p("orderId"));
        if (o == null) {
            return BackendServer.Reply.status(404, "no such order");
        }
        State.User u = server.state.users.get(o.userNumber);
        req.user = u;
        String body;
        synchronized (u) {
            Bill b = bill(req);
            // Posting the form settles the order at once, with the amount from a fresh bill. No
            // bank is contacted, and no card or account details are asked for or checked.
            if (b.refused == null && req.path.endsWith("/confirm") && "POST".equals(req.method)) {
                settle(u, b, "onlinePay");
                body = "<p>订单 " + o.id + " 已支付 " + b.charge.due.toPlainString() + " 元</p>";
            } else if (b.refused != null) {
                body = "<p>订单 " + o.id + " " + b.refused + "</p>";
            } else {
                body = "<p>订单 " + o.id + "</p><p>支付金额 " + b.charge.due.toPlainString() + " 元</p>"
                        + "<form method=\"post\" action=\"confirm\">" + hidden("orderId", o.id)
                        + hidden("couponId", req.p("couponId")) + hidden("expense", req.p("expense"))
                        + "<button type=\"submit\">确认支付</button></form>";
            }
        }
        return BackendServer.Reply.html("在线支付", body);
    }

    private static String hidden(String name, String value) {
        return "<input type=\"hidden\" name=\"" + name + "\" value=\"" + value.replace("\"", "") + "\">";
    }

    /** Alipay's order string for what is due; Alipay's servers would report the payment, and none reach here. */
    private BackendServer.Reply alipay(BackendServer.Request req) {
        Bill b = bill(req);
        if (b.refused != null) {
            return BackendServer.Reply.text("500");
        }
        // An Alipay app-pay order string carries sign, sign_type, charset, timestamp and version
        // parameters, with the trade number, subject and amount inside a biz_content object. This
        // one has no signature, puts those three values at the top level and uses a fixed app id.
        return BackendServer.Reply.text("app_id=stand-in-app&method=alipay.trade.app.pay&out_trade_no=" + b.order.id
                + "&subject=" + req.p("subject") + "&total_amount=" + b.charge.due.toPlainString());
    }

    /** WeChat's pay parameters for what is due; likewise never reported paid here. */
    private BackendServer.Reply wxpay(BackendServer.Request req) {
        Bill b = bill(req);
        if (b.refused != null) {
            return BackendServer.Reply.text("500");
        }
        String nonce = Long.toHexString(Double.doubleToLongBits(Math.random()));
        // WeChat Pay issues the prepay id from its own order call and signs these fields with the
        // merchant key. Here the prepay id is built locally from the order id and the amount
        // without its dot, so order 12 owing 25.50 gives "wx122550". The sign is only the hex hash
        // code of the order id joined to the nonce.
        return BackendServer.Reply.json(Json.obj("appid", "stand-in-app", "partnerid", "stand-in-merchant",
                "prepayid", "wx" + b.order.id + b.charge.due.toPlainString().replace(".", ""), "package", "Sign=WXPay",
                "noncestr", nonce, "timestamp", String.valueOf(System.currentTimeMillis() / 1000),
                "sign", Integer.toHexString((b.order.id + nonce).hashCode())));
    }

    /** The Zhenxing wallet trade for what is due: {"code": "1", "totalFee", "serialNumber"}. */
    private BackendServer.Reply walletTrade(BackendServer.Request req) {
        if (req.user == null) {
            return BackendServer.Reply.json(Json.obj("code", "0", "message", "请先登录"));
        }
        Bill b = bill(req);
        if (b.refused != null) {
            return BackendServer.Reply.json(Json.obj("code", "0", "message", b.refused));
        }
        if (!"1".equals(req.user.pinganOpen)) {
            return BackendServer.Reply.json(Json.obj("code", "0", "message", "请先开通振兴钱包"));
        }
        return BackendServer.Reply.json(Json.obj("code", "1", "totalFee", b.charge.due.toPlainString(), "serialNumber",
                "ZX" + b.order.id + System.currentTimeMillis() % 100000));
    }

    private BackendServer.Reply judge(BackendServer.Request req) {
        Orders.Order o = owned(req, null);
        int stars = (int) OrderingApi.number(req.p("judgment"));
        if (o == null || !Orders.FINISHED.equals(o.status)) {
            return BackendServer.Reply.text("订单尚未完成");
        }
        if (stars < 1 || stars > 5 || req.p("commentary").trim().isEmpty()) {
            return BackendServer.Reply.text("评价不完整");
        }
        o.extra.put("judgment", String.valueOf(stars));
        o.extra.put("commentary", req.p("commentary"));
        return BackendServer.Reply.text("1");
    }

    // --- trips

    private static final String[][] STATUS_NAMES = {{Orders.WAITING, "等待接单"}, {Orders.ACCEPTED, "等待司机"},
        {Orders.IN_TRIP, "行程中"}, {Orders.ARRIVED, "待支付"}, {Orders.CANCELLED, "已取消"}, {Orders.FINISHED, "已完成"}};

    private List<Orders.Order> mine(BackendServer.Request req, String service) {
        return orders.ordersOf(req.p("userId").isEmpty() ? req.user.number : req.p("userId"), service);
    }

    /** One page (page from 0, count a page) of the user's orders of the service, newest first. */
    private BackendServer.Reply trips(BackendServer.Request req, String service) {
        String type = Orders.INTERCITY.equals(service) ? "1" : Orders.TAXI.equals(service) ? "2" : "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        List<Map<String, Object>> page = new ArrayList<>();
        for (Orders.Order o : BackendServer.page(mine(req, service), req, 1)) {
            String status = o.status;
            for (String[] name : STATUS_NAMES) {
                status = name[0].equals(o.status) ? name[1] : status;
            }
            page.add(Json.obj("orderId", o.id, "createDate", format.format(new Date(o.createdAt)),
                    "destinationOn", o.fromName, "destination", o.toName, "status", status, "userOrderType", type));
        }
        return BackendServer.Reply.json(page);
    }

    /** Finished trips of the service: how many and how far. */
    private BackendServer.Reply statistics(BackendServer.Request req, String service) {
        int times = 0;
        double km = 0;
        for (Orders.Order o : mine(req, service)) {
            if (Orders.FINISHED.equals(o.status)) {
                times++;
                km += o.mileage;
            }
        }
        return BackendServer.Reply.json(Json.obj("times", String.valueOf(times), "mileage", Orders.money(km)));
    }

    // --- coupons

    /** The user's coupons (maps with couponsId, title, faceValue, minPrice, validEnd, description, type). */
    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> couponList(State.User u) {
        return (List<Map<String, Object>>) u.extra.computeIfAbsent("coupons", k -> new CopyOnWriteArrayList<>());
    }

    private static String couponType(String service) {
        for (String[] t : COUPON_TYPES) {
            if (t[0].equals(service)) {
                return t[1];
            }
        }
        return "";
    }

    /** The coupons good for the type (any when empty) and a fare (any when empty). */
    static List<Map<String, Object>> usable(State.User u, String type, String fare) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> c : couponList(u)) {
            boolean typeFits = type.isEmpty() || "0".equals(c.get("type")) || type.equals(c.get("type"));
            boolean fareFits = fare.isEmpty() || OrderingApi.number(fare) >= OrderingApi.number(String.valueOf(c.get("minPrice")));
            if (typeFits && fareFits) {
                list.add(c);
            }
        }
        return list;
    }

    /** The user's coupon of that id good for the type and fare, or null (also when no id is given). */
    static Map<String, Object> coupon(State.User u, String type, BigDecimal fare, String couponId) {
        Map<String, Object> coupon = null;
        if (!couponId.isEmpty()) {
            for (Map<String, Object> c : usable(u, type, fare.toPlainString())) {
                if (couponId.equals(c.get("couponsId"))) {
                    coupon = c;
                }
            }
        }
        return coupon;
    }

    /** A fare paid less a coupon (or none): the coupon's share and the rest due. */
    static final class Charge {
        final Map<String, Object> coupon;
        final BigDecimal off;
        final BigDecimal due;

        Charge(Map<String, Object> coupon, BigDecimal fare) {
            this.coupon = coupon;
            this.off = coupon == null ? BigDecimal.ZERO : new BigDecimal(String.valueOf(coupon.get("faceValue"))).min(fare);
            this.due = fare.subtract(off);
        }

        /** Whether the user's balance covers what is due. */
        boolean covered(State.User u) {
            return BigDecimal.valueOf(u.balance).compareTo(due) >= 0;
        }

        /** Takes what is due from the user's balance. */
        void debit(State.User u) {
            u.balance = BigDecimal.valueOf(u.balance).subtract(due).doubleValue();
        }

        /** The coupon (if any) is used up. */
        void useCoupon(State.User u) {
            if (coupon != null) {
                couponList(u).remove(coupon);
            }
        }
    }

    private BackendServer.Reply coupons(BackendServer.Request req) {
        return BackendServer.Reply.json(BackendServer.page(usable(req.user, req.p("type"), req.p("expense")), req, 1));
    }

    /** Redeems a code once per user: {"message"}. */
    private BackendServer.Reply redeem(BackendServer.Request req) {
        State.User u = req.user;
        String code = req.p("couponCode").trim().toUpperCase();
        synchronized (u) {
            for (String[] c : CODES) {
                if (!c[0].equals(code)) {
                    continue;
                }
                if (u.extra.containsKey("redeemed " + code)) {
                    return BackendServer.Reply.json(Json.obj("message", "兑换码已使用"));
                }
                u.extra.put("redeemed " + code, Boolean.TRUE);
                String validEnd = new SimpleDateFormat("yyyy-MM-dd").format(
                        new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
                couponList(u).add(Json.obj("couponsId", String.valueOf(COUPON_IDS.incrementAndGet()), "title", c[1],
                        "faceValue", c[2], "minPrice", c[3], "validEnd", validEnd, "description",
                        "满" + c[3] + "元可用", "type", c[4]));
                return BackendServer.Reply.json(Json.obj("message", "兑换成功"));
            }
        }
        return BackendServer.Reply.json(Json.obj("message", "兑换码无效"));
    }
}
