/*
 * V1 package descriptor that adds an integer bundle version and two signature strings to the
 * shared fields, mapped to JSON through the hfjson annotations.
 */
package com.garnonia.hyperion.core.hfrnupdate.model;

import com.garnonia.hyperion.core.hfjson.annotation.HFJsonField;
import com.garnonia.hyperion.core.hfjson.annotation.HFJsonObject;

/**
 * V1 更新包信息: sign 为更新包 MD5 的 RSA 签名, bsign 为合并后主 bundle MD5 的 RSA 签名
 */
@HFJsonObject
public class BundlePackageData extends BaseBundlePackageData {
    @HFJsonField
    public int ver;
    @HFJsonField
    public String sign;
    @HFJsonField
    public String bsign;
}
