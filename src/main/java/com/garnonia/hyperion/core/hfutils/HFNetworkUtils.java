/*
 * Reports whether the device has an active network that is connected, as given by
 * ConnectivityManager.
 */
package com.garnonia.hyperion.core.hfutils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具
 */
public class HFNetworkUtils {

    /**
     * @return 有已连接的网络时为true
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // A network that is still connecting counts as unavailable here.
        return info != null && info.isConnected();
    }
}
