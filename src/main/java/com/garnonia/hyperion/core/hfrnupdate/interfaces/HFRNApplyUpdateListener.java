/*
 * Callbacks reporting whether applying a downloaded RN update succeeded, failed with a code and
 * message, or found nothing waiting to apply.
 */
package com.garnonia.hyperion.core.hfrnupdate.interfaces;

/**
 * 应用 RN 更新结果监听
 */
public interface HFRNApplyUpdateListener {
    void onRNUpdateApplySuccess();

    void onRNUpdateApplyFailure(int errorCode, String errorMessage);

    void onNoUnApplyRNUpdate();
}
