/*
 * Wraps the javax.crypto Cipher for AES on strings, byte arrays and files. The string helpers
 * check the key, turn text into UTF-8 bytes, call the generic encrypt or decrypt with a fixed
 * transformation and IV_SEED, and convert the result to or from Base64. On any failure they log
 * and return null. The byte-array pair builds the key from the key string's bytes, uses the seed's
 * bytes as IV when a seed is given, and runs doFinal in one step. The file methods all go through
 * aesFile, which streams the input through a CipherOutputStream; transformation, key and seed must
 * match between encryption and decryption.
 */
package com.garnonia.hyperion.core.hfendecrypt;

import android.text.TextUtils;
import android.util.Base64;

import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfutils.HFIOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES算法加解密工具类.
 *</br>
 *提供字符串、byte[]及文件的加解密，可指定 算法/加密模式/填充模式 及初始向量。<br>
 *NoPadding加密内容时，代码里需要手工填充byte[]数组到16倍数<br>
 */
public class AESCoder {
    /** 字符编码 */
    public static final String ENCODING = "UTF-8";

    /** CBC加密模式 无填充 */
    public static final String CIPHER_CBC_NO = Base64Coder.decodeStrFromASCIIStrNoWrap("QUVTL0NCQy9Ob1BhZGRpbmc=", ENCODING);
    /** CBC加密模式  PKCS5Padding 填充模式*/
    public static final String CIPHER_CBC_PKCS5 = Base64Coder.decodeStrFromASCIIStrNoWrap("QUVTL0NCQy9QS0NTNVBhZGRpbmc=", ENCODING);
    /** ECB加密模式  PKCS5Padding 填充模式*/
    public static final String CIPHER_ECB_PKCS5 = Base64Coder.decodeStrFromASCIIStrNoWrap("QUVTL0VDQi9QS0NTNVBhZGRpbmc=", ENCODING);
    
    /** OFB加密模式加密模式，PKCS5Padding 填充模式 */
    public static final String CIPHER_OFB_PKCS5 = Base64Coder.decodeStrFromASCIIStrNoWrap("QUVTL09GQi9QS0NTNVBhZGRpbmc=", ENCODING);
    
    //旧模式
    /** AES CBC 模式 */
    @Deprecated
    public static final String CIPHER_ALGORITHM = AESCoder.CIPHER_CBC_NO;
    /** CBCPKCS5 */
    @Deprecated
    public static final String CIPHER_ALGORITHM_PKCS5 = AESCoder.CIPHER_CBC_PKCS5;
    /** AES ECB 模式 */
    @Deprecated
    public static final String CIPHER_ALGORITHM_PKCS5_ECB = AESCoder.CIPHER_ECB_PKCS5;
    
    /** 密钥算法 */
    public static final String KEY_ALGORITHM = "AES";
    /** 默认种子 */
    public static final String IV_SEED = Base64Coder.decodeStrFromASCIIStrNoWrap("MTIzNDU2NzgxMjM0NTY3OA==",ENCODING);
    
    public static final String TAG = "AESCoder";

    /**
     * 根据Key加密String.字段/加密模式/填充模式 要与解密一致
     * <p>
     * <b>注意：</b>
     * </p>
     * key长度必须为16位。
     * 
     * @param content 需要加密的内容 < String
     * @param key 加密的密钥 < String,长度必须为16位
     * @return String 加密成功返回密文（Base64编码了的），加密失败返回null.
     */
    public static String encrypt(String content, String key) {
        // The check counts chars, but the AES key is built from the key's UTF-8 bytes, so 16 ASCII
        // characters give the 16-byte key that AES-128 takes.
        try {
            if (null == key) {
            	 HFLogger.i(TAG, "AES加密出错:Key为空null");
                return null;
            }
            if (key.length() != 16) {
                HFLogger.i(TAG, "AES加密出错:Key长度不是16位");
                return null;
            }
            // null or "" content returns null before any cipher work. A failure after this point
            // is logged and also gives null, so callers cannot tell the causes apart.
            if (TextUtils.isEmpty(content)) {
                HFLogger.e(TAG, "AES加密出错:加密内容是空");
                return null;
            }

            byte[] raw1 = content.getBytes(ENCODING);
            // 补齐到16的倍数
            int padbyte = 0;
            // Rounds the length up to the next multiple of 16, the AES block size: 20 bytes give
            // 32, 16 stay 16, and 1 gives 16.
            for (padbyte = raw1.length; padbyte % 16 != 0; padbyte++) {
            }
            byte[] raw = new byte[padbyte];
            // fill char space to end
            for (int i = 0; i < padbyte; i++) {
                // Positions past the text are filled with ASCII spaces, and decrypt(String,
                // String) does not strip them. For example, "abc" is 3 bytes, padded to 16, and
                // decrypts to "abc" followed by 13 spaces.
                if (i < raw1.length) {
                    raw[i] = raw1[i];
                } else
                    raw[i] = ' ';
            }
            String result = Base64.encodeToString(AESCoder.encrypt(raw, 0, raw.length, key, CIPHER_ALGORITHM,
                    IV_SEED, ENCODING), Base64.NO_WRAP);
            return AESCoder.removeLineBreaks(result);
        } catch (Exception e) {
            HFLogger.e(TAG, e);
        }
        return null;
    }

    /**
     * 根据Key解密String.字段/加密模式/填充模式 要与加密一致
     * <p>
     * <b>注意：</b>
     * </p>
     * key长度必须为16位。
     * 
     * @param content 需要解密的内容 < String,Base64编码过的String
     * @param key 加密的密钥 < String
     * @return String 解密成功返回明文，解密失败返回null.
     */
    public static String decrypt(String content, String key) {

        try {
            if (null == key) {
            	HFLogger.i(TAG, "AES解密出错:Key为空null");
                return null;
            }
            if (key.length() != 16) {
            	HFLogger.i(TAG, "AES解密出错：Key长度不是16位");
                return null;
            }

            // content is not checked, so null or malformed Base64 makes Base64.decode throw; the
            // catch then turns that into null.
            byte[] raw = Base64.decode(content, Base64.NO_WRAP);

            // Uses the same transformation and IV_SEED as encrypt(String, String), which is what
            // lets this method read that method's output.
            byte[] result = AESCoder.decrypt(raw, 0, raw.length, key, CIPHER_ALGORITHM, IV_SEED, ENCODING);

            String rawStr = new String(result, ENCODING);

            return rawStr;
        } catch (Exception e) {
            HFLogger.e(TAG, e);
        }
        return null;
    }

    /**
     * 根据Key解密byte[].字段/加密模式/填充模式 要与加密一致
     * <p>
     * <b>注意：</b>
     * </p>
     * key长度必须为16位。
     * 
     * @param content 需要解密的内容 < bytes
     * @param key 加密的密钥 < String
     * @return String 解密成功返回明文，解密失败返回null.
     */
    public static String decryptBytes(byte[] content, String key) {

        try {
            if (null == key) {
                HFLogger.i(TAG, "AES解密出错:Key为空null");
                return null;
            }
            if (key.length() != 16) {
                HFLogger.i(TAG, "AES解密出错：Key长度不是16位");
                return null;
            }

            // Same checks and cipher as decrypt(String, String), but takes raw ciphertext with no
            // Base64 step. A null content throws on content.length, and the catch turns that into
            // null.
            byte[] result = AESCoder.decrypt(content, 0, content.length, key, CIPHER_ALGORITHM, IV_SEED, ENCODING);

            String rawStr = new String(result, ENCODING);

            return rawStr;
        } catch (Exception e) {
            HFLogger.e(TAG, e);
        }
        return null;
    }

    /**
     * Returns null for null; otherwise it removes every CR and then every LF through regex
     * replaceAll.
     */
    private static String removeLineBreaks(String s) {
        if (s == null)
            return null;
        String s2 = s.replaceAll("\\r", "");
        s2 = s2.replaceAll("\\n", "");
        return s2;
    }

    /**
     * 解密byte[]（CBC PKCS5Padding，默认种子）
     * 
     * @param encrypted 被解密的byte[]
     * @param key lention = 16
     * @return byte[] 解密后的byte[]
     * @throws UnsupportedEncodingException
     * @throws NoSuchPaddingException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     */
    public static byte[] decrypt(byte[] encrypted, int off, int len, String key) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {

        // Unlike the String helpers, this overload does not check key length. An empty key throws
        // IllegalArgumentException, and a key whose bytes are not 16, 24 or 32 long fails in
        // Cipher.init with InvalidKeyException.
        return AESCoder.decrypt(encrypted, off, len, key, CIPHER_ALGORITHM_PKCS5, IV_SEED, ENCODING);
    }

    /**
     * 
     * 封装AES标准加密算法
     * 
     * @param encrypted 被加密的byte[]
     * @param off 传0
     * @param len 原bytes的length
     * @param key 长度 = 16 bytes
     * @param cipherAlgorithm 字符算法 不以字母斜杠 分割。 比如 字段/加密模式/填充模式 "AES/ECB/PKCS5Padding"
     * @param seed 种子，去初始化加密算法。 可使用 CBC,OFB等加密
     * @param encoding 字符编码
     * @return byte[] 加密完成
     * @throws UnsupportedEncodingException
     * @throws NoSuchPaddingException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     */
    public static byte[] encrypt(byte[] encrypted, int off, int len, String key, String cipherAlgorithm,
            String seed, String encoding) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        // A null or empty key is rejected with IllegalArgumentException, which is unchecked and
        // not in the throws list.
        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("AES encrypt with empty key");
        }
        // The key's bytes in the given encoding are used directly as key material with no hashing,
        // so their count selects the AES size; for example, 16 bytes gives AES-128.
        byte[] raw = key.getBytes(encoding);
        SecretKeySpec sKeySpec = new SecretKeySpec(raw, KEY_ALGORITHM);
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(cipherAlgorithm);// "算法/模式/补码方式"
        // With a seed, its bytes become the IV, which CBC and OFB require to be 16 bytes long.
        // With a null or empty seed the cipher starts without an IV, as the ECB callers need.
        if (!TextUtils.isEmpty(seed)) {
            IvParameterSpec iv = new IvParameterSpec(seed.getBytes(encoding));
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, sKeySpec, iv);
        } else
            cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, sKeySpec);

        // doFinal processes len bytes from off in one call and returns a new array. With a
        // transformation that has no padding, len must be a multiple of 16, or
        // IllegalBlockSizeException is thrown.
        byte[] encrypted2 = cipher.doFinal(encrypted, off, len);

        return encrypted2;
    }

    /**
     * 
     * AES标准解密算法
     * 
     * @param encrypted 被解密的byte[]
     * @param off 传0
     * @param len 原bytes的length
     * @param key 长度 = 16 bytes
     * @param cipherAlgorithm 字符算法 不以字母斜杠 分割。 比如 字段/加密模式/填充模式 "AES/CBC/PKCS5Padding"
     * @param seed 种子，去初始化加密算法。 可使用 CBC,OFB等加密
     * @param encoding 字符编码
     * @return byte[] 解密完成
     * @throws UnsupportedEncodingException
     * @throws NoSuchPaddingException
     * @throws IllegalBlockSizeException
     * @throws BadPaddingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     */
    public static byte[] decrypt(byte[] encrypted, int off, int len, String key, String cipherAlgorithm,
            String seed, String encoding) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {

        if (TextUtils.isEmpty(key)) {
            throw new IllegalArgumentException("AES encrypt with empty key");
        }
        byte[] raw = key.getBytes(encoding);
        SecretKeySpec sKeySpec = new SecretKeySpec(raw, KEY_ALGORITHM);
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(cipherAlgorithm);// "算法/模式/补码方式"
        // Decryption needs the same seed that encryption used; in CBC a different IV garbles only
        // the first 16-byte block of output.
        if (!TextUtils.isEmpty(seed)) {
            IvParameterSpec iv = new IvParameterSpec(seed.getBytes(encoding));
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, sKeySpec, iv);
        } else
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, sKeySpec);

        // With a padding transformation, doFinal removes the padding and may throw
        // BadPaddingException when the key is wrong.
        byte[] encrypted2 = cipher.doFinal(encrypted, off, len);

        return encrypted2;
    }

    /**
     * ECB PKCS5Padding 加密，结果经Base64编码后再做URL编码。
     * 
     * @param plainString
     * @param key
     * @return 失败时返回null
     */
    public static String urlEncodeECB(String plainString, String key) {
        try {
            // These IllegalArgumentExceptions are caught below, so an empty key or empty data only
            // logs and returns null.
            if (TextUtils.isEmpty(key)) {
                throw new IllegalArgumentException("AES encrypt with empty key");
            }
            if (TextUtils.isEmpty(plainString)) {
                throw new IllegalArgumentException("AES encrypt with empty data");
            }

            byte[] tmp = plainString.getBytes(ENCODING);
            byte[] result = AESCoder.encrypt(tmp, 0, tmp.length, key, CIPHER_ECB_PKCS5, null, ENCODING);

            // to String NO_wrap
            String value = new String(Base64Coder.encode(result, Base64.NO_WRAP));
            // Base64 text can contain '+', '/' and '=', which URLEncoder turns into %2B, %2F and
            // %3D so the value can sit in a URL query.
            String value2 = URLEncoder.encode(value, ENCODING);
            return value2;
        } catch (Exception e) {
            HFLogger.e(e);
        }
        return null;
    }

    /**
     * URL解码、Base64解码后做 ECB PKCS5Padding 解密。
     * 
     * @param ciphertext
     * @param key
     * @return 失败时返回null
     */
    public static String urlDecodeECB(String ciphertext, String key) {

        try {
            // URL decoding runs first and turns a literal '+' into a space, so the input must be
            // urlEncodeECB output rather than raw Base64.
            String plainsring = URLDecoder.decode(ciphertext, ENCODING);
            byte[] tmp = plainsring.getBytes(ENCODING);
            // Base 64 解密
            byte[] resultByte = Base64Coder.decode(tmp, Base64.NO_WRAP);
            // 数据解密
            resultByte = AESCoder.decrypt(resultByte, 0, resultByte.length, key, CIPHER_ECB_PKCS5, null,
                    ENCODING);

            String result = new String(resultByte, ENCODING);
            return result;
        } catch (Exception e) {
            // Any failure, including a null ciphertext or a wrong key, is logged and returns null.
            HFLogger.e(e);
        }
        return null;
    }

    /**
     * 专门针对File的Aes解密
     * 
     * @param encryptedfile
     * @param desfile
     * @param key
     * @throws IOException
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     */
    public static void decrypt(File encryptedfile, File desfile, String key) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException {

        // Uses CIPHER_ALGORITHM_PKCS5_ECB with no seed, the same defaults as encrypt(File, File,
        // String), so that pair round-trips.
        aesFile(encryptedfile, desfile, key, false, AESCoder.CIPHER_ALGORITHM_PKCS5_ECB, null);
    }

    /**
     * 
     * 专门针对File的Aes解密
     * 
     * @param encryptedfile 加密后的file
     * @param desfile 解密完成的文件
     * @param key aes key 密钥,长度必须为16位
     * @param cipherAlgorithm 字符算法 不以字母斜杠 分割。 比如 字段/加密模式/填充模式 "AES/CBC/PKCS5Padding"
     * @param seed 种子，去初始化加密算法。 可使用 CBC,OFB等加密
     * @throws IOException
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     */
    public static void decrypt(File encryptedfile, File desfile, String key, String cipherAlgorithm,
            String seed) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException {

        aesFile(encryptedfile, desfile, key, false, cipherAlgorithm, seed);
    }

    /**
     * 专门针对File的Aes加密（默认 ECB PKCS5Padding 加密）
     * 
     * @param needEncrypt
     * @param encryptedfile
     * @param key
     * @throws IOException
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     */
    public static void encrypt(File needEncrypt, File encryptedfile, String key) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException {

        aesFile(needEncrypt, encryptedfile, key, true, AESCoder.CIPHER_ALGORITHM_PKCS5_ECB, null);
    }

    /**
     * 专门针对File的Aes加密
     * 
     * @param needEncrypt 需要加密的文件
     * @param encryptedfile 加密之后的文件
     * @param key aes key 密钥,长度必须为16位
     * @param cipherAlgorithm 字符算法 不以字母斜杠 分割。 比如 字段/加密模式/填充模式 "AES/CBC/PKCS5Padding"
     * @param seed 种子，去初始化加密算法。 可使用 CBC,OFB等加密
     * @throws IOException
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     */
    public static void encrypt(File needEncrypt, File encryptedfile, String key, String cipherAlgorithm,
            String seed) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException {

        // Key length is not checked here; a key of the wrong byte length surfaces as
        // InvalidKeyException from Cipher.init.
        aesFile(needEncrypt, encryptedfile, key, true, cipherAlgorithm, seed);
    }

    /**
     * 专门针对File的Aes加解密
     * 
     * @param infile 被加密或解密的源文件
     * @param outfile 加解密之后文件
     * @param key aes key 密钥,长度必须为16位
     * @param isEncrypt true加密，false解密
     * @param cipherAlgorithm 字符算法 不以字母斜杠 分割。 比如 字段/加密模式/填充模式 "AES/CBC/PKCS5Padding"
     * @param seed 种子，去初始化加密算法。 可使用 CBC,OFB等加密
     * @throws IOException
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     */
    public static void aesFile(File infile, File outfile, String key, boolean isEncrypt,
            String cipherAlgorithm, String seed) throws IOException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {

        // The streams are declared outside try so that finally can close whichever ones were
        // opened, even when a later step failed.
        Cipher ci = null;
        FileInputStream fs = null;
        CipherOutputStream cos = null;
        FileOutputStream fos = null;
        try {
            // A null key throws NullPointerException here. None of the catches handle it, so it
            // propagates unchanged while finally still runs.
            byte[] raw = key.getBytes(ENCODING);
            SecretKeySpec sKeySpec = new SecretKeySpec(raw, KEY_ALGORITHM);
            // 2. 生成一个Cipher对象,指定其支持的算法
            ci = javax.crypto.Cipher.getInstance(cipherAlgorithm);
            // 3. 用密钥初始化Cipher对象
            if (TextUtils.isEmpty(seed)) {
                ci.init(isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, sKeySpec);
            } else {
                IvParameterSpec iv = new IvParameterSpec(seed.getBytes(ENCODING));
                ci.init(isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, sKeySpec, iv);
            }

            // 初始化输入输出流
            fs = new FileInputStream(infile);
            // infile is opened before outfile, so a missing input file leaves outfile untouched;
            // otherwise outfile is created or truncated.
            fos = new FileOutputStream(outfile);
            // 4。设置加密解密流
            cos = new CipherOutputStream(fos, ci);

            // 读取输入流写入输出流
            byte[] buffer = new byte[1024];
            int r;
            // Copies the input in 1024-byte chunks; the cipher holds back any partial 16-byte
            // block until the stream is closed.
            while ((r = fs.read(buffer)) != -1) {
                cos.write(buffer, 0, r);
            }
        } catch (UnsupportedEncodingException e) {
            // Each caught exception is replaced with a new one of the same type that has no
            // message and no cause, so callers see only the type.
            throw new UnsupportedEncodingException();
        } catch (NoSuchAlgorithmException e) {
            throw new NoSuchAlgorithmException();
        } catch (NoSuchPaddingException e) {
            throw new NoSuchPaddingException();
        } catch (InvalidKeyException e) {
            throw new InvalidKeyException();
        } catch (IOException ex) {
            throw new IOException();
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidAlgorithmParameterException();
        } finally {
            // 关流
            HFIOUtils.safeClose(cos);
            // cos must be closed before fos: closing it finishes the cipher, writes the last block
            // (with any padding) to fos, and closes fos. The safeClose(fos) call below is then a
            // second close.
            HFIOUtils.safeClose(fs);
            HFIOUtils.safeClose(fos);
        }
    }

}
