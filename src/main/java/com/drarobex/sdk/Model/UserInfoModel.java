/*
 * Holds a mobile number and a cid in static fields, so one value of each is shared by the whole
 * process; the mobile number starts with a default and the cid starts empty.
 */
package com.drarobex.sdk.Model;

public class UserInfoModel {

    private static String mobileNo = "13900000000";
    private static String cid = "";

    public static String getCid() {
        return cid;
    }

    public static void setCid(String cid) {
        UserInfoModel.cid = cid;
    }

    public static String getMobileNo() {
        return mobileNo;
    }

    public static void setMobileNo(String mobileNo) {
        UserInfoModel.mobileNo = mobileNo;
    }
}
