/*
 * RSA encryption, decryption, key generation and signing helpers built on the JCA. Every
 * encode/decode overload ends in a four-argument byte[] version. That version asks createCipher
 * for a Cipher bound to a DER-encoded key (X.509 for public, PKCS#8 for private) and runs one
 * doFinal over the whole input. String keys are first passed through Base64Coder.decode. initKey
 * builds a key map whose fixed entry names getPublicKey and getPrivateKey read back. The NonePKCS1
 * helpers instead split data into blocks through cryptBlocks, carry it as hex, and turn every
 * failure into a null result.
 */
package com.garnonia.hyperion.core.hfendecrypt;

import android.text.TextUtils;
import android.util.Base64;

import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfutils.HFHexUtils;
import com.garnonia.hyperion.core.hfutils.HFIOUtils;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Holds no fields besides the algorithm name, so each call builds its own KeyFactory and Cipher
 * from scratch.
 */
public class RSACoder {

    /**
     * Algorithm name for KeyFactory and KeyPairGenerator; when no transformation is given,
     * createCipher also uses it (through keyFactory.getAlgorithm()) as the Cipher transformation,
     * leaving mode and padding to the platform default.
     */
    public static final String KEY_ALGORITHM = "RSA";

    /**
     *
     * private key.
     * @param strKey Private key string.
     * @param data data
     * @return byte[]
     */
    public static byte[] decodeByPrivateKey(byte[] data, String strKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Passing null for provider and transformation makes createCipher use the default
        // KeyFactory lookup and the plain "RSA" cipher.
        return decodeByPrivateKey(data, strKey, null, null);
    }

    public static byte[] decodeByPrivateKey(byte[] data, byte[] strKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The key bytes must already be a PKCS#8 DER encoding; nothing on this path converts them.
        return decodeByPrivateKey(data, strKey, null, null);
    }

    public static byte[] decodeByPrivateKey(byte[] data, byte[] strKey, String transformation)  throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return decodeByPrivateKey(data, strKey, null, transformation);
    }

    public static byte[] decodeByPrivateKey(byte[] data, String strKey, String provider, String transformation) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The String key is turned into bytes by Base64Coder.decode with flag 0 before the byte[]
        // overload runs; the other String-key overloads share this step.
        return decodeByPrivateKey(data, Base64Coder.decode(strKey, 0), provider, transformation);
    }

    /**
     * private key.
     * @param data data
     * @param strKey Private key string.
     * @param provider Security providers.
     * @return
     * @throws java.security.InvalidKeyException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.NoSuchProviderException
     * @throws java.security.spec.InvalidKeySpecException
     * @throws javax.crypto.BadPaddingException
     * @throws javax.crypto.IllegalBlockSizeException
     * @throws javax.crypto.NoSuchPaddingException
     */
    public static byte[] decodeByPrivateKey(byte[] data, byte[] strKey, String provider, String transformation)  throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // false,false selects a PKCS#8 private key in DECRYPT_MODE; one doFinal means data must
        // fit in one RSA block, e.g. at most 256 bytes of ciphertext for a 2048-bit key.
        Cipher cipher = createCipher(strKey, false, false, provider, transformation);
        return cipher.doFinal(data);
    }

    /**
     * public key.
     * @param strKey Public key string.
     * @param data data
     * @return byte[]
     */
    public static byte[] decodeByPublicKey(byte[] data, String strKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return decodeByPublicKey(data, Base64Coder.decode(strKey, 0), null, null);
    }

    public static byte[] decodeByPublicKey(byte[] data, byte[] strKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return decodeByPublicKey(data, strKey, null, null);
    }

    public static byte[] decodeByPublicKey(byte[] data, byte[] strKey, String transformation) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return decodeByPublicKey(data, strKey, null, transformation);
    }

    public static byte[] decodeByPublicKey(byte[] data, String strKey, String provider, String transformation) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return decodeByPublicKey(data, Base64Coder.decode(strKey, 0), provider, transformation);
    }

    /**
     * public key.
     * @param data data
     * @param strKey Public key string.
     * @param provider provider Security providers.
     * @return
     * @throws java.security.InvalidKeyException
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.NoSuchProviderException
     * @throws java.security.spec.InvalidKeySpecException
     * @throws javax.crypto.BadPaddingException
     * @throws javax.crypto.IllegalBlockSizeException
     * @throws javax.crypto.NoSuchPaddingException
     */
    public static byte[] decodeByPublicKey(byte[] data, byte[] strKey, String provider, String transformation) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // true,false selects an X.509 public key in DECRYPT_MODE, the counterpart of
        // encodeByPrivateKey, which encrypts with the private key.
        Cipher cipher = createCipher(strKey, true, false, provider, transformation);
        return cipher.doFinal(data);
    }

    /**
     * public key.
     * @param data data
     * @param strKey Public key string.
     * @return byte[]
     */
    public static byte[] encodeByPublicKey(byte[] data, String strKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return encodeByPublicKey(data, strKey, null, null);
    }

    public static byte[] encodeByPublicKey(byte[] data, byte[] strKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return encodeByPublicKey(data, strKey, null, null);
    }

    public static byte[] encodeByPublicKey(byte[] data, byte[] strKey, String transformation) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return encodeByPublicKey(data, strKey, null, transformation);
    }

    public static byte[] encodeByPublicKey(byte[] data, String strKey, String provider, String transformation) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return encodeByPublicKey(data, Base64Coder.decode(strKey, 0), provider, transformation);
    }

    /**
     * public key.
     * @param data data
     * @param strKey Public key string.
     * @param provider provider Security providers.
     * @return
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws InvalidKeySpecException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public static byte[] encodeByPublicKey(byte[] data, byte[] strKey, String provider, String transformation) throws InvalidKeyException, NoSuchAlgorithmException,
        NoSuchProviderException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // true,true selects an X.509 public key in ENCRYPT_MODE; with PKCS#1 v1.5 padding the
        // plaintext is capped at the modulus length minus 11 bytes (245 for a 2048-bit key), so
        // longer text goes through encodeHexByPublicNonePKCS1.
        Cipher cipher = createCipher(strKey, true, true, provider, transformation);
        return cipher.doFinal(data);
    }

    /**
     *
     * private key.
     * @param data data
     * @param strKey Private key string.
     * @return byte[]
     */
    public static byte[] encodeByPrivateKey(byte[] data, String strKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return encodeByPrivateKey(data, strKey, null, null);
    }

    public static byte[] encodeByPrivateKey(byte[] data, byte[] strKey) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return encodeByPrivateKey(data, strKey, null, null);
    }

    public static byte[] encodeByPrivateKey(byte[] data, byte[] strKey, String transformation) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return encodeByPrivateKey(data, strKey, null, transformation);
    }

    public static byte[] encodeByPrivateKey(byte[] data, String strKey, String provider, String transformation) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return encodeByPrivateKey(data, Base64Coder.decode(strKey, 0), provider, transformation);
    }

    /**
     * private key.
     * @param data data
     * @param strKey Private key string.
     * @param provider provider Security providers.
     * @return
     * @throws InvalidKeyException
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws InvalidKeySpecException
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     * @throws NoSuchPaddingException
     */
    public static byte[] encodeByPrivateKey(byte[] data, byte[] strKey, String provider, String transformation) throws InvalidKeyException, NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // false,true selects a PKCS#8 private key in ENCRYPT_MODE, whose output decodeByPublicKey
        // reverses.
        Cipher cipher = createCipher(strKey, false, true, provider, transformation);
        return cipher.doFinal(data);
    }

    /**
     *
     * @param size  Is an integer of how many bits.
     * @param provider Security providers.
     * @return
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     */
    private static KeyPair generateKeyPair(int size, String provider) throws NoSuchAlgorithmException, NoSuchProviderException {
        KeyPairGenerator keyPairGen;
        // A null or empty provider uses the platform's default provider lookup; a named provider
        // that is not installed raises NoSuchProviderException.
        if (TextUtils.isEmpty(provider)) {
            keyPairGen = KeyPairGenerator.getInstance(KEY_ALGORITHM);
        } else {
            keyPairGen = KeyPairGenerator.getInstance(KEY_ALGORITHM, provider);
        }
        // size is the modulus length in bits, e.g. 2048 from initKey(); a size the provider does
        // not support makes initialize throw InvalidParameterException.
        keyPairGen.initialize(size);
        return keyPairGen.generateKeyPair();
    }

    /**
     *
     * @param key private key or public key
     * @param public_is_private public_is_private==true public key. public_is_private==false private key.
     * @param encrypt encrypt==true encrypt. encrypt==false decrypt.
     * @param provider provider Security providers.
     * @return
     * @throws java.security.NoSuchAlgorithmException
     * @throws java.security.spec.InvalidKeySpecException
     */
    private static Cipher createCipher(byte[] key, boolean public_is_private, boolean encrypt, String provider, String transformation) throws InvalidKeyException,
            NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, NoSuchPaddingException {
        // Builds the Cipher in three steps: pick the KeyFactory, pick the Cipher, then decode the
        // key bytes and init; provider applies only to the KeyFactory, and Cipher.getInstance here
        // always uses the default lookup.
        KeyFactory keyFactory;
        if (TextUtils.isEmpty(provider)) {
            keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        } else {
            keyFactory = KeyFactory.getInstance(KEY_ALGORITHM, provider);
        }
        Key keyValue;
        Cipher cipher;
        // A null or empty transformation falls back to the KeyFactory's algorithm name, "RSA"; a
        // caller can pass a full string such as "RSA/ECB/PKCS1Padding" to fix mode and padding.
        if (TextUtils.isEmpty(transformation)) {
            cipher = Cipher.getInstance(keyFactory.getAlgorithm());
        } else {
            cipher = Cipher.getInstance(transformation);
        }
        // true parses the bytes as an X.509 SubjectPublicKeyInfo and false as a PKCS#8
        // PrivateKeyInfo; bytes that don't match the flag surface as InvalidKeySpecException.
        if (public_is_private) {
            keyValue = keyFactory.generatePublic(new X509EncodedKeySpec(key));
        } else {
            keyValue = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(key));
        }
        // Key and mode are paired by the four public methods so that data encrypted with one half
        // of a key pair is decrypted with the other.
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, keyValue);
        return cipher;
    }

    /**
     * 初始化密钥.
     * @return
     * @throws NoSuchAlgorithmException
     */
    public static Map<String, Key> initKey() throws NoSuchAlgorithmException, NoSuchProviderException {
        // Defaults to a 2048-bit modulus and no provider, so the platform's default
        // KeyPairGenerator is used.
        return initKey(2048, null);
    }

    /**
     *
     * @param size  Is an integer of how many bits.
     * @param provider Security providers.
     * @return
     * @throws NoSuchAlgorithmException
     */
    public static Map<String, Key> initKey(int size, String provider) throws NoSuchAlgorithmException, NoSuchProviderException {
        // The map stores the Key objects themselves under the fixed names "RSAPublicKey" and
        // "RSAPrivateKey", which are the names getPublicKey and getPrivateKey look up.
        KeyPair keyPair = generateKeyPair(size, provider);
        // 公钥
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
        // 私钥
        RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
        Map<String, Key> keyMap = new HashMap<String, Key>(2);
        keyMap.put("RSAPublicKey", publicKey);
        keyMap.put("RSAPrivateKey", privateKey);
        return keyMap;
    }

    /**
     * 取得私钥.
     * @param keyMap
     * @return
     */
    public static byte[] getPrivateKey(Map<String, Key> keyMap) {
        // Returns the PKCS#8 DER bytes that createCipher and, once Base64-encoded, sign expect; a
        // map without "RSAPrivateKey" yields null and then a NullPointerException here.
        Key key = (Key) keyMap.get("RSAPrivateKey");
        return key.getEncoded();
    }

    /**
     * 取得公钥.
     * @param keyMap
     * @return
     */
    public static byte[] getPublicKey(Map<String, Key> keyMap) {
        // Returns the X.509 DER bytes that createCipher and encodeHexByPublicNonePKCS1(String,
        // byte[]) parse; a missing entry throws NullPointerException.
        Key key = keyMap.get("RSAPublicKey");
        return key.getEncoded();
    }

    /**
     * RSA签名.
     *
     * @param $content 待签名内容
     * @param $private_key Base64编码的PKCS8私钥
     * @param charset 字符集
     * @param provider provider Security providers.
     * @param $sign_type 签名类型
     * @return Base64编码的签名
     */
    public static String sign(String $content, String $private_key, String charset, String provider, String $sign_type) throws
            UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, SignatureException, InvalidKeySpecException {
        // Signs only when all five arguments are non-null; if any is null, provider included,
        // nothing is computed and null is returned instead of an exception.
        String signature = null;
        if ($content != null && $private_key != null && charset != null && provider != null && $sign_type != null) {
            // The key string is decoded with Android's Base64 NO_WRAP, not Base64Coder, and must
            // be PKCS#8; provider goes to KeyFactory.getInstance with no empty check, while the
            // Signature uses the default lookup for $sign_type such as "SHA256withRSA".
            byte[] encodedKey = Base64.decode($private_key, Base64.NO_WRAP);
            PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(encodedKey);
            PrivateKey privateKey = KeyFactory.getInstance(KEY_ALGORITHM, provider).generatePrivate(pkcs8EncodedKeySpec);
            Signature sign = Signature.getInstance($sign_type);
            sign.initSign(privateKey);
            sign.update($content.getBytes(charset));
            byte[] signed = sign.sign();
            // The raw signature is Base64-encoded on one line; for a 2048-bit key the 256
            // signature bytes become a 344-character string.
            signature = Base64.encodeToString(signed, Base64.NO_WRAP);
        }
        return signature;
    }

    /**
     * The public key arrives as hex text of its X.509 DER bytes and is converted by HFHexUtils
     * before the byte[] overload runs.
     */
    public static String encodeHexByPublicNonePKCS1(String content, String publicKey){
        return encodeHexByPublicNonePKCS1(content, HFHexUtils.hexStringToBytes(publicKey));
    }

    public static String encodeHexByPublicNonePKCS1(String content, byte[] publicKey){
        String hexString = null;
        try {
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(publicKey);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            PublicKey key = keyFactory.generatePublic(x509KeySpec);

            // The modulus is read back through RSAPublicKeySpec to size the blocks; its binary
            // string length is the key size in bits, so a 2048-bit key gives 2048 / 8 - 11 = 245
            // plaintext bytes per block.
            RSAPublicKeySpec public_spec = keyFactory.getKeySpec(key, RSAPublicKeySpec.class);
            // 模的字节长度减去PKCS1填充的11字节
            int maxEncryBlockSize = public_spec.getModulus().toString(2).length() / 8 - 11;

            // Each block of up to 245 UTF-8 bytes encrypts to one 256-byte block under a 2048-bit
            // key, so a 300-byte text splits into 245 and 55 bytes and yields 512 bytes of
            // ciphertext.
            byte[] bytes = cryptBlocks(content.getBytes("utf-8"), key, Cipher.ENCRYPT_MODE, maxEncryBlockSize, "RSA/None/PKCS1Padding");

            hexString = HFHexUtils.bytesToHexString(bytes);
            if (hexString != null) {
                hexString = hexString.toUpperCase();
            }
        } catch (Exception e) {
            // Any failure, from a malformed key to a null content, is logged and turned into a
            // null result instead of propagating.
            HFLogger.e(e);
            hexString = null;
        }
        return hexString;
    }

    /**
     * Reverses encodeHexByPublicNonePKCS1: privateKey must be PKCS#8 DER bytes and content the hex
     * ciphertext.
     */
    public static String decodeHexByPrivateNonePKCS1(String content, byte[] privateKey){
        String result = null;
        try {
            PKCS8EncodedKeySpec pkcs8EncodedKeySpec5 = new PKCS8EncodedKeySpec(privateKey);
            KeyFactory keyFactory2 = KeyFactory.getInstance(KEY_ALGORITHM);
            PrivateKey key = keyFactory2.generatePrivate(pkcs8EncodedKeySpec5);

            // Decryption reads whole ciphertext blocks, so the block size is the full modulus
            // length with no 11-byte allowance: 2048 / 8 = 256, splitting 512 bytes of ciphertext
            // into exactly two blocks.
            RSAPrivateKeySpec priv_spec = keyFactory2.getKeySpec(key, RSAPrivateKeySpec.class);
            //模的字节长度
            int maxEncryBlockSize = priv_spec.getModulus().toString(2).length() / 8;

            byte[] decryptBytes = cryptBlocks(HFHexUtils.hexStringToBytes(content), key, Cipher.DECRYPT_MODE, maxEncryBlockSize, "RSA/None/PKCS1Padding");
            // Block outputs are joined before UTF-8 decoding, so a multi-byte character split
            // across two blocks when encrypting comes back intact.
            result = new String(decryptBytes, "UTF-8");
        } catch (Exception e) {
            HFLogger.e(e);
            result = null;
        }
        return result;
    }

    /**
     * Runs one independent doFinal per slice of at most maxBlockSize bytes and concatenates the
     * results in order; the same Cipher can be reused because doFinal returns it to its
     * initialized state.
     */
    private static byte[] cryptBlocks(byte[] content, Key key, int cipherMode, int maxBlockSize, String xform)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        ByteArrayOutputStream outBuffer = null;
        try {
            Cipher cipher = Cipher.getInstance(xform);     // Get a Cipher object.
            cipher.init(cipherMode, key);           // Initialize it.

            // An empty content skips the loop and returns an empty array without calling the
            // cipher.
            int inputLen = content.length;
            byte[] output;
            int offSet = 0;
            byte[] cache;
            outBuffer = new ByteArrayOutputStream();
            int i = 0;
            // process the input block by block
            while (inputLen - offSet > 0) {
                // The last slice is whatever remains, e.g. 55 bytes after one 245-byte block of a
                // 300-byte input.
                if (inputLen - offSet > maxBlockSize) {
                    cache = cipher.doFinal(content, offSet, maxBlockSize);
                } else {
                    cache = cipher.doFinal(content, offSet, inputLen - offSet);
                }
                outBuffer.write(cache, 0, cache.length);
                i++;
                // offSet comes from the block count rather than from cache.length, because output
                // blocks differ in size from input blocks; i * maxBlockSize always lands on the
                // next input slice.
                offSet = i * maxBlockSize;
            }
            output = outBuffer.toByteArray();
            return output;
        } finally {
            // Runs even when an exception escapes; outBuffer is still null here if Cipher setup
            // failed before it was created.
            HFIOUtils.safeClose(outBuffer);
        }
    }

}
