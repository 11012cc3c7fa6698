/*
 * Performs SM2 public-key encryption and decryption over the curve built by SM2CurveParams, with
 * keys and ciphertexts passed as hex strings. generateKeyPair returns hex keys under PUBLIC_KEY
 * and PRIVATE_KEY. encrypt derives the point C1 and a 32-byte C3 through Sm2Cipher, joins C1, C2
 * and C3 in the order the mode picks, and drops C1's leading "04". decrypt restores that prefix,
 * slices the three parts by fixed hex lengths, and reruns Sm2Cipher with the private scalar. It
 * returns the text only when the recomputed C3 matches.
 */
package com.garnonia.hyperion.core.hfendecrypt;

import android.text.TextUtils;

import com.garnonia.hyperion.core.hfutils.HFHexUtils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;

public class SM2Coder {

    public static final String PUBLIC_KEY = "SM2PublicKey";
    public static final String PRIVATE_KEY = "SM2PrivateKey";

    /**
     * Any mode value other than MODE_C132 (2) is treated as C1C2C3 by both encrypt and decrypt.
     */
    public static final int MODE_C123 = 1;//C1C2C3 模式
    public static final int MODE_C132 = 2;//C1C3C2 模式

    public static Map<String, String> generateKeyPair() {

        SM2CurveParams params = new SM2CurveParams();

        AsymmetricCipherKeyPair keyPair = params.keyPairGenerator.generateKeyPair();
        //返回密钥参数，公钥和私钥
        ECPrivateKeyParameters privateKeyParameters = (ECPrivateKeyParameters) keyPair.getPrivate();
        ECPublicKeyParameters publicKeyParameters = (ECPublicKeyParameters) keyPair.getPublic();

        BigInteger privateKey = privateKeyParameters.getD();
        ECPoint publicKey = publicKeyParameters.getQ();

        Map<String, String> map = new HashMap<>(2);
        map.put(PUBLIC_KEY, HFHexUtils.bytesToHexString(publicKey.getEncoded()).toUpperCase());
        // BigInteger.toByteArray() is two's complement, so the private key can carry a leading
        // zero byte (33 bytes) or be shorter than 32; decrypt reads it back unsigned, so either
        // form works.
        map.put(PRIVATE_KEY,HFHexUtils.bytesToHexString(privateKey.toByteArray()).toUpperCase());

        return map;
    }

    public static String encrypt(String msg, String publicKey, int mode) {
        if (TextUtils.isEmpty(msg) || TextUtils.isEmpty(publicKey)) {
            return null;
        }
        String xStr = publicKey;
        // A key given without the "04" prefix, i.e. just the X and Y coordinates, gets it added so
        // decodePoint sees the uncompressed point encoding.
        if (!xStr.startsWith("04")) {
            xStr = "04" + xStr;
        }

        String hex;
        // The message bytes use the platform default charset.
        byte[] msgBytes = msg.getBytes();
        byte[] publicKeyBytes = HFHexUtils.hexStringToBytes(xStr);//转换成标准格式字节码

        byte[] plainBytes = new byte[msgBytes.length];
        System.arraycopy(msgBytes, 0, plainBytes, 0, msgBytes.length);
        Sm2Cipher sm2Cipher = new Sm2Cipher();
        SM2CurveParams params = new SM2CurveParams();
        ECPoint userKey = params.curve.decodePoint(publicKeyBytes);
        //返回公共的点坐标
        ECPoint c1 = sm2Cipher.exchangeKey(params, userKey);
        //对数据进行转化
        sm2Cipher.decrypt(plainBytes);
        // C3 is 32 bytes, which is the 64 hex characters decrypt slices out and compares.
        byte[] c3 = new byte[32];
        sm2Cipher.finish(c3);

        String p1 = HFHexUtils.bytesToHexString(c1.getEncoded());
        // plainBytes as it stands after the sm2Cipher calls becomes C2, so C2 is as long as the
        // message.
        String p2 = HFHexUtils.bytesToHexString(plainBytes);
        String p3 = HFHexUtils.bytesToHexString(c3);
        // For a 5-byte message the joined hex is 130 + 10 + 64 = 204 characters in either order.
        if (mode == 2) {
            hex = p1 + p3 + p2;
        } else {
            hex = p1 + p2 + p3;
        }
        // Cutting the 2-character prefix leaves 202 characters in that example; decrypt puts it
        // back before slicing.
        if (hex != null && hex.startsWith("04") && hex.length() > 2) {
            hex = hex.substring(2, hex.length());
        }

        if (hex != null) {
            hex = hex.toUpperCase();
        }
        return hex;
    }

    /**
     * Returns null on empty input or when C3 doesn't match; a msg too short for the fixed slices
     * makes substring throw StringIndexOutOfBoundsException.
     */
    public static String decrypt(String msg, String privateKey, int mode) {
        if (TextUtils.isEmpty(msg) || TextUtils.isEmpty(privateKey)) {
            return null;
        }
        String msgStr = "04" + msg;
        // encrypt() drops C1's leading "04"; a ciphertext that still has it is taken as it is
        if (msg.startsWith("04") && !isPoint(msgStr)) {
            msgStr = msg;
        }
        byte[] msgBytes  = HFHexUtils.hexStringToBytes(msgStr);
        byte[] pkBytes   = HFHexUtils.hexStringToBytes(privateKey);
        //C1
        byte[] p1Bytes;
        //C3
        byte[] p3Bytes;
        //C2
        byte[] p2Bytes;
        if (mode == 2) {
            // C1 is 130 hex characters (65 bytes: the 04 marker plus two 32-byte coordinates), C3
            // is the next 64, and C2 takes the rest.
            p1Bytes = HFHexUtils.hexStringToBytes(msgStr.substring(0, 130));
            p3Bytes = HFHexUtils.hexStringToBytes(msgStr.substring(130, 194));
            p2Bytes = HFHexUtils.hexStringToBytes(msgStr.substring(194));
        } else {
            p1Bytes = HFHexUtils.hexStringToBytes(msgStr.substring(0, 130));
            // C2's byte length is the total minus 97 (65 for C1 plus 32 for C3): a 102-byte
            // ciphertext gives 5 bytes of C2 at hex 130 to 140 and C3 at 140 to 204.
            p2Bytes = HFHexUtils.hexStringToBytes(msgStr.substring(130, 2 * (msgBytes.length - 97) + 130));
            p3Bytes = HFHexUtils.hexStringToBytes(msgStr.substring(2 * (msgBytes.length - 97) + 130, 2 * (msgBytes.length - 97) + 130 + 64));
        }

        SM2CurveParams params = new SM2CurveParams();
        // Signum 1 reads the hex private key as unsigned, so a leading zero byte from
        // generateKeyPair makes no difference.
        BigInteger userD = new BigInteger(1, pkBytes);
        //C1
        ECPoint c1 = params.curve.decodePoint(p1Bytes);

        Sm2Cipher sm2Cipher = new Sm2Cipher();
        sm2Cipher.initFromKey(userD, c1);
        //C2
        sm2Cipher.encrypt(p2Bytes);
        //C3
        byte[] c3 = new byte[32];
        sm2Cipher.finish(c3);
        // MessageDigest.isEqual compares the arrays without stopping at the first differing byte;
        // any mismatch, from a wrong key or altered data, yields null.
        if (!MessageDigest.isEqual(c3, p3Bytes)) {
            return null;
        }
        try {
            // p2Bytes, as left by the sm2Cipher calls, is read as UTF-8.
            return new String(p2Bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always present on the Java platform, so this branch is not expected to run;
            // sneakyThrow passes the exception on unchecked.
            throw sneakyThrow(e);
        }
    }

    /**
     * Reports whether the first 130 hex characters decode to a point on the curve; a string too
     * short, or bytes that are not a valid point, raise a RuntimeException and yield false.
     */
    private static boolean isPoint(String msgStr) {
        try {
            new SM2CurveParams().curve.decodePoint(HFHexUtils.hexStringToBytes(msgStr.substring(0, 130)));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception is thrown
        // unchanged; the RuntimeException return type is never produced and only lets callers
        // write throw sneakyThrow(e).
        throw (T) thrown;
    }
}
