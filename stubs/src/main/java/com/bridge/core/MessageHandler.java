/*
 * Stand-in for the outside JS bridge library (stubs/): a native handler the page calls by name; it
 * receives the page's data and the reply channel to answer on.
 */
package com.bridge.core;

public interface MessageHandler {
    void handler(String data, Message2 callback);
}
