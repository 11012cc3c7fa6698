/*
 * Loads the fstandardlib native library when a subclass first initializes.
 */
package com.pingan.fstandard.jni;

public class NativeJNIBase {

    static {
        System.loadLibrary("fstandardlib");
    }

}
