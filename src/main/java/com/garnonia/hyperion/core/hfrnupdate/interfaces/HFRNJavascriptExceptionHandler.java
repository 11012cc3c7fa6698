/*
 * Single-method callback that takes over Javascript exceptions in place of rethrowing them.
 */
package com.garnonia.hyperion.core.hfrnupdate.interfaces;

/**
 * Javascript 异常处理: 设置后异常交给它处理，不再抛出
 */
public interface HFRNJavascriptExceptionHandler {
    void handleJavascriptException(Exception e);
}
