/*
 * Registers a handler named bridgeName on the JsBridge through BridgeRegistry. The handler passes
 * each incoming string and Message2 to the given WorkOnNative callback.
 */
package com.drarobex.sdk.Utils;

import android.content.Context;

import com.bridge.core.JsBridge;
import com.bridge.core.Message2;
import com.bridge.core.MessageHandler;
import com.bridge.util.BridgeRegistry;
import com.drarobex.sdk.Interface.WorkOnNative;

public class RegisterUtil {


    public static void registerToH5(Context context, JsBridge jsBridge, final String bridgeName, final WorkOnNative workOnNative) {
        BridgeRegistry.registerHandler(jsBridge, bridgeName,
                new MessageHandler() {
                    @Override
                    public void handler(String s,
                                        Message2 message) {
                        // The callback gets the bridge's arguments exactly as received, with no
                        // filtering or error handling here.
                        workOnNative.callback(s, message);
                    }
                });
    }


}
