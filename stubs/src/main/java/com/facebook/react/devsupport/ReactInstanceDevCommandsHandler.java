/* Stand-in for React Native (stubs/, not the real engine): what the dev support manager asks of the instance manager. */
package com.facebook.react.devsupport;

public interface ReactInstanceDevCommandsHandler {
    void onReloadWithJSDebugger();

    void onJSBundleLoadedFromServer();

    void toggleElementInspector();
}
