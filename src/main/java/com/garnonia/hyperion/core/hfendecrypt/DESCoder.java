/*
 * Symmetric encryption helpers on javax.crypto, in three families that share the private pipeline
 * cryptString → cryptBase64Key → cryptBase64Data → doCipher, or call doCipher directly. The CBC
 * family takes a Base64 key, builds a DES SecretKeySpec and uses the fixed IV_1_8; it
 * Base64-encodes ciphertext on the way out and decodes it on the way in. The DESede family pads a
 * text key with padKey, builds a DESedeKeySpec and exchanges ciphertext as hex or Base64 text,
 * while decode and encode take raw byte keys through toDesedeKey. Public String and byte[] methods
 * catch every failure, log it and return null; only decode, encode and initKey throw. Each call
 * builds its own Cipher, so the only state shared between calls is the constants decoded at class
 * load.
 */
package com.garnonia.hyperion.core.hfendecrypt;

import android.text.TextUtils;
import android.util.Base64;

import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfutils.HFHexUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DESCoder {

    /**
     * 算法
     */
    public static final String KEY_ALGORITHM = "DESede";

    /**
     * 转换，算法/模式/填充,解密，加密的时候使用
     */
    public static final String DES_CBC_PKCS5Padding = Base64Coder.decodeStrFromASCIIStrNoWrap("REVTL0NCQy9QS0NTNVBhZGRpbmc=", "UTF-8");

    /**
     * Like the CBC transformation above, this value is produced at class load by running a Base64
     * literal through Base64Coder.decodeStrFromASCIIStrNoWrap as UTF-8 text. If that helper
     * returned null, every method using the field would fail at Cipher.getInstance.
     * CIPHER_ALGORITHM below copies this field, so it must stay declared after it.
     */
    public static final String DESede_ECB_PKCS5Padding = Base64Coder.decodeStrFromASCIIStrNoWrap("REVTZWRlL0VDQi9QS0NTNVBhZGRpbmc=", "UTF-8");

    /**
     * Fixed IV bytes, decoded once at class load and passed to every CBC call, so
     * encryptCBCPKCS5Base64 and decryptCBCPKCS5Base64 agree without exchanging an IV; changing
     * them would make earlier CBC ciphertext undecryptable.
     */
    public static final byte[] IV_1_8 = Base64Coder.decodeFromASCIIStrNoWrap("AQIDBAUGBwg=");
    public static final String DES = "DES";
    /**
     * 加密算法
     */
    @Deprecated
    public static final String CIPHER_ALGORITHM = DESede_ECB_PKCS5Padding;

    /**
     * 转换为DES密钥
     *
     * @param key 密钥byte数组
     * @return DES密钥
     */
    private static Key toDesedeKey(byte[] key) throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
        //创建密钥内容
        DESedeKeySpec dks = new DESedeKeySpec(key);

        //创建密钥工厂
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(KEY_ALGORITHM);

        // 生成密钥对象
        Key secretKey = keyFactory.generateSecret(dks);

        // DESedeKeySpec needs at least 24 key bytes and uses only the first 24, throwing
        // InvalidKeyException for shorter arrays; a key from initKey meets this requirement.
        return secretKey;
    }

    /**
     * 解密
     *
     * @param data 待解密数据
     * @param key  密钥byte数组
     * @return byte[] 解密数据
     */
    public static byte[] decode(byte[] data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The key object is rebuilt on every call, so the byte[] from initKey can be passed
        // straight in. The cipher is set up with CIPHER_ALGORITHM and no IV, exactly as in encode,
        // so encode and decode are inverses for one key. Unlike the string helpers, every failure
        // is thrown to the caller.
        Key k = toDesedeKey(key);
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, k);
        return cipher.doFinal(data);
    }


    /**
     * 加密
     *
     * @param data 待加密数据
     * @param key  密钥byte数组
     * @return byte[] 加密数据
     */
    public static byte[] encode(byte[] data, byte[] key) throws InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Key k = toDesedeKey(key);
        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, k);
        return cipher.doFinal(data);
    }

    /**
     * 生成168位密钥
     *
     * @return byte[] 二进制密钥
     */
    public static byte[] initKey() throws NoSuchAlgorithmException {
        KeyGenerator kg = KeyGenerator.getInstance(KEY_ALGORITHM);
        // 168 is the DESede key strength in bits; the encoded form returned below has 24 bytes
        // because every byte also holds a parity bit, which is the length toDesedeKey requires.
        kg.init(168);
        SecretKey secretKey = kg.generateKey();
        return secretKey.getEncoded();
    }


    /**
     * 加密
     *
     * @param str       源字符串
     * @param base64Key base64密钥
     * @return 密文，失败返回null
     */
    public static String encryptCBCPKCS5Base64(String str, String base64Key) {
        // The text's UTF-8 bytes are enciphered and Base64-encoded, and that Base64 text is
        // returned; a null or empty str gives null without any logging.
        return cryptString(str, base64Key, DES_CBC_PKCS5Padding, IV_1_8, Cipher.ENCRYPT_MODE);
    }

    /**
     * 加密
     *
     * @param strArray  源byte
     * @param base64Key base64密钥
     * @return 密文，失败返回null
     */
    public static byte[] encryptCBCPKCS5Base64(byte[] strArray, String base64Key) {
        try {
            // Returns the Base64 encoding of the ciphertext as ASCII bytes, not the raw cipher
            // bytes; an empty array or a malformed key is logged and mapped to null.
            return cryptBase64Key(strArray, base64Key, DES_CBC_PKCS5Padding, IV_1_8, Cipher.ENCRYPT_MODE);
        } catch (Exception e) {
            HFLogger.e(e);
            return null;
        }
    }

    /**
     * 解密
     *
     * @param str       密文字符串
     * @param base64Key base64密钥
     * @return 明文，失败返回null
     */
    public static String decryptCBCPKCS5Base64(String str, String base64Key) {
        // Expects the Base64 text produced by encryptCBCPKCS5Base64(String, key). Its UTF-8 bytes
        // are Base64-decoded, then deciphered, then read back as UTF-8.
        return cryptString(str, base64Key, DES_CBC_PKCS5Padding, IV_1_8, Cipher.DECRYPT_MODE);
    }

    /**
     * 解密
     *
     * @param strArray  密文byte
     * @param base64Key base64密钥
     * @return 明文，失败返回null
     */
    public static byte[] decryptCBCPKCS5Base64(byte[] strArray, String base64Key) {
        try {
            return cryptBase64Key(strArray, base64Key, DES_CBC_PKCS5Padding, IV_1_8, Cipher.DECRYPT_MODE);
        } catch (Exception e) {
            HFLogger.e(e);
            return null;
        }
    }

    /**
     * 加密
     *
     * @param data           明文
     * @param base64Key      base64密钥
     * @param transformation 转换约定
     * @param spec           :IV向量
     * @return
     */
    public static String encryptBase64(String data, String base64Key, String transformation, byte[] spec) {
        // Uses the same pipeline as encryptCBCPKCS5Base64 but with a caller-chosen transformation
        // and IV; a null spec makes doCipher initialize without an IV, for modes that take none.
        return cryptString(data, base64Key, transformation, spec, Cipher.ENCRYPT_MODE);
    }

    /**
     * 解密
     *
     * @param data           密文
     * @param base64Key      base64密钥
     * @param transformation 算法/模式/填空
     * @param spec           :IV向量
     * @return
     */
    public static String decryptBase64(String data, String base64Key, String transformation, byte[] spec) {
        return cryptString(data, base64Key, transformation, spec, Cipher.DECRYPT_MODE);
    }

    /**
     * 加密
     *
     * @param data           明文
     * @param base64Key      base64密钥
     * @param transformation 转换约定
     * @param spec           :IV向量
     * @return
     */
    public static byte[] encryptBase64(byte[] data, String base64Key, String transformation, byte[] spec) {
        try {
            return cryptBase64Key(data, base64Key, transformation, spec, Cipher.ENCRYPT_MODE);
        } catch (Exception e) {
            HFLogger.e(e);
            return null;
        }
    }

    /**
     * 解密
     *
     * @param data           密文byte
     * @param base64Key      base64密钥
     * @param transformation 算法/模式/填空
     * @param spec           :IV向量
     * @return
     */
    public static byte[] decryptBase64(byte[] data, String base64Key, String transformation, byte[] spec) {
        try {
            return cryptBase64Key(data, base64Key, transformation, spec, Cipher.DECRYPT_MODE);
        } catch (Exception e) {
            HFLogger.e(e);
            return null;
        }
    }

    public static String decryptDESedeECBPKCS5(String data, String key) {
        // Empty data is rejected by throwing inside the try, so it is logged and returned as null
        // like any other failure.
        try {
            if (TextUtils.isEmpty(data)) {
                throw new NullPointerException("the data to doFinal is empty, check your parameter");
            }
            // The key text is repeated to at least 24 characters, and its UTF-8 bytes feed
            // DESedeKeySpec, which keeps only the first 24. Key "abcdef" becomes "abcdef" four
            // times; a 30-character key is used only up to its 24th character. Multi-byte
            // characters only add bytes, so the 24-byte minimum still holds.
            key = padKey(key);
            DESedeKeySpec desedeKeySpec = new DESedeKeySpec(key.getBytes("UTF-8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(KEY_ALGORITHM);
            SecretKey secretKey = keyFactory.generateSecret(desedeKeySpec);
            //将16进制字符串转为字节数组后解密
            byte[] decryptedData = doCipher(HFHexUtils.hexStringToBytes(data), secretKey,
                    DESede_ECB_PKCS5Padding, null, Cipher.DECRYPT_MODE);
            // The plain bytes are read as UTF-8, matching encryptDESedeECBPKCS5, which enciphers
            // UTF-8 bytes and returns them through HFHexUtils.bytesToHexString.
            return new String(decryptedData, "UTF-8");
        } catch (Exception e) {
            HFLogger.e(e);
        }
        return null;
    }

    public static String encryptDESedeECBPKCS5(String data, String key) {
        String result = null;
        try {
            if (TextUtils.isEmpty(data)) {
                throw new NullPointerException("the data to doFinal is empty, check your parameter");
            }
            key = padKey(key);
            DESedeKeySpec desedeKeySpec = new DESedeKeySpec(key.getBytes("UTF-8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(KEY_ALGORITHM);
            SecretKey secretKey = keyFactory.generateSecret(desedeKeySpec);
            // doCipher gets a null spec, so the cipher is initialized without an IvParameterSpec;
            // the same call in DECRYPT_MODE inside decryptDESedeECBPKCS5 reverses it.
            byte[] encryptedData = doCipher(data.getBytes("UTF-8"), secretKey, DESede_ECB_PKCS5Padding, null, Cipher.ENCRYPT_MODE);
            result = HFHexUtils.bytesToHexString(encryptedData);
        } catch (Exception e) {
            HFLogger.e(e);
        }
        return result;
    }

    /**
     * 3DES加密， 最后结果通过base64转换
     *
     * @param data
     * @param key
     * @return
     * @see #encrypt3DESBase64(String, String, byte[])
     */
    public static String encrypt3DESBase64(String data, String key) {
        return encrypt3DESBase64(data, key, null);
    }


    /**
     * 3DES加密， 最后结果通过base64转换
     *
     * @param data
     * @param key
     * @param iv
     * @return
     * @see #encrypt3DESBase64(String, String)
     */
    public static String encrypt3DESBase64(String data, String key, byte[] iv) {
        try {
            if (TextUtils.isEmpty(data)) {
                throw new NullPointerException("the data to doFinal is empty, check your parameter");
            }
            key = padKey(key);
            DESedeKeySpec desedeKeySpec = new DESedeKeySpec(key.getBytes("UTF-8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(KEY_ALGORITHM);
            SecretKey secretKey = keyFactory.generateSecret(desedeKeySpec);
            byte[] encryptedData = doCipher(data.getBytes("UTF-8"), secretKey, DESede_ECB_PKCS5Padding, null, Cipher.ENCRYPT_MODE);
            // The ciphertext is returned as single-line Base64 rather than hex, so it pairs with
            // decrypt3DESBase64 and not with decryptDESedeECBPKCS5, although key handling and
            // transformation are the same.
            return Base64Coder.encodeToString(encryptedData, Base64Coder.NO_WRAP);
        } catch (Exception e) {
            HFLogger.e(e);
            return null;
        }
    }

    /**
     * 3DES解密, base64转换后的字符串
     *
     * @param data
     * @param key
     * @return
     * @see #decrypt3DESBase64(String, String, byte[])
     */
    public static String decrypt3DESBase64(String data, String key) {
        return decrypt3DESBase64(data, key, null);
    }

    /**
     * 3DES解密, base64转换后的字符串
     *
     * @param data
     * @param key
     * @param iv
     * @return
     * @see #decrypt3DESBase64(String, String)
     */
    public static String decrypt3DESBase64(String data, String key, byte[] iv) {
        try {
            if (TextUtils.isEmpty(data)) {
                throw new NullPointerException("the data to doFinal is empty, check your parameter");
            }
            key = padKey(key);
            DESedeKeySpec desedeKeySpec = new DESedeKeySpec(key.getBytes("UTF-8"));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(KEY_ALGORITHM);
            SecretKey secretKey = keyFactory.generateSecret(desedeKeySpec);
            // The Base64 text is decoded before deciphering; malformed text throws
            // IllegalArgumentException, which is caught below along with key and padding errors.
            final byte[] decodeData = Base64Coder.decode(data, Base64Coder.NO_WRAP);
            byte[] decrypedData = doCipher(decodeData, secretKey, DESede_ECB_PKCS5Padding, null, Cipher.DECRYPT_MODE);
            return new String(decrypedData, "UTF-8");
        } catch (Exception e) {
            HFLogger.e(e);
            return null;
        }
    }

    /**
     * 将密钥重复拼接至至少24个字符
     */
    private static String padKey(String key) {
        // A null or empty key throws RuntimeException; every caller wraps this in catch
        // (Exception), so the public methods return null instead.
        if (TextUtils.isEmpty(key)) {
            throw new RuntimeException("Encrypt/Decrypt key must not be null");
        }
        if (key.length() < 24) {
            StringBuilder sb = new StringBuilder(key);
            // The whole key is appended each round, so the result length is a multiple of the
            // original. A 5-character key becomes 25 characters; a key of 24 or more characters
            // comes back unchanged.
            while (sb.length() < 24) {
                sb.append(key);
            }
            key = sb.toString();
        }
        return key;
    }

    /**
     * 加解密
     *
     * @param str       参与加解密的数据
     * @param base64Key base64密钥
     * @param mode      转换约定
     * @param spec      :IV向量
     * @param cryptMode 加解密模式
     * @return 字符串加解密
     */
    private static String cryptString(String str, String base64Key, String mode, byte[] spec, int cryptMode) {
        String result = null;
        // Empty input skips the cipher and returns null without logging, the same null that a
        // failure produces.
        if (!TextUtils.isEmpty(str)) {
            try {
                //加解密均使用UTF-8编码处理
                byte[] strArray = str.getBytes("UTF-8");
                byte[] resultArray = cryptBase64Key(strArray, base64Key, mode, spec, cryptMode);
                // In encrypt mode resultArray holds Base64 characters, so reading it as UTF-8
                // yields the Base64 text; in decrypt mode it holds the plain bytes.
                result = new String(resultArray, "UTF-8");
            } catch (Exception e) {
                HFLogger.e(e);
            }
        }
        return result;
    }

    /**
     * 加解密
     *
     * @param strArray  参与加解密的数据
     * @param base64Key base64密钥
     * @param mode      转换约定
     * @param spec      :IV向量
     * @param cryptMode 加解密模式
     * @return
     */
    private static byte[] cryptBase64Key(byte[] strArray, String base64Key, String mode, byte[] spec, int cryptMode) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The key arrives Base64-encoded; malformed text throws IllegalArgumentException, which is
        // unchecked and so reaches the public callers' catch blocks.
        byte[] enc = Base64.decode(base64Key, Base64.NO_WRAP);
        //生成秘密密钥
        SecretKeySpec key = new SecretKeySpec(enc, DES);
        return cryptBase64Data(strArray, key, mode, spec, cryptMode);
    }

    /**
     * 加解密，解密前对输入做base64解码，加密后对结果做base64编码
     *
     * @param strArray  参与加解密的数据
     * @param key       秘密密钥
     * @param mode      转换约定
     * @param spec      :IV向量
     * @param cryptMode 加解密模式
     * @return
     */
    private static byte[] cryptBase64Data(byte[] strArray, Key key, String mode, byte[] spec, int cryptMode) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (strArray == null || strArray.length == 0) {
            throw new NullPointerException("the data to doFinal is null, check your parameter");
        }
        boolean isDecryptMode = (cryptMode == Cipher.DECRYPT_MODE);
        if (isDecryptMode) {
            // Ciphertext travels as Base64, so decrypting starts by restoring the raw cipher
            // bytes; 24 unpadded Base64 characters, for instance, become 18 bytes before the
            // cipher sees them.
            strArray = Base64.decode(strArray, Base64.NO_WRAP);
        }
        byte[] decBase64 = doCipher(strArray, key, mode, spec, cryptMode);
        byte[] result;
        if (isDecryptMode) {
            result = decBase64;
        } else {
            // Encryption output is Base64-encoded with NO_WRAP, so 16 cipher bytes come back as 24
            // ASCII characters on a single line.
            result = Base64.encode(decBase64, Base64.NO_WRAP);
        }
        return result;
    }

    /**
     * @param strArray       处理的对象
     * @param key            密钥
     * @param transformation 转换约定
     * @param spec           :IV向量
     * @param mode           加解密方式
     * @return 加解密完成的结果
     * @throws InvalidAlgorithmParameterException
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    private static byte[] doCipher(byte[] strArray, Key key, String transformation, byte[] spec, int mode)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException
            , BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        if (strArray == null || strArray.length == 0) {
            throw new NullPointerException("the data to doFinal is null, check your parameter");
        }
        // A fresh Cipher is created for every call, so no cipher state carries over between calls.
        Cipher cipher = Cipher.getInstance(transformation);
        // A non-null spec is wrapped as an IvParameterSpec; null initializes without one, which is
        // how the DESede methods call this.
        if (spec != null) {
            IvParameterSpec iv = new IvParameterSpec(spec);
            cipher.init(mode, key, iv);
        } else {
            cipher.init(mode, key);
        }
        // doFinal processes the whole array in one step and applies or strips the padding named by
        // the transformation; a failed padding check on decryption throws BadPaddingException.
        return cipher.doFinal(strArray);
    }

    /**
     * 产生DES通用密钥，转化为Base64
     *
     * @return Base64编码密钥字符串
     */
    public static String generateBase64DesKey() {
        SecureRandom sr = new SecureRandom();
        try {
            // The generator is seeded with the SecureRandom created above. A DES key encodes to 8
            // bytes, which become 12 Base64 characters ending in one '=', the form that the
            // base64Key parameters of the CBC methods accept.
            KeyGenerator kg = KeyGenerator.getInstance(DES);
            kg.init(sr);
            Key key = kg.generateKey();
            return new String(Base64.encode(key.getEncoded(), Base64.NO_WRAP));
        } catch (Exception e) {
            HFLogger.e(e);
            return null;
        }
    }
}
