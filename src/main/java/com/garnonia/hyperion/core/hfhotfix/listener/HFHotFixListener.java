package com.garnonia.hyperion.core.hfhotfix.listener;

/**
 * 补丁检查结果回调（主线程）
 */
public interface HFHotFixListener {

    /**
     * 补丁已下载、校验并保存，下次 applyPatch 时生效
     *
     * @param description 补丁说明
     * @param priority    补丁优先级
     */
    void onHotFixSuccess(String description, int priority);

    /**
     * 没有可用补丁或补丁获取失败
     *
     * @param code HFHotFixManager.CODE_*，或服务端返回的code
     * @param msg  错误信息
     */
    void onHotFixFailed(int code, String msg);
}
