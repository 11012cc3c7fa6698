/* Stand-in for React Native (stubs/, not the real engine): a native module exposed to JS under its name. */
package com.facebook.react.bridge;

/**
 * Declares only getName here; React Native's NativeModule also has lifecycle methods such as
 * initialize.
 */
public interface NativeModule {
    String getName();
}
