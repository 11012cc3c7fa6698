/* Stand-in for React Native (stubs/, not the real engine): the default dev support manager: it keeps its context, dev
 * interface and bundle name, and rethrows the exceptions it is given (a red box in the real engine). */
package com.facebook.react.devsupport;

import android.content.Context;

public class DevSupportManagerImpl implements DevSupportManager {
    protected final Context mApplicationContext;
    protected final ReactInstanceDevCommandsHandler mReactInstanceCommandsHandler;
    protected final String mJSAppBundleName;

    /**
     * enableOnCreate is ignored here; React Native's manager uses it to switch dev support on at
     * construction.
     */
    public DevSupportManagerImpl(Context applicationContext, ReactInstanceDevCommandsHandler handler,
                                 String packagerPathForJSBundleName, boolean enableOnCreate) {
        mApplicationContext = applicationContext;
        mReactInstanceCommandsHandler = handler;
        mJSAppBundleName = packagerPathForJSBundleName;
    }

    @Override
    public void handleException(Exception e) {
        throw new RuntimeException(e);
    }
}
