/*
 * Hashes bytes or a string with Sm3Digest into a 32-byte digest returned as hex, without
 * upper-casing; null or empty input gives null instead of a hash.
 */
package com.garnonia.hyperion.core.hfendecrypt;

import android.text.TextUtils;

import com.garnonia.hyperion.core.hfutils.HFHexUtils;

public class SM3Coder {

    public static String sm3(byte[] data) {
        if (data == null || data.length == 0) {
            return null;
        }
        byte[] md = new byte[32];
        Sm3Digest sm3 = new Sm3Digest();
        sm3.update(data, 0, data.length);
        sm3.doFinal(md, 0);
        String s = HFHexUtils.bytesToHexString(md);
        return s;
    }

    public static String sm3(String plaintext) {
        if (TextUtils.isEmpty(plaintext)) {
            return null;
        }
        byte[] md = new byte[32];
        // The string's bytes use the platform default charset, so non-ASCII text matches
        // sm3(byte[]) only when the caller encoded with that same charset.
        byte[] msg1 = plaintext.getBytes();
        Sm3Digest sm3 = new Sm3Digest();
        sm3.update(msg1, 0, msg1.length);
        sm3.doFinal(md, 0);
        String s = HFHexUtils.bytesToHexString(md);
        return s;
    }
}
