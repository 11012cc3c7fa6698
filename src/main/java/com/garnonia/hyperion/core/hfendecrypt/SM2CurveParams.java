/*
 * Builds the curve domain used by SM2Coder from six hex constants, plus a key pair generator over
 * that domain. Field initializers run in declaration order, so each BigInteger is parsed before
 * the field elements, curve, generator point and domainParams that use it. All of these exist
 * before the constructor seeds keyPairGenerator, and reordering the declarations would read null
 * fields. Every instance re-parses the constants and gets its own SecureRandom.
 */
package com.garnonia.hyperion.core.hfendecrypt;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.generators.ECKeyPairGenerator;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECFieldElement;
import org.bouncycastle.math.ec.ECPoint;

public class SM2CurveParams {

    /**
     * Index 0 to 5 feed the fields below, in the order their comments name; each entry is 64 hex
     * digits, i.e. 256 bits, and is read with radix 16.
     */
    public static String[] curveHexValues = {
            "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFF",
            "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF00000000FFFFFFFFFFFFFFFC",
            "28E9FA9E9D9F5E344D5A9E4BCF6509A7F39789F515AB8F92DDBCBD414D940E93",
            "FFFFFFFEFFFFFFFFFFFFFFFFFFFFFFFF7203DF6B21C6052B53BBF40939D54123",
            "32C4AE2C1F1981195F9904466A39C9948FE30BBFF2660BE1715A4589334C74C7",
            "BC3736A2F4F6779C59BDCEE36B692153D0A9877CC62A474002DF32E52139F0A0"
    };
    //P
    public final BigInteger prime = new BigInteger(curveHexValues[0],16);
    //a
    public final BigInteger curveA = new BigInteger(curveHexValues[1],16);
    //b
    public final BigInteger curveB = new BigInteger(curveHexValues[2],16);
    //n
    public final BigInteger order = new BigInteger(curveHexValues[3],16);
    //G -x
    public final BigInteger generatorX = new BigInteger(curveHexValues[4],16);
    //G -y
    public final BigInteger generatorY = new BigInteger(curveHexValues[5],16);

    public final ECFieldElement generatorXField = new ECFieldElement.Fp(prime, generatorX);
    public final ECFieldElement generatorYField = new ECFieldElement.Fp(prime, generatorY);

    //椭圆曲线方程
    public final ECCurve curve = new ECCurve.Fp(prime, curveA, curveB);

    //椭圆曲线的基点
    public final ECPoint generator = new ECPoint.Fp(curve, generatorXField, generatorYField);
    //存储椭圆曲线域的初始化参数
    public final ECDomainParameters domainParams = new ECDomainParameters(curve, generator, order);
    //密钥对生成器
    public final ECKeyPairGenerator keyPairGenerator;

    /**
     * keyPairGenerator is final and set only here, so every instance carries a ready generator,
     * including the ones SM2Coder builds just to reach curve.
     */
    public SM2CurveParams() {
        SecureRandom secureRandom = new SecureRandom();
        ECKeyGenerationParameters keyGenerationParams = new ECKeyGenerationParameters(domainParams, secureRandom);
        keyPairGenerator = new ECKeyPairGenerator();
        keyPairGenerator.init(keyGenerationParams);
    }
}
