package com.drarobex.sdk.Interface;

import com.webbridge.core.Message2;

public interface WorkOnNative {
    void callback(String data, Message2 message2);
}
