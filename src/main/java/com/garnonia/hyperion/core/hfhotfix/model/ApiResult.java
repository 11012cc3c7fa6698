/*
 * Response envelope of the patch query; toString shows data as its JSON.
 */
package com.garnonia.hyperion.core.hfhotfix.model;

/**
 * getPatch 接口返回：code 为 0 时 data 为补丁信息
 */
public class ApiResult {
    public int code;
    public String msg;
    public PatchInfo data;

    @Override
    public String toString() {
        return "ApiResult{code=" + code + ", msg=" + msg + ", data=" + data + "}";
    }
}
