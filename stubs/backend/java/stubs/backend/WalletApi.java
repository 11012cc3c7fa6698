/*
 * Part of the backend stand-in (stubs/): the wallet - balance and user info, top-up orders (WeChat and
 * Alipay pay parameters, the union pay page that credits the balance when paid), the Zhenxing wallet
 * (its balance and withdrawals), invoices, the wallet SDK's key server (RSA keys generated at first use, one
 * per key type) and the SDK's own API (open the Zhenxing wallet, top it up; both take the pay password
 * RSA-encrypted with the trade key).
 */
package stubs.backend;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;

/**
 * Routes the wallet endpoints under Settings.base(), plus the key server and SDK paths. Top-up
 * orders are kept in topUps under "R" plus a counter, and only a POST to the union page's confirm
 * credits User.balance, once per order, under that order's lock. The Zhenxing balance lives as a
 * double under "pingAnAccount" in User.extra; withdraw and sdkApi change it while holding the
 * user's lock. keys() makes nine 2048-bit RSA pairs on first call. decryptPassword uses the
 * private half of the pair that publicKey serves for type "2". Invoices are kept newest first in a
 * synchronized list in User.extra.
 */
final class WalletApi {
    /** The paths the settings "pingan.keyUrl" and "drarobex.apiBase" point at. */
    static final String KEY_PATH = "/btoa/portal/common/getPublicKey";
    static final String SDK_API = "/sdkapi";
    /** Key types as the SDK numbers them (KeyType ordinals); "99" asks for all, comma-separated. */
    private static final int KEY_TYPES = 9;
    private static final int TRADE_KEY = 2;
    private static final BigDecimal MIN_TOP_UP = BigDecimal.ONE;
    private static final BigDecimal MAX_TOP_UP = new BigDecimal(10000);
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static final String SECRET = Long.toHexString(Double.doubleToLongBits(Math.random()));

    /** A top-up order: a user's amount by a channel, paid or not. */
    static final class TopUp {
        final String id;
        final State.User user;
        final BigDecimal amount;
        final String channel;
        volatile boolean paid;

        TopUp(String id, State.User user, BigDecimal amount, String channel) {
            this.id = id;
            this.user = user;
            this.amount = amount;
            this.channel = channel;
        }
    }

    private final BackendServer server;
    /** One key pair per key type, made at first use. */
    private KeyPair[] keys;
    private final Map<String, TopUp> topUps = new ConcurrentHashMap<>();
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis() % 100000 * 1000);

    private WalletApi(BackendServer server) {
        this.server = server;
    }

    private synchronized KeyPair[] keys() throws GeneralSecurityException {
        if (keys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            keys = new KeyPair[KEY_TYPES];
            for (int i = 0; i < KEY_TYPES; i++) {
                keys[i] = generator.generateKeyPair();
            }
        }
        return keys;
    }

    static void register(BackendServer s) {
        WalletApi api = new WalletApi(s);
        String base = Settings.base();
        s.route(base + "getUserInfo", api::userInfo);
        s.route(base + "wxpay/userRecharge", req -> api.topUp(req, "wxpay"));
        s.route(base + "alipay/userRecharge", req -> api.topUp(req, "alipay"));
        s.route(base + "rechargeYeepay", req -> api.topUp(req, "union"));
        s.routePrefix(base + "rechargeYeepay/", api::unionPage);
        s.route(base + "pingan/refund", BackendServer.loggedIn(api::withdraw));
        s.route(base + "getInvoiceParams", BackendServer.loggedIn(api::invoiceParams));
        s.route(base + "doInvoice", BackendServer.loggedIn(api::invoice));
        s.route(base + "getMyInvoiceHistory", BackendServer.loggedIn(api::invoiceHistory));
        s.route(KEY_PATH, api::publicKey);
        s.routePrefix(SDK_API + "/", api::sdkApi);
    }

    // --- balance and user info

    private BackendServer.Reply userInfo(BackendServer.Request req) {
        State.User u = req.user;
        if (u == null) {
            return BackendServer.Reply.json(Json.obj("error", "501"));
        }
        return BackendServer.Reply.json(Json.obj("error", "0", "balance", money(u.balance),
                "couponNum", String.valueOf(OrderDetailsApi.couponList(u).size()), "isPingAn", u.pinganOpen,
                "pingAnAccount", money(zxBalance(u))));
    }

    static double zxBalance(State.User u) {
        Object v = u.extra.get("pingAnAccount");
        return v instanceof Number ? ((Number) v).doubleValue() : 0;
    }

    /** Yuan with two decimals. */
    static String money(double v) {
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    /** A positive amount with at most two decimals, or null. */
    private static BigDecimal amount(String s) {
        try {
            BigDecimal v = new BigDecimal(s.trim());
            return v.signum() > 0 && v.scale() <= 2 ? v : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // --- top-ups

    private BackendServer.Reply topUp(BackendServer.Request req, String channel) throws Exception {
        if (req.user == null) {
            return BackendServer.Reply.json(Json.obj("code", "401", "message", "not logged in"));
        }
        BigDecimal fee = amount(req.p("totalFee"));
        if (fee == null || fee.compareTo(MIN_TOP_UP) < 0 || fee.compareTo(MAX_TOP_UP) > 0) {
            return BackendServer.Reply.json(Json.obj("code", "400", "message", "bad totalFee"));
        }
        TopUp t = new TopUp("R" + ids.incrementAndGet(), req.user, fee, channel);
        topUps.put(t.id, t);
        Object data;
        if ("wxpay".equals(channel)) {
            String nonce = Long.toHexString(ids.incrementAndGet() ^ SECRET.hashCode());
            String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
            String prepayId = "wx" + t.id;
            data = Json.write(Json.obj("appid", "stand-in-app", "partnerid", "stand-in-merchant", "prepayid", prepayId,
                    "package", "Sign=WXPay", "noncestr", nonce, "timestamp", timestamp,
                    "sign", sign("appid=stand-in-app&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=stand-in-merchant"
                            + "&prepayid=" + prepayId + "&timestamp=" + timestamp)));
        } else if ("alipay".equals(channel)) {
            String order = "app_id=stand-in-app&method=alipay.trade.app.pay&out_trade_no=" + t.id
                    + "&subject=recharge&total_amount=" + fee.toPlainString();
            data = order + "&sign=" + sign(order);
        } else {
            data = req.origin() + Settings.base() + "rechargeYeepay/pay?orderId=" + t.id;
        }
        return BackendServer.Reply.json(Json.obj("code", "0", "data", data));
    }

    /** The union pay page of a top-up order (GET .../pay) and its pay button (POST .../confirm). */
    private BackendServer.Reply unionPage(BackendServer.Request req) {
        TopUp t = topUps.get(req.p("orderId"));
        if (t == null || !"union".equals(t.channel)) {
            return BackendServer.Reply.status(404, "no such order");
        }
        if (req.path.endsWith("/confirm") && "POST".equals(req.method)) {
            synchronized (t) {
                if (!t.paid) {
                    t.paid = true;
                    t.user.balance = t.user.balance + t.amount.doubleValue();
                }
            }
        }
        String body = t.paid
                ? "<p>订单 " + t.id + " 已支付 " + t.amount.toPlainString() + " 元</p>"
                : "<p>订单 " + t.id + "</p><p>充值金额 " + t.amount.toPlainString() + " 元</p>"
                + "<form method=\"post\" action=\"confirm\"><input type=\"hidden\" name=\"orderId\" value=\"" + t.id
                + "\"><button type=\"submit\">确认支付</button></form>";
        return BackendServer.Reply.html("在线支付", body);
    }

    private static String sign(String text) throws Exception {
        return RnUpdateApi.md5((text + "&key=" + SECRET).getBytes(StandardCharsets.UTF_8)).toUpperCase();
    }

    // --- the Zhenxing wallet

    /** "0" not logged in, "1" taken for review (the amount leaves the wallet), "505" one within 24 h, "500" refused. */
    private BackendServer.Reply withdraw(BackendServer.Request req) {
        State.User u = req.user;
        synchronized (u) {
            BigDecimal amount = amount(req.p("amount"));
            BigDecimal balance = BigDecimal.valueOf(zxBalance(u)).setScale(2, RoundingMode.HALF_UP);
            if (!"1".equals(u.pinganOpen) || amount == null || amount.compareTo(balance) > 0) {
                return BackendServer.Reply.text("500");
            }
            Object last = u.extra.get("lastWithdrawal");
            if (last instanceof Long && System.currentTimeMillis() - (Long) last < DAY_MILLIS) {
                return BackendServer.Reply.text("505");
            }
            u.extra.put("pingAnAccount", balance.subtract(amount).doubleValue());
            u.extra.put("lastWithdrawal", System.currentTimeMillis());
            return BackendServer.Reply.text("1");
        }
    }

    // --- invoices

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> invoices(State.User u) {
        return (List<Map<String, Object>>) u.extra.computeIfAbsent("invoices",
                k -> Collections.synchronizedList(new ArrayList<Map<String, Object>>()));
    }

    private BackendServer.Reply invoiceParams(BackendServer.Request req) {
        List<Map<String, Object>> list = invoices(req.user);
        BigDecimal total = BigDecimal.ZERO;
        synchronized (list) {
            for (Map<String, Object> i : list) {
                total = total.add(new BigDecimal((String) i.get("invoicePrice")));
            }
        }
        return BackendServer.Reply.json(Json.obj("explain", "个人抬头无需纳税识别号，单位抬头须填写纳税识别号；发票将邮寄至所填地址。"
                + "您已申请 " + list.size() + " 张发票，共 " + total.toPlainString() + " 元。"));
    }

    /** "0" not logged in, "1" taken, "500" a bad amount, or the reason shown as it is. */
    private BackendServer.Reply invoice(BackendServer.Request req) {
        BigDecimal price = amount(req.p("invoicePrice"));
        if (price == null) {
            return BackendServer.Reply.text("500");
        }
        if (req.p("invoiceTitle").trim().isEmpty()) {
            return BackendServer.Reply.text("请填写发票抬头");
        }
        invoices(req.user).add(0, Json.obj("invoiceTitleType", req.p("invoiceTitleType"), "invoiceTitle", req.p("invoiceTitle"),
                "invoiceNumber", req.p("invoiceNumber"), "invoiceType", req.p("invoiceType"),
                "invoicePrice", price.toPlainString(), "invoiceReceiver", req.p("invoiceReceiver"),
                "invoiceRecerverPhone", req.p("invoiceRecerverPhone"), "invoiceAddress", req.p("invoiceAddress"),
                "createTime", String.valueOf(System.currentTimeMillis())));
        return BackendServer.Reply.text("1");
    }

    /** One page (page from 0, count rows), newest first; "0" when there is nothing (more) to show. */
    private BackendServer.Reply invoiceHistory(BackendServer.Request req) {
        List<Map<String, Object>> list = invoices(req.user);
        synchronized (list) {
            List<Map<String, Object>> page = BackendServer.page(list, req, 10);
            return page.isEmpty() ? BackendServer.Reply.text("0") : BackendServer.Reply.json(page);
        }
    }

    // --- the wallet SDK's key server and API

    private BackendServer.Reply publicKey(BackendServer.Request req) throws GeneralSecurityException {
        String type = req.p("publicKeyType");
        String key;
        if ("99".equals(type)) {
            StringBuilder all = new StringBuilder();
            for (KeyPair k : keys()) {
                all.append(all.length() == 0 ? "" : ",").append(encode(k));
            }
            key = all.toString();
        } else {
            int t;
            try {
                t = Integer.parseInt(type);
            } catch (NumberFormatException e) {
                t = -1;
            }
            if (t < 0 || t >= KEY_TYPES) {
                return BackendServer.Reply.json(Json.obj("code", "100001", "msg", "unknown publicKeyType " + type));
            }
            key = encode(keys()[t]);
        }
        return BackendServer.Reply.json(Json.obj("code", "000000", "msg", "success",
                "data", Json.obj("publicKey", key, "timestamp", String.valueOf(System.currentTimeMillis()))));
    }

    private static String encode(KeyPair k) {
        return Base64.getEncoder().encodeToString(k.getPublic().getEncoded());
    }

    /** Decrypts what the SDK encrypted with the trade key; null when it is not such a ciphertext. */
    private String decryptPassword(String cipherText) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys()[TRADE_KEY].getPrivate());
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(cipherText)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The SDK's API (paths under drarobex.apiBase), the user named by mobileNo: wallet/open sets the pay
     * password and opens the Zhenxing wallet; wallet/recharge adds amount to it when the pay password
     * matches. Replies {"code":"000000","data":{...}}, or {"code":..., "msg":...} without data when refused.
     */
    private BackendServer.Reply sdkApi(BackendServer.Request req) {
        String op = req.path.substring(SDK_API.length());
        State.User u = server.state.users.get(req.p("mobileNo"));
        if (u == null) {
            return BackendServer.Reply.json(Json.obj("code", "E0001", "msg", "unknown customer"));
        }
        String password = decryptPassword(req.p("payPassword"));
        if (password == null || password.isEmpty()) {
            return BackendServer.Reply.json(Json.obj("code", "E0002", "msg", "bad pay password"));
        }
        synchronized (u) {
            if ("/wallet/open".equals(op)) {
                u.payPassword = password;
                u.pinganOpen = "1";
                return BackendServer.Reply.json(Json.obj("code", "000000", "data",
                        Json.obj("result", "0", "balance", money(zxBalance(u)))));
            }
            if ("/wallet/recharge".equals(op)) {
                BigDecimal amount = amount(req.p("amount"));
                if (!"1".equals(u.pinganOpen) || !password.equals(u.payPassword)) {
                    return BackendServer.Reply.json(Json.obj("code", "E0003", "msg", "pay password does not match"));
                }
                if (amount == null) {
                    return BackendServer.Reply.json(Json.obj("code", "E0004", "msg", "bad amount"));
                }
                u.extra.put("pingAnAccount", BigDecimal.valueOf(zxBalance(u)).add(amount).doubleValue());
                return BackendServer.Reply.json(Json.obj("code", "000000", "data",
                        Json.obj("result", "0", "balance", money(zxBalance(u)))));
            }
        }
        return BackendServer.Reply.status(404, "not found: " + req.path);
    }
}
