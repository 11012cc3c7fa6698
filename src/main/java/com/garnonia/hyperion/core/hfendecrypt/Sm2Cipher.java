/*
 * Derives a shared elliptic-curve point and uses it to drive an XOR stream cipher with a running
 * authentication tag. The key stream is SM3 over the point's X and Y coordinates followed by a
 * 4-byte big-endian counter, giving one 32-byte block per counter value. The tag is SM3 over X,
 * then every ciphertext byte, then Y. exchangeKey or initFromKey must run before encrypt, decrypt
 * or finish, because they set the point and build both digests.
 */
package com.garnonia.hyperion.core.hfendecrypt;

import java.math.BigInteger;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.math.ec.ECPoint;

/**
 * SM2 加解密工具类
 */
public class Sm2Cipher {

    private ECPoint sharedPoint;
    private Sm3Digest keyDigest; // 用于派生密钥流
    private Sm3Digest macDigest; // 用于计算认证标签
    private int counter = 1;
    private byte[] keyStream = new byte[32];
    private byte streamPos = 0;

    /**
     * 初始化状态
     */
    private void initState() {
        keyDigest = new Sm3Digest();
        macDigest = new Sm3Digest();

        // X goes into both digests but Y only into the key digest here; the tag receives Y later,
        // in finish.
        byte[] xBytes = bigIntegerTo32Bytes(sharedPoint.getX().toBigInteger());
        keyDigest.update(xBytes, 0, xBytes.length);
        macDigest.update(xBytes, 0, xBytes.length);

        byte[] yBytes = bigIntegerTo32Bytes(sharedPoint.getY().toBigInteger());
        keyDigest.update(yBytes, 0, yBytes.length);

        // Resetting to 1 before nextKeyBlock makes the first block hash the counter bytes 00 00 00
        // 01, leaving counter at 2.
        counter = 1;
        nextKeyBlock();
    }

    /**
     * 生成下一个密钥块
     */
    private void nextKeyBlock() {
        // Copies the prefix digest so X and Y are hashed once and each block only appends its
        // counter; finalizing the copy leaves keyDigest reusable.
        Sm3Digest tempDigest = new Sm3Digest(keyDigest);
        tempDigest.update((byte)(counter >> 24 & 0xff));
        tempDigest.update((byte)(counter >> 16 & 0xff));
        tempDigest.update((byte)(counter >> 8 & 0xff));
        tempDigest.update((byte)(counter & 0xff));
        tempDigest.doFinal(keyStream, 0);
        streamPos = 0;
        counter++;
    }

    /**
     * 密钥交换
     */
    public ECPoint exchangeKey(SM2CurveParams curveParams, ECPoint publicKey) {
        // A fresh ephemeral key pair on every call: its private scalar times the peer's point
        // gives the shared point, and its public point is returned for the peer.
        AsymmetricCipherKeyPair keyPair = curveParams.keyPairGenerator.generateKeyPair();
        ECPrivateKeyParameters priv = (ECPrivateKeyParameters) keyPair.getPrivate();
        ECPublicKeyParameters pub = (ECPublicKeyParameters) keyPair.getPublic();

        BigInteger privValue = priv.getD();
        ECPoint ephemeralPublicKey = pub.getQ();

        // 计算共享点
        sharedPoint = publicKey.multiply(privValue);
        initState(); // 初始化流密码状态

        return ephemeralPublicKey;
    }

    /**
     * 解密方法
     */
    public void decrypt(byte[] data) {
        // Ciphertext is hashed here before the XOR, and encrypt hashes after it, so both sides tag
        // the same bytes.
        macDigest.update(data, 0, data.length); // 更新MAC摘要
        for (int i = 0; i < data.length; i++) {
            if (streamPos == keyStream.length) {
                nextKeyBlock(); // 生成新的密钥块
            }
            data[i] ^= keyStream[streamPos++]; // 异或解密
        }
    }

    /**
     * Own private scalar times the sender's ephemeral point yields the same shared point as
     * exchangeKey, so both sides derive identical streams.
     */
    public void initFromKey(BigInteger privateKey, ECPoint sharedPublic) {
        // 计算共享点
        sharedPoint = sharedPublic.multiply(privateKey);
        // 初始化流密码状态
        initState();
    }

    /**
     * 加密方法
     */
    public void encrypt(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            if (streamPos == keyStream.length) {
                nextKeyBlock(); // 生成新的密钥块
            }
            data[i] ^= keyStream[streamPos++]; // 异或加密
        }
        macDigest.update(data, 0, data.length); // 更新MAC摘要
    }

    /**
     * 完成加密并生成认证标签
     */
    public void finish(byte[] authTag) {
        byte[] yBytes = bigIntegerTo32Bytes(sharedPoint.getY().toBigInteger());
        macDigest.update(yBytes, 0, yBytes.length);
        macDigest.doFinal(authTag, 0); // 计算最终的摘要
        // Rebuilds both digests and restarts the key stream at counter 1 for the next message.
        initState(); // 重置当前状态
    }

    /**
     * 将 BigInteger 转换为 32 字节数组
     */
    private static byte[] bigIntegerTo32Bytes(BigInteger value) {
        byte[] result = null;
        if (value != null) {
            // toByteArray is signed big-endian: a coordinate with its top bit set gains a leading
            // zero sign byte, making 33 bytes, and that byte is dropped here.
            if (value.toByteArray().length == 33) {
                result = new byte[32];
                System.arraycopy(value.toByteArray(), 1, result, 0, 32);
            } else if (value.toByteArray().length == 32) {
                result = value.toByteArray();
            } else {
                // Shorter values are right-aligned with leading zeros; a 30-byte array lands at
                // offsets 2 to 31.
                result = new byte[32];
                for (int i = 0; i < 32 - value.toByteArray().length; i++) {
                    result[i] = 0; // 不足的高位填充零
                }
                System.arraycopy(value.toByteArray(), 0, result, 32 - value.toByteArray().length, value.toByteArray().length);
            }
        }
        return result;
    }
}
