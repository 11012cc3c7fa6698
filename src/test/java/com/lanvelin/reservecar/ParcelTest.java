/*
 * Robolectric tests of the parcel flow against the stub backend: a form priced by weight, orders
 * placed and listed among my parcels, refused receiver numbers, cancelling, paying from the
 * balance and rating. user logs in a fresh number in Dalian and waits for the stored city code
 * that the receiver picker needs. Results between screens are handed back by hand with
 * receiveResult, and revisitUntil pauses and resumes the order screen so it reloads the order
 * until the backend reports the wanted state. Screens here are built directly and never torn down.
 */
package com.lanvelin.reservecar;

import static com.lanvelin.reservecar.AppTestSupport.next;
import static com.lanvelin.reservecar.AppTestSupport.text;
import static com.lanvelin.reservecar.AppTestSupport.type;
import static com.lanvelin.reservecar.AppTestSupport.waitForToast;
import static com.lanvelin.reservecar.AppTestSupport.clickDialog;
import static com.lanvelin.reservecar.AppTestSupport.dialogView;
import static com.lanvelin.reservecar.AppTestSupport.find;
import static com.lanvelin.reservecar.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvelin.reservecar.ui.ExpressActivity;
import com.lanvelin.reservecar.ui.ExpressInfoActivity;
import com.lanvelin.reservecar.ui.ItemsFromActivity;
import com.lanvelin.reservecar.ui.ItemsToActivity;
import com.lanvelin.reservecar.ui.PostEvaluateActivity;
import com.lanvelin.reservecar.ui.PostOrderActivity;
import com.lanvelin.reservecar.ui.PostOrdersActivity;
import com.lanvelin.reservecar.util.ImHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicInteger;

import stubs.backend.State;

/** J8 parcels: the form and its price, placing the order, my parcels, paying, cancelling and rating. */
@RunWith(RobolectricTestRunner.class)
public class ParcelTest {
    /**
     * Gives each test's user its own number, starting at "13600000001".
     */
    private static final AtomicInteger PHONES = new AtomicInteger();

    /** A fresh user logged in through the login screen, with the device in Dalian (the receiver picker's city). */
    private static State.User user() {
        AppTestSupport.setDeviceLocation(38.9209, 121.6321);
        State.User u = AppTestSupport.login("1360000" + String.format("%04d", PHONES.incrementAndGet()));
        // The receiver picker works in the stored city, so the test waits until login has written
        // a non-empty CITYCODE.
        waitFor("the city code", () -> !new ImHelper(AppTestSupport.app()).getString("CITYCODE").isEmpty());
        return u;
    }








    /** Picks a place in the sender or receiver picker the way a user does and hands its result back. */
    private static void pickPlace(ExpressActivity form, int field, Class<? extends Activity> picker, String place) {
        form.findViewById(field).performClick();
        // Read before the picker is built, so the result can later be delivered against the
        // request that started it.
        Intent started = shadowOf(form).peekNextStartedActivityForResult().intent;
        Activity p = next(form, picker);
        type(p, R.id.items_from_address, place);
        ListView results = p.findViewById(R.id.items_from_result_list);
        waitFor("places like " + place, () -> results.getAdapter().getCount() > 0);
        shadowOf(results).performItemClick(0);
        // This detail follows the place's name, as in "大连站 3-201" shown in my parcels.
        type(p, R.id.items_from_address_info, "3-201");
        find(p.findViewById(R.id.items_hearder_div), "确定").performClick();
        // Confirming must finish the picker; only then are its result code and intent final.
        assertTrue(p.isFinishing());
        shadowOf(form).receiveResult(started, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
    }

    /** The next screen, with the price the form gets for weight kg. */
    private static ExpressInfoActivity priced(ExpressActivity form, String weight) {
        // Each call opens a new info screen holding the form's price for that weight; the other
        // fields stay as filled.
        type(form, R.id.express_weight_edit, weight);
        form.findViewById(R.id.express_price_but).performClick();
        return next(form, ExpressInfoActivity.class);
    }

    private static double yuan(ExpressInfoActivity info) {
        // The shown price carries a trailing 元, so "16.5元" reads as 16.5.
        return Double.parseDouble(text(info, R.id.express_info_price).replace("元", ""));
    }

    @Test
    public void filledFormIsPricedByWeightAndPlacedAmongMyParcels() {
        user();
        WelcomeActivity home = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        home.findViewById(R.id.welcome_express_btn).performClick();
        ExpressActivity form = next(home, ExpressActivity.class);
        waitFor("the delivery modes", () -> text(form, R.id.express_sendtype_text).length() > 0);
        pickPlace(form, R.id.express_from_text, ItemsFromActivity.class, "大连站");
        pickPlace(form, R.id.express_to_text, ItemsToActivity.class, "老虎滩海洋公园");
        form.findViewById(R.id.express_type_div).performClick();
        waitFor("the item types", () -> dialogView() != null);
        // Picks the second item type in the dialog's list.
        shadowOf((ListView) dialogView().findViewById(R.id.dialog_list_listview)).performItemClick(1);
        type(form, R.id.express_name_edit, "蛋糕");
        type(form, R.id.express_price_edit, "100");

        // Only the weight differs: 2 kg is under the 5 kg allowance while 12 kg is 7 kg over it,
        // so at 1 yuan per kg the heavier parcel costs 7 more.
        double light = yuan(priced(form, "2"));
        ExpressInfoActivity info = priced(form, "12");
        // 普通配送: 10 yuan, then 2 per km beyond 3 km and 1 per kg beyond 5 kg, plus 1% of the value.
        assertEquals(light + 7, yuan(info), 0.001);

        type(info, R.id.express_info_from_name, "张三");
        type(info, R.id.express_info_from_number, "13600001111");
        type(info, R.id.express_info_to_name, "李四");
        type(info, R.id.express_info_to_number, "13600002222");
        info.findViewById(R.id.express_send_but).performClick();
        clickDialog("确定");
        waitForToast("下单成功");

        home.findViewById(R.id.welcome_post_orders_btn).performClick();
        PostOrdersActivity mine = next(home, PostOrdersActivity.class);
        ListView list = mine.findViewById(R.id.postorders_lv);
        // Waits for more than two rows, then reads row 1 as the new parcel.
        waitFor("my parcels", () -> list.getAdapter().getCount() > 2);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("大连站 3-201", ((TextView) row.findViewById(R.id.item_orders_start)).getText().toString());
        assertEquals("正在分派", ((TextView) row.findViewById(R.id.item_orders_status)).getText().toString());
    }

    /** The order screen for a parcel, as the form starts it, with the sender filled in. */
    private static ExpressInfoActivity infoScreen() {
        // Starts the info screen with the extras the form would pass, skipping the form and
        // pickers; the receiver's number is left for the caller.
        Intent intent = new Intent(AppTestSupport.app(), ExpressInfoActivity.class);
        String[][] extras = {{"time", "约70分钟送达"}, {"price", "16.5"}, {"from", "大连站 1-1"},
            {"fromPoint", "38.920926;121.632103"}, {"to", "老虎滩海洋公园 2-2"}, {"toPoint", "38.87135;121.67852"},
            {"pickTime", "0"}, {"itemsType", "其他"}, {"itemsName", "书"}, {"away", "6"}, {"weight", "3"},
            {"value", "50"}, {"postMode", "1"}, {"adCode", "210202"}};
        for (String[] e : extras) {
            intent.putExtra(e[0], e[1]);
        }
        ExpressInfoActivity info = Robolectric.buildActivity(ExpressInfoActivity.class, intent).setup().get();
        type(info, R.id.express_info_from_name, "张三");
        type(info, R.id.express_info_from_number, "13600001111");
        type(info, R.id.express_info_to_name, "李四");
        return info;
    }

    private static long ordersPlaced() {
        // Counts makeOrder requests in the backend's log, so a before and after comparison shows
        // whether an order was sent.
        return AppTestSupport.backend().log.stream().filter(p -> p.endsWith("post/makeOrder")).count();
    }

    @Test
    public void emptyOrMalformedReceiverPhoneIsRefused() {
        user();
        long placed = ordersPlaced();
        // Empty, starting with 2 instead of 1, and ten digits: each must be refused before any
        // confirmation.
        for (String phone : new String[] {"", "23600002222", "1360000222"}) {
            ExpressInfoActivity info = infoScreen();
            type(info, R.id.express_info_to_number, phone);
            Dialog before = ShadowDialog.getLatestDialog();
            info.findViewById(R.id.express_send_but).performClick();
            assertEquals("请输入正确的收货人手机号码", ShadowToast.getTextOfLatestToast());
            // The latest dialog stays the same object, so no confirmation dialog was opened.
            assertSame("no confirmation asked", before, ShadowDialog.getLatestDialog());
        }
        assertEquals(placed, ordersPlaced());
    }

    /** Places a parcel and opens it from my parcels. */
    private static ActivityController<PostOrderActivity> placeAndOpen() {
        ExpressInfoActivity info = infoScreen();
        type(info, R.id.express_info_to_number, "13600002222");
        info.findViewById(R.id.express_send_but).performClick();
        clickDialog("确定");
        waitForToast("下单成功");
        PostOrdersActivity mine = Robolectric.buildActivity(PostOrdersActivity.class).setup().get();
        ListView list = mine.findViewById(R.id.postorders_lv);
        waitFor("my parcels", () -> list.getAdapter().getCount() > 2);
        // Row 1 is the parcel just placed; the click only records a started intent, which is then
        // built by hand.
        shadowOf(list).performItemClick(1);
        Intent open = shadowOf(mine).getNextStartedActivity();
        ActivityController<PostOrderActivity> c = Robolectric.buildActivity(PostOrderActivity.class, open).setup();
        // The sender text from infoScreen shows that the order screen has loaded this parcel.
        waitFor("the parcel", () -> text(c.get(), R.id.choose_location_from_tx).equals("大连站 1-1"));
        return c;
    }

    /** Leaves the order screen and comes back to it (it reloads the order) until its title is title. */
    private static void revisitUntil(ActivityController<PostOrderActivity> c, String title) {
        PostOrderActivity order = c.get();
        waitFor("the parcel", () -> order.loadingDialog == null);
        // At most six reloads, each waiting for the loading dialog to close; if the title never
        // matches, the assertion below fails.
        for (int i = 0; i < 6 && !text(order, R.id.main_head_center_title).equals(title); i++) {
            c.pause().resume();
            waitFor("the parcel reloaded", () -> order.loadingDialog == null);
        }
        assertEquals(title, text(order, R.id.main_head_center_title));
    }

    @Test
    public void parcelIsCancelledBeforePickup() {
        user();
        ActivityController<PostOrderActivity> c = placeAndOpen();
        PostOrderActivity order = c.get();
        // A parcel still being dispatched can be cancelled; afterwards the title reads cancelled
        // and the cancel panel is shown.
        assertEquals("正在分派", text(order, R.id.main_head_center_title));

        order.findViewById(R.id.driver_info_order_cancel).performClick();
        clickDialog("确定");
        waitForToast("取消成功");
        waitFor("the cancelled parcel", () -> text(order, R.id.main_head_center_title).equals("取消订单"));
        assertEquals(View.VISIBLE, order.findViewById(R.id.post_order_cancel_dialog_rl).getVisibility());
    }

    @Test
    public void deliveredParcelIsPaidFromTheBalanceAndRated() {
        State.User u = user();
        // Set on the backend's user object before paying; the payment is later checked on the same
        // object.
        u.balance = 100;
        ActivityController<PostOrderActivity> c = placeAndOpen();
        PostOrderActivity order = c.get();
        // Reloaded until the parcel is picked up, the state in which the pay button is used.
        revisitUntil(c, "已取件");
        // the courier, hidden while the parcel was being dispatched, shows once it is taken
        assertEquals(View.VISIBLE, order.findViewById(R.id.driver_info_all).getVisibility());
        order.findViewById(R.id.driver_info_order_paysubmit).performClick();
        waitForToast("支付成功");
        // The pay button is hidden once the backend has taken the payment. The 3 kg stay under the
        // 5 kg allowance, so weight adds nothing to the fare.
        waitFor("the paid parcel", () -> order.findViewById(R.id.driver_info_order_paysubmit).getVisibility() == View.GONE);
        // 6 km, 3 kg, worth 50: 10 + 2 * 3 + 0.5.
        assertEquals(100 - 16.5, u.balance, 0.001);
        revisitUntil(c, "订单完成");

        order.findViewById(R.id.driver_info_judgment).performClick();
        PostEvaluateActivity rate = next(order, PostEvaluateActivity.class);
        ((ViewGroup) rate.findViewById(R.id.evaluate_star)).getChildAt(3).performClick();
        type(rate, R.id.evaluate_content, "准时送达");
        rate.findViewById(R.id.evaluate_submit).performClick();
        waitForToast("评价成功");

        // Resuming reloads the order, which now reports the rating.
        c.pause().resume();
        waitFor("the rating", () -> text(order, R.id.driver_info_judgment_status).equals("已评价"));
        order.findViewById(R.id.driver_info_judgment).performClick();
        PostEvaluateActivity shown = next(order, PostEvaluateActivity.class);
        // Reopening a rated parcel shows the rating read-only: no submit button, and the saved
        // text.
        assertEquals(View.GONE, shown.findViewById(R.id.evaluate_submit).getVisibility());
        assertEquals("准时送达", text(shown, R.id.evaluate_content));
    }
}
