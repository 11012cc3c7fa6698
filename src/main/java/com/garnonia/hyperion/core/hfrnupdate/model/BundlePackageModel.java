/*
 * V1 check response envelope holding a status code, a message and the package descriptor as its
 * data.
 */
package com.garnonia.hyperion.core.hfrnupdate.model;

import com.garnonia.hyperion.core.hfjson.annotation.HFJsonField;
import com.garnonia.hyperion.core.hfjson.annotation.HFJsonObject;

/**
 * V1 检查更新返回报文: code 0 有更新, 3003 无更新
 */
@HFJsonObject
public class BundlePackageModel {
    @HFJsonField
    public int code;
    @HFJsonField
    public String msg;
    @HFJsonField
    public BundlePackageData data;
}
