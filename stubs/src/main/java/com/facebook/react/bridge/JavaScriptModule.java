/* Stand-in for React Native (stubs/, not the real engine): marker of interfaces implemented on the JS side. */
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
