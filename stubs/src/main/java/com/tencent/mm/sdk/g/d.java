/*
 * Billing stand-in (stubs/) for the WeChat SDK's API factory (obfuscated name): a(context, appId) makes
 * the API object.
 */
package com.tencent.mm.sdk.g;

import android.content.Context;

public class d {
    /**
     * The context is ignored in this stub, unlike the SDK factory, which passes it to the API
     * object.
     */
    public static a_2 a(Context context, String appId) {
        return new a_2(appId);
    }
}
