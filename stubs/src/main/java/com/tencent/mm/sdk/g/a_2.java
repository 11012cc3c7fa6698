/*
 * Billing stand-in (stubs/) for the WeChat SDK's API object (obfuscated name): b() WeChat installed,
 * c() pay supported, a(appId) register the app, a(request) send a pay request. No WeChat app exists
 * here, so it answers not installed and sends nothing; only a test may set it installed with
 * setInstalled.
 */
package com.tencent.mm.sdk.g;

public class a_2 {
    private static volatile boolean installed = false;

    private String appId;

    a_2(String appId) {
        this.appId = appId;
    }

    /** For tests only: whether WeChat counts as installed (and able to pay). */
    public static void setInstalled(boolean value) {
        installed = value;
    }

    public boolean b() {
        return installed;
    }

    public boolean c() {
        return installed;
    }

    public boolean a(String appId) {
        if (!installed) {
            return false;
        }
        this.appId = appId;
        return true;
    }

    public boolean a(com.tencent.mm.sdk.f.a_2 request) {
        return installed && appId != null && request.complete();
    }
}
