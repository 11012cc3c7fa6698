/* Stand-in for React Native (stubs/, not the real engine): a map handed to JS. */
package com.facebook.react.bridge;

/**
 * Not readable here; React Native's WritableMap extends ReadableMap.
 */
public interface WritableMap {
    void putNull(String key);

    void putBoolean(String key, boolean value);

    void putDouble(String key, double value);

    void putInt(String key, int value);

    void putString(String key, String value);

    void putArray(String key, WritableArray value);

    void putMap(String key, WritableMap value);
}
