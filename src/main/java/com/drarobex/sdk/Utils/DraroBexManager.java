/*
 * Launches the SDK's WYCActivity from a host activity once the passenger data and callback pass
 * validation. startSdk stores the activity statically, validates, hands the callback to
 * PlayNativeMethod, then starts the activity with the Customer as the "customer" Intent extra. A
 * failed check shows a long toast and makes startSdk return false. Customer holds the passenger
 * data with chainable setters.
 */
package com.drarobex.sdk.Utils;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.drarobex.sdk.Activity.WYCActivity;
import com.drarobex.sdk.Interface.CallBackToQz;
import com.drarobex.sdk.Module.PlayNativeMethod;

import java.io.Serializable;

/**
 * 车程SDK管理类
 */
public class DraroBexManager {


    /**
     * Created eagerly at class load; getInstance creates one only if this is null.
     */
    private static DraroBexManager instance = new DraroBexManager();
    /**
     * Static, so the activity from the latest startSdk call is shared by all callers and is the
     * context for the toasts in vaild.
     */
    private static Activity activity;
    private Class<?> activityClass = WYCActivity.class;

    public static DraroBexManager getInstance() {
        if (instance == null) {
            instance = new DraroBexManager();
        }
        return instance;
    }


    /**
     * Returns the singleton so the call can be chained.
     */
    private DraroBexManager setCallbackToQz(CallBackToQz callBackToQz) {
        PlayNativeMethod.setCallBackTOQz(callBackToQz);
        return instance;
    }


    /**
     * 启动SDK页面
     *
     * @param customer 乘客个人信息
     * @return SDK启动结果
     */
    public boolean startSdk(Activity activity, Customer customer, CallBackToQz callBackToQz) {
        // Must be set before vaild runs, because vaild shows its toasts on this activity.
        DraroBexManager.activity = activity;
        boolean result = true;
        if (!vaild(customer, callBackToQz)) {
            result = false;
        } else {
            setCallbackToQz(callBackToQz);

            Intent mIntent = new Intent(DraroBexManager.activity, activityClass);
            if (null != customer)
                mIntent.putExtra("customer", customer);
            DraroBexManager.activity.startActivity(mIntent);
            result = true;
        }
        return result;
    }

    private boolean vaild(Customer customer, CallBackToQz callBackToQz) {
        boolean result = false;

        // mCid, mobileNo and page must each be non-null and non-empty, while name, token and host
        // are not checked; for example, a customer whose page is "" fails here.
        boolean vaildCustmoer = customer != null
                && customer.getmCid() != null && !customer.getmCid().isEmpty()
                && customer.getMobileNo() != null && !customer.getMobileNo().isEmpty()
                && customer.getPage() != null && !customer.getPage().isEmpty();
        // Customer data is checked first, so when both it and the callback are missing only the
        // customer toast appears.
        if (!vaildCustmoer) {
            Toast.makeText(activity, "customer数据不能为空", Toast.LENGTH_LONG).show();
        } else if (callBackToQz == null) {
            Toast.makeText(activity, "callBackToQz不能为空", Toast.LENGTH_LONG).show();
        } else {
            result = true;
        }
        return result;
    }


    /**
     * Serializable so it can travel as an Intent extra to the SDK activity.
     */
    public static class Customer implements Serializable {

        private String name;
        private String mobileNo;
        private String mCid;
        /**
         * Defaults to "qz"; setHost, unlike the other setters, returns nothing and cannot be
         * chained.
         */
        private String host = "qz";
        private String page;
        private String token;

        public String getToken() {
            return token;
        }

        public Customer setToken(String token) {
            this.token = token;
            return this;
        }

        public String getPage() {
            return page;
        }

        public Customer setPage(String page) {
            this.page = page;
            return this;
        }

        public String getHost() {
            return host;
        }

        public void setHost(String host) {
            this.host = host;
        }

        public String getmCid() {
            return mCid;
        }

        public Customer setmCid(String mCid) {
            this.mCid = mCid;
            return this;
        }

        public String getName() {
            return name;
        }

        public Customer setName(String name) {
            this.name = name;
            return this;
        }

        public String getMobileNo() {
            return mobileNo;
        }

        public Customer setMobileNo(String mobileNo) {
            this.mobileNo = mobileNo;
            return this;
        }
    }
}
