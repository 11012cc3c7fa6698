/*
 * Mutable holder for a block index, an initialized flag and 32 longs of state.
 */
package com.garnonia.hyperion.core.hfendecrypt;

public class CipherState {

    public int blockIndex = 1;

    public boolean initialized = true;

    public long[] st = new long[32];

}
