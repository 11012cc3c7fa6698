/*
 * Holds the V2 request parameters; getParams turns them into an HFRequestParam whose keys match
 * the field names, with e_model and e_data passed as ready-made strings.
 */
package com.garnonia.hyperion.core.hfrnupdate.model;

import com.garnonia.hyperion.core.hfasynchttp.http.HFRequestParam;

/**
 * V2 检查更新请求参数: e_model 为 RSA 加密的设备信息, e_data 为各更新类型的本地版本
 */
public class FetchUpdateModelV2 extends BaseFetchUpdateModel {
    public String appId;
    public String appVersion;
    public String os;
    public String osVersion;
    public String channel;
    public String model;
    public int width;
    public int height;
    public String density;
    /**
     * getParams sends this text exactly as set; no encryption or encoding happens in this class.
     */
    public String e_model;
    public int e_version;
    public String e_data;

    @Override
    public HFRequestParam getParams() {
        HFRequestParam param = new HFRequestParam();
        add(param, "appId", appId);
        add(param, "appVersion", appVersion);
        add(param, "os", os);
        add(param, "osVersion", osVersion);
        add(param, "channel", channel);
        add(param, "model", model);
        add(param, "width", width);
        add(param, "height", height);
        add(param, "density", density);
        add(param, "e_model", e_model);
        // e_version, like width and height, is a primitive and is always sent, as "0" when unset.
        add(param, "e_version", e_version);
        add(param, "e_data", e_data);
        return param;
    }
}
