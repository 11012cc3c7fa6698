/* Stand-in for React Native (stubs/, not the real engine): an Application that owns a ReactNativeHost. */
package com.facebook.react;

public interface ReactApplication {
    ReactNativeHost getReactNativeHost();
}
