package com.garnonia.hyperion.core.hfengine.jni;

/**
 * 网络请求测试
 * 
 */
public class HFNetworkJniTest extends EngineLibLoader {

    /**
     * 网络请求
     * 
     * @param url
     *            网络地址
     */
    public static native void geturl(String url, int netHandle);

    /**
     * 网络请求
     * 
     * @param url
     *            网络地址
     */
    public static native void posturl(String url, int netHandle);

}
