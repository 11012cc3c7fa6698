/*
 * Tests the launcher's startup under Robolectric. splashToHome pins the device position around
 * building InitActivity, waits for the intent it starts and returns that intent. Each test then
 * checks that the intent names WelcomeActivity, what AppTestSupport.app() reports about login, and
 * a text on the opened home screen. One test stores credentials from a freshly requested code
 * before the splash is built; the other stores none.
 */
package com.lanvelin.reservecar;

import static com.lanvelin.reservecar.AppTestSupport.backend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lanvelin.reservecar.util.ImHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J1: the splash logs a returning user in and opens the home screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Intent splashToHome() {
        AppTestSupport.setDeviceLocation(30.5928, 114.3055);
        InitActivity init = Robolectric.buildActivity(InitActivity.class).setup().get();
        AppTestSupport.setDeviceLocation(30.5928, 114.3055);
        AppTestSupport.waitFor("the home screen", () -> shadowOf(init).peekNextStartedActivity() != null);
        // getNextStartedActivity removes the intent from Robolectric's queue, so a second call on
        // the same activity would not return it again.
        return shadowOf(init).getNextStartedActivity();
    }

    @Test
    public void storedCredentialsLogInDuringTheSplash() throws Exception {
        // code[0] is stored as PWD and code[1] as VERIFYRANDOMCODE. Both are written before
        // InitActivity is built, and the isLogin and phone asserts below depend on that.
        String[] code = AppTestSupport.requestCode("13900000001");
        ImHelper helper = new ImHelper(AppTestSupport.app());
        helper.putString("USERID", "13900000001");
        helper.putString("PWD", code[0]);
        helper.putString("VERIFYRANDOMCODE", code[1]);

        Intent next = splashToHome();

        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(AppTestSupport.app().isLogin());
        assertEquals("13900000001", AppTestSupport.app().getUserPhone());
        WelcomeActivity home = AppTestSupport.open(next);
        assertTrue(AppTestSupport.visibleTexts(home.getWindow().getDecorView()).contains("立即用车"));
    }

    @Test
    public void withoutCredentialsTheHomeScreenOpensLoggedOut() {
        // backend() is called only for its side effect, before the splash starts; its return value
        // is dropped. No credentials are written, so isLogin is expected to stay false.
        backend();
        Intent next = splashToHome();

        assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(AppTestSupport.app().isLogin());
        WelcomeActivity home = AppTestSupport.open(next);
        assertTrue(AppTestSupport.visibleTexts(home.getWindow().getDecorView()).contains("登录"));
    }
}
