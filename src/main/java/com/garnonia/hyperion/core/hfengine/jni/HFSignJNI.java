package com.garnonia.hyperion.core.hfengine.jni;

import java.util.Map;

/**
 * 传递SDK 的 Sign 签名数据
 *
 */
public class HFSignJNI extends EngineLibLoader {

    /**
     * SDK 接口请求过程中 Sign中的数据添加
     * @param api api_url 的路径部分，如 /explore/init
     * @param paramMap api的所有字段(包含Sign、vTime字段也要传递)
     * @return 返回Sign
     */
    public native String getSign(Map<String, String> paramMap, String api);

    /**
     * SDK 接口请求过程中 Sign中的数据添加，仅用于Push的Sign生成
     * @param paramMap api的所有字段(包含Sign、vTime字段也要传递)
     * @return 返回Sign
     */
    public native String getSign2(Map<String, String> paramMap);
}
