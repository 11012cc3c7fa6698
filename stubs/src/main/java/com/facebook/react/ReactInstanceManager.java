/* Stand-in for React Native (stubs/, not the real engine): the instance manager. It keeps the private fields the updater
 * reaches by reflection (context, dev interface, main module name, dev support manager, bundle file)
 * and, when asked to recreate the React context, opens the JS bundle it points at ("assets://name" or a
 * file path); a bundle that cannot be opened goes to the dev support manager as an exception. */
package com.facebook.react;

import android.content.Context;

import com.facebook.react.devsupport.DevSupportManager;
import com.facebook.react.devsupport.ReactInstanceDevCommandsHandler;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ReactInstanceManager {
    private Context mApplicationContext;
    private ReactInstanceDevCommandsHandler mDevInterface;
    private String mJSMainModuleName;
    private DevSupportManager mDevSupportManager;
    private String mJSBundleFile;

    public ReactInstanceManager(Context context, String jsBundleFile, String jsMainModuleName,
                                ReactInstanceDevCommandsHandler devInterface, DevSupportManager devSupportManager) {
        mApplicationContext = context;
        mJSBundleFile = jsBundleFile;
        mJSMainModuleName = jsMainModuleName;
        mDevInterface = devInterface;
        mDevSupportManager = devSupportManager;
    }

    protected String bundleSource() {
        return mJSBundleFile;
    }

    /**
     * Runs on the calling thread and only opens and closes the bundle. React Native's version
     * builds a new JS context on a background thread and runs the bundle there.
     */
    public void recreateReactContextInBackground() {
        String source = bundleSource();
        try (InputStream in = source.startsWith("assets://")
                ? mApplicationContext.getAssets().open(source.substring("assets://".length()))
                : new FileInputStream(source)) {
            // No JS engine runs it here: the bundle only has to be there to be opened.
        } catch (IOException e) {
            if (mDevSupportManager != null) {
                mDevSupportManager.handleException(e);
            }
        }
    }
}
