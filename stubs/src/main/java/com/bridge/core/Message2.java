/*
 * Stand-in for the outside JS bridge library (stubs/): one reply channel to the other side of the bridge.
 * Native code gets one with every page message and calls it with its reply; a page's reply to a
 * native callHandler arrives through one.
 */
package com.bridge.core;

public interface Message2 {
    void call(String data);
}
