/*
 * Billing stand-in (stubs/) for the WeChat SDK's pay request (obfuscated name): appId c, partnerId d,
 * prepayId e, nonceStr f, timeStamp g, packageValue h, sign i.
 */
package com.tencent.mm.sdk.f;

public class a_2 {
    public String c;
    public String d;
    public String e;
    public String f;
    public String g;
    public String h;
    public String i;
}
