/*
 * Single-method callback for JS execution errors, handed the exception plus whether the bundle
 * rollback worked.
 */
package com.garnonia.hyperion.core.hfrnupdate.interfaces;

/**
 * JS 执行异常处理: 异常发生时已尝试回滚 bundle, rollbackSuccess 为回滚结果
 */
public interface HFRNJSExecuteExceptionHandler {
    void handleJSExecuteException(Exception e, boolean rollbackSuccess);
}
