/* Stand-in for React Native (stubs/, not the real engine): the instance manager. It keeps the private fields the updater
 * reaches by reflection (context, dev interface, main module name, dev support manager, bundle file)
 * and, when asked to recreate the React context, reads the JS bundle it points at ("assets://name" or a
 * file path); a bundle that cannot be read goes to the dev support manager as an exception. */
package com.facebook.react;

import android.content.Context;

import com.facebook.react.devsupport.DevSupportManager;
import com.facebook.react.devsupport.ReactInstanceDevCommandsHandler;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ReactInstanceManager {
    private Context mApplicationContext;
    private ReactInstanceDevCommandsHandler mDevInterface;
    private String mJSMainModuleName;
    private DevSupportManager mDevSupportManager;
    private String mJSBundleFile;
    private String mLoadedScript;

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

    public void recreateReactContextInBackground() {
        String source = bundleSource();
        try {
            InputStream in = source.startsWith("assets://")
                    ? mApplicationContext.getAssets().open(source.substring("assets://".length()))
                    : new FileInputStream(source);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            mLoadedScript = out.toString("UTF-8");
        } catch (IOException e) {
            mLoadedScript = null;
            if (mDevSupportManager != null) {
                mDevSupportManager.handleException(e);
            }
        }
    }

    /** The JS text of the last loaded bundle, or null. */
    public String getLoadedScript() {
        return mLoadedScript;
    }

    public DevSupportManager getDevSupportManager() {
        return mDevSupportManager;
    }
}
