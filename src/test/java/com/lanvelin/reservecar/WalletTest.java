/*
 * Drives the wallet screens under Robolectric: balances, top-ups by payment type, amount limits,
 * invoices, ZX wallet withdrawals, and the wallet SDK page. Each test first makes a fresh
 * logged-in user with user(), then clicks through screens and waits for the backend's asynchronous
 * replies and toasts. The SDK page is driven the way its own script would drive it. Tests send
 * JSON messages to the bridge's JavaScript interface found by bridgeOf, and replyTo reads the
 * answers back from the last script the web view evaluated. payPasswordRequest chains those steps
 * for requests that need an encrypted pay password.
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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.bridge.core.JsBridge;
import com.drarobex.sdk.Activity.WYCActivity;
import com.lanvelin.reservecar.ui.InvoiceActivity;
import com.lanvelin.reservecar.ui.InvoiceListActivity;
import com.lanvelin.reservecar.ui.PayOnlineActivity;
import com.lanvelin.reservecar.ui.PurseActivity;
import com.lanvelin.reservecar.ui.QZRechargeActivity;
import com.lanvelin.reservecar.ui.ZXGetMoneyActivity;
import com.lanvelin.reservecar.ui.ZXPurseActivity;
import com.lanvelin.reservecar.ui.ZXRechargeActivity;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.backend.BackendServer;
import stubs.backend.State;

/** J12 wallet and top-ups, J14 invoices, J17/L11 the wallet web SDK with its bridge and encryption. */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {
    /**
     * Shared by all tests in the run, so every call to user gets a number no earlier call has
     * used.
     */
    private static final AtomicInteger PHONES = new AtomicInteger();

    /** A fresh user (Zhenxing wallet open or not) logged in through the login screen. */
    private static State.User user(boolean zhenxing) {
        // The counter is zero-padded to four digits, so the first call gives 13500000001. Past
        // 9999 the number grows to five digits.
        String phone = "1350000" + String.format("%04d", PHONES.incrementAndGet());
        // The wallet flag is set on the backend user before logging in, so the app reads it from
        // the start.
        AppTestSupport.backend().state.user(phone).pinganOpen = zhenxing ? "1" : "0";
        return AppTestSupport.login(phone);
    }







    private static QZRechargeActivity topUp(String amount, int payTag) {
        // Each top-up starts from a fresh wallet screen and reaches the recharge screen through
        // the balance row.
        PurseActivity purse = Robolectric.buildActivity(PurseActivity.class).setup().get();
        purse.findViewById(R.id.purse_balance_rl).performClick();
        QZRechargeActivity top = next(purse, QZRechargeActivity.class);
        ((EditText) top.findViewById(R.id.qz_recharge_price)).setText(amount);
        RadioGroup types = top.findViewById(R.id.qz_recharge_type_rg);
        // Checks the radio button whose tag equals the payTag string resource. If no tag matches,
        // none is checked.
        for (int i = 0; i < types.getChildCount(); i++) {
            if (top.getString(payTag).equals(types.getChildAt(i).getTag())) {
                ((RadioButton) types.getChildAt(i)).setChecked(true);
            }
        }
        // Submits without waiting, so each caller checks the outcome itself.
        top.findViewById(R.id.qz_recharge_btn).performClick();
        return top;
    }

    @Test
    public void walletShowsTheBalanceTheStandInHolds() {
        State.User u = user(true);
        // The balance 12.5 should show as "12.50元" and pingAnAccount 30.0 as "30.00元", both with
        // two decimals.
        u.balance = 12.5;
        u.extra.put("pingAnAccount", 30.0);
        WelcomeActivity home = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        home.findViewById(R.id.welcome_purse_btn).performClick();
        PurseActivity purse = next(home, PurseActivity.class);

        // Only the first field needs a wait, because the balance and the ZX count arrive in the
        // same reply.
        waitFor("the balance", () -> text(purse, R.id.purse_balance).equals("12.50元"));
        assertEquals("30.00元", text(purse, R.id.purse_zhenxing_count));
        assertEquals(View.VISIBLE, purse.findViewById(R.id.purse_zhenxing_rl).getVisibility());
    }

    @Test
    public void unionTopUpOpensThePaymentPageForTheAmount() throws Exception {
        user(false);
        QZRechargeActivity top = topUp("50", R.string.pay_tag_union);

        PayOnlineActivity page = next(top, PayOnlineActivity.class);
        // The payment URL arrives as the payUrl extra and is loaded into the web view. Fetching it
        // again shows that the page names the 50 yuan amount.
        String url = page.getIntent().getStringExtra("payUrl");
        WebView web = page.findViewById(R.id.pay_online_webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        String html = new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("充值金额 50 元"));
    }

    @Test
    public void alipayAndWechatTopUpsStayUnpaid() {
        State.User u = user(false);
        topUp("20", R.string.pay_tag_alipay);
        // The first payment type ends with a failure toast.
        waitForToast("充值失败");

        topUp("20", R.string.pay_tag_wx);
        // The second type ends with a toast saying its app is not installed, and neither type
        // changes the balance.
        waitForToast("微信客户端未安装，请先安装微信");
        assertEquals(0.0, u.balance, 0.001);
    }

    @Test
    public void amountOutsideOneToTenThousandIsRefused() {
        user(false);
        // 0.5 is below the minimum of 1, so submitting it is refused with a toast.
        QZRechargeActivity top = topUp("0.5", R.string.pay_tag_union);
        waitForToast("请输入正确的充值金额");

        EditText amount = top.findViewById(R.id.qz_recharge_price);
        amount.setText("");
        // Typed one character at a time: 1, 10, 100, 1000 and 10000 are kept, and the final 1,
        // which would make 100001, is not accepted.
        for (char c : "100001".toCharArray()) {
            amount.append(String.valueOf(c));
        }
        assertEquals("10000", amount.getText().toString());
        // The reminder text names the 10000 limit.
        assertTrue(text(top, R.id.qz_recharge_remind).contains("10000"));
    }

    @Test
    public void invoiceRequestAppearsInTheHistory() {
        user(false);
        PurseActivity purse = Robolectric.buildActivity(PurseActivity.class).setup().get();
        purse.findViewById(R.id.purse_invoice_rl).performClick();
        InvoiceListActivity list = next(purse, InvoiceListActivity.class);
        // The invoice button is found by its text inside the list header.
        find(list.findViewById(R.id.invoice_list_hearder_div), "开发票").performClick();
        InvoiceActivity form = next(list, InvoiceActivity.class);

        ((EditText) form.findViewById(R.id.invoice_title)).setText("张三");
        ((EditText) form.findViewById(R.id.invoice_content)).setText("客运服务费");
        ((EditText) form.findViewById(R.id.invoice_name)).setText("张三");
        ((EditText) form.findViewById(R.id.invoice_phone)).setText("13700000000");
        ((EditText) form.findViewById(R.id.invoice_address)).setText("中山路1号");
        ((EditText) form.findViewById(R.id.invoice_price)).setText("88.5");
        form.findViewById(R.id.invoice_submit).performClick();
        // The first confirm approves the submit, and the second closes the success reply dialog,
        // which finishes the form.
        clickDialog("确定");
        waitFor("the reply", () -> AppTestSupport.visibleTexts(dialogView()).contains("提交成功，请在开票记录中查看详细。"));
        clickDialog("确定");
        assertTrue(form.isFinishing());

        InvoiceListActivity again = Robolectric.buildActivity(InvoiceListActivity.class).setup().get();
        // A freshly set up list loads the history again and shows the new 88.5 amount.
        waitFor("the history", () -> AppTestSupport.visibleTexts(again.getWindow().getDecorView()).contains("88.5元"));
    }

    @Test
    public void zhenxingWithdrawalsTakeAtMostTheBalance() {
        State.User u = user(true);
        u.extra.put("pingAnAccount", 30.0);
        ZXPurseActivity zx = Robolectric.buildActivity(ZXPurseActivity.class).setup().get();
        // The ZX balance is shown with two decimals and no unit.
        waitFor("the Zhenxing balance", () -> text(zx, R.id.zx_purse_balance).equals("30.00"));
        zx.findViewById(R.id.zx_purse_get_part).performClick();
        ZXGetMoneyActivity part = next(zx, ZXGetMoneyActivity.class);
        EditText amount = part.findViewById(R.id.zx_getmoney_price_ed);
        // a tap before the limit has come is not an error
        amount.setText("10");
        part.findViewById(R.id.zx_getmoney_btn).performClick();
        // The hint shows the limit only once the backend's reply has come.
        waitFor("the limit", () -> "最高提现30.00元".equals(String.valueOf(amount.getHint())));

        amount.setText("30.01");
        part.findViewById(R.id.zx_getmoney_btn).performClick();
        // 30.01 exceeds the 30.00 limit, so the request is refused with a toast.
        waitForToast("已超出最大金额");
        amount.setText("10");
        part.findViewById(R.id.zx_getmoney_btn).performClick();
        waitForToast("已提交审核，请等待");
        // The backend takes the withdrawal off the account: 30 - 10 = 20.
        assertEquals(20.0, (Double) u.extra.get("pingAnAccount"), 0.001);
    }

    /** The reply the page's window.JsBridge is handed for callbackId. */
    private static JSONObject replyTo(WebView page, String callbackId) throws Exception {
        // The reply is embedded as a JavaScript string literal, so quotes around the callback id
        // appear backslash-escaped. Only the latest evaluated script is checked.
        waitFor("the reply to " + callbackId, () -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript())
                .contains("\\\"" + callbackId + "\\\""));
        String script = shadowOf(page).getLastEvaluatedJavascript();
        // Takes the call's argument, the text between the first '(' and the last ')'.
        String quoted = script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'));
        // nextValue reads the string literal and unescapes it into the message's JSON text, which
        // is then parsed.
        JSONObject message = new JSONObject((String) new JSONTokener(quoted).nextValue());
        // responseData is itself JSON inside a string and needs a second parse.
        return new JSONObject(message.getString("responseData"));
    }

    /**
     * Searches the view tree depth first and returns the first JsBridge it meets, or null if there
     * is none.
     */
    private static JsBridge bridgeOf(View v) {
        if (v instanceof JsBridge) {
            return (JsBridge) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                JsBridge found = bridgeOf(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * What the SDK's page does: asks for the pay password's ciphertext, posts it with params to the wallet
     * API path (the stand-in decrypts it with its private key and acts only on the user's password), then
     * goes back to the wallet.
     */
    private static void payPasswordRequest(WYCActivity sdk, String path, JSONObject params, String password)
            throws Exception {
        JsBridge page = bridgeOf(sdk.getWindow().getDecorView());
        // The object the bridge registered under INTERFACE_NAME receives messages as JSON strings,
        // the way the page's script sends them.
        JsBridge.PageEntry entry = (JsBridge.PageEntry) shadowOf(page).getJavascriptInterface(JsBridge.INTERFACE_NAME);
        // The data field is a JSON object serialized to a string inside the message, as the bridge
        // expects.
        entry.send(new JSONObject().put("handlerName", "getTransPasswordRSAString").put("callbackId", "cb_1")
                .put("data", new JSONObject().put("payPassword", password).toString()).toString());
        // The plain password is replaced in params by the ciphertext found in the reply's data.
        params.put("payPassword", replyTo(page, "cb_1").getJSONObject("data").getString("payPassword"));
        JSONObject request = new JSONObject().put("path", path).put("method", "POST").put("params", params);
        entry.send(new JSONObject().put("handlerName", "request").put("data", request.toString())
                .put("callbackId", "cb_2").toString());
        // A code of "000000" in the reply data means the wallet request succeeded.
        assertEquals("000000", replyTo(page, "cb_2").getJSONObject("data").getString("code"));
        // No callbackId is sent, so no reply is awaited; the handler returns to the wallet.
        entry.send("{\"handlerName\":\"backToWallet\",\"data\":\"{}\"}");
    }

    @Test
    public void openingTheZhenxingWalletShowsItsRowWithoutANewLogin() throws Exception {
        State.User u = user(false);
        PurseActivity purse = Robolectric.buildActivity(PurseActivity.class).setup().get();
        waitFor("the balance", () -> text(purse, R.id.purse_balance).equals("0.00元"));
        // A user without the ZX wallet sees the open button instead of the ZX row.
        assertEquals(View.GONE, purse.findViewById(R.id.purse_zhenxing_rl).getVisibility());
        assertEquals(View.VISIBLE, purse.findViewById(R.id.purse_zhenxing_open).getVisibility());
        purse.findViewById(R.id.purse_zhenxing_open).performClick();
        // The password 135790 becomes the new wallet's pay password through the /wallet/open
        // request.
        payPasswordRequest(next(purse, WYCActivity.class), "/wallet/open", new JSONObject().put("mobileNo", u.number),
                "135790");

        // backToWallet starts a fresh wallet screen from the original one, which shows the opened
        // wallet without another login.
        PurseActivity again = next(purse, PurseActivity.class);
        waitFor("the Zhenxing balance", () -> text(again, R.id.purse_zhenxing_count).equals("0.00元"));
        assertEquals(View.VISIBLE, again.findViewById(R.id.purse_zhenxing_rl).getVisibility());
        assertEquals(View.GONE, again.findViewById(R.id.purse_zhenxing_open).getVisibility());
    }

    @Test
    public void sdkRequestAnsweredWithPlainTextGetsAnErrorReply() throws Exception {
        // SDK request paths are served under /sdkapi, so "/plain" below reaches this route, which
        // answers with non-JSON text.
        AppTestSupport.backend().route("/sdkapi/plain", req -> BackendServer.Reply.text("OK"));
        State.User u = user(true);
        ZXRechargeActivity recharge = Robolectric.buildActivity(ZXRechargeActivity.class).setup().get();
        ((RadioButton) recharge.findViewById(R.id.zx_recharge_price_rb2)).performClick();
        recharge.findViewById(R.id.zx_recharge_btn).performClick();
        JsBridge page = bridgeOf(next(recharge, WYCActivity.class).getWindow().getDecorView());
        JsBridge.PageEntry entry = (JsBridge.PageEntry) shadowOf(page).getJavascriptInterface(JsBridge.INTERFACE_NAME);
        JSONObject request = new JSONObject().put("path", "/plain").put("method", "POST")
                .put("params", new JSONObject().put("mobileNo", u.number));
        entry.send(new JSONObject().put("handlerName", "request").put("data", request.toString())
                .put("callbackId", "cb_9").toString());
        // A reply that is not JSON gives code "-1" at the top level of the response, not under
        // data.
        assertEquals("-1", replyTo(page, "cb_9").getString("code"));
    }

    @Test
    public void walletSdkEncryptsThePayPasswordForTheStandInAndReturnsToTheWallet() throws Exception {
        State.User u = user(true);
        // The backend accepts only this password, so the success check proves the ciphertext
        // decrypts to it.
        u.payPassword = "246810";
        ZXRechargeActivity recharge = Robolectric.buildActivity(ZXRechargeActivity.class).setup().get();
        RadioButton preset = recharge.findViewById(R.id.zx_recharge_price_rb2);
        preset.performClick();
        recharge.findViewById(R.id.zx_recharge_btn).performClick();
        WYCActivity sdk = next(recharge, WYCActivity.class);
        payPasswordRequest(sdk, "/wallet/recharge", new JSONObject().put("mobileNo", u.number)
                .put("amount", preset.getTag().toString()), "246810");

        PurseActivity purse = next(recharge, PurseActivity.class);
        assertTrue(sdk.isFinishing());
        // The preset's tag is the amount, formatted with two decimals; a tag of 50 would give
        // "50.00元". setScale(2) without a rounding mode throws ArithmeticException if the tag has
        // more than two decimals.
        String expected = new BigDecimal(preset.getTag().toString()).setScale(2) + "元";
        waitFor("the Zhenxing balance", () -> text(purse, R.id.purse_zhenxing_count).equals(expected));
    }

    @Test
    public void aClosedSdkPageCanBeCollected() throws Exception {
        user(true);
        ZXRechargeActivity recharge = Robolectric.buildActivity(ZXRechargeActivity.class).setup().get();
        ((RadioButton) recharge.findViewById(R.id.zx_recharge_price_rb2)).performClick();
        recharge.findViewById(R.id.zx_recharge_btn).performClick();
        // peek leaves the intent queued, so getNextStartedActivity can take it to build the SDK
        // screen.
        waitFor("the SDK page", () -> shadowOf(recharge).peekNextStartedActivity() != null);
        ActivityController<WYCActivity> sdk = Robolectric.buildActivity(WYCActivity.class, shadowOf(recharge).getNextStartedActivity()).setup();
        // Only a weak reference is kept, so this test holds nothing that would keep the page
        // alive.
        WeakReference<WYCActivity> page = new WeakReference<>(sdk.get());
        // Takes the page through its lifecycle to destroyed. Dropping the controller removes the
        // last strong reference the test holds.
        sdk.pause().stop().destroy();
        sdk = null;
        // the closed page's window still has a delayed message queued
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // Up to 50 rounds of gc with a 20 ms sleep, about one second in all, stopping as soon as
        // the reference is cleared.
        for (int i = 0; i < 50 && page.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(page.get());
    }
}
