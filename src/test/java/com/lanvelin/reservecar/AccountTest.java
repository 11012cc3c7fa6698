/*
 * Drives the app's account screens under Robolectric against a backend prepared through
 * AppTestSupport. Each test clicks views, moves to the screen that click started with go or next,
 * and waits with waitFor for asynchronous replies and toasts. It then checks both the UI and the
 * backend's State.User fields. The scenarios are code login, editing name, sex and avatar, the
 * payment password, the update check, logout, and reaching the web pages from the home screen.
 */
package com.lanvelin.reservecar;

import static com.lanvelin.reservecar.AppTestSupport.next;
import static com.lanvelin.reservecar.AppTestSupport.text;
import static com.lanvelin.reservecar.AppTestSupport.type;
import static com.lanvelin.reservecar.AppTestSupport.find;
import static com.lanvelin.reservecar.AppTestSupport.app;
import static com.lanvelin.reservecar.AppTestSupport.backend;
import static com.lanvelin.reservecar.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.lanvelin.reservecar.net.ApiUrls;
import com.lanvelin.reservecar.net.HttpHelper;
import com.lanvelin.reservecar.service.DataService;
import com.lanvelin.reservecar.ui.DriverRecruitActivity;
import com.lanvelin.reservecar.ui.FAQActivity;
import com.lanvelin.reservecar.ui.LoginActivity;
import com.lanvelin.reservecar.ui.MyInfoActivity;
import com.lanvelin.reservecar.ui.ProtocolActivity;
import com.lanvelin.reservecar.ui.SettingActivity;
import com.lanvelin.reservecar.ui.UpdPasswordActivity;
import com.lanvelin.reservecar.ui.UpdateAppActivity;
import com.lanvelin.reservecar.util.ImHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubs.backend.State;

/** J3 login, J15 settings (my info, payment password, pages, update, logout), J16 driver recruit. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        // Only the call's effect matters here. The same accessor is used later to read the
        // backend's users and origin.
        backend();
    }

    /** Clicks the view with id on from and opens the screen it starts, which must be expected. */
    private static <T extends Activity> T go(Activity from, int id, Class<T> expected) {
        // next takes the source screen and the expected class and returns the screen the click
        // started, typed as T.
        from.findViewById(id).performClick();
        return next(from, expected);
    }

    private static SettingActivity settings() {
        // Each call sets up a fresh home screen, so every settings screen is reached the way a
        // user would reach it.
        WelcomeActivity home = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        return go(home, R.id.welcome_setting_btn, SettingActivity.class);
    }



    private static void clickAndWaitForToast(Activity a, int id, String toast) {
        // Clearing the latest toast first keeps a toast with the same text from an earlier step
        // from satisfying the wait.
        ShadowToast.reset();
        a.findViewById(id).performClick();
        // Waits until the latest toast's text equals the expected one.
        waitFor("toast " + toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }


    /**
     * Reads the whole response body at url as UTF-8, used to check that the backend serves the
     * pages the web views load.
     */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void loginTakesTheSentCodeAndRefusesAWrongOne() {
        // Each test uses its own phone number, 0301 to 0304, so backend users do not clash.
        String phone = "13900000301";
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.login_username, phone);
        login.findViewById(R.id.login_send_code).performClick();
        // Sending the code stores it under VERIFYRANDOMCODE in ImHelper's storage, so a non-empty
        // value there means the request has come back.
        waitFor("the SMS code", () -> !new ImHelper(login).getString("VERIFYRANDOMCODE").isEmpty());
        // While the countdown runs, the button shows its "seconds until resend" text and cannot be
        // clicked again.
        assertTrue(text(login, R.id.login_send_code).endsWith("秒后重发"));
        assertFalse(login.findViewById(R.id.login_send_code).isClickable());
        // The expected code is read from the backend user, not from the app.
        String code = backend().state.users.get(phone).code;

        // The wrong code always differs from the real one: 1111 when the real code is 0000,
        // otherwise 0000.
        type(login, R.id.login_password, code.equals("0000") ? "1111" : "0000");
        clickAndWaitForToast(login, R.id.login_btn, "验证码错误");
        // A refused code leaves the app logged out.
        assertFalse(app().isLogin());

        type(login, R.id.login_password, code);
        login.findViewById(R.id.login_btn).performClick();
        waitFor("login", () -> app().isLogin());
        assertEquals(phone, app().getUserPhone());
        assertEquals(phone, new ImHelper(login).getString("USERID"));
        // The SMS code is what gets stored under PWD.
        assertEquals(code, new ImHelper(login).getString("PWD"));
        // A successful login starts DataService.
        assertEquals(DataService.class.getName(),
                shadowOf(app()).getNextStartedService().getComponent().getClassName());
        assertTrue(login.isFinishing());
        // The login screen closes with RESULT_OK for the screen that started it.
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
    }

    @Test
    public void editedNameShowsOnReopeningAndTheNewFaceIsUploaded() {
        State.User user = AppTestSupport.login("13900000302");
        SettingActivity settings = settings();
        MyInfoActivity info = go(settings, R.id.setting_login_info, MyInfoActivity.class);
        // The account field fills in only after the info request returns.
        waitFor("my info", () -> "13900000302".equals(text(info, R.id.myinfo_account)));

        // a camera that hands back an empty intent has written the photo to the file it was given
        shadowOf(info.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // The click opens a choice dialog, and idling the main looper lets it show before the list
        // is read.
        info.findViewById(R.id.myinfo_face).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Item 0 is the camera choice, and it starts the camera activity that the next line
        // answers.
        shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_listview)).performItemClick(0);
        shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivity(), Activity.RESULT_OK, new Intent());
        // After the camera result, the app starts another activity on a file whose path ends in
        // /header.jpg.
        assertTrue(shadowOf(info).getNextStartedActivity().getData().getPath().endsWith("/header.jpg"));

        // a new face: pick from the gallery, then the crop hands back the picture
        info.findViewById(R.id.myinfo_face).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list_listview);
        // Item 1 is the gallery choice, which starts an ACTION_PICK activity.
        shadowOf(choices).performItemClick(1);
        Intent pick = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returning a picked URI makes the app start the crop activity.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.jpg")));
        Intent crop = shadowOf(info).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Bitmap face = Bitmap.createBitmap(180, 180, Bitmap.Config.ARGB_8888);
        face.eraseColor(0xff3366cc);
        // The crop answers with a 180 by 180 bitmap under the "data" extra, filled with one colour
        // so it decodes as a real image.
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", face));

        type(info, R.id.myinfo_name, "张三");
        info.findViewById(R.id.myinfo_sex_nv).performClick();
        // Waits for the success toast that follows a successful save.
        clickAndWaitForToast(info, R.id.myinfo_ok, "修改成功");
        assertTrue(info.isFinishing());
        assertEquals("张三", app().getUserName());
        // The backend stored the face under an upload/ path, and the app kept the same URL plus
        // image bytes that decode.
        assertTrue(user.faceUrl.startsWith("upload/"));
        assertEquals(user.faceUrl, app().getFaceUrl());
        assertTrue(BitmapFactory.decodeByteArray(app().getAvatarBytes(), 0, app().getAvatarBytes().length) != null);

        // Opening the screen again from the same settings reloads the saved name and sex.
        MyInfoActivity again = go(settings, R.id.setting_login_info, MyInfoActivity.class);
        waitFor("my info again", () -> "张三".equals(text(again, R.id.myinfo_name)));
        assertTrue(((android.widget.RadioButton) again.findViewById(R.id.myinfo_sex_nv)).isChecked());
    }

    @Test
    public void paymentPasswordIsSetThenChangedOnlyWithTheOldOne() {
        State.User user = AppTestSupport.login("13900000303");
        SettingActivity settings = settings();
        UpdPasswordActivity first = go(settings, R.id.setting_upd_pwd, UpdPasswordActivity.class);
        View oldRow = first.findViewById(R.id.upd_pwd_old_ll);
        // A user with no payment password yet is not asked for an old one, so that row is hidden.
        waitFor("no old password asked", () -> oldRow.getVisibility() == View.GONE);
        type(first, R.id.upd_pwd_new_tx, "123456");
        type(first, R.id.upd_pwd_confirm_tx, "123456");
        // Waits for the success toast, and the backend then holds the new password.
        clickAndWaitForToast(first, R.id.upd_pwd_btn, "修改密码成功");
        assertEquals("123456", user.payPassword);

        UpdPasswordActivity second = go(settings, R.id.setting_upd_pwd, UpdPasswordActivity.class);
        // the old password's row shows from the start: wait for the answer that there is one
        waitFor("the old password asked", () -> ReflectionHelpers.<Boolean>getField(second, "hasOldPassword"));
        assertEquals(View.VISIBLE, second.findViewById(R.id.upd_pwd_old_ll).getVisibility());
        // A wrong old password gives the failure toast, and the backend keeps 123456.
        type(second, R.id.upd_pwd_old_tx, "000000");
        type(second, R.id.upd_pwd_new_tx, "654321");
        type(second, R.id.upd_pwd_confirm_tx, "654321");
        clickAndWaitForToast(second, R.id.upd_pwd_btn, "修改密码失败");
        assertEquals("123456", user.payPassword);
        // Only the old field changes; the new and confirm fields still hold 654321 from the failed
        // try.
        type(second, R.id.upd_pwd_old_tx, "123456");
        clickAndWaitForToast(second, R.id.upd_pwd_btn, "修改密码成功");
        assertEquals("654321", user.payPassword);
    }

    @Test
    public void updateCheckShowsTheVersionLogAndInstallsThePackage() {
        UpdateAppActivity update = go(settings(), R.id.setting_about, UpdateAppActivity.class);
        // The version log text comes from the backend's update reply.
        waitFor("the version log", () -> "1.1：优化登录与个人信息".equals(text(update, R.id.update_app_info)));
        update.findViewById(R.id.update_ok_but).performClick();
        // Confirming the update opens a package installer session, which proves the package was
        // handed to the installer.
        waitFor("the installer", () -> !app().getPackageManager().getPackageInstaller()
                .getAllSessions().isEmpty());
    }

    @Test
    public void logoutLeavesTheAppLoggedOut() {
        AppTestSupport.login("13900000304");
        // Kept so the test can show that logout replaces the shared HTTP client.
        Object client = HttpHelper.getClient();
        SettingActivity settings = settings();
        settings.findViewById(R.id.setting_logout_btn).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // find locates the dialog's confirm button by its text.
        find(dialog.getWindow().getDecorView(), "确定").performClick();
        // Runs the work the confirm click queued before the logout state is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(app().isLogin());
        // Logout clears the stored user id and code to empty strings.
        assertEquals("", new ImHelper(app()).getString("USERID"));
        assertEquals("", new ImHelper(app()).getString("PWD"));
        assertNotSame(client, HttpHelper.getClient());
        // Logout stops the DataService that login started.
        assertEquals(DataService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        assertTrue(settings.isFinishing());
        WelcomeActivity home = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // A fresh home screen shows the login button again.
        assertEquals(View.VISIBLE, home.findViewById(R.id.welcome_login_btn).getVisibility());
    }

    @Test
    public void eachScreenIsReachableFromTheHomeScreenAndItsPagesAreServed() throws Exception {
        WelcomeActivity home = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        LoginActivity login = go(home, R.id.welcome_login_btn, LoginActivity.class);
        ProtocolActivity terms = go(login, R.id.login_agreement_text, ProtocolActivity.class);
        // The terms page reached from the login screen loads the fixed protocol URL.
        assertEquals(ApiUrls.protocolNewPageUrl, shadowOf(terms.<WebView>findViewById(R.id.faq_webview)).getLastLoadedUrl());

        DriverRecruitActivity recruit = go(home, R.id.welcome_recruit_btn, DriverRecruitActivity.class);
        String recruitUrl = shadowOf(recruit.<WebView>findViewById(R.id.faq_webview)).getLastLoadedUrl();
        // The recruit page URL is built from the backend's origin, so fetching it over HTTP
        // reaches the same backend.
        assertEquals(backend().origin() + "/tf/employee.html", recruitUrl);
        assertTrue(get(recruitUrl).contains("司机招募"));

        SettingActivity settings = go(home, R.id.welcome_setting_btn, SettingActivity.class);
        FAQActivity faq = go(settings, R.id.setting_guide, FAQActivity.class);
        String faqUrl = shadowOf(faq.<WebView>findViewById(R.id.faq_webview)).getLastLoadedUrl();
        // Only the page titles are checked, fetched from the URLs the web views loaded.
        assertTrue(get(faqUrl).contains("用户指南"));
        ProtocolActivity law = go(settings, R.id.setting_law, ProtocolActivity.class);
        String lawUrl = shadowOf(law.<WebView>findViewById(R.id.faq_webview)).getLastLoadedUrl();
        assertTrue(get(lawUrl).contains("服务条款"));

        // logged out, my info offers the login first
        settings.findViewById(R.id.setting_login_info).performClick();
        // When logged out, the login button in the dialog starts LoginActivity for a result
        // instead of opening my info.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "登录").performClick();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(settings).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
