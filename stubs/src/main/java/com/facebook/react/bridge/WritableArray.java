/* Stand-in for React Native (stubs/, not the real engine): an array handed to JS. */
package com.facebook.react.bridge;

/**
 * Not readable here; React Native's WritableArray extends ReadableArray.
 */
public interface WritableArray {
    void pushNull();

    void pushBoolean(boolean value);

    void pushDouble(double value);

    void pushInt(int value);

    void pushString(String value);

    void pushArray(WritableArray array);

    void pushMap(WritableMap map);
}
