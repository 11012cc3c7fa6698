/*
 * Drives the order screens end to end against the shared backend. Each test logs in a fresh user,
 * builds the order's state directly on the server through Orders, and opens the screen that shows
 * it. order() advances an order through dispatch and, as asked, through trip start, arrival and
 * finish, all stamped with one time. open() and the waits follow the screen as it loads
 * asynchronously. The assertions compare what the screen shows with the server's Order and User
 * records, which the app's payment and cancel calls also change.
 */
package com.lanvelin.reservecar;

import static com.lanvelin.reservecar.AppTestSupport.next;
import static com.lanvelin.reservecar.AppTestSupport.text;
import static com.lanvelin.reservecar.AppTestSupport.waitForToast;
import static com.lanvelin.reservecar.AppTestSupport.clickDialog;
import static com.lanvelin.reservecar.AppTestSupport.dialogView;
import static com.lanvelin.reservecar.AppTestSupport.find;
import static com.lanvelin.reservecar.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanvelin.reservecar.ui.CouponsActivity;
import com.lanvelin.reservecar.ui.DrivingOrderActivity;
import com.lanvelin.reservecar.ui.EvaluateActivity;
import com.lanvelin.reservecar.ui.OrderActivity;
import com.lanvelin.reservecar.ui.OrdersActivity;
import com.lanvelin.reservecar.util.ImHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import stubs.backend.Orders;
import stubs.backend.State;

/** J5, J6, J7, J13: an order's details (a car's, a designated driver's), cancelling, paying (balance with a coupon, Alipay, WeChat), rating; my trips. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailsTest {
    /**
     * Numbers phones from 13700000001 upward, a prefix apart from ChatTest's, so each test's user
     * is new on the shared server.
     */
    private static final AtomicInteger PHONES = new AtomicInteger();

    private static State.User user() {
        return AppTestSupport.login("1370000" + String.format("%04d", PHONES.incrementAndGet()));
    }

    /** An order of the user from Dalian station to Laohutan, taken by a stand-in car; arrived or paid as asked. */
    private static Orders.Order order(State.User u, String service, String carType, String upTo) {
        // Any upTo other than ACCEPTED goes at least as far as arrival. For example, ARRIVED runs
        // startTrip and arrive, FINISHED adds finish, and ACCEPTED stops after dispatch.
        Orders orders = Orders.of(AppTestSupport.backend());
        long now = System.currentTimeMillis();
        // Every step uses the same now, so the trip takes no time on the server's clock.
        Orders.Order o = orders.place(u.number, service, now);
        o.carType = carType;
        o.fromLat = 38.920926;
        o.fromLng = 121.632103;
        o.toLat = 38.87135;
        o.toLng = 121.67852;
        o.fromName = "大连站";
        o.toName = "老虎滩海洋公园";
        o.linkName = "张三";
        o.cityCode = "0411";
        // Route and names are set before plan, which works on this order.
        orders.plan(o);
        // dispatch must find a free car, or the test fails here.
        assertTrue(orders.dispatch(o, now));
        if (!Orders.ACCEPTED.equals(upTo)) {
            orders.startTrip(o, now);
            orders.arrive(o, now);
        }
        if (Orders.FINISHED.equals(upTo)) {
            orders.finish(o, now);
        }
        return o;
    }

    private static ActivityController<OrderActivity> open(Orders.Order o, String title) {
        Intent intent = new Intent(AppTestSupport.app(), OrderActivity.class).putExtra("orderId", o.id);
        ActivityController<OrderActivity> c = Robolectric.buildActivity(OrderActivity.class, intent).setup();
        // The title shows which state the screen loaded. Waiting for the expected title means the
        // order's details have arrived.
        waitFor("the order titled " + title, () -> text(c.get(), R.id.main_head_center_title).equals(title));
        return c;
    }







    @Test
    public void acceptedOrderShowsDriverAndFareAndIsCancelled() {
        // Set before login, so the app's first fix is in Dalian. The next wait then expects the
        // app to have stored a CITYCODE.
        AppTestSupport.setDeviceLocation(38.920926, 121.632103); // the rider in Dalian
        State.User u = user();
        waitFor("the city code", () -> !new ImHelper(AppTestSupport.app()).getString("CITYCODE").isEmpty());
        Orders.Order o = order(u, Orders.CAR, "10", Orders.ACCEPTED);
        // Kept so the screen's own estimate can be compared with the server's forecast for the
        // same route.
        String forecast = o.estimate;
        o.estimate = ""; // the order holds no forecast: the screen estimates the fare over the route
        OrderActivity order = open(o, "等待司机").get();
        assertEquals(o.car.driver, text(order, R.id.driver_info_name));
        assertEquals(o.car.number, text(order, R.id.driver_info_number));
        // The price is computed asynchronously, so the test waits for it rather than asserting it
        // at once.
        waitFor("the route's estimate", () -> text(order, R.id.driver_info_order_price).equals(forecast));

        order.findViewById(R.id.driver_info_order_cancel).performClick();
        // Cancelling asks for confirmation first; the confirm label is clicked in that dialog.
        clickDialog("确定");
        waitFor("the cancelled order", () -> text(order, R.id.main_head_center_title).equals("取消订单"));
        assertEquals(View.VISIBLE, order.findViewById(R.id.order_cancel_dialog_rl).getVisibility());
        // The server's order changed status, not only the screen.
        assertEquals(Orders.CANCELLED, o.status);
    }

    private static void redeem(CouponsActivity mine, String code) {
        // The redeem button is found by its label within the list header.
        find(mine.findViewById(R.id.coupons_hearder_div), "兑换").performClick();
        // find with a null label returns the dialog's first EditText, which is the code field.
        waitFor("the code field", () -> find(dialogView(), null) != null);
        ((EditText) find(dialogView(), null)).setText(code);
        // Without this reset, a success toast left by an earlier redeem would satisfy the wait
        // below at once.
        ShadowToast.reset(); // this redeem's own answer
        clickDialog("确定");
        waitForToast("兑换成功");
    }

    @Test
    public void couponsBeyondTheFirstPageLoadFromTheListsFoot() {
        user();
        Intent wallet = new Intent(AppTestSupport.app(), CouponsActivity.class).putExtra("fromPage", "0");
        CouponsActivity mine = Robolectric.buildActivity(CouponsActivity.class, wallet).setup().get();
        ListView coupons = mine.findViewById(R.id.coupons_lv);
        String[] codes = {"xinren10", "zhuanche5", "daijia20", "chuzu3", "zhoumo8", "jiejia6", "jichang15", "yejian4",
                "tongqin2", "daijia10", "huigui12"};
        for (int i = 0; i < codes.length; i++) {
            redeem(mine, codes[i]);
            // The first page holds at most 10 coupons: after the 1st redeem 1 shows, and after
            // both the 10th and the 11th, 10 show.
            int firstPage = Math.min(i + 1, 10);
            waitFor("the list reloaded", () -> couponsShown(coupons) == firstPage);
        }
        // getView on the last position builds the footer row. Clicking it must load the next page,
        // bringing the eleventh coupon.
        coupons.getAdapter().getView(coupons.getAdapter().getCount() - 1, null, coupons).performClick();
        waitFor("the second page", () -> couponsShown(coupons) == 11);
    }

    private static int couponsShown(ListView list) {
        // Subtracting the header and footer rows leaves only coupon rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void arrivedOrderIsPaidFromTheBalanceLessARedeemedCoupon() {
        State.User u = user();
        // The balance is set directly on the server's user.
        u.balance = 100;
        Intent wallet = new Intent(AppTestSupport.app(), CouponsActivity.class).putExtra("fromPage", "0");
        CouponsActivity mine = Robolectric.buildActivity(CouponsActivity.class, wallet).setup().get();
        redeem(mine, "xinren10");
        ListView coupons = mine.findViewById(R.id.coupons_lv);
        // The adapter count includes the header and footer, so a count above 2 means the redeemed
        // coupon's row has loaded.
        waitFor("my coupon", () -> coupons.getAdapter().getCount() > 2);

        Orders.Order o = order(u, Orders.CAR, "10", Orders.ARRIVED);
        ActivityController<OrderActivity> c = open(o, "到达终点");
        OrderActivity order = c.get();
        assertEquals(View.VISIBLE, order.findViewById(R.id.pay_info_use_coupon).getVisibility());
        order.findViewById(R.id.pay_info_submit).performClick();
        clickDialog("使用");
        // Peeked before next() removes it; receiveResult below needs this exact intent to route
        // the picker's result back.
        Intent pick = shadowOf(order).peekNextStartedActivityForResult().intent;
        CouponsActivity picker = next(order, CouponsActivity.class);
        ListView list = picker.findViewById(R.id.coupons_lv);
        waitFor("usable coupons", () -> list.getAdapter().getCount() > 2);
        // Position 1 is the first coupon row after the header.
        shadowOf(list).performItemClick(1);
        // The picker's result code and intent are handed to the order screen explicitly, matched
        // to the intent peeked above.
        shadowOf(order).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("优惠券已省10元", text(order, R.id.pay_info_coupon_msg));

        order.findViewById(R.id.pay_info_submit).performClick();
        clickDialog("确定");
        waitFor("the paid order", () -> text(order, R.id.main_head_center_title).equals("行程结束"));
        // The saved 10 comes off the fare before it is debited: for example, an expense of 35
        // leaves 100 - (35 - 10) = 75.
        assertEquals(100 - (Double.parseDouble(o.expense) - 10), u.balance, 0.001);
    }

    @Test
    public void drivingOrderShowsTheDriverAndIsPaidFromTheBalance() {
        State.User u = user();
        u.balance = 500;
        Orders.Order o = order(u, Orders.DRIVING, "DJ", Orders.ACCEPTED);
        // Opened as MainActivity and the status pushes open it: the user's current designated-driver order.
        ActivityController<DrivingOrderActivity> c = Robolectric.buildActivity(DrivingOrderActivity.class).setup();
        DrivingOrderActivity order = c.get();
        waitFor("the coming driver", () -> text(order, R.id.main_head_center_title).equals("等待司机"));
        assertEquals(o.car.driver, text(order, R.id.driver_info_name));
        assertEquals(o.car.number, text(order, R.id.driver_info_number));
        // before the first location fix the city is unknown: no forecast, the screen's own formula prices the trip
        waitFor("the estimate", () -> !text(order, R.id.driver_info_order_price).equals(o.estimate));
        assertTrue(text(order, R.id.driver_info_order_price).matches("\\d+"));

        Orders orders = Orders.of(AppTestSupport.backend());
        orders.startTrip(o, System.currentTimeMillis());
        orders.arrive(o, System.currentTimeMillis());
        // The screen picks up the server-side status change when it resumes, so it is paused and
        // resumed.
        c.pause().resume();
        waitFor("the fare to pay", () -> text(order, R.id.main_head_center_title).equals("到达终点"));
        order.findViewById(R.id.pay_info_submit).performClick();
        clickDialog("确定");
        waitFor("the paid order", () -> text(order, R.id.main_head_center_title).equals("行程结束"));
        // No coupon is used here, so the whole expense is debited: for example, 500 - 42 = 458.
        assertEquals(500 - Double.parseDouble(o.expense), u.balance, 0.001);
        // Taken through stop and destroy so the screen's work ends inside this test.
        c.pause().stop().destroy();
    }

    @Test
    public void alipayOrWeChatLeavesTheOrderUnpaid() {
        State.User u = user();
        Orders.Order o = order(u, Orders.CAR, "10", Orders.ARRIVED);
        OrderActivity order = open(o, "到达终点").get();
        assertEquals(View.VISIBLE, order.findViewById(R.id.pay_info_paytype_rg).getVisibility());

        ((RadioButton) order.findViewById(R.id.pay_info_paytype_alipay)).setChecked(true);
        // Each payment method is chosen by its radio button before submit. Neither completes here;
        // each answers with its own toast.
        order.findViewById(R.id.pay_info_submit).performClick();
        waitForToast("支付失败");
        ((RadioButton) order.findViewById(R.id.pay_info_paytype_wx)).setChecked(true);
        order.findViewById(R.id.pay_info_submit).performClick();
        waitForToast("微信客户端未安装，请先安装微信");
        // The order stays arrived, and the balance, never set in this test, is still 0, so nothing
        // was debited.
        assertEquals(Orders.ARRIVED, o.status);
        assertEquals(0, u.balance, 0.001);
    }

    @Test
    public void ratingIsSavedAndShownReadOnly() {
        State.User u = user();
        Orders.Order o = order(u, Orders.TAXI, "110", Orders.FINISHED);
        Intent intent = new Intent(AppTestSupport.app(), OrderActivity.class).putExtra("orderId", o.id)
                .putExtra("userOrderType", "2");
        // The extra userOrderType 2 goes with this taxi order, the same value the trips list
        // passes when it opens a taxi row in the last test.
        ActivityController<OrderActivity> c = Robolectric.buildActivity(OrderActivity.class, intent).setup();
        OrderActivity order = c.get();
        waitFor("the finished trip", () -> text(order, R.id.main_head_center_title).equals("行程结束"));

        order.findViewById(R.id.driver_info_judgment).performClick();
        // On the rating screen, child index 3 of evaluate_star, the fourth star, is clicked before
        // the text is entered.
        EvaluateActivity rate = next(order, EvaluateActivity.class);
        ((ViewGroup) rate.findViewById(R.id.evaluate_star)).getChildAt(3).performClick();
        ((EditText) rate.findViewById(R.id.evaluate_content)).setText("司机很准时");
        rate.findViewById(R.id.evaluate_submit).performClick();
        waitForToast("评价成功");

        // Pausing and resuming reloads the order, which now carries the rating.
        c.pause().resume();
        waitFor("the rating", () -> text(order, R.id.driver_info_judgment_status).equals("已评价"));
        order.findViewById(R.id.driver_info_judgment).performClick();
        EvaluateActivity shown = next(order, EvaluateActivity.class);
        // Opened again, the rating is read-only: the submit button is gone and the saved text is
        // shown.
        assertEquals(View.GONE, shown.findViewById(R.id.evaluate_submit).getVisibility());
        assertEquals("司机很准时", text(shown, R.id.evaluate_content));
    }

    @Test
    public void myTripsListsTheUsersOrdersByTypeAndOpensOne() {
        State.User u = user();
        // Two finished car trips and one accepted taxi trip; the list opens on car trips.
        order(u, Orders.CAR, "10", Orders.FINISHED);
        order(u, Orders.CAR, "20", Orders.FINISHED);
        Orders.Order taxi = order(u, Orders.TAXI, "110", Orders.ACCEPTED);
        WelcomeActivity home = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        home.findViewById(R.id.welcome_orders_btn).performClick();
        OrdersActivity trips = next(home, OrdersActivity.class);
        ListView list = trips.findViewById(R.id.orders_lv);
        // The list's header and footer are rows too.
        waitFor("my car trips", () -> list.getAdapter().getCount() == 4);
        // The statistics count only the 2 car trips, not the taxi one.
        waitFor("the statistics", () -> text(trips, R.id.orders_order_times).equals("用车次数:2次"));

        trips.findViewById(R.id.orders_order_change3).performClick();
        // The third switch shows taxi trips: one row plus header and footer makes 3.
        waitFor("my taxi trips", () -> list.getAdapter().getCount() == 3);
        // Position 1 is the taxi row; its status must be the accepted order's label.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("等待司机", ((TextView) row.findViewById(R.id.item_orders_status)).getText().toString());
        shadowOf(list).performItemClick(1);
        OrderActivity order = next(trips, OrderActivity.class);
        waitFor("the taxi order", () -> text(order, R.id.driver_info_name).equals(taxi.car.driver));
        // The list passed userOrderType 2 for the taxi order it opened.
        assertEquals("2", order.getIntent().getStringExtra("userOrderType"));
    }
}
