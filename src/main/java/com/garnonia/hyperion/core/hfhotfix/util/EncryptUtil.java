/*
 * Static helpers for MD5 hashing to lowercase hex, RSA decryption with an encoded key, and AES
 * encryption or decryption of files, plus quiet closing and stream copying. md5String and
 * md5OfFile both end in toHexString. rsaDecryptBase64Key decodes Base64, then goes through
 * rsaDoFinal to createRsaCipher. decryptFile is cryptFile in decrypt mode, and no state is kept
 * between calls.
 */
package com.garnonia.hyperion.core.hfhotfix.util;

import android.text.TextUtils;
import android.util.Base64;

import com.garnonia.hyperion.core.hflog.HFLogger;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtil {

    /**
     * 获取文件MD5值
     *
     * @param file 文件
     * @return MD5字符串
     */
    public static String md5OfFile(File file) {
        // A null or missing file returns null without logging.
        if (file == null || !file.exists())
            return null;
        FileInputStream fis = null;
        String md5 = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            fis = new FileInputStream(file);
            // Reads in 1 KB chunks and feeds only the bytes actually read, so the file size need
            // not be a multiple of the buffer.
            byte[] buffer = new byte[1024];
            int byteCount;
            while ((byteCount = fis.read(buffer)) != -1) {
                digest.update(buffer, 0, byteCount);
            }
            md5 = toHexString(digest.digest());
        } catch (Exception e) {
            // Any failure is logged and md5 stays null, so callers see the same result as for a
            // missing file.
            HFLogger.e("EncryptUtil", e);
        } finally {
            // Runs on success and failure; fis is still null if opening failed, which closeQuietly
            // accepts.
            closeQuietly(fis);
        }
        return md5;
    }


    /**
     * 计算字节数组md5值
     *
     * @param realBytes 需要计算md5值得字节数组
     * @return md5后的字节数组值
     * @throws NoSuchAlgorithmException 普通检测异常
     */
    public static byte[] md5Bytes(byte[] realBytes) throws NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(realBytes);
        return md5.digest();
    }


    /**
     * 计算md5
     *
     * @param realStr 真实文本内容
     * @return 计算出的md5
     * @throws UnsupportedEncodingException
     * @throws NoSuchAlgorithmException
     */
    public static String md5String(String realStr) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        // The string is encoded as UTF-8 before hashing, so "abc" hashes the bytes 61 62 63, and
        // any input yields 32 hex characters.
        byte[] realUpdateBytes = realStr.getBytes("UTF-8");
        String realUpdateStr = toHexString(md5Bytes(realUpdateBytes));
        return realUpdateStr;
    }

    /**
     * 将字节数组转换为16进制字符串
     *
     * @param bytes 字节数组
     * @return 16进制字符串
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Null or empty input returns null rather than an empty string.
        if (bytes == null || bytes.length <= 0) {
            return null;
        }

        for (int i = 0; i < bytes.length; i++) {
            // Masking turns the signed byte into 0 to 255, e.g. byte -1 becomes 255 and prints
            // "ff" instead of "ffffffff".
            int v = bytes[i] & 0xFF;
            String hv = Integer.toHexString(v);
            // A single-digit value gets a leading zero, e.g. 0x0a gives "a" and then "0a", so each
            // byte adds exactly two lowercase characters.
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Base64格式rsa密钥解密
     *
     * @param encryptedBytes  待解密数据
     * @param keyBase64Str    Base64格式密钥
     * @param provider        加密提供者 可为空
     * @param cipherAlgorithm 密钥算法
     * @return 解密后的数据
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    public static byte[] rsaDecryptBase64Key(byte[] encryptedBytes, String keyBase64Str, String provider, String cipherAlgorithm) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Base64.DEFAULT decoding is used; because rsaDoFinal asks for a public key, the decoded
        // bytes must be an X.509 encoded public key.
        byte[] keyBtyes = Base64.decode(keyBase64Str, Base64.DEFAULT);
        byte[] decryptedBytes = rsaDoFinal(encryptedBytes, keyBtyes, provider, cipherAlgorithm);
        return decryptedBytes;
    }

    /**
     * rsa密钥解密
     *
     * @param encryptedBytes  待解密数据
     * @param keyBtyes        密钥数据
     * @param provider        加密提供者 可为空
     * @param cipherAlgorithm 密钥算法
     * @return 解密后的数据
     * @throws BadPaddingException
     * @throws IllegalBlockSizeException
     */
    public static byte[] rsaDoFinal(byte[] encryptedBytes, byte[] keyBtyes, String provider, String cipherAlgorithm) throws InvalidKeyException, NoSuchAlgorithmException, NoSuchProviderException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The cipher is always built for a public key in decrypt mode, and the whole input goes
        // through one doFinal call.
        Cipher cipher = createRsaCipher(keyBtyes, true, false, provider, cipherAlgorithm);
        byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
        return decryptedBytes;
    }

    /**
     * 创建一个rsa加解密 Cipher
     *
     * @throws NoSuchAlgorithmException
     * @throws NoSuchProviderException
     * @throws InvalidKeySpecException
     * @throws InvalidKeyException
     * @throws NoSuchPaddingException
     */
    private static Cipher createRsaCipher(byte[] keyBtyes, boolean isPublicKey, boolean isForEncryption, String provider, String cipherAlgorithm) throws NoSuchAlgorithmException,
            NoSuchProviderException, InvalidKeySpecException, InvalidKeyException, NoSuchPaddingException {
        KeyFactory keyFactory;
        // An empty or null provider uses default provider lookup; a named provider that isn't
        // installed throws NoSuchProviderException.
        if (TextUtils.isEmpty(provider)) {
            keyFactory = KeyFactory.getInstance("RSA");
        } else {
            keyFactory = KeyFactory.getInstance("RSA", provider);
        }

        // prepare the cipher
        Cipher cipher;
        if (TextUtils.isEmpty(cipherAlgorithm)) {
            // Without cipherAlgorithm the transformation is the key factory's algorithm name,
            // "RSA", leaving mode and padding to the default; the cipher lookup never uses
            // provider, only the KeyFactory does.
            cipher = Cipher.getInstance(keyFactory.getAlgorithm());
        } else {
            cipher = Cipher.getInstance(cipherAlgorithm);
        }

        // prepare the key
        Key key = isPublicKey
                ? keyFactory.generatePublic(new X509EncodedKeySpec(keyBtyes))
                : keyFactory.generatePrivate(new PKCS8EncodedKeySpec(keyBtyes));

        cipher.init(isForEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key);

        return cipher;
    }

    /**
     * 静默关闭
     *
     * @param closeable 关闭对象
     */
    public static void closeQuietly(Closeable closeable) {
        // Null is accepted and any exception from close is swallowed.
        try {
            if (closeable != null)
                closeable.close();
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * 拷贝流
     *
     * @param is 输入流
     * @param os 输出流
     * @return 拷贝的字节数
     * @throws IOException
     */
    public static int copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buffer = new byte[1024 * 4];
        int read, sum = 0;
        // Copies until end of stream and returns the byte total; neither stream is flushed or
        // closed here, so the caller owns both.
        while ((read = is.read(buffer)) != -1) {
            os.write(buffer, 0, read);
            sum += read;
        }
        return sum;
    }

    /**
     * Aes解密文件
     *
     * @param encryptedFile   加密文件
     * @param plainFile       解密后的输出文件
     * @param aesKey          密钥
     * @param cipherAlgorithm 算法
     * @param ivKey           iv密钥
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     * @throws IOException
     */
    public static void decryptFile(File encryptedFile, File plainFile, String aesKey, String cipherAlgorithm, String ivKey) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // encryptedFile is the input and plainFile the output.
        cryptFile(encryptedFile, plainFile, aesKey, false, cipherAlgorithm, ivKey);
    }

    /**
     * Aes去加密/解密文件
     *
     * @param encryptedFile   加密文件
     * @param plainFile       解密后的输出文件
     * @param aesKey          密钥
     * @param isEncrypt       要不要加密
     * @param cipherAlgorithm 算法
     * @param ivKey           iv密钥
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     * @throws InvalidKeyException
     * @throws InvalidAlgorithmParameterException
     * @throws IOException
     */
    public static void cryptFile(File encryptedFile, File plainFile, String aesKey, boolean isEncrypt, String cipherAlgorithm, String ivKey) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        CipherOutputStream cos = null;
        try {
            // The key is the UTF-8 bytes of aesKey used directly, so its byte length must be a
            // valid AES size (16, 24 or 32) or init throws InvalidKeyException; 16 ASCII
            // characters give AES-128.
            byte[] skeyBytes = aesKey.getBytes("UTF-8");
            SecretKeySpec secretKey = new SecretKeySpec(skeyBytes, "AES");
            Cipher cipher = Cipher.getInstance(cipherAlgorithm);
            // An empty or null ivKey initialises without an IV; otherwise its UTF-8 bytes are the
            // IV, which must match the mode's IV length, e.g. 16 bytes for CBC.
            if (TextUtils.isEmpty(ivKey)) {
                cipher.init(isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, secretKey);
            } else {
                IvParameterSpec ivParameter = new IvParameterSpec(ivKey.getBytes("UTF-8"));
                cipher.init(isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, secretKey, ivParameter);
            }
            fis = new FileInputStream(encryptedFile);
            fos = new FileOutputStream(plainFile);
            // encryptedFile is always read and plainFile always written, even when isEncrypt is
            // true, so during encryption the plain data comes from encryptedFile.
            cos = new CipherOutputStream(fos, cipher);
            byte[] buf = new byte[1024];
            int count;
            // Data streams through the cipher in 1 KB chunks; the final block, including padding,
            // is produced only when cos is closed in finally.
            while ((count = fis.read(buf)) != -1) {
                cos.write(buf, 0, count);
            }
        } catch (UnsupportedEncodingException e) {
            // Each checked failure is rethrown as a new exception of the same type without message
            // or cause, except an encoding failure, which becomes UnsupportedOperationException.
            throw new UnsupportedOperationException();
        } catch (NoSuchAlgorithmException e) {
            throw new NoSuchAlgorithmException();
        } catch (NoSuchPaddingException e) {
            throw new NoSuchPaddingException();
        } catch (InvalidKeyException e) {
            throw new InvalidKeyException();
        } catch (InvalidAlgorithmParameterException e) {
            throw new InvalidAlgorithmParameterException();
        } catch (FileNotFoundException e) {
            throw new FileNotFoundException();
        } catch (IOException e) {
            throw new IOException();
        } finally {
            // cos is closed first so the cipher's final block is written into fos, which closing
            // cos also closes; the later close of fos is then a no-op.
            closeQuietly(cos);
            closeQuietly(fis);
            closeQuietly(fos);
        }
    }
}
