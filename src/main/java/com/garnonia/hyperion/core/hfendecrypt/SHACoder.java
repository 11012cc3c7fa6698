/*
 * Computes HMAC-SHA1 over the UTF-8 bytes of data, keyed by the UTF-8 bytes of appkey, and returns
 * either the raw digest or its Base64 text. Each method builds a fresh Mac per call and catches
 * every exception, logging it under the tag "SHACoder".
 */
package com.garnonia.hyperion.core.hfendecrypt;

import android.util.Base64;

import com.garnonia.hyperion.core.hflog.HFLogger;

import java.security.InvalidKeyException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class SHACoder {

    public static final String HMAC_SHA1 = "HmacSHA1";

    /**
     * hmac sha1.
     *
     * @param data   data
     * @param appkey app key
     * @return byte[]
     */
    public static byte[] encodeHmacSHA1(String data, String appkey) {
        // Returns the 20-byte MAC, or null if anything fails, such as a null data or appkey
        // raising a NullPointerException that the last catch absorbs.
        try {
            // 获取MAC实例
            Mac mac = Mac.getInstance(HMAC_SHA1);

            byte[] key = appkey.getBytes("UTF-8");
            // 得到指定算法密钥
            SecretKey secret = new SecretKeySpec(key, HMAC_SHA1);

            // 用这个密钥初始化MAC。
            mac.init(secret);

            byte[] text = data.getBytes("UTF-8");

            // 编码数据
            byte[] digest = mac.doFinal(text);
            if (digest != null) {
                return digest;
            }
        } catch (InvalidKeyException e) {
            HFLogger.e("SHACoder",e);
        } catch (Exception e) {
            HFLogger.e("SHACoder",e);
        }

        return null;
    }

    /**
     * hmac sha1.
     *
     * @param data   data
     * @param appkey app key
     * @return String
     */
    public static String encodeHmacSHA1toString(String data, String appkey) {
        // Does the same computation as encodeHmacSHA1 but Base64-encodes the result on one line,
        // giving 28 characters for the 20-byte digest; failure yields an empty string instead of
        // null.
        try {
            // 获取MAC实例
            Mac mac = Mac.getInstance(HMAC_SHA1);

            byte[] key = appkey.getBytes("UTF-8");
            // 得到指定算法密钥
            SecretKey secret = new SecretKeySpec(key, HMAC_SHA1);

            // 用这个密钥初始化MAC。
            mac.init(secret);

            byte[] text = data.getBytes("UTF-8");

            // 编码数据
            byte[] digest = mac.doFinal(text);
            if (digest != null) {
                return Base64.encodeToString(digest, Base64.NO_WRAP);
            }
        } catch (InvalidKeyException e) {
            HFLogger.e("SHACoder",e);
        } catch (Exception e) {
            HFLogger.e("SHACoder",e);
        }

        return "";
    }
}
