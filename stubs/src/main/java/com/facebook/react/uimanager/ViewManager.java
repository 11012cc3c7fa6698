/* Stand-in for React Native (stubs/, not the real engine): base of the managers of native views. */
package com.facebook.react.uimanager;

public abstract class ViewManager {
    public abstract String getName();
}
