/*
 * Part of the backend stand-in (stubs/): the ordering screens' endpoints - cities and their services, car
 * types, fare rules, nearby cars, forecasts, intercity lines, placing an order, its status while a driver
 * is found (wait or cancel), and the user's common places. Every answer comes from the state in Orders and
 * the request, in the reply shapes the app parses.
 */
package stubs.backend;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

final class OrderingApi {
    private OrderingApi() {
    }

    static void register(BackendServer s) {
        final Orders orders = Orders.of(s);
        String base = Settings.base();

        s.route(base + "getAllCities", req -> {
            List<Map<String, Object>> list = new ArrayList<>();
            List<Orders.City> sorted = new ArrayList<>(orders.cities);
            sorted.sort(Comparator.comparing(c -> c.firstSpell));
            for (Orders.City c : sorted) {
                list.add(Json.obj("cityCode", c.code, "cityName", c.name, "firstSpell", c.firstSpell));
            }
            return BackendServer.Reply.json(list);
        });
        s.route(base + "getCityCodeByCityName", req -> {
            Orders.City c = orders.cityByName(req.p("cityName"));
            return BackendServer.Reply.text(c == null ? "0" : c.code);
        });
        s.route(base + "getServiceByCityCode", req -> {
            Orders.City c = orders.city(req.p("cityCode"));
            if (c == null) {
                return BackendServer.Reply.json(Json.obj("error", "500", "msg", "当前城市暂未开通服务"));
            }
            String[][] services = {{Orders.CAR, "专车"}, {Orders.INTERCITY, "城际拼车"}, {Orders.TAXI, "出租车"},
                    {Orders.DRIVING, "代驾"}};
            List<Map<String, Object>> list = new ArrayList<>();
            for (String[] service : services) {
                // cityCode "0": not open in this city.
                list.add(Json.obj("serviceId", service[0], "serviceName", service[1], "cityCode",
                        c.services.contains(service[0]) ? c.code : "0"));
            }
            return BackendServer.Reply.json(Json.obj("error", "0", "services", list));
        });
        s.route(base + "getCarType", req -> {
            Orders.City c = orders.city(req.p("cityCode"));
            if (c == null || !c.services.contains(Orders.CAR)) {
                return BackendServer.Reply.text("500");
            }
            List<Map<String, Object>> list = new ArrayList<>();
            for (Orders.CarType t : orders.carTypes) {
                if (Orders.CAR.equals(t.service)) {
                    list.add(Json.obj("carTypeId", t.id, "carTypeName", t.name));
                }
            }
            return BackendServer.Reply.json(list);
        });
        s.route(base + "getChargingStandard", req -> {
            Orders.CarType t = orders.carType(req.p("carType"));
            Orders.City c = orders.city(req.p("cityCode"));
            if (t == null || c == null || !c.services.contains(t.service) || Orders.INTERCITY.equals(t.service)) {
                return BackendServer.Reply.json(Json.obj("error", "500"));
            }
            Map<String, Object> data = Json.obj("startAtName", "起步价(含" + (int) t.startKm + "公里)",
                    "startAt", Orders.money(t.startAt), "minimumName", "最低消费", "minimum", Orders.money(t.minimum));
            if (Orders.DRIVING.equals(t.service)) {
                data.put("prePartName", "超出" + (int) t.startKm + "公里部分(元/公里)");
                data.put("prePart", Orders.money(t.preKm));
                data.put("WaitBefore", "开车前等候(元/分钟)");
                data.put("WaitBeforePrice", Orders.money(t.waitPrice));
                data.put("WaitServering", "服务中等候(元/分钟)");
                data.put("WaitServeringPrice", Orders.money(t.waitPrice));
            } else {
                data.put("preKmName", "里程费(元/公里)");
                data.put("preKm", Orders.money(t.preKm));
                data.put("preMinName", "时长费(元/分钟)");
                data.put("preMin", Orders.money(t.preMin));
            }
            return BackendServer.Reply.json(Json.obj("error", "1", "data", data));
        });
        s.route(base + "getNearCar", req -> {
            double lat = number(req.p("lat"));
            double lng = number(req.p("lng"));
            long now = System.currentTimeMillis();
            List<Map<String, Object>> list = new ArrayList<>();
            for (Orders.NearCar near : orders.freeCarsNear(req.p("carType"), lat, lng, Orders.NEAR_RADIUS, now)) {
                double[] at = near.at;
                long seconds = Orders.driveSeconds(Orders.roadDistance(at[0], at[1], lat, lng));
                list.add(Json.obj("car_number", near.car.number, "lat", String.valueOf(at[0]), "lng", String.valueOf(at[1]),
                        "duration", list.isEmpty() ? "nearLest" : String.valueOf(seconds)));
            }
            return BackendServer.Reply.json(Json.obj("error", "0", "correspond", list, "msg",
                    list.isEmpty() ? "附近暂无空车" : ""));
        });
        s.route(base + "callCarForecastCarType", req -> {
            Orders.CarType t = orders.carType(req.p("carType"));
            Orders.City c = orders.city(req.p("cityCode"));
            double[] on = point(req.p("pointOn"));
            if (t == null || c == null || !c.services.contains(t.service) || !Orders.CAR.equals(t.service)
                    && !Orders.TAXI.equals(t.service) || on == null) {
                return BackendServer.Reply.json(Json.obj("reMsg", "当前城市暂未开通该车型"));
            }
            // the estimate comes from the route and car type; "0;0" (no pickup point) asks for it alone,
            // a pickup point also for the nearest free car's distance and time
            String expense = orders.fare(t, number(req.p("distance")), (long) number(req.p("duration")));
            if (on[0] == 0 && on[1] == 0) {
                return BackendServer.Reply.json(Json.obj("reMsg", "", "expense", expense));
            }
            long now = System.currentTimeMillis();
            List<Orders.NearCar> free = orders.freeCarsNear(t.id, on[0], on[1], Orders.CITY_RADIUS, now);
            if (free.isEmpty()) {
                return BackendServer.Reply.json(Json.obj("reMsg", "附近暂无空车，请稍后再试"));
            }
            double[] at = free.get(0).at;
            double length = Orders.roadDistance(at[0], at[1], on[0], on[1]);
            return BackendServer.Reply.json(Json.obj("reMsg", "", "expense", expense, "length",
                    String.valueOf((long) length), "disRunning", Orders.money(length / 1000) + "公里", "timeRunning",
                    Math.max(1, Orders.driveSeconds(length) / 60) + "分钟"));
        });
        s.route(base + "drivingForecast", req -> {
            Orders.CarType t = orders.carType("DJ");
            Orders.City c = orders.city(req.p("cityCode"));
            if (c == null) {
                return BackendServer.Reply.text("0"); // no forecast: the caller uses its own formula
            }
            if (!c.services.contains(Orders.DRIVING)) {
                return BackendServer.Reply.text("error");
            }
            return BackendServer.Reply.text(orders.fare(t, number(req.p("distance")), (long) number(req.p("duration"))));
        });
        s.route(base + "back/getCityLineInfo", req -> {
            Orders.City from = orders.cityAt(number(req.p("startlat")), number(req.p("startlng")));
            Orders.City to = orders.cityAt(number(req.p("endlat")), number(req.p("endlng")));
            Orders.Line line = from == null || to == null ? null : orders.line(from, to);
            if (line == null) {
                return BackendServer.Reply.json(Json.obj("status", "500", "msg", "暂未开通该线路"));
            }
            List<Map<String, Object>> data = new ArrayList<>();
            for (int seats : new int[] {4, 6}) {
                data.add(Json.obj("seats", String.valueOf(seats), "singleprice", line.singlePrice(seats), "allprice",
                        line.allPrice(seats)));
            }
            return BackendServer.Reply.json(Json.obj("status", "200", "citylineid", String.valueOf(line.id), "data",
                    data, "msg", line.from.name + "-" + line.to.name));
        });

        s.route(base + "makeOrder", BackendServer.loggedIn(req -> {
            String service = "110".equals(req.p("carType")) ? Orders.TAXI : Orders.CAR;
            return BackendServer.Reply.text(place(orders, req, service, req.p("carType")));
        }));
        s.route(base + "drivingMakeOrder", BackendServer.loggedIn(req ->
                BackendServer.Reply.text(place(orders, req, Orders.DRIVING, "DJ"))));
        s.route(base + "back/makeOrder", BackendServer.loggedIn(req -> BackendServer.Reply.text(placeSeats(orders, req))));

        s.route(base + "getMyLastOrderStatus", req -> status(orders, req, Orders.CAR));
        s.route(base + "getMyLastTaxiOrderStatus", req -> status(orders, req, Orders.TAXI));
        s.route(base + "getMyLastDrivingOrderStatus", req -> status(orders, req, Orders.DRIVING));
        s.route(base + "doAffirmWait", BackendServer.loggedIn(req ->
                affirm(orders, req, orders::keepWaiting, "已为您继续等待空车")));
        s.route(base + "doAffirmCancel", BackendServer.loggedIn(req ->
                affirm(orders, req, o -> orders.cancel(o, System.currentTimeMillis()), "订单已取消")));

        s.route(base + "callCarSaveCommonPlace", BackendServer.loggedIn(req -> BackendServer.Reply.text(
                setPlace(req.user, req.p("type"), req.p("addressName"), req.p("addressPoint"), req.p("addressCity"))
                        ? "1" : "500")));
        s.route(base + "callCarDeleteCommonPlace", BackendServer.loggedIn(req -> BackendServer.Reply.text(
                setPlace(req.user, req.p("type"), "", "", "") ? "1" : "500")));
    }

    /** The user's answer when no car was found (wait on or cancel): acts on the waiting order, "500" without one. */
    private static BackendServer.Reply affirm(Orders orders, BackendServer.Request req, Consumer<Orders.Order> act,
            String done) {
        Orders.Order o = orders.open(req.user.number);
        if (o == null || !Orders.WAITING.equals(o.status)) {
            return BackendServer.Reply.text("500");
        }
        act.accept(o);
        return BackendServer.Reply.text(done);
    }

    /** Sets the user's home or company place; false for another type. */
    private static boolean setPlace(State.User u, String type, String name, String point, String city) {
        if ("home".equals(type)) {
            u.homeName = name;
            u.homePoint = point;
            u.homeCity = city;
        } else if ("company".equals(type)) {
            u.companyName = name;
            u.companyPoint = point;
            u.companyCity = city;
        } else {
            return false;
        }
        return true;
    }

    private static BackendServer.Reply status(Orders orders, BackendServer.Request req, String service) {
        return BackendServer.Reply.text(orders.lastStatusCode(req.user == null ? null : req.user.number, service,
                System.currentTimeMillis()));
    }

    /** Places a car, taxi or designated-driver order: "1", or the reason it was refused. */
    private static String place(Orders orders, BackendServer.Request req, String service, String carType) {
        double[] on = point(req.p("pointOn"));
        double[] off = point(req.p("pointOff"));
        Orders.CarType type = orders.carType(carType);
        Orders.City city = on == null ? null : orders.cityAt(on[0], on[1]);
        String refused = refusal(orders, req, service, city, on, off);
        if (refused != null) {
            return refused;
        }
        if (type == null || !service.equals(type.service)) {
            return "请选择车型";
        }
        Orders.Order o = orders.place(req.user.number, service, System.currentTimeMillis());
        o.carType = carType;
        fill(o, req, on, off, city);
        o.fromName = req.p("pointOnStr");
        o.toName = req.p("pointOffStr");
        // The trip's length as the app's map planned it, when sent.
        if (number(req.p("distancePlan")) > 0) {
            orders.plan(o, number(req.p("distancePlan")));
        } else {
            orders.plan(o);
        }
        return "1";
    }

    /** Places an intercity seat order on a line at the line's current price. */
    private static String placeSeats(Orders orders, BackendServer.Request req) {
        double[] on = {number(req.p("reserveStartLat")), number(req.p("reserveStartLng"))};
        double[] off = {number(req.p("reserveEndLat")), number(req.p("reserveEndLng"))};
        Orders.City city = orders.cityAt(on[0], on[1]);
        String refused = refusal(orders, req, Orders.INTERCITY, city, on, off);
        if (refused != null) {
            return refused;
        }
        Orders.Line line = orders.line((int) number(req.p("lineId")));
        if (line == null || line.from != city || line.to != orders.cityAt(off[0], off[1])) {
            return "暂未开通该线路";
        }
        int seats = (int) number(req.p("siteNum"));
        int chosen = (int) number(req.p("chooseSiteNum"));
        boolean whole = "1".equals(req.p("isAll"));
        if (seats != 4 && seats != 6 || !whole && (chosen < 1 || chosen > seats)) {
            return "请选择座位";
        }
        String price = whole ? line.allPrice(seats) : line.singlePrice(seats);
        if (number(req.p("orderFee")) != Double.parseDouble(price)) {
            return "价格已更新，请重新选择座位";
        }
        Orders.Order o = orders.place(req.user.number, Orders.INTERCITY, System.currentTimeMillis());
        o.carType = "100";
        fill(o, req, on, off, city);
        o.fromName = req.p("reserveStartPoint");
        o.toName = req.p("reserveEndPoint");
        o.lineId = line.id;
        o.chooseSiteNum = whole ? seats : chosen;
        o.isAll = whole ? "1" : "0";
        o.orderFee = price;
        orders.plan(o);
        return "1";
    }

    /** Why an order cannot be placed, or null. */
    private static String refusal(Orders orders, BackendServer.Request req, String service, Orders.City city,
            double[] on, double[] off) {
        if (orders.open(req.user.number) != null) {
            return "您还有未完成的订单";
        }
        if (on == null || off == null) {
            return "请选择上下车地点";
        }
        if (city == null || !city.services.contains(service)) {
            return "当前城市暂未开通该服务";
        }
        if ("1".equals(req.p("useType")) && req.p("reservationTime").isEmpty()) {
            return "请选择预约时间";
        }
        return null;
    }

    private static void fill(Orders.Order o, BackendServer.Request req, double[] on, double[] off, Orders.City city) {
        o.fromLat = on[0];
        o.fromLng = on[1];
        o.toLat = off[0];
        o.toLng = off[1];
        o.linkName = req.p("linkName");
        o.linkNumber = req.p("linkNumber");
        o.useType = "1".equals(req.p("useType")) ? "1" : "0";
        o.reservationTime = req.p("reservationTime");
        o.cityCode = city.code;
    }

    /** "lat;lng", or null. */
    static double[] point(String s) {
        String[] parts = s.split(";");
        try {
            return parts.length == 2 ? new double[] {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static double number(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
