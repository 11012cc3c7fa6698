/*
 * Runs the app once from its launcher activity under Robolectric and prints what each screen
 * shows. It reports the backend origin and fixes the device position from start.lat and start.lng,
 * falling back to built-in defaults. It then builds InitActivity, waits until that activity starts
 * another one, opens that intent, and prints the class name and visible texts of both screens.
 */
package com.lanvelin.reservecar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start (not a test; run by start.sh): the backend stand-in on this machine, then the
 * launcher activity under Robolectric through the splash to the home screen, printing each screen reached
 * and its visible texts. -Dstart.lat / -Dstart.lng give the device's position fix.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        System.out.println("backend stand-in: " + AppTestSupport.backend().origin());
        // A value that is not a number makes parseDouble throw NumberFormatException, so the run
        // stops before any screen is built.
        double lat = Double.parseDouble(System.getProperty("start.lat", "30.5928"));
        double lng = Double.parseDouble(System.getProperty("start.lng", "114.3055"));
        // The position is set both before and after setup, so it holds whether InitActivity reads
        // it while being created or afterwards.
        AppTestSupport.setDeviceLocation(lat, lng);
        Activity screen = Robolectric.buildActivity(InitActivity.class).setup().get();
        AppTestSupport.setDeviceLocation(lat, lng);
        show(screen);
        Activity splash = screen;
        AppTestSupport.waitFor("the next screen", () -> shadowOf(splash).peekNextStartedActivity() != null);
        // peekNextStartedActivity only tests for an intent; getNextStartedActivity takes the
        // intent off Robolectric's queue so it can be handed to open.
        Intent next = shadowOf(splash).getNextStartedActivity();
        show(AppTestSupport.open(next));
    }

    private static void show(Activity a) {
        System.out.println("== screen: " + a.getClass().getSimpleName());
        for (String t : AppTestSupport.visibleTexts(a.getWindow().getDecorView())) {
            System.out.println("   " + t);
        }
    }
}
