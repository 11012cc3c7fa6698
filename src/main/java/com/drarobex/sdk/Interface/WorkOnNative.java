/*
 * Single handler type that runs when the page calls a registered native name.
 */
package com.drarobex.sdk.Interface;

import com.bridge.core.Message2;

public interface WorkOnNative {
    void callback(String data, Message2 message2);
}
