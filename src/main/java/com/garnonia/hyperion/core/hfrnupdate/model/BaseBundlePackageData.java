/*
 * Holds the fields shared by every update package descriptor, each marked with HFJsonField so the
 * V1 and V2 subclasses map them to and from JSON. Implementing Serializable lets Java
 * serialization write the whole object.
 */
package com.garnonia.hyperion.core.hfrnupdate.model;

import com.garnonia.hyperion.core.hfjson.annotation.HFJsonField;

import java.io.Serializable;

/**
 * 更新包信息 (hfbundle.json) 的公共字段, V1 与 V2 共用
 */
public class BaseBundlePackageData implements Serializable {
    @HFJsonField
    public String appId;
    /** 写入时保存的 apk 版本名 */
    @HFJsonField
    public String appVer;
    /** 更新包下载地址 */
    @HFJsonField
    public String url;
    /** 包内 bundle/补丁是否已加密 */
    @HFJsonField
    public boolean encrypt;
    /** 增量更新 (只覆盖变化的文件) 或全量替换 */
    @HFJsonField
    public boolean increment;
    @HFJsonField
    public long size;
    @HFJsonField
    public String description;
    /** 0: 普通, 1: 建议, 2: 强制 */
    @HFJsonField
    public int priority;
}
