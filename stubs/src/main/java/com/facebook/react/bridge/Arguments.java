/* Stand-in for React Native (stubs/, not the real engine): makes the maps and arrays handed to JS. */
package com.facebook.react.bridge;

/**
 * Both methods return Java-only collections here, where React Native returns WritableNativeMap and
 * WritableNativeArray.
 */
public class Arguments {
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
