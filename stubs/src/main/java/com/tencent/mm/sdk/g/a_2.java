/*
 * Billing stand-in (stubs/) for the WeChat SDK's API object (obfuscated name): b() WeChat installed,
 * c() pay supported, a(appId) register the app, a(request) send a pay request. No WeChat app exists
 * here, so it answers not installed and sends nothing.
 */
package com.tencent.mm.sdk.g;

public class a_2 {

    a_2(String appId) {
    }

    public boolean b() {
        return false;
    }

    public boolean c() {
        return false;
    }

    public boolean a(String appId) {
        return false;
    }

    public boolean a(com.tencent.mm.sdk.f.a_2 request) {
        return false;
    }
}
