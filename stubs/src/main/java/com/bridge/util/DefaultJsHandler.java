/*
 * Stand-in for the outside JS bridge library (stubs/): the default handler for page messages whose name
 * has no native handler; it answers with an error envelope, so the page's callback is not left waiting.
 */
package com.bridge.util;

import com.bridge.core.BridgeLog;
import com.bridge.core.Message2;
import com.bridge.core.MessageHandler;

public class DefaultJsHandler implements MessageHandler {
    @Override
    public void handler(String data, Message2 callback) {
        BridgeLog.debug("DefaultJsHandler", "no native handler, data: " + data);
        callback.call(BridgeRegistry.error("{\"msg\":\"no such native handler\"}"));
    }
}
