/* Stand-in for React Native (stubs/, not the real engine): a JS callback the native side invokes once. */
package com.facebook.react.bridge;

public interface Callback {
    void invoke(Object... args);
}
