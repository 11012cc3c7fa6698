/*
 * Holds the V1 request parameters as public fields; getParams copies each one into an
 * HFRequestParam under a key of the same name, and getParamString logs that same result.
 */
package com.garnonia.hyperion.core.hfrnupdate.model;

import com.garnonia.hyperion.core.hfasynchttp.http.HFRequestParam;

/**
 * V1 检查更新请求参数
 */
public class FetchUpdateModel extends BaseFetchUpdateModel {
    public String appId;
    public String appVer;
    public int ver;
    public String imei;
    public String os;
    public String sysVer;
    public String provider;
    public String channel;
    public String model;
    public int width;
    public int height;
    public String density;

    @Override
    public HFRequestParam getParams() {
        // A new param object is built on each call, so fields changed afterwards show up on the
        // next call.
        HFRequestParam param = new HFRequestParam();
        add(param, "appId", appId);
        add(param, "appVer", appVer);
        // ver, width and height are ints, so they are always sent, as "0" when unset, while null
        // strings are dropped.
        add(param, "ver", ver);
        add(param, "imei", imei);
        add(param, "os", os);
        add(param, "sysVer", sysVer);
        add(param, "provider", provider);
        add(param, "channel", channel);
        add(param, "model", model);
        add(param, "width", width);
        add(param, "height", height);
        add(param, "density", density);
        return param;
    }
}
