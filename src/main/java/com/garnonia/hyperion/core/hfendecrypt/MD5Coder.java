/*
 * Computes MD5 digests of byte arrays, strings and files. The result is either the raw 16 digest
 * bytes, hex text, or 16 characters taken from the middle of the hex text. Everything goes through
 * MessageDigest; the string forms hash UTF-8 bytes and the file form streams the file in chunks.
 * The deprecated wrappers forward to md5 and shortMd5, and failures are handled differently per
 * method: some throw, some return null or "", and md5Safe returns its input.
 */
package com.garnonia.hyperion.core.hfendecrypt;

import android.text.TextUtils;

import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfutils.HFHexUtils;
import com.garnonia.hyperion.core.hfutils.HFIOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * <pre>
 *      Description:
 *          MD5加密类
 * </pre>
 */

public class MD5Coder {


    /**
     * 算法
     */
    public static final String ALGORITHM = "MD5";

    /**
     * 计算文件md5的短串，取hex形式的md5中间的16位
     *
     * @param file 文件
     * @param size 未使用
     * @return md5短字符串
     * @deprecated 使用 {@link #shortMd5(File)}
     */
    @Deprecated
    public static String getShortMD5ByFile(File file, int size) {
        return shortMd5(file);
    }

    /**
     * 计算字节数组的MD5值，返回原始的md5摘要字节
     *
     * @param input 输入的字节码
     * @return 返回md5值
     */
    @Deprecated
    public static byte[] encode(byte[] input) throws NoSuchAlgorithmException {

        return md5(input);

    }

    /**
     * 计算字符串的MD5值，返回的是hex格式的md5摘要
     *
     * @param input 输入的字符串，使用UTF-8编码
     * @return 返回md5值，失败返回空串
     */
    @Deprecated
    public static String encodeToString(String input) throws UnsupportedEncodingException {
        String result = "";

        try {

            MessageDigest md = MessageDigest.getInstance(ALGORITHM);
            // Only NoSuchAlgorithmException is caught, so a null input escapes this method as a
            // NullPointerException.
            md.update(input.getBytes("UTF-8"));

            byte[] digest = md.digest();


            StringBuffer sb = new StringBuffer();


            for (int i = 0; i < digest.length; i++) {

                // Masking with 0xFF maps the signed byte to 0..255, and single hex digits get a
                // leading 0. Byte -1 gives "ff", and byte 10 gives "a", padded to "0a". Each byte
                // therefore adds exactly two characters, and 16 digest bytes give 32.
                int temp = digest[i] & 0xFF;

                String hv = Integer.toHexString(temp);

                if (hv.length() < 2) {

                    sb.append(0);

                }

                sb.append(hv);
            }
            result = sb.toString();
        } catch (NoSuchAlgorithmException e) {
            HFLogger.e("MD5Coder", e);
        }


        return result;

    }

    /**
     * 计算文件md5的hex形式的串
     *
     * @param file 文件
     * @param size 未使用
     * @return md5字符串
     * @deprecated 使用 {@link #md5(File)}
     */
    @Deprecated
    public static String getMd5ByFile(File file, int size) {
        return md5(file);
    }


    /**
     * 计算文件md5的<strong>hex</strong>表示的串，可读的md5
     *
     * @param file 文件
     * @return 文件的md5 值，文件不存在或失败返回null
     */
    public static String md5(File file) {

        // Null or nonexistent files return null before any stream is opened; read failures are
        // caught, logged and also give null.
        if (file == null || !file.exists()) {

            return null;
        }
        FileInputStream in = null;
        String result = null;
        try {
            MessageDigest digest = MessageDigest.getInstance(ALGORITHM);
            in = new FileInputStream(file);
            // The file is read 1024 bytes at a time, and only the len bytes actually read go into
            // the digest, so the last partial chunk is hashed correctly and file size does not
            // affect memory use.
            byte[] byteArr = new byte[1024];
            int len;
            while ((len = in.read(byteArr)) != -1) {
                digest.update(byteArr, 0, len);
            }
            result = HFHexUtils.bytesToHexString(digest.digest());
        } catch (Exception e) {
            HFLogger.e("MD5Coder", e);
        } finally {
            // Runs on both success and failure, so the stream is closed even when reading throws.
            HFIOUtils.safeClose(in);
        }
        return result;
    }

    /**
     * 获取文件md5值的hex形式的中间16位
     *
     * @param file 文件对象
     * @return 返回md5值的hex形式的中间16位
     */
    public static String shortMd5(File file) {

        String md5 = md5(file);
        if (TextUtils.isEmpty(md5)) {

            return null;

        }
        int length = md5.length();

        if (length < 16) {

            return "";
        }

        // For a 32-character hex digest this is substring(8, 24), the middle 16 characters; text
        // shorter than 16 characters gives "" rather than throwing.
        return md5.substring(length / 2 - 8, length / 2 + 8);

    }

    /**
     * 计算字符串的短MD5值，返回的是hex格式的md5摘要的中间16位
     *
     * @param input 输入的字符串
     * @return 返回short_md5值
     */

    public static String shortMd5(String input) throws UnsupportedEncodingException,
            NoSuchAlgorithmException {

        // Unlike shortMd5(File), failures here propagate to the caller, and a null input fails
        // inside md5(String).
        String shortMd5 = md5(input);
        if (TextUtils.isEmpty(shortMd5)) {
            return null;
        }
        int length = shortMd5.length();
        if (length < 16) {
            return "";
        }
        return shortMd5.substring(length / 2 - 8, length / 2 + 8);
    }


    /**
     * 计算字节数组的MD5值，返回原始的md5摘要字节
     *
     * @param input 输入的字节码
     * @return md5摘要字节
     */
    public static byte[] md5(byte[] input) throws NoSuchAlgorithmException {

        MessageDigest md = MessageDigest.getInstance(ALGORITHM);
        md.update(input);
        return md.digest();

    }


    /**
     * 计算字符串的<strong>hex</strong>MD5值，可读的md5摘要
     * <strong>计算之前的字符编码必须是UTF-8</strong>
     *
     * @param input 输入的字符串
     * @return 返回md5值
     */
    public static String md5(String input) throws UnsupportedEncodingException, NoSuchAlgorithmException {

        byte[] msg = md5(input.getBytes("UTF-8"));
        String md5str = HFHexUtils.bytesToHexString(msg);
        return md5str;


    }

    /**
     * 计算字符串的md5，input为null返回null，计算失败时返回input本身
     */
    public static String md5Safe(String input) {

        String md5Value;

        if (input == null) {

            md5Value = null;

        } else {

            try {

                md5Value = md5(input);

            } catch (Exception e) {

                // On any failure the input itself is returned, so the caller cannot tell a hash
                // from the original text.
                md5Value = input;

            }


        }

        return md5Value;

    }


}
