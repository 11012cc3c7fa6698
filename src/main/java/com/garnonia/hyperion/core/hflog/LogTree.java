/*
 * Every log level has the same four overloads, so an implementation must provide all of them even
 * if it ignores the tag or the method count. The error level adds three forms that take an
 * exception. json and xml take raw structured text in place of a message.
 */
package com.garnonia.hyperion.core.hflog;

/**
 * A log output planted into {@link HFLogger}. Each level comes in the overloads the logger hands
 * on: message only, tag and message, tag and method count, tag, message and method count.
 */
public interface LogTree {

    void v(String message);

    void v(String tag, String message);

    void v(String tag, int methodCount);

    void v(String tag, String message, int methodCount);

    void i(String message);

    void i(String tag, String message);

    void i(String tag, int methodCount);

    void i(String tag, String message, int methodCount);

    void d(String message);

    void d(String tag, String message);

    void d(String tag, int methodCount);

    void d(String tag, String message, int methodCount);

    void w(String message);

    void w(String tag, String message);

    void w(String tag, int methodCount);

    void w(String tag, String message, int methodCount);

    void e(String message);

    void e(String tag, String message);

    void e(String tag, int methodCount);

    void e(String tag, String message, int methodCount);

    /**
     * The exception-only and tag-plus-exception forms carry no message and no method count.
     */
    void e(Exception exception);

    void e(String tag, Exception exception);

    void e(String tag, String message, Exception exception, int methodCount);

    void wtf(String message);

    void wtf(String tag, String message);

    void wtf(String tag, int methodCount);

    void wtf(String tag, String message, int methodCount);

    /**
     * json has no tag-and-method-count overload, unlike xml below.
     */
    void json(String json);

    void json(String tag, String json);

    void json(String tag, String json, int methodCount);

    void xml(String xml);

    void xml(String tag, String xml);

    /**
     * Takes no xml text, matching the tag-and-count overload of the other levels.
     */
    void xml(String tag, int methodCount);

    void xml(String tag, String xml, int methodCount);
}
