/* Stand-in for React Native (stubs/, not the real engine): the C++-bridge instance manager, which loads its bundle
 * through a JSBundleLoader kept in mBundleLoader. */
package com.facebook.react;

import android.content.Context;

import com.facebook.react.cxxbridge.JSBundleLoader;
import com.facebook.react.devsupport.DevSupportManager;
import com.facebook.react.devsupport.ReactInstanceDevCommandsHandler;

public class XReactInstanceManagerImpl extends ReactInstanceManager {
    private JSBundleLoader mBundleLoader;

    public XReactInstanceManagerImpl(Context context, JSBundleLoader bundleLoader, String jsMainModuleName,
                                     ReactInstanceDevCommandsHandler devInterface, DevSupportManager devSupportManager) {
        super(context, null, jsMainModuleName, devInterface, devSupportManager);
        mBundleLoader = bundleLoader;
    }

    @Override
    protected String bundleSource() {
        // Reads only the loader's URL here; React Native hands the loader itself to its C++
        // bridge.
        return mBundleLoader.getSourceUrl();
    }
}
