/*
 * Base for update-check request parameters: each subclass builds a fresh HFRequestParam, and add
 * leaves out null values so unset fields never reach the request.
 */
package com.garnonia.hyperion.core.hfrnupdate.model;

import com.garnonia.hyperion.core.hfasynchttp.http.HFRequestParam;

/**
 * 检查更新请求参数
 */
public abstract class BaseFetchUpdateModel {
    public abstract HFRequestParam getParams();

    /** 用于日志的参数串 */
    public String getParamString() {
        return getParams().getSortUrlParamString(false);
    }

    /**
     * Primitive fields arrive boxed and are never null, so they are always sent, 0 included.
     */
    static void add(HFRequestParam param, String key, Object value) {
        if (value != null) {
            param.addParams(key, String.valueOf(value));
        }
    }
}
