package com.pingan.fstandard.jni;

import java.util.Map;

/**
 * getParamsSign runs in the native library that NativeJNIBase loads.
 */
public class NativeEncryptJNI extends NativeJNIBase{
    /**
     * 参数签名
     * @param params
     * @param accessToken
     * @return
     */
    public native String getParamsSign(Map<String, String> params, String accessToken);
}
