/*
 * Wraps android.util.Base64 to turn bytes into Base64 text and back, and adds helpers that also
 * convert strings through a named charset. The flag constants go to android.util.Base64 unchanged,
 * so their values must stay equal to its DEFAULT, NO_PADDING, NO_WRAP, CRLF, URL_SAFE and NO_CLOSE
 * bits. They can be OR-ed together: NO_WRAP | URL_SAFE is 2 | 8 = 10. The plain encode and decode
 * overloads let the platform's IllegalArgumentException escape. The ASCIIStrNoWrap helpers catch
 * every exception, log it through HFLogger and return null. DESCoder calls
 * decodeStrFromASCIIStrNoWrap while its own static fields are being set up.
 */
package com.garnonia.hyperion.core.hfendecrypt;

import android.text.TextUtils;
import android.util.Base64;

import com.garnonia.hyperion.core.hflog.HFLogger;

/**
 * <pre>
 *      Description:
 *
 *      Base64工具类
 * </pre>
 */
public class Base64Coder {

    /**
     * Default values for encoder/decoder flags.
     * 缺省编码/解码标志
     */
    public static final int DEFAULT = 0;

    /**
     * Encoder flag bit to omit the padding '=' characters at the end of the output (if any).
     * 编码标志位用于省略“=”字符的输出结束填充(如果有的话)
     */
    public static final int NO_PADDING = 1;

    /**
     * Encoder flag bit to omit all line terminators (i.e., the output is a single line).
     * 编码标志位以忽略所有行终止符(即输出一行)
     */
    public static final int NO_WRAP = 2;

    /**
     * Encoder flag bit to indicate lines should be terminated with a CRLF pair instead of just an LF.
     * Has no effect if {@code NO_WRAP} is specified as well.
     * 编码标志位表示行以CRLF而不仅仅是LF结尾。如果同时指定了{@code NO_WRAP}则无效。
     */
    public static final int CRLF = 4;

    /**
     * Encoder/decoder flag bit to indicate using the "URL and filename safe" variant of Base64
     * (see RFC 3548 section 4) where {@code -} and {@code _} are used in place of {@code +} and {@code /}.
     * 编码/解码标志位使用的网址和文件名的“安全”变体表示Base64（请参阅RFC 3548节4）{@code -}和{@code _}被用来代替{ @ {@code +}和{ @code /}。
     */
    public static final int URL_SAFE = 8;

    /**
     * Encoder/decoder flag bit to suppress emitting of the 3-byte NUL-termination sequence
     * when padding is added. In this state, the hypothetical trailing NUL bytes are assumed
     * to exist where they would decode from encoded text or require space in a decoding buffer.
     * When encoding, no padding bytes are emitted or counted as part of the output length.
     * When decoding, the presence or absence of padding is not treated differently.
     * 编码/解码标志位抑制字节零终止序列发出时添加填充。
     * 在此期间，假定隐式尾随零字节存在于它们所在的位置从编码文本中解码或需要在解码缓冲区中创建空间。在编码时，没有填充字节发出或计数为输出长度的一部分。
     * 在decode时，添加或不存在填充没有差异。
     */
    public static final int NO_CLOSE = 16;

    /**
     * Decodes the raw bytes in the {@code input} string using the character set and specified flags.
     *
     * <p>The character set used for the input string is ISO-8859-1.
     *
     * @param input the input string to decode
     * @param flags controls certain features of the decoded output.
     *              Pass {@code DEFAULT} to decode standard Base64.
     * @return decoded bytes
     * @throws IllegalArgumentException if the input contains
     *                                  incorrect padding
     */
    public static byte[] decode(String input, int flags) {
        // Delegates directly, so a malformed string surfaces as IllegalArgumentException rather
        // than null; use decodeFromASCIIStrNoWrap when a null result is wanted instead.
        return Base64.decode(input, flags);
    }

    /**
     * Decodes the raw bytes in {@code input} using the specified flags.
     *
     * @throws IllegalArgumentException if the input contains
     *                                  incorrect padding
     */
    public static byte[] decode(byte[] input, int flags) {
        // Behaves like the String overload, but the caller supplies the encoded characters as
        // bytes, which is the form decodeFromASCIIStrNoWrap passes after converting to US-ASCII.
        return Base64.decode(input, flags);
    }

    /**
     * Decodes the raw bytes from {@code data} starting at {@code offset} and
     * continuing for {@code len} bytes while using the specified flags.
     *
     * @param input  the input array to decode
     * @param offset the index of the first input byte to decode
     * @param len    the number of input bytes to decode
     * @param flags  controls certain features of the decoded output.
     *               Pass {@code DEFAULT} to decode standard Base64.
     * @return decoded bytes
     * @throws IllegalArgumentException if the input contains
     *                                  incorrect padding
     */
    public static byte[] decode(byte[] input, int offset, int len, int flags) {
        // Only input[offset, offset + len) is read; for example offset 4 and len 8 decodes the
        // eight characters at indexes 4 through 11, which yields 6 bytes when they carry no
        // padding.
        return Base64.decode(input, offset, len, flags);
    }

    /**
     * Base64-encode the given data and return a newly allocated
     * String with the result.
     * <p>
     * {@code NO_PADDING} encoder标志位去掉返回结果中的=
     * {@code  CRLF } encoder标志位表示行应该终止拿到回车NO_WRAP时，支持和之前。
     * {@code NO_WRAP} encoder标志位来去掉所有的行终止符
     * <code>URL_SAFE</code> encoder标志位使用替代字符的编码时,
     * 因为四个字符集已被调整为+和/,和四个字符在用于网址编码受保护的目录,其他一些名称。
     *
     * @param input the input bytes to base64-encode
     * @param flags controls certain features of the encoded output.
     *              Passing {@code DEFAULT} results in output that
     *              adheres to RFC 2045.
     */
    public static String encodeToString(byte[] input, int flags) {
        // Each 3 input bytes become 4 output characters. A 5-byte input is one full group plus a
        // 2-byte remainder, giving 8 characters ending in one '=', or 7 characters with
        // NO_PADDING. Without NO_WRAP the platform encoder also inserts line terminators into long
        // output.
        return Base64.encodeToString(input, flags);
    }

    /**
     * Base64-encode the given data and return a newly allocated
     * String with the result.
     *
     * @param input  the input bytes to base64-encode
     * @param offset the index of the first byte to base64-encode
     * @param len    the number of bytes to base64-encode
     * @param flags  controls certain features of the encoded output.
     *               Passing {@code DEFAULT} results in output that
     *               adheres to RFC 2045.
     */
    public static String encodeToString(byte[] input, int offset, int len, int flags) {
        return Base64.encodeToString(input, offset, len, flags);
    }

    /**
     * Base64-encode the given data and return a newly allocated
     * byte[] with the result.
     * <p>
     * {@code NO_PADDING} encoder标志位去掉返回结果中的=
     * {@code  CRLF } encoder标志位表示行应该终止拿到回车NO_WRAP时，支持和之前。
     * {@code NO_WRAP} encoder标志位来去掉所有的行终止符
     * <code>URL_SAFE</code> encoder标志位使用替代字符的编码时,
     * 因为四个字符集已被调整为+和/,和四个字符在用于网址编码受保护的目录,其他一些名称。
     *
     * @param input the input bytes to base64-encode
     * @param flags controls certain features of the encoded output.
     *              Passing {@code DEFAULT} results in output that
     *              adheres to RFC 2045.
     */
    public static byte[] encode(byte[] input, int flags) {
        // Produces the same characters as encodeToString, returned as bytes for callers that keep
        // working on arrays.
        return Base64.encode(input, flags);
    }


    /**
     * Base64-encode the given data and return a newly allocated
     * byte[] with the result.
     *
     * @param input  the data to encode
     * @param offset the index of the first byte to encode
     * @param len    the number of bytes to encode
     * @param flags  controls certain features of the encoded output.
     *               Passing {@code DEFAULT} results in output that
     *               adheres to RFC 2045.
     */
    public static byte[] encode(byte[] input, int offset, int len, int flags) {
        return Base64.encode(input, offset, len, flags);
    }

    /**
     * byte组转base64字符串不换行
     *
     * @param binaryData byte数组
     * @return base64字符串, binaryData为null返回null
     */
    public static String encodeToASCIIStrNoWrap(byte[] binaryData) {
        // A null array short-circuits to null and never reaches the encoder; NO_WRAP keeps the
        // whole result on one line however long the input is.
        return binaryData == null ? null : Base64Coder.encodeToString(binaryData, Base64Coder.NO_WRAP);
    }

    /**
     * base64字符串转byte数组
     *
     * @param asciiStr base64字符串
     * @return byte数组,异常返回null
     */
    public static byte[] decodeFromASCIIStrNoWrap(String asciiStr) {
        try {
            // TextUtils.isEmpty treats both null and "" as empty, so neither reaches the decoder,
            // and both give the same null that a decoding failure gives.
            if (TextUtils.isEmpty(asciiStr))
                return null;
            // The text becomes US-ASCII bytes first; non-Base64 characters or bad padding make the
            // decoder throw, which the catch below logs and turns into null.
            return Base64Coder.decode(asciiStr.getBytes("US-ASCII"), Base64Coder.NO_WRAP);
        } catch (Exception e) {
            HFLogger.e(e);
            return null;
        }
    }

    /**
     * 转为base64字符串
     *
     * @param src         源字符串
     * @param srcCharName src的编码格式
     * @return base64字符串, 发生异常返回null, src为空或者length为0返回null
     */
    public static String encodeStrToASCIIStrNoWrap(String src, String srcCharName) {
        try {
            if (TextUtils.isEmpty(src)) {
                return null;
            }
            // The source text is encoded with the caller's charset before Base64. An unknown or
            // null charset name throws inside the try, so the caller gets null instead of an
            // exception.
            return Base64Coder.encodeToString(src.getBytes(srcCharName), Base64Coder.NO_WRAP);
        } catch (Exception e) {
            HFLogger.e(e);
            return null;
        }
    }

    /**
     * base字符串转原字符串
     *
     * @param asciiStr
     * @param srcCharName asciiStr的编码
     * @return 转原字符串,异常返null
     */
    public static String decodeStrFromASCIIStrNoWrap(String asciiStr, String srcCharName) {
        try {
            if (TextUtils.isEmpty(asciiStr)) {
                return null;
            }
            byte[] binaryData = Base64Coder.decode(asciiStr.getBytes("US-ASCII"), Base64Coder.NO_WRAP);
            // The decoded bytes are read back with srcCharName, which must be the charset used on
            // the way in; text produced by encodeStrToASCIIStrNoWrap(s, "UTF-8") returns s only
            // when decoded with "UTF-8" as well.
            return binaryData == null ? null : new String(binaryData, srcCharName);
        } catch (Exception e) {
            HFLogger.e(e);
            return null;
        }
    }
}
