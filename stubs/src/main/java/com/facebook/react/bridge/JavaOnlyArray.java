/* Stand-in for React Native (stubs/, not the real engine): a WritableArray kept in Java (an ArrayList). */
package com.facebook.react.bridge;

import java.util.ArrayList;

/**
 * Extends ArrayList here. React Native's JavaOnlyArray wraps a private list and is also a
 * ReadableArray.
 */
public class JavaOnlyArray extends ArrayList<Object> implements WritableArray {
    @Override
    public void pushNull() {
        add(null);
    }

    @Override
    public void pushBoolean(boolean value) {
        add(value);
    }

    @Override
    public void pushDouble(double value) {
        add(value);
    }

    @Override
    public void pushInt(int value) {
        add(value);
    }

    @Override
    public void pushString(String value) {
        add(value);
    }

    @Override
    public void pushArray(WritableArray array) {
        add(array);
    }

    @Override
    public void pushMap(WritableMap map) {
        add(map);
    }
}
