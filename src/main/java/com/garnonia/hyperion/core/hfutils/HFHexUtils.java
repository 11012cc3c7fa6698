/*
 * Converts between byte arrays and hex strings, two characters per byte with the high nibble
 * first; null passes through as null.
 */
package com.garnonia.hyperion.core.hfutils;

/**
 * 十六进制转换（小写）
 */
public class HFHexUtils {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String bytesToHexString(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xF after the shift drops the sign-extended bits, so byte -1 (0xFF)
            // gives index 15 and becomes "ff" instead of an out-of-range index.
            out[i * 2] = DIGITS[(bytes[i] >> 4) & 0xF];
            out[i * 2 + 1] = DIGITS[bytes[i] & 0xF];
        }
        return new String(out);
    }

    /**
     * 大小写均可；长度为奇数或含非十六进制字符时抛出IllegalArgumentException
     */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) {
            return null;
        }
        if (hex.length() % 2 != 0) {
            throw new IllegalArgumentException("hex string of odd length: " + hex.length());
        }
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            // Character.digit returns -1 for non-hex characters, which the check below catches;
            // for example "7f" gives high 7 and low 15, so the byte is 0x7f.
            int high = Character.digit(hex.charAt(i * 2), 16);
            int low = Character.digit(hex.charAt(i * 2 + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("not a hex string: " + hex);
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return out;
    }
}
