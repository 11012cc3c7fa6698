/*
 * Robolectric tests that drive the app's ordering and common-place screens end to end against the
 * stub backend, then check the orders and user records stored there. Each test logs in a fresh
 * phone number and opens screens through open or next, so @After can destroy them. settle watches
 * a counting thread pool, installed into the async HTTP client before every test, and idles the
 * main looper until no request or answer is left pending. closeScreens restores the time zone,
 * drops the shared dialog and cancels the user's open order, so the next test finds the car free.
 */
package com.lanvelin.reservecar;

import static com.lanvelin.reservecar.AppTestSupport.next;
import static com.lanvelin.reservecar.AppTestSupport.text;
import static com.lanvelin.reservecar.AppTestSupport.dialogView;
import static com.lanvelin.reservecar.AppTestSupport.find;
import static com.lanvelin.reservecar.AppTestSupport.visibleTexts;
import static com.lanvelin.reservecar.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.amap.api.services.core.PoiItem;
import com.lanvelin.reservecar.net.HttpHelper;
import com.lanvelin.reservecar.ui.BaseActivity;
import com.lanvelin.reservecar.ui.CommonPlaceActivity;
import com.lanvelin.reservecar.ui.LoginActivity;
import com.lanvelin.reservecar.ui.MainActivity;
import com.lanvelin.reservecar.ui.PlaceActivity;
import com.lanvelin.reservecar.ui.SelectContactsActivity;
import com.lanvelin.reservecar.ui.SettingActivity;
import com.lanvelin.reservecar.widget.AddressListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.backend.Orders;
import stubs.backend.State;

/** J4 ordering on the map screen (four services, rider, reservation, no car), J9 common places. */
@RunWith(RobolectricTestRunner.class)
public class OrderingTest {
    /**
     * Shared by every test in the JVM, so each login gets a number that no earlier test has
     * registered with the backend.
     */
    private static final AtomicInteger PHONES = new AtomicInteger();
    /** The device stands at 青泥洼桥 in Dalian, a place of the map stand-in's list. */
    private static final double LAT = 38.918860;
    private static final double LNG = 121.628190;

    /**
     * Wraps AppTestSupport.backend() anew on every call rather than caching it, so each read
     * reflects the backend's current state.
     */
    private static Orders orders() {
        return Orders.of(AppTestSupport.backend());
    }

    /**
     * Set only by login; it stays null in tests that never log in, and then closeScreens has no
     * order to cancel.
     */
    private String phone;

    private void login() {
        // The first call gives "13604110001": seven fixed digits plus a four-digit counter make an
        // 11-digit mobile number.
        phone = "1360411" + String.format("%04d", PHONES.incrementAndGet());
        AppTestSupport.login(phone);
    }


    /** Clicks the first shown view under root whose text is label. */
    /** Moves the default time zone so that the local time now is hour:minute, as the time dialog reads it. */
    private static void localTimeNow(int hour, int minute) {
        // Epoch milliseconds count from UTC midnight, so this is the current UTC time as minutes
        // into the day, in 0..1439.
        int utc = (int) (System.currentTimeMillis() / 60000 % (24 * 60));
        // The offset that turns UTC into the wanted time, kept in 0..1439 by adding a day before
        // the last modulo. Example: wanting 10:00 (600) at UTC 23:30 (1410) gives -810, then 630,
        // so +10:30.
        int offset = ((hour * 60 + minute - utc) % (24 * 60) + 24 * 60) % (24 * 60);
        // Offsets above twelve hours become the equivalent negative one (900 minutes becomes
        // -540), so the zone stays within ±12h. The change is JVM-wide until closeScreens restores
        // the zone.
        TimeZone.setDefault(new SimpleTimeZone((offset > 12 * 60 ? offset - 24 * 60 : offset) * 60000, "test"));
    }

    /**
     * Fails with the label as the message when no view shows that text, instead of throwing a
     * NullPointerException.
     */
    private static void click(View root, String label) {
        View v = find(root, label);
        assertNotNull(label, v);
        v.performClick();
    }



    /**
     * Polls until the shared dialog exists and one of its visible texts equals the message
     * exactly.
     */
    private static void waitForDialog(String message) {
        waitFor("the dialog " + message, () -> dialogView() != null && visibleTexts(dialogView()).contains(message));
    }

    /** Hands a finished screen's result back to the screen that asked for it. */
    private static void returnResult(Activity from, Activity to) {
        // The result is delivered against the very intent the receiving screen started for result,
        // so its request code matches. The receiving screen must have started a screen for result
        // beforehand.
        Intent request = shadowOf(to).getNextStartedActivityForResult().intent;
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    /** The async client's pool, counting the requests it runs. */
    private static final class CountingPool extends ThreadPoolExecutor {
        /**
         * Only ever grows; settle compares it before and after idling the looper to catch requests
         * that a handled answer has just started.
         */
        final AtomicInteger submitted = new AtomicInteger();
        /**
         * Incremented on submit and decremented when a task ends, so zero means no request is
         * executing.
         */
        final AtomicInteger running = new AtomicInteger();

        CountingPool() {
            // No core threads, an unbounded maximum and a SynchronousQueue: every task gets a
            // thread at once and none waits in a queue, so running counts only tasks that actually
            // run.
            super(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        }

        @Override
        public void execute(Runnable task) {
            submitted.incrementAndGet();
            // Counted before super.execute, so a task can never finish and decrement before it has
            // been counted.
            running.incrementAndGet();
            super.execute(task);
        }

        @Override
        protected void afterExecute(Runnable task, Throwable t) {
            running.decrementAndGet();
        }
    }

    /**
     * Waits until the app's async client has no request in flight and the screen has handled every
     * answer (an answer may ask again: the services of the city, then its car types).
     */
    private static void settle() {
        // The cast holds because countRequests installs a CountingPool before every test.
        CountingPool pool = (CountingPool) HttpHelper.getClient().getThreadPool();
        waitFor("the app's requests", () -> {
            // Snapshot taken before idling; any request that the answers submit during the idle
            // raises submitted above it.
            int before = pool.submitted.get();
            if (pool.running.get() != 0) {
                return false;
            }
            // Runs the answer handlers posted to the main thread. One may ask again, for example
            // the city's car types after its services.
            shadowOf(Looper.getMainLooper()).idle();
            // False when idling started new requests, so waitFor polls again until a pass with
            // nothing running and nothing new.
            return pool.submitted.get() == before;
        });
    }

    /**
     * Every screen opened through open, destroyed in order by closeScreens.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * JUnit creates a new instance for each test, so this captures the zone before the test, and
     * localTimeNow can change it freely.
     */
    private final TimeZone zone = TimeZone.getDefault();

    /** Builds and shows the screen an intent names, as the system does; @After closes it. */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup takes the activity through create, start and resume, as the system would on
        // launch.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        screens.add(c);
        return c.get();
    }

    /**
     * Inside this class, this member shadows the statically imported next, so every screen it
     * opens is also recorded for teardown. It peeks the started intent without consuming it.
     */
    private <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).peekNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return open(expected, intent);
    }

    @Before
    public void countRequests() {
        // The message dialog is static in BaseActivity: one left by an earlier test belongs to another window.
        BaseActivity.sharedDialog = null;
        // The client survives between tests, so the pool is swapped only once; settle compares
        // counts, so totals carried across tests do no harm.
        if (!(HttpHelper.getClient().getThreadPool() instanceof CountingPool)) {
            HttpHelper.getClient().setThreadPool(new CountingPool());
        }
    }

    @After
    public void closeScreens() {
        TimeZone.setDefault(zone);
        // Dismissed before the screens are destroyed, so no dialog stays attached to a dead
        // window.
        if (BaseActivity.sharedDialog != null && BaseActivity.sharedDialog.isShowing()) {
            BaseActivity.sharedDialog.dismiss();
        }
        BaseActivity.sharedDialog = null;
        // pause, stop and destroy in the order the lifecycle requires for a resumed activity.
        for (ActivityController<?> c : screens) {
            c.pause().stop().destroy();
        }
        // The user's trip is over: its car is free for the next test.
        Orders.Order open = phone == null ? null : orders().open(phone);
        if (open != null) {
            orders().cancel(open, System.currentTimeMillis());
        }
    }

    /** Located in Dalian (as the splash records it), the home screen's "now" or "later" opens ordering. */
    private MainActivity openOrdering(int buttonId) {
        // The location is set before the home screen opens, so the map centre and the pickup text
        // come from it.
        AppTestSupport.setDeviceLocation(LAT, LNG);
        AppContext app = AppTestSupport.app();
        // Name, province and code are stored together, as the splash would store them, because the
        // ordering screen reads the city from AppContext.
        app.setCity("大连市");
        app.setProvince("辽宁省");
        app.setCityCode("0411");
        WelcomeActivity home = open(WelcomeActivity.class, new Intent());
        home.findViewById(buttonId).performClick();
        MainActivity main = next(home, MainActivity.class);
        // The pickup text appears first, then settle waits for the services and car types that the
        // location triggers.
        waitFor("the pickup from the map centre", () -> text(main, R.id.choose_location_from_tx).length() > 0);
        settle();
        return main;
    }

    /**
     * Switching service fetches that service's data again, so settle follows the click.
     */
    private static void chooseService(MainActivity main, String name) {
        click(main.findViewById(R.id.ordertype_group), name);
        settle();
    }

    /** Opens the destination list, searches keyword and picks the first place found. */
    private static void chooseDestination(MainActivity main, String keyword) {
        // Tapping the destination row reveals the address list that holds the search field and
        // results.
        main.findViewById(R.id.choose_location_to_ll).performClick();
        AddressListView addresses = main.findViewById(R.id.main_addrlist_view);
        waitFor("the address list", () -> addresses.getVisibility() == View.VISIBLE);
        ((EditText) addresses.findViewById(R.id.address_searchkey_tx)).setText(keyword);
        ListView list = addresses.findViewById(R.id.address_lv);
        // The title check keeps a stale result list from an earlier search from being picked
        // before the new search answers.
        waitFor("places named " + keyword, () -> list.getAdapter() != null && list.getAdapter().getCount() > 0
                && ((PoiItem) list.getAdapter().getItem(0)).getTitle().contains(keyword));
        shadowOf(list).performItemClick(0);
    }

    private static void submit(MainActivity main) {
        // Waits for outstanding price and service requests first, so the submit does not race a
        // half-loaded screen.
        settle();
        main.findViewById(R.id.place_order_submit).performClick();
    }

    private static String waitForPrice(MainActivity main) {
        // Three conditions together: the order panel is shown, the price is no longer "0" and the
        // loading dialog is gone. For a taxi the field holds kilometres, not yuan.
        waitFor("the price", () -> main.findViewById(R.id.main_place_order_rl).getVisibility() == View.VISIBLE
                && !"0".equals(text(main, R.id.place_order_price)) && main.loadingDialog == null);
        return text(main, R.id.place_order_price);
    }

    /** The phone book of the device (Robolectric has none): one contact. */
    public static class PhoneBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor follows the caller's projection, so it fits any set of columns, and every
            // query returns the same one row whatever the uri or selection.
            MatrixCursor cursor = new MatrixCursor(projection);
            List<Object> row = new ArrayList<>();
            for (String column : projection) {
                // The phone number column gets the formatted number and sort_key a romanised key;
                // every other column gets the display name.
                row.add(column.equals(ContactsContract.CommonDataKinds.Phone.NUMBER) ? "+86 139 0411 8888"
                        : column.equals("sort_key") ? "zhang san" : "张三");
            }
            cursor.addRow(row);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void privateCarOfAChosenTypeWithAContactAsRiderIsPricedPlacedAndTaken() {
        // A comfort-type private car to the first airport found, with the phone book's contact as
        // rider, is checked on the backend: accepted, with a car, car type "20" and the shown
        // price as its estimate.
        login();
        // The provider must exist before the contacts screen queries it.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
        MainActivity main = openOrdering(R.id.welcome_now_btn);
        click(main.findViewById(R.id.choose_cartype_rg), "舒适型");
        chooseDestination(main, "机场");
        String price = waitForPrice(main);

        main.findViewById(R.id.place_order_rider_ll).performClick();
        SelectContactsActivity contacts = next(main, SelectContactsActivity.class);
        ListView list = contacts.findViewById(R.id.addresslist);
        // One row, the single contact PhoneBook returns.
        waitFor("the phone book", () -> list.getAdapter().getCount() == 1);
        shadowOf(list).performItemClick(0);
        returnResult(contacts, main);
        // The rider appears without the country code and spaces of "+86 139 0411 8888".
        assertEquals("13904118888", text(main, R.id.place_order_rider));

        submit(main);
        waitForDialog("下单成功请等待");
        Orders.Order order = orders().last(phone);
        assertEquals(Orders.ACCEPTED, order.status);
        assertEquals(Orders.CAR, order.service);
        assertEquals("20", order.carType);
        assertEquals(order.estimate, price);
        assertEquals("大连周水子国际机场", order.toName);
        assertEquals("13904118888", order.linkNumber);
        assertNotNull(order.car);
    }

    @Test
    public void designatedDriverOrderIsPricedPlacedAndTaken() {
        login();
        MainActivity main = openOrdering(R.id.welcome_now_btn);
        chooseService(main, "代驾");
        chooseDestination(main, "星海");
        String price = waitForPrice(main);

        submit(main);
        waitForDialog("下单成功请等待");
        Orders.Order order = orders().last(phone);
        assertEquals(Orders.DRIVING, order.service);
        assertEquals(Orders.ACCEPTED, order.status);
        assertEquals("DJ", order.car.type);
        assertEquals(orders().fare(orders().carType("DJ"), order.distancePlan, order.durationPlan), price);
    }

    @Test
    public void orderingLoggedOutAsksForLogin() {
        // No login, so phone stays null; the backend is still reached so the stub is in place
        // before the screens call it.
        AppTestSupport.backend();
        MainActivity main = openOrdering(R.id.welcome_now_btn);
        chooseDestination(main, "机场");
        waitForPrice(main);

        submit(main);
        waitForDialog("请先登录");
        click(dialogView(), "登录");
        // Choosing login in the dialog starts LoginActivity for a result.
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void reservedOrderCarriesTheChosenTime() {
        login();
        MainActivity main = openOrdering(R.id.welcome_later_btn);
        chooseDestination(main, "北站");
        waitForPrice(main);

        submit(main);
        assertEquals("请选择预约时间", ShadowToast.getTextOfLatestToast());
        localTimeNow(10, 0);
        main.findViewById(R.id.place_order_time_ll).performClick();
        click(dialogView(), "确定");
        submit(main);
        waitForDialog("已经下单成功");
        Orders.Order order = orders().last(phone);
        assertEquals("1", order.useType);
        assertTrue(order.reservationTime.matches(".+ \\d+:\\d+"));
        assertEquals("大连北站", order.toName);
    }

    @Test
    public void lateAtNightTodayOffersNoReservationTime() {
        login();
        MainActivity main = openOrdering(R.id.welcome_later_btn);
        chooseDestination(main, "北站");
        waitForPrice(main);

        // today has no hour left to book
        localTimeNow(23, 20);
        main.findViewById(R.id.place_order_time_ll).performClick();
        click(dialogView(), "确定");
        submit(main);
        assertEquals("请选择预约时间", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withNoFreeTaxiTheUserCancels() {
        login();
        List<Orders.Order> taken = new ArrayList<>();
        long now = System.currentTimeMillis();
        // Every taxi of Dalian is on another passenger's trip.
        for (Orders.Car car : orders().cars) {
            if ("110".equals(car.type) && car.order == null && "0411".equals(car.city.code)) {
                Orders.Order other = orders().place("other" + car.number, Orders.TAXI, now);
                other.carType = "110";
                other.fromLat = car.city.lat;
                other.fromLng = car.city.lng;
                orders().dispatch(other, now);
                taken.add(other);
            }
        }
        try {
            MainActivity main = openOrdering(R.id.welcome_now_btn);
            chooseService(main, "出租车");
            chooseDestination(main, "机场");
            String km = waitForPrice(main);
            // For a taxi the price field shows kilometres, marked by the gongli string, so km
            // holds a distance.
            assertEquals(main.getString(R.string.gongli), text(main, R.id.place_order_yuan_or_gongli));
            submit(main);
            waitForDialog("附近没有空车，是否等待空车？如不操作2分钟后自动取消。");
            click(dialogView(), "取消订单");
            // The backend status is polled because the cancellation request completes
            // asynchronously.
            waitFor("the cancellation", () -> Orders.CANCELLED.equals(orders().last(phone).status));
            assertEquals(Orders.TAXI, orders().last(phone).service);
            assertTrue(Double.parseDouble(km) > 0);
        } finally {
            for (Orders.Order other : taken) {
                orders().cancel(other, System.currentTimeMillis());
            }
        }
    }

    @Test
    public void intercitySeatsArePricedByLineAndSeatCount() {
        login();
        MainActivity main = openOrdering(R.id.welcome_now_btn);
        chooseService(main, "城际拼车");
        main.findViewById(R.id.choose_location_to_ll).performClick();
        AddressListView addresses = main.findViewById(R.id.main_addrlist_view);
        waitFor("the address list", () -> addresses.getVisibility() == View.VISIBLE);
        addresses.findViewById(R.id.address_city_ll).performClick();
        ListView cities = main.findViewById(R.id.city_lv);
        waitFor("the city list", () -> cities.getAdapter() != null && cities.getAdapter().getCount() > 0);
        // Clicks every entry whose cityName matches; the list holds maps, not strings.
        for (int i = 0; i < cities.getAdapter().getCount(); i++) {
            if ("沈阳市".equals(((Map<?, ?>) cities.getAdapter().getItem(i)).get("cityName"))) {
                shadowOf(cities).performItemClick(i);
            }
        }
        chooseDestination(main, "北站");
        String onePrice = waitForPrice(main);
        GridView seatCounts = main.findViewById(R.id.return_seat_count_grid);
        shadowOf(seatCounts).performItemClick(1);
        waitFor("the price of two seats", () -> !onePrice.equals(text(main, R.id.place_order_price)));

        submit(main);
        waitForDialog("已经下单成功");
        Orders.Order order = orders().last(phone);
        Orders.Line line = orders().line(orders().city("0411"), orders().city("024"));
        assertEquals(line.id, order.lineId);
        assertEquals(2, order.chooseSiteNum);
        assertEquals(line.singlePrice(4), order.orderFee);
        assertEquals(Double.parseDouble(line.singlePrice(4)) * 2, Double.parseDouble(text(main, R.id.place_order_price)),
                0.001);
    }

    @Test
    public void homePlaceChosenOnTheMapShowsOnReopening() {
        login();
        AppTestSupport.setDeviceLocation(LAT, LNG);
        SettingActivity settings = open(SettingActivity.class, new Intent());
        settings.findViewById(R.id.setting_common_place).performClick();
        CommonPlaceActivity places = next(settings, CommonPlaceActivity.class);
        places.findViewById(R.id.common_place_home_ico).performClick();
        PlaceActivity map = next(places, PlaceActivity.class);
        waitFor("the address at the map centre", () -> text(map, R.id.place_current_location).contains("中山路129号"));
        click(map.findViewById(R.id.welcome_hearder_div), "确定");
        returnResult(map, places);
        // login already stored the rider's places (""): wait for this save's answer to store the chosen one
        String home = shadowOf(map).getResultIntent().getStringExtra("name");
        waitFor("the saved place", () -> home.equals(AppTestSupport.app().getHomeAddressName()));

        // The same object is checked again after the company save, so the test relies on the
        // backend updating this record in place.
        State.User user = AppTestSupport.backend().state.users.get(phone);
        assertEquals(text(map, R.id.place_current_location), user.homeName);
        assertEquals("0411", user.homeCity);
        CommonPlaceActivity reopened = open(CommonPlaceActivity.class, new Intent());
        assertEquals(user.homeName, text(reopened, R.id.common_place_home));
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.common_place_home_cancel_ico).getVisibility());

        // a place picked from the list under the map keeps its city too
        reopened.findViewById(R.id.common_place_company_ico).performClick();
        PlaceActivity list = next(reopened, PlaceActivity.class);
        ListView nearby = list.findViewById(R.id.place_result_list);
        waitFor("the places nearby", () -> nearby.getCount() > 0);
        // Calls the list's click listener directly with a null view, since the rows need not have
        // been laid out.
        nearby.performItemClick(null, 0, 0);
        returnResult(list, reopened);
        String company = shadowOf(list).getResultIntent().getStringExtra("name");
        waitFor("the saved company", () -> company.equals(AppTestSupport.app().getCompanyAddressName()));
        assertEquals("0411", user.companyCity);
    }
}
