/* Stand-in for React Native (stubs/, not the real engine): a WritableMap kept in Java (a LinkedHashMap). */
package com.facebook.react.bridge;

import java.util.LinkedHashMap;

/**
 * Extends LinkedHashMap here. React Native's JavaOnlyMap wraps a private map and is also a
 * ReadableMap.
 */
public class JavaOnlyMap extends LinkedHashMap<String, Object> implements WritableMap {
    @Override
    public void putNull(String key) {
        put(key, null);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        put(key, value);
    }

    @Override
    public void putDouble(String key, double value) {
        put(key, value);
    }

    @Override
    public void putInt(String key, int value) {
        put(key, value);
    }

    @Override
    public void putString(String key, String value) {
        put(key, value);
    }

    @Override
    public void putArray(String key, WritableArray value) {
        put(key, value);
    }

    @Override
    public void putMap(String key, WritableMap value) {
        put(key, value);
    }
}
