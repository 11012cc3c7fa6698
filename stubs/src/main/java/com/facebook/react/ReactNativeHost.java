/* Stand-in for React Native (stubs/, not the real engine): holds the app's one ReactInstanceManager. */
package com.facebook.react;

/**
 * Takes a ready manager here. React Native's ReactNativeHost is abstract and builds its manager
 * lazily from getPackages.
 */
public class ReactNativeHost {
    private final ReactInstanceManager instanceManager;

    public ReactNativeHost(ReactInstanceManager instanceManager) {
        this.instanceManager = instanceManager;
    }

    public ReactInstanceManager getReactInstanceManager() {
        return instanceManager;
    }
}
