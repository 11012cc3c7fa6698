/*
 * JSON object of two device strings, imei and provider, which is encrypted and then sent as
 * e_model.
 */
package com.garnonia.hyperion.core.hfrnupdate.model.appupdate;

import com.garnonia.hyperion.core.hfjson.annotation.HFJsonField;
import com.garnonia.hyperion.core.hfjson.annotation.HFJsonObject;

/**
 * V2 请求中的 e_model: 设备信息, 以服务器公钥加密后发送
 */
@HFJsonObject
public class EModel {
    @HFJsonField
    public String imei;
    @HFJsonField
    public String provider;
}
