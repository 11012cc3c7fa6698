/*
 * Receives the outcome of an RN update check: an available update with its version, size,
 * description and priority, a failure with a code and message, or no update at all.
 */
package com.garnonia.hyperion.core.hfrnupdate.interfaces;

/**
 * 检查 RN 更新结果监听
 */
public interface HFRNCheckUpdateListener {
    /**
     * 存在更新
     *
     * @param version     新 bundle 版本
     * @param size        更新包大小
     * @param description 更新描述
     * @param priority    更新优先级 (0: 普通, 1: 建议, 2: 强制)
     */
    void onRNUpdateCheckSuccess(int version, long size, String description, int priority);

    void onRNUpdateCheckFailure(int errorCode, String errorMessage);

    void onNoRNUpdate();
}
