/*
 * Gives every app test one shared backend server, started lazily in the same JVM, and a set of
 * helpers that drive the app the way a user would. backend() must run before any activity is
 * built, because it writes the system properties that carry the server's address; login() calls it
 * itself. The other helpers run the paused main looper in small steps through waitFor, open the
 * activities the app starts, read texts off view trees and click views inside the topmost dialog.
 */
package com.lanvelin.reservecar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.lanvelin.reservecar.ui.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;
import java.time.Instant;
import java.util.function.BooleanSupplier;

import stubs.backend.BackendServer;
import stubs.backend.State;
import stubs.backend.XmppServer;

/**
 * Shared by the app's tests and the start: the backend stand-in, started once per JVM on a free loopback
 * port with the settings pointed at it, and the steps a user takes (log in, wait, read the screen).
 */
public final class AppTestSupport {

    /**
     * Null until the first successful backend() call. It is static, so every test class in the JVM
     * shares one server and its State, and tests see each other's users and orders.
     */
    private static BackendServer backend;

    private AppTestSupport() {
    }

    /**
     * The backend stand-in; the first call starts it and points the app's settings at it. Every app test
     * calls this first: it also pauses the choreographer, so endless animations (splash, loading) run a frame
     * only as the clock moves instead of looping forever.
     */
    public static synchronized BackendServer backend() {
        // This is set on every call, not only the first, so a test that begins with backend() gets
        // a paused choreographer even when the server is already running.
        ShadowChoreographer.setPaused(true);
        if (backend == null) {
            try {
                // Port 0 here and for start leaves the choice of port to the server. The ports
                // actually bound are read back below through backend.port() and
                // XmppServer.of(backend).port().
                System.setProperty("stubs.xmppPort", "0");
                backend = BackendServer.start(0);
            } catch (Exception e) {
                // On failure backend stays null, so the next call tries to start the server again.
                throw new IllegalStateException(e);
            }
            // These settings are written only when the server has just started, once per JVM, and
            // they must be in place before the app reads them.
            String origin = backend.origin();
            System.setProperty("reservecar.host", "127.0.0.1");
            System.setProperty("reservecar.port", String.valueOf(backend.port()));
            System.setProperty("reservecar.ipAddress", "127.0.0.1");
            System.setProperty("reservecar.xmppPort", String.valueOf(XmppServer.of(backend).port()));
            System.setProperty("reservecar.staticMapUrl", origin + "/staticimage");
            System.setProperty("reservecar.versionUrl", origin + "/DidaService/tf/CarReserveVersion.xml");
            System.setProperty("reservecar.recruitUrl", origin + "/tf/employee.html");
            System.setProperty("pingan.keyUrl", origin + "/btoa/portal/common/getPublicKey");
            System.setProperty("drarobex.apiBase", origin + "/sdkapi");
        }
        return backend;
    }

    /**
     * The Robolectric application, cast to the app's AppContext; the cast throws
     * ClassCastException if the test application is of another class.
     */
    public static AppContext app() {
        return (AppContext) RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the main looper until cond holds (the async client answers on it), failing after 15 s of real
     * time; the looper's clock moves on 20 ms a turn, as real time does.
     */
    public static void waitFor(String what, BooleanSupplier cond) {
        // The deadline is wall-clock time, not looper time. Each turn also sleeps 20 ms, so the
        // loop makes at most about 750 turns before failing.
        long end = Instant.now().toEpochMilli() + 15000;
        while (true) {
            // Idling first means the condition is checked only after at least one 20 ms step, even
            // when it already holds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (cond.getAsBoolean()) {
                return;
            }
            // This is checked after the condition, so a condition that becomes true on the last
            // turn still passes. fail throws an AssertionError, which ends the loop.
            if (Instant.now().toEpochMilli() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // The real pause gives the client's background threads time to answer before the
                // next looper step.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The device's position fix, as its GPS would report it. */
    public static void setDeviceLocation(double latitude, double longitude) {
        // The fix carries the current wall-clock and elapsed-realtime times and 5 m accuracy. It
        // is then simulated through the shadow LocationManager, so listeners registered with it
        // receive the fix.
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(latitude);
        loc.setLongitude(longitude);
        loc.setTime(System.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        loc.setAccuracy(5);
        shadowOf(lm).simulateLocation(loc);
    }

    /** Asks the stand-in to send an SMS code to phone (as the login screen does) and returns that code. */
    public static String[] requestCode(String phone) throws Exception {
        // The context path defaults to wsbg when reservecar.contextPath is unset. backend() runs
        // first, so the request goes to the running server.
        String token = post(backend().origin() + "/" + System.getProperty("reservecar.contextPath", "wsbg")
                + "/callCarGetVerify", "phoneNumber=" + URLEncoder.encode(phone, "UTF-8"));
        // Index 0 is the code the server stored for phone, and index 1 is the raw response body.
        // users.get(phone) must already hold an entry, which the request above is expected to
        // create.
        return new String[] {backend().state.users.get(phone).code, token};
    }

    /**
     * Sends form as a UTF-8 url-encoded body and returns the response body; form must already be
     * encoded. For an error status, HttpURLConnection throws from getInputStream instead of
     * returning a body.
     */
    static String post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Logs phone in through the login screen, as a user does; returns the stand-in's user. */
    public static State.User login(String phone) {
        // Called before the activity is built, so the login screen reads the server's host and
        // port.
        backend();
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity a = c.get();
        ((EditText) a.findViewById(R.id.login_username)).setText(phone);
        a.findViewById(R.id.login_send_code).performClick();
        // All three conditions are needed: the server holds a user with a code, and the app has
        // stored VERIFYRANDOMCODE. That shows the app's own request was answered before the code
        // is typed in.
        waitFor("the SMS code", () -> backend.state.users.containsKey(phone)
                && !backend.state.users.get(phone).code.isEmpty()
                && !new com.lanvelin.reservecar.util.ImHelper(a).getString("VERIFYRANDOMCODE").isEmpty());
        ((EditText) a.findViewById(R.id.login_password)).setText(backend.state.users.get(phone).code);
        // The code typed above is read from the server's state, so no real SMS is involved.
        a.findViewById(R.id.login_btn).performClick();
        // Login is judged by the application's isLogin flag, not by which screen opens next.
        waitFor("login", () -> app().isLogin());
        return backend.state.users.get(phone);
    }

    /** Builds and shows the activity that a started intent names (as the system would). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            // Only explicit intents work, because getComponent() must be non-null. The cast is
            // unchecked, so a wrong T fails only where the result is used.
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Waits for from to start a screen, which must be expected, and opens it. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        // peek leaves the intent queued; the get below removes it, so one call consumes exactly
        // one started activity.
        waitFor(expected.getSimpleName(), () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        // The test fails if from started some other screen first.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return open(intent);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    /**
     * Only the latest toast counts. An older toast with the same text satisfies the wait at once,
     * so callers reset ShadowToast first when that matters.
     */
    public static void waitForToast(String text) {
        waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The dialog on top, or null when none shows. */
    public static View dialogView() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is considered. Once it is dismissed this returns null, even
        // if an older dialog still shows.
        return d == null || !d.isShowing() ? null : d.getWindow().getDecorView();
    }

    /** Clicks the view labelled label on the dialog on top, once it shows. */
    public static void clickDialog(String label) {
        // dialogView is read again after the wait because the dialog may appear only then. The
        // idle after the click runs whatever the click posted to the main looper before the caller
        // goes on.
        waitFor("a dialog with " + label, () -> find(dialogView(), label) != null);
        find(dialogView(), label).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first shown view under v whose text is label; with label null, the first shown text field. */
    public static View find(View v, String label) {
        // GONE and INVISIBLE both end the search for the whole subtree, so a hidden parent hides
        // matching children.
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The search is depth-first, parent before children. For example, with label null, a
        // dialog holding a title TextView and an EditText yields the EditText, since plain
        // TextViews match only by their text.
        if (v instanceof TextView && (label == null ? v instanceof EditText
                : label.equals(((TextView) v).getText().toString()))) {
            return v;
        }
        // The instanceof test in the loop condition makes a leaf end the loop at once, with no
        // separate branch.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The texts a user sees on a view tree, in order. */
    public static List<String> visibleTexts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) {
            return;
        }
        // Texts are trimmed and blank ones dropped, so a TextView holding only spaces adds
        // nothing. Order follows the tree, parent before children.
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim());
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                collect(g.getChildAt(i), out);
            }
        }
    }
}
