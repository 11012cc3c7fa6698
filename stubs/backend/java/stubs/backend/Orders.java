/*
 * Part of the backend stand-in (stubs/): the ordering state - cities and the services open in each, car
 * types with their fare rules, intercity lines with seat prices, a fleet of stand-in cars (each with a
 * driver and a position that moves), and the orders with their life cycle. A waiting order is taken by the
 * nearest free car of its type when the app next asks for its status (dispatch); the car then drives to
 * the pickup and, once the trip starts, to the destination; the fare comes from the trip's distance and
 * time. OrderingApi serves the ordering screens from it; other areas (order details, pushes) use the same
 * methods through Orders.of(server).
 */
package stubs.backend;

import com.amap.api.services.core.PlaceList;
import com.amap.api.services.route.RouteSearch;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Moves each order through a fixed sequence of calls. place creates the order with an id counting
 * up from 20001. The caller then fills in the trip and calls plan. lastStatusCode dispatches the
 * order to a car. startTrip, which needs a dispatched car, then arrive and finish follow, or
 * cancel ends the order instead. Car positions are never stored: they are worked out from the
 * clock, around the base when free or along the current leg, so startLeg and release freeze the
 * position at that instant. Locks go order first, then car, and listeners are called while the
 * order is still locked.
 */
public final class Orders {
    /** Order status codes, as the order screens read orderStatusCode. */
    public static final String WAITING = "1";
    public static final String ACCEPTED = "2";
    public static final String IN_TRIP = "3";
    public static final String ARRIVED = "4";
    public static final String CANCELLED = "9";
    public static final String FINISHED = "10";

    /** Services (serviceId): private car, intercity seats, taxi, designated driver. */
    public static final String CAR = "1";
    public static final String INTERCITY = "2";
    public static final String TAXI = "3";
    public static final String DRIVING = "4";

    /** Cars within this many metres of a point are near it. */
    public static final double NEAR_RADIUS = 5000;
    /** A waiting order is taken by the nearest free car of its type within this many metres of the pickup. */
    public static final double DISPATCH_RADIUS = 10000;
    /** Cars of each type in each city where the type's service is open. */
    public static final int CARS_PER_TYPE = 10;
    /** A point within this many metres of a city's centre lies in that city. */
    public static final double CITY_RADIUS = 60000;

    public static final class City {
        public final String code;
        public final String name;
        public final String firstSpell;
        public final double lat;
        public final double lng;
        public final String plate;
        public final Set<String> services;

        City(String code, String name, String firstSpell, double lat, double lng, String plate,
                String... services) {
            this.code = code;
            this.name = name;
            this.firstSpell = firstSpell;
            this.lat = lat;
            this.lng = lng;
            this.plate = plate;
            this.services = new LinkedHashSet<>(Arrays.asList(services));
        }
    }

    /** A car type and its fare rule: start price covering startKm, then per km and per minute, at least minimum. */
    public static final class CarType {
        public final String id;
        public final String name;
        public final String service;
        public final double startAt;
        public final double startKm;
        public final double preKm;
        public final double preMin;
        public final double minimum;
        /** Waiting, per minute (designated driver). */
        public final double waitPrice;

        CarType(String id, String name, String service, double startAt, double startKm, double preKm, double preMin,
                double minimum, double waitPrice) {
            this.id = id;
            this.name = name;
            this.service = service;
            this.startAt = startAt;
            this.startKm = startKm;
            this.preKm = preKm;
            this.preMin = preMin;
            this.minimum = minimum;
            this.waitPrice = waitPrice;
        }
    }

    /** An intercity line; seat prices per car size (4 or 6 seats) follow its road distance. */
    public static final class Line {
        public final int id;
        public final City from;
        public final City to;

        Line(int id, City from, City to) {
            this.id = id;
            this.from = from;
            this.to = to;
        }

        public double roadKm() {
            return roadDistance(from.lat, from.lng, to.lat, to.lng) / 1000;
        }

        /** One seat of a car with seats seats (0.35 yuan/km in a 4-seat car, 0.3 in a 6-seat one). */
        public String singlePrice(int seats) {
            return money(roadKm() * (seats == 4 ? 0.35 : 0.3));
        }

        /** The whole car: every seat at 90%. */
        public String allPrice(int seats) {
            return money(Double.parseDouble(singlePrice(seats)) * seats * 0.9);
        }
    }

    /** A stand-in car and its driver. Free cars drift around their base; a taken car drives its order. */
    public static final class Car {
        public final String number;
        public final String type;
        public final City city;
        public final String driver;
        public final String phone;
        public final String employeeId;
        private double baseLat;
        private double baseLng;
        private final double phase;
        /** The order it serves, or null when free. */
        public volatile Order order;
        private double legFromLat;
        private double legFromLng;
        private long legStart;

        Car(String number, String type, City city, String driver, String phone, String employeeId, double lat,
                double lng, double phase) {
            this.number = number;
            this.type = type;
            this.city = city;
            this.driver = driver;
            this.phone = phone;
            this.employeeId = employeeId;
            this.baseLat = lat;
            this.baseLng = lng;
            this.phase = phase;
        }
    }

    /** A free car near a point: where it is now and how far from the point (metres). */
    public static final class NearCar {
        public final Car car;
        public final double[] at;
        public final double distance;

        NearCar(Car car, double[] at, double distance) {
            this.car = car;
            this.at = at;
            this.distance = distance;
        }
    }

    public static final class Order {
        public final String id;
        public final String userNumber;
        public final String service;
        public final long createdAt;
        public String carType = "";
        public double fromLat;
        public double fromLng;
        public double toLat;
        public double toLng;
        public String fromName = "";
        public String toName = "";
        public String linkName = "";
        public String linkNumber = "";
        /** "0" now, "1" reserved for reservationTime. */
        public String useType = "0";
        public String reservationTime = "";
        public String cityCode = "";
        /** The planned trip: metres, seconds, and the fare forecast for it. */
        public double distancePlan;
        public long durationPlan;
        public String estimate = "";
        /** Intercity: line, seats taken, whole car ("1") or per seat ("0"), fee per seat or car. */
        public int lineId;
        public int chooseSiteNum;
        public String isAll = "";
        public String orderFee = "";
        public volatile String status = WAITING;
        /** Set when a dispatch found no free car; the user then waits (userWaits) or cancels. */
        public volatile boolean noCar;
        public volatile boolean userWaits;
        public volatile Car car;
        public long startedAt;
        /** The trip driven: kilometres, seconds, fare. */
        public double mileage;
        public long tripSeconds;
        public String expense = "";
        /** Room for what other areas keep with an order (payments, ratings). */
        public final Map<String, Object> extra = new ConcurrentHashMap<>();

        Order(String id, String userNumber, String service, long createdAt) {
            this.id = id;
            this.userNumber = userNumber;
            this.service = service;
            this.createdAt = createdAt;
        }

        /** Not yet finished or cancelled. */
        public boolean isOpen() {
            return !FINISHED.equals(status) && !CANCELLED.equals(status);
        }
    }

    /** Told of every status change (pushes listen here). */
    public interface Listener {
        void statusChanged(Order order);
    }

    public final List<City> cities = new ArrayList<>();
    public final List<CarType> carTypes = new ArrayList<>();
    public final List<Line> lines = new ArrayList<>();
    public final List<Car> cars = new ArrayList<>();
    public final List<Order> orders = new CopyOnWriteArrayList<>();
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final AtomicInteger ids = new AtomicInteger(20000);

    Orders() {
        cities.add(new City("0411", "大连市", "D", 38.914003, 121.614682, "辽B", CAR, INTERCITY, TAXI, DRIVING));
        cities.add(new City("024", "沈阳市", "S", 41.805699, 123.431472, "辽A", CAR, INTERCITY, TAXI, DRIVING));
        cities.add(new City("010", "北京市", "B", 39.904989, 116.405285, "京A", CAR, TAXI));
        cities.add(new City("027", "武汉市", "W", 30.592850, 114.305390, "鄂A", CAR, TAXI, DRIVING));
        carTypes.add(new CarType("10", "经济型", CAR, 10, 3, 2.0, 0.4, 10, 0));
        carTypes.add(new CarType("20", "舒适型", CAR, 13, 3, 2.6, 0.5, 13, 0));
        carTypes.add(new CarType("30", "商务型", CAR, 18, 3, 3.2, 0.6, 18, 0));
        carTypes.add(new CarType("70", "豪华型", CAR, 25, 3, 4.5, 0.8, 25, 0));
        carTypes.add(new CarType("110", "出租车", TAXI, 8, 3, 1.9, 0.35, 8, 0));
        carTypes.add(new CarType("DJ", "代驾", DRIVING, 39, 10, 3.0, 0, 39, 1.0));
        carTypes.add(new CarType("100", "城际拼车", INTERCITY, 0, 0, 0, 0, 0, 0));
        lines.add(new Line(1, cities.get(0), cities.get(1)));
        lines.add(new Line(2, cities.get(1), cities.get(0)));
        String[] drivers = {"王师傅", "李师傅", "张师傅", "刘师傅", "陈师傅", "杨师傅"};
        int n = 0;
        for (City city : cities) {
            for (CarType type : carTypes) {
                if (!city.services.contains(type.service)) {
                    continue;
                }
                for (int i = 0; i < CARS_PER_TYPE; i++, n++) {
                    // Spread around the city centre: 0.4 to 3.1 km out, at angles that do not repeat.
                    double radius = 400 + 300 * i;
                    double angle = Math.toRadians(n * 137.5);
                    double lat = city.lat + radius * Math.cos(angle) / 111320.0;
                    double lng = city.lng + radius * Math.sin(angle) / (111320.0 * Math.cos(Math.toRadians(city.lat)));
                    cars.add(new Car(city.plate + String.format("·%c%04d", (char) ('A' + carTypes.indexOf(type)), 1000 + n),
                            type.id, city, drivers[n % drivers.length], String.format("1390411%04d", n),
                            String.valueOf(500 + n), lat, lng, n));
                }
            }
        }
    }

    /** The ordering state of a backend stand-in. */
    public static Orders of(BackendServer server) {
        return server.area(Orders.class, Orders::new);
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    private void setStatus(Order order, String status) {
        order.status = status;
        for (Listener l : listeners) {
            l.statusChanged(order);
        }
    }

    // ---- places and prices

    /** Great-circle distance in metres (the map stand-in's, so prices and the app's route agree). */
    public static double distance(double lat1, double lng1, double lat2, double lng2) {
        return PlaceList.distance(lat1, lng1, lat2, lng2);
    }

    /** Metres by road, rounded to the metre, as the map stand-in plans routes. */
    public static double roadDistance(double lat1, double lng1, double lat2, double lng2) {
        return RouteSearch.roadMetres(lat1, lng1, lat2, lng2);
    }

    /** Seconds to drive metres. */
    public static long driveSeconds(double metres) {
        return RouteSearch.driveSeconds(metres);
    }

    static String money(double yuan) {
        return new BigDecimal(yuan).setScale(1, RoundingMode.HALF_UP).toPlainString();
    }

    public City city(String code) {
        for (City c : cities) {
            if (c.code.equals(code)) {
                return c;
            }
        }
        return null;
    }

    /** The city of that name, with or without its suffix. */
    public City cityByName(String name) {
        for (City c : cities) {
            if (name != null && !name.isEmpty() && c.name.startsWith(name)) {
                return c;
            }
        }
        return null;
    }

    /** The city a point lies in, or null. */
    public City cityAt(double lat, double lng) {
        City best = null;
        for (City c : cities) {
            double d = distance(lat, lng, c.lat, c.lng);
            if (d <= CITY_RADIUS && (best == null || d < distance(lat, lng, best.lat, best.lng))) {
                best = c;
            }
        }
        return best;
    }

    public CarType carType(String id) {
        for (CarType t : carTypes) {
            if (t.id.equals(id)) {
                return t;
            }
        }
        return null;
    }

    /** The fare for metres driven in seconds under the type's rule, in yuan with one decimal. */
    public String fare(CarType type, double metres, long seconds) {
        double km = metres / 1000;
        double total = type.startAt + Math.max(0, km - type.startKm) * type.preKm + seconds / 60.0 * type.preMin;
        return money(Math.max(type.minimum, total));
    }

    /** An intercity order's fee: the car's, or each seat's times the seats taken. */
    static String seatFee(Order o) {
        double fee = Double.parseDouble(o.orderFee.isEmpty() ? "0" : o.orderFee);
        return money("1".equals(o.isAll) ? fee : fee * o.chooseSiteNum);
    }

    public Line line(City from, City to) {
        for (Line l : lines) {
            if (l.from == from && l.to == to) {
                return l;
            }
        }
        return null;
    }

    public Line line(int id) {
        for (Line l : lines) {
            if (l.id == id) {
                return l;
            }
        }
        return null;
    }

    // ---- cars

    /** Where the car is at now (ms): drifting around its base when free, else driving its order's leg. */
    public double[] position(Car car, long now) {
        synchronized (car) {
            Order o = car.order;
            if (o == null) {
                // A circle of 150 m around the base, once in ten minutes.
                double angle = 2 * Math.PI * (now / 600000.0) + car.phase;
                return new double[] {car.baseLat + 150 * Math.sin(angle) / 111320.0,
                        car.baseLng + 150 * Math.cos(angle) / (111320.0 * Math.cos(Math.toRadians(car.baseLat)))};
            }
            boolean toDestination = IN_TRIP.equals(o.status) || ARRIVED.equals(o.status) || FINISHED.equals(o.status);
            double lat = toDestination ? o.toLat : o.fromLat;
            double lng = toDestination ? o.toLng : o.fromLng;
            double leg = roadDistance(car.legFromLat, car.legFromLng, lat, lng);
            double done = leg == 0 ? 1 : Math.min(1, (now - car.legStart) / 1000.0 * RouteSearch.CITY_SPEED / leg);
            return new double[] {car.legFromLat + (lat - car.legFromLat) * done,
                    car.legFromLng + (lng - car.legFromLng) * done};
        }
    }

    private void startLeg(Car car, long now) {
        synchronized (car) {
            double[] at = position(car, now);
            car.legFromLat = at[0];
            car.legFromLng = at[1];
            car.legStart = now;
        }
    }

    private void release(Car car, long now) {
        synchronized (car) {
            double[] at = position(car, now);
            car.baseLat = at[0];
            car.baseLng = at[1];
            car.order = null;
        }
    }

    /** Free cars of the type within radius metres of the point, nearest first. */
    public List<NearCar> freeCarsNear(String type, double lat, double lng, double radius, long now) {
        List<NearCar> near = new ArrayList<>();
        for (Car c : cars) {
            if (c.order == null && c.type.equals(type)) {
                double[] at = position(c, now);
                double d = distance(lat, lng, at[0], at[1]);
                if (d <= radius) {
                    near.add(new NearCar(c, at, d));
                }
            }
        }
        near.sort(Comparator.comparingDouble(n -> n.distance));
        return near;
    }

    // ---- orders

    /** A new waiting order of the user; the caller fills in its trip. */
    public Order place(String userNumber, String service, long now) {
        Order o = new Order(String.valueOf(ids.incrementAndGet()), userNumber, service, now);
        orders.add(o);
        return o;
    }

    /** Plans the order's trip from its two points: road distance, time and the fare forecast. */
    public void plan(Order o) {
        plan(o, roadDistance(o.fromLat, o.fromLng, o.toLat, o.toLng));
    }

    /** Plans the order's trip over metres: time and the fare forecast. */
    public void plan(Order o, double metres) {
        o.distancePlan = metres;
        o.durationPlan = driveSeconds(metres);
        CarType type = carType(o.carType);
        if (type != null && !INTERCITY.equals(o.service)) {
            o.estimate = fare(type, o.distancePlan, o.durationPlan);
        }
    }

    public Order order(String id) {
        for (Order o : orders) {
            if (o.id.equals(id)) {
                return o;
            }
        }
        return null;
    }

    /** The user's latest order, or null. */
    public Order last(String userNumber) {
        return last(userNumber, null);
    }

    /** The user's latest order of the service (any when null), or null. */
    public Order last(String userNumber, String service) {
        Order last = null;
        for (Order o : orders) {
            if (o.userNumber.equals(userNumber) && (service == null || o.service.equals(service))) {
                last = o;
            }
        }
        return last;
    }

    /** The user's orders of the service, newest first. */
    public List<Order> ordersOf(String userNumber, String service) {
        List<Order> list = new ArrayList<>();
        for (Order o : orders) {
            if (o.userNumber.equals(userNumber) && o.service.equals(service)) {
                list.add(o);
            }
        }
        Collections.reverse(list);
        return list;
    }

    /** The user's latest order that is still open, or null. */
    public Order open(String userNumber) {
        Order o = last(userNumber);
        return o != null && o.isOpen() ? o : null;
    }

    /**
     * A waiting order is taken by the nearest free car of its type near the pickup; true when taken.
     * Without one the order stays waiting, marked noCar.
     */
    public boolean dispatch(Order o, long now) {
        synchronized (o) {
            if (!WAITING.equals(o.status)) {
                return o.car != null;
            }
            for (NearCar near : freeCarsNear(o.carType, o.fromLat, o.fromLng, DISPATCH_RADIUS, now)) {
                Car c = near.car;
                synchronized (c) {
                    if (c.order != null) {
                        continue;
                    }
                    startLeg(c, now);
                    c.order = o;
                }
                o.car = c;
                o.noCar = false;
                setStatus(o, ACCEPTED);
                return true;
            }
            o.noCar = true;
            return false;
        }
    }

    /** The user waits on after no car was found: the next status request dispatches again. */
    public void keepWaiting(Order o) {
        o.noCar = false;
        o.userWaits = true;
    }

    public void cancel(Order o, long now) {
        synchronized (o) {
            if (o.car != null) {
                release(o.car, now);
            }
            setStatus(o, CANCELLED);
        }
    }

    /** The passenger is on board: the car drives to the destination. */
    public void startTrip(Order o, long now) {
        synchronized (o) {
            o.startedAt = now;
            setStatus(o, IN_TRIP);
            startLeg(o.car, now);
        }
    }

    /** At the destination: the fare of the trip driven (by road from pickup, in the time taken) is due. */
    public void arrive(Order o, long now) {
        synchronized (o) {
            double metres = roadDistance(o.fromLat, o.fromLng, o.toLat, o.toLng);
            o.mileage = metres / 1000;
            o.tripSeconds = Math.max(driveSeconds(metres), (now - o.startedAt) / 1000);
            if (INTERCITY.equals(o.service)) {
                o.expense = seatFee(o);
            } else {
                o.expense = fare(carType(o.carType), metres, o.tripSeconds);
            }
            setStatus(o, ARRIVED);
        }
    }

    /** Paid: the car is free again. */
    public void finish(Order o, long now) {
        synchronized (o) {
            if (o.car != null) {
                release(o.car, now);
            }
            setStatus(o, FINISHED);
        }
    }

    /**
     * The code the ordering screen's status request gets for the user's latest order of the service: "0"
     * logged out, "500" no order, "503" the latest order is of another service, "2" taken (a waiting order
     * is dispatched now), "3" no free car (wait or cancel), "1" no free car yet for a user who waits on,
     * "8" under way, "9" over.
     */
    public String lastStatusCode(String userNumber, String service, long now) {
        if (userNumber == null) {
            return "0";
        }
        Order o = last(userNumber);
        if (o == null) {
            return "500";
        }
        if (!o.service.equals(service)) {
            return "503";
        }
        if (WAITING.equals(o.status)) {
            if (o.noCar && !o.userWaits) {
                return "3";
            }
            return dispatch(o, now) ? "2" : o.userWaits ? "1" : "3";
        }
        if (ACCEPTED.equals(o.status)) {
            return "2";
        }
        return o.isOpen() ? "8" : "9";
    }
}
