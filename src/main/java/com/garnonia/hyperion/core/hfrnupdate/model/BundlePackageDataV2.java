/*
 * V2 response descriptor that adds a status code and message, a version, a package checksum and a
 * per-bundle checksum map to the shared fields; its JSON mapping is done by
 * BundlePackageDataV2$$JsonObjectMapper.
 */
package com.garnonia.hyperion.core.hfrnupdate.model;

import com.garnonia.hyperion.core.hfjson.annotation.HFJsonField;
import com.garnonia.hyperion.core.hfjson.annotation.HFJsonObject;

import java.util.HashMap;

/**
 * V2 更新包信息: code 20 无更新, 30 有更新; md5 为更新包 MD5; content 为各分包名 (无扩展名) 到合并后 MD5
 */
@HFJsonObject
public class BundlePackageDataV2 extends BaseBundlePackageData {
    @HFJsonField
    public int code;
    @HFJsonField
    public String msg;
    @HFJsonField
    public int version;
    @HFJsonField
    public String md5;
    @HFJsonField
    public HashMap<String, String> content;
}
