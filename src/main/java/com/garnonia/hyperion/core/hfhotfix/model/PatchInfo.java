/*
 * Patch description exchanged with the server and converted to and from JSON through HFJson. Both
 * directions log errors and return a fallback instead of throwing.
 */
package com.garnonia.hyperion.core.hfhotfix.model;

import com.garnonia.hyperion.core.hfjson.HFJson;
import com.garnonia.hyperion.core.hflog.HFLogger;

import java.io.IOException;

/**
 * 服务端下发的补丁信息；toString 为 JSON，fromJson 读回
 */
public class PatchInfo {
    /**
     * 补丁id，越大越新
     */
    public int patchId;
    /**
     * 补丁文件下载地址（AES加密后的文件）
     */
    public String downloadUrl;
    /**
     * 解密后补丁文件md5的RSA签名（Base64）
     */
    public String sign;
    /**
     * 补丁说明
     */
    public String description;
    /**
     * 补丁优先级
     */
    public int priority;

    public static PatchInfo fromJson(String json) {
        try {
            // Invalid JSON, or a top-level value that is not an object, gives null.
            return HFJson.parse(json, PatchInfo.class);
        } catch (IOException e) {
            HFLogger.e("PatchInfo", e);
            return null;
        }
    }

    @Override
    public String toString() {
        try {
            // Null fields are left out, so fromJson of this output leaves them null. The '{}'
            // fallback still parses, to an instance with default values.
            return HFJson.serialize(this);
        } catch (IOException e) {
            HFLogger.e("PatchInfo", e);
            return "{}";
        }
    }
}
