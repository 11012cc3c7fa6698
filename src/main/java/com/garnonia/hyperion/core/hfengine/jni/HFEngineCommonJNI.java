package com.garnonia.hyperion.core.hfengine.jni;

/**
 * Common Interface, 传递引擎公共信息
 *
 */
public class HFEngineCommonJNI extends EngineLibLoader {

    /**
     * 获取引擎层的版本号
     *
     * @return 引擎层的版本号
     */
    public static native String getEngineVersion();

    /**
     * 设置引擎层的log开关
     *
     * @param status
     *            log状态,true-打开，false-关闭
     */
    public static native void setEngineLogStatus(boolean status);

}
