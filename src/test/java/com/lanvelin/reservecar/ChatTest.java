/*
 * Exercises in-app chat between a rider and the assigned driver, and the status pushes sent over
 * XMPP, against the shared backend server. Each test logs in a new user with a numbered phone,
 * places an order and has the server dispatch it to a car. online() also runs the DataService the
 * login started and waits for the XMPP connection, which the push tests need. Taken orders are
 * collected in TAKEN and cancelled after every test, and the push service is destroyed then too,
 * so the next test starts with a free car and no service.
 */
package com.lanvelin.reservecar;

import static com.lanvelin.reservecar.AppTestSupport.find;
import static com.lanvelin.reservecar.AppTestSupport.app;
import static com.lanvelin.reservecar.AppTestSupport.backend;
import static com.lanvelin.reservecar.AppTestSupport.visibleTexts;
import static com.lanvelin.reservecar.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.lanvelin.reservecar.db.MessageDao;
import com.lanvelin.reservecar.model.Message2;
import com.lanvelin.reservecar.service.DataService;
import com.lanvelin.reservecar.ui.IMActivity;
import com.lanvelin.reservecar.ui.MessageActivity;
import com.lanvelin.reservecar.ui.OrderActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.backend.ChatApi;
import stubs.backend.Orders;
import stubs.backend.State;

/** J10 chat with the driver, J11 pushes over XMPP. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    /**
     * Counts across all tests of the class: the first login uses 13600000001, the second
     * 13600000002, so no test meets a user left by another. The prefix differs from
     * OrderDetailsTest's.
     */
    private static final AtomicInteger PHONES = new AtomicInteger();
    /**
     * Set only by online(); tearDown destroys the service if it is still set.
     */
    private ServiceController<DataService> service;
    /**
     * Every dispatched order is added here so tearDown can cancel it. The list is static because
     * takenOrder is static.
     */
    private static final java.util.List<Orders.Order> TAKEN = new java.util.ArrayList<>();

    @Before
    public void setUp() {
        // The device plays the notice sound; the push service's tasks run as soon as they are started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
        // Undoes the executor override from setUp, so later tests get the default behaviour.
        ShadowPausedAsyncTask.reset();
        for (Orders.Order o : TAKEN) {
            Orders.of(backend()).cancel(o, System.currentTimeMillis()); // the stand-in's car is free again
        }
        // Cleared after cancelling, so each order is cancelled only once.
        TAKEN.clear();
    }

    private static State.User login() {
        // String.format pads the counter to four digits; past 9999 the number grows a digit.
        return AppTestSupport.login("1360000" + String.format("%04d", PHONES.incrementAndGet()));
    }

    /** Logs a fresh user in and runs the push service the login started, as the system would. */
    private State.User online() {
        State.User u = login();
        // The login must have started DataService as its next service. The service is built from
        // that same intent so its extras reach it.
        Intent started = shadowOf(app()).getNextStartedService();
        assertEquals(DataService.class.getName(), started.getComponent().getClassName());
        // create, then startCommand with flags 0 and start id 1, as the system delivers a first
        // start.
        service = Robolectric.buildService(DataService.class, started).create().startCommand(0, 1);
        waitFor("the XMPP login", () -> app().isConnected());
        // Drains what the connection posted to the main looper before the test acts.
        shadowOf(Looper.getMainLooper()).idle();
        return u;
    }

    /** A private-car order of u in Dalian, taken by the stand-in's nearest driver. */
    private static Orders.Order takenOrder(State.User u) {
        Orders orders = Orders.of(backend());
        // Car type and coordinates are filled in before plan and dispatch, which work on this
        // order.
        Orders.Order o = orders.place(u.number, Orders.CAR, System.currentTimeMillis());
        o.carType = "10";
        o.fromLat = 38.914;
        o.fromLng = 121.6147;
        o.toLat = 38.93;
        o.toLng = 121.63;
        orders.plan(o);
        // dispatch must find a free car; a car left taken by an earlier test has been freed by
        // that test's tearDown.
        assertTrue(orders.dispatch(o, System.currentTimeMillis()));
        // Added only after a successful dispatch, since a failed assert throws first.
        TAKEN.add(o);
        return o;
    }

    /** The chat screen as the order screen opens it. */
    private static IMActivity chat(State.User u, Orders.Order o) {
        // All extras are strings. to is the car's employeeId, the id the server records as
        // toUserId.
        Intent intent = new Intent(app(), IMActivity.class).putExtra("from", u.number)
                .putExtra("to", o.car.employeeId).putExtra("orderId", o.id).putExtra("driverType", "1")
                .putExtra("showT", "true");
        return Robolectric.buildActivity(IMActivity.class, intent).setup().get();
    }

    private static void send(IMActivity im, String text) {
        ((EditText) im.findViewById(R.id.input_sms)).setText(text);
        im.findViewById(R.id.send_sms).performClick();
    }

    private static ListView list(IMActivity im) {
        return (ListView) im.findViewById(R.id.message_chat_listview);
    }

    private static int shown(ListView list) {
        // When a ListView has header views, its adapter count includes them, so they are
        // subtracted to count message rows.
        return list.getAdapter().getCount() - list.getHeaderViewsCount();
    }

    @Test
    public void aTextReachesTheDriverAndHisReplyShowsAfterThePush() throws Exception {
        State.User u = online();
        Orders.Order o = takenOrder(u);
        IMActivity im = chat(u, o);

        send(im, "我在门口[f001]");
        ChatApi api = ChatApi.of(backend());
        // The server records the message asynchronously, so the test waits on ChatApi.chats for a
        // chat matching content, sender, receiver and order.
        waitFor("the message at the stand-in", () -> api.chats.stream().anyMatch(c -> c.content.equals("我在门口[f001]")
                && c.fromUserId.equals(u.number) && c.toUserId.equals(o.car.employeeId) && c.orderId.equals(o.id)));

        // The driver's app writes back; the stand-in pushes NEWCHAT and the open chat loads the reply.
        AppTestSupport.post(backend().origin() + "/wsbg/sendNewMsg", "fromUserId=" + o.car.employeeId
                + "&fromUserType=2&sendType=1&toUserId=" + u.number + "&orderId=" + o.id + "&content=%E9%A9%AC%E4%B8%8A%E5%88%B0");
        // The form above names the driver as sender with fromUserType 2 and sendType 1, with the
        // content already percent-encoded as post requires. The wait reads the list's visible
        // texts, so the reply must be both loaded and shown.
        waitFor("the driver's reply", () -> visibleTexts(list(im)).contains("马上到"));
        // The user's own message must still be there after the list reloads.
        assertTrue(visibleTexts(list(im)).contains("我在门口[f001]"));
        // Every chat on the server, not only this test's, must be read or sent by this user.
        waitFor("the reply marked read", () -> api.chats.stream().allMatch(c -> c.read || c.fromUserId.equals(u.number)));

        // The conversation is listed under messages on the home screen, by the driver's name.
        WelcomeActivity home = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        home.findViewById(R.id.welcome_message_btn).performClick();
        // The message button starts MessageActivity through an intent, which open builds as the
        // system would. The conversation row is then matched by the driver's name.
        MessageActivity messages = AppTestSupport.open(shadowOf(home).getNextStartedActivity());
        waitFor("the conversation", () -> visibleTexts(messages.findViewById(R.id.message_listview)).contains(o.car.driver));
    }

    @Test
    public void anEmptyTextIsNotSent() {
        // Uses login() rather than online(): this test needs no pushes, so no DataService runs.
        State.User u = login();
        IMActivity im = chat(u, takenOrder(u));

        send(im, "");
        // Idles so that any send the click posted has run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, shown(list(im)));
        // Also checked on the server, so an empty text is neither shown locally nor posted.
        assertTrue(ChatApi.of(backend()).chats.stream().noneMatch(c -> c.fromUserId.equals(u.number)));
    }

    @Test
    public void anOrderTakenPushesItsStatusAndTheDialogOpensTheOrder() {
        State.User u = online();
        // The home screen is built before the order is taken, so an activity is running when the
        // status push arrives.
        WelcomeActivity home = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        takenOrder(u);

        // The dialog is recognised by its message text among the visible texts of its decor view.
        waitFor("the status dialog", () -> ShadowDialog.getLatestDialog() != null
                && visibleTexts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("您有一个订单已经被接单"));
        // The button is found by its label, and clicking it must start OrderActivity from the home
        // screen.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "查看").performClick();
        assertEquals(OrderActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        // the notice is refreshed, but shows no number that does not count pushes
        NotificationManager nm = app().getSystemService(NotificationManager.class);
        // The wait ends once notification id 1 exists. The idle then lets any later refresh of it
        // run before its number is read.
        waitFor("the notice", () -> shadowOf(nm).getNotification(1) != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, shadowOf(nm).getNotification(1).number);

        // once the service is gone, a cleared notice stays cleared
        service.destroy();
        // Nulled so tearDown does not destroy the service a second time.
        service = null;
        nm.cancelAll();
        // A full second of looper time lets any delayed re-post run; the notice must still be
        // absent afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(nm).getNotification(1));
    }

    @Test
    public void pullingTheChatDownLoadsTheOlderPage() {
        State.User u = login();
        Orders.Order o = takenOrder(u);
        MessageDao store = new MessageDao(app());
        // Twenty incoming text messages are written straight to the local store, oldest first,
        // without going through the server.
        for (int i = 1; i <= 20; i++) {
            Message2 m = new Message2();
            m.setFrom(u.number);
            m.setTo(o.car.employeeId);
            m.setType("msg_type_text");
            m.setIsComing(1);
            m.setContent("第" + i + "条");
            store.insertMessage(m);
        }
        IMActivity im = chat(u, o);
        ListView list = list(im);
        // Only 15 of the 20 show on open, which leaves 5 for the older page.
        assertEquals(15, shown(list));

        // The user scrolls up to the oldest message shown and pulls the list down.
        while (list.getFirstVisiblePosition() > 0) {
            list.scrollListBy(-list.getHeight() / 2);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        long t = SystemClock.uptimeMillis();
        // A drag that starts near the top edge at y 5 and ends at y 600, over 150 ms, is the
        // pull-down gesture.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 5, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 600, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 600, 0));

        // All 20 messages now show, and the first row after the headers holds the first inserted
        // message, so the older page went above the rest.
        assertEquals(20, shown(list));
        assertEquals("第1条", ((Message2) list.getAdapter().getItem(list.getHeaderViewsCount())).getContent());
    }

}
