package com.garnonia.hyperion.core.hfengine.jni;

/**
 * 传递http请求数据
 *
 */
public class HFHttpCallback extends EngineLibLoader {

    /**
     * http请求失败
     *
     * @param hashCode
     *            对象的hashcode
     * @param errMsg
     *            错误信息
     * @param throwable
     *            异常throwable
     * @param httpCode
     *            httpCode
     */
    public static native int onFailCallback(int hashCode, String errMsg,
            Throwable throwable, int httpCode);

    /**
     * http请求成功
     *
     * @param hashCode
     *            对象的hashcode
     */
    public static native int onSuccessCallback(int hashCode, String data,
            int httpCode);
}
