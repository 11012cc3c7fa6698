/*
 * Round-trips the AES, DES, triple DES, RSA and SM2 coders on data made in the test, and checks
 * the SM3, HMAC-SHA1 and MD5 digests against fixed known outputs. Each test stands alone. The only
 * shared setup is the BouncyCastle provider, registered once before all tests, which the RSA
 * signing call asks for by the name BC. TEXT mixes ASCII with two characters of three UTF-8 bytes
 * each, so it is 26 characters but 30 bytes.
 */
package com.garnonia.hyperion.core.hfendecrypt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import javax.crypto.BadPaddingException;

/** The coders on data made here; Android's BouncyCastle provider ("BC") is registered as on a device. */
public class CodersTest {
    private static final String TEXT = "pay 12.50 to order 8831 \u8ba2\u5355";
    /**
     * Sixteen ASCII characters give a 16-byte key; the five-character key below is refused with
     * null.
     */
    private static final String KEY16 = "0123456789abcdef";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void provider() {
        java.security.Security.addProvider(new BouncyCastleProvider());
    }

    private static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    @Test
    public void aesStringsBytesAndUrlModesRoundTrip() throws Exception {
        // String methods: CBC without padding, spaces fill the last block
        assertEquals(TEXT, AESCoder.decrypt(AESCoder.encrypt(TEXT, KEY16), KEY16).trim());
        // Exactly two 16-byte blocks, so no space is added and the decrypted text must match
        // without trim.
        String block = "exactly-32-bytes-of-plain-text!!";
        assertEquals(block, AESCoder.decryptBytes(
                Base64.getDecoder().decode(AESCoder.encrypt(block, KEY16)), KEY16));
        assertNull(AESCoder.encrypt(TEXT, "short"));
        byte[] in = utf8(TEXT);
        for (String mode : new String[]{AESCoder.CIPHER_CBC_PKCS5, AESCoder.CIPHER_OFB_PKCS5}) {
            byte[] enc = AESCoder.encrypt(in, 0, in.length, KEY16, mode, AESCoder.IV_SEED, "UTF-8");
            assertArrayEquals(in, AESCoder.decrypt(enc, 0, enc.length, KEY16, mode, AESCoder.IV_SEED, "UTF-8"));
        }
        // The short decrypt overload takes only a key, so this checks that it defaults to CBC with
        // PKCS5 padding and IV_SEED.
        byte[] cbc = AESCoder.encrypt(in, 0, in.length, KEY16, AESCoder.CIPHER_CBC_PKCS5, AESCoder.IV_SEED, "UTF-8");
        assertArrayEquals(in, AESCoder.decrypt(cbc, 0, cbc.length, KEY16));
        String url = AESCoder.urlEncodeECB(TEXT, KEY16);
        assertEquals(TEXT, AESCoder.urlDecodeECB(url, KEY16));
        // wrong key: the byte method throws, the String method reports null
        try {
            AESCoder.decrypt(cbc, 0, cbc.length, "fedcba9876543210");
            fail("wrong key decrypted");
        } catch (BadPaddingException expected) {
        }
        assertNull(AESCoder.urlDecodeECB(url, "fedcba9876543210"));
    }

    @Test
    public void aesFilesRoundTripWithDefaultAndGivenMode() throws Exception {
        File plain = tmp.newFile();
        byte[] data = new byte[5000];
        new java.util.Random(7).nextBytes(data);
        Files.write(plain.toPath(), data);
        File enc = tmp.newFile();
        File dec = tmp.newFile();
        AESCoder.encrypt(plain, enc, KEY16);
        // PKCS5 always pads: 5000 bytes are 312 full blocks plus 8, so the output is 313 blocks,
        // 5008 bytes.
        assertEquals(5008, enc.length());
        AESCoder.decrypt(enc, dec, KEY16);
        assertArrayEquals(data, Files.readAllBytes(dec.toPath()));
        AESCoder.encrypt(plain, enc, KEY16, AESCoder.CIPHER_CBC_PKCS5, AESCoder.IV_SEED);
        AESCoder.decrypt(enc, dec, KEY16, AESCoder.CIPHER_CBC_PKCS5, AESCoder.IV_SEED);
        assertArrayEquals(data, Files.readAllBytes(dec.toPath()));
    }

    @Test
    public void desAndTripleDesRoundTrip() throws Exception {
        // The initKey key drives the byte encode/decode pair; the Base64 DES key drives the String
        // and byte methods below.
        byte[] key3 = DESCoder.initKey();
        byte[] enc = DESCoder.encode(utf8(TEXT), key3);
        assertArrayEquals(utf8(TEXT), DESCoder.decode(enc, key3));

        String desKey = DESCoder.generateBase64DesKey();
        String cbc = DESCoder.encryptCBCPKCS5Base64(TEXT, desKey);
        assertEquals(TEXT, DESCoder.decryptCBCPKCS5Base64(cbc, desKey));
        assertArrayEquals(utf8(TEXT), DESCoder.decryptCBCPKCS5Base64(DESCoder.encryptCBCPKCS5Base64(utf8(TEXT), desKey), desKey));
        String ecb = DESCoder.encryptBase64(TEXT, desKey, "DES/ECB/PKCS5Padding", null);
        assertEquals(TEXT, DESCoder.decryptBase64(ecb, desKey, "DES/ECB/PKCS5Padding", null));
        assertArrayEquals(utf8(TEXT), DESCoder.decryptBase64(
                DESCoder.encryptBase64(utf8(TEXT), desKey, DESCoder.DES_CBC_PKCS5Padding, DESCoder.IV_1_8),
                desKey, DESCoder.DES_CBC_PKCS5Padding, DESCoder.IV_1_8));

        // Here the key is a ten-character text; the output must be lowercase hex only.
        String hex = DESCoder.encryptDESedeECBPKCS5(TEXT, "secret-key");
        assertTrue(hex.matches("[0-9a-f]+"));
        assertEquals(TEXT, DESCoder.decryptDESedeECBPKCS5(hex, "secret-key"));
        String b64 = DESCoder.encrypt3DESBase64(TEXT, "secret-key");
        assertEquals(TEXT, DESCoder.decrypt3DESBase64(b64, "secret-key"));
        // wrong key: reported as null
        assertNull(DESCoder.decrypt3DESBase64(b64, "other-key"));
    }

    @Test
    public void rsaEncryptDecryptAndSign() throws Exception {
        // A 1024-bit pair whose keys are used both as raw bytes and as Base64 text, to cover both
        // overload sets.
        Map<String, Key> keys = RSACoder.initKey(1024, null);
        byte[] pub = RSACoder.getPublicKey(keys);
        byte[] priv = RSACoder.getPrivateKey(keys);
        String pubB64 = Base64.getEncoder().encodeToString(pub);
        String privB64 = Base64.getEncoder().encodeToString(priv);
        byte[] in = utf8(TEXT);
        // Both directions are covered: public encrypt with private decrypt, and private encrypt
        // with public decrypt.
        assertArrayEquals(in, RSACoder.decodeByPrivateKey(RSACoder.encodeByPublicKey(in, pubB64), privB64));
        assertArrayEquals(in, RSACoder.decodeByPublicKey(RSACoder.encodeByPrivateKey(in, priv), pub));
        byte[] enc = RSACoder.encodeByPublicKey(in, pub, "RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
        assertArrayEquals(in, RSACoder.decodeByPrivateKey(enc, priv, "RSA/ECB/OAEPWithSHA-1AndMGF1Padding"));

        String sign = RSACoder.sign(TEXT, privB64, "UTF-8", "BC", "SHA256withRSA");
        // Checked with the default provider and an X.509 key spec, so sign must hash the UTF-8
        // bytes of the text and getPublicKey must give X.509-encoded bytes.
        Signature verify = Signature.getInstance("SHA256withRSA");
        verify.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pub)));
        verify.update(in);
        assertTrue(verify.verify(Base64.getDecoder().decode(sign)));

        // hex blocks: longer than one RSA block
        String longText = TEXT + new String(new char[300]).replace('\0', 'x');
        // 30 + 300 = 330 UTF-8 bytes, far more than one 128-byte block of a 1024-bit key can
        // carry, so the hex form must chain several blocks.
        String hex = RSACoder.encodeHexByPublicNonePKCS1(longText, pub);
        assertEquals(longText, RSACoder.decodeHexByPrivateNonePKCS1(hex, priv));
        // With another pair's private key the result need only differ; no exception is expected.
        assertNotEquals(longText, RSACoder.decodeHexByPrivateNonePKCS1(hex, RSACoder.getPrivateKey(RSACoder.initKey(1024, null))));

        // Flipping the low bit of byte 5 must make OAEP decoding fail with BadPaddingException.
        enc[5] ^= 1;
        try {
            RSACoder.decodeByPrivateKey(enc, priv, "RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
            fail("tampered ciphertext decrypted");
        } catch (BadPaddingException expected) {
        }
    }

    @Test
    public void sm2RoundTripInBothModes() {
        Map<String, String> keys = SM2Coder.generateKeyPair();
        for (int mode : new int[]{SM2Coder.MODE_C123, SM2Coder.MODE_C132}) {
            String enc = SM2Coder.encrypt(TEXT, keys.get(SM2Coder.PUBLIC_KEY), mode);
            // The hex length is twice 64 (C1 without its leading 04) plus the message bytes plus
            // 32 (the digest), so for TEXT it is 2 * (64 + 30 + 32) = 252 characters in either
            // order.
            assertEquals(2 * (64 + utf8(TEXT).length + 32), enc.length());
            assertEquals(TEXT, SM2Coder.decrypt(enc, keys.get(SM2Coder.PRIVATE_KEY), mode));
        }
        String enc = SM2Coder.encrypt(TEXT, keys.get(SM2Coder.PUBLIC_KEY), SM2Coder.MODE_C123);
        // With another pair's private key the result must differ; null also counts as different.
        assertNotEquals(TEXT, SM2Coder.decrypt(enc, SM2Coder.generateKeyPair().get(SM2Coder.PRIVATE_KEY), SM2Coder.MODE_C123));
    }

    @Test
    public void sm2DecryptsC1StartingWith04AndRejectsTampered() {
        Map<String, String> keys = SM2Coder.generateKeyPair();
        String enc;
        // Repeats until C1's first byte happens to be 0x04, about one try in 256. The text then
        // looks like the prefixed form, yet decrypt must still read it as the bare form.
        do {
            enc = SM2Coder.encrypt(TEXT, keys.get(SM2Coder.PUBLIC_KEY), SM2Coder.MODE_C132);
        } while (!enc.startsWith("04"));
        assertEquals(TEXT, SM2Coder.decrypt(enc, keys.get(SM2Coder.PRIVATE_KEY), SM2Coder.MODE_C132));
        // the full form with C1's "04" still read
        assertEquals(TEXT, SM2Coder.decrypt("04" + enc, keys.get(SM2Coder.PRIVATE_KEY), SM2Coder.MODE_C132));
        // In C132 order the text ends with C2, so changing the last hex digit changes one byte of
        // C2, and decrypt must answer null.
        String tampered = enc.substring(0, enc.length() - 1) + (enc.endsWith("0") ? "1" : "0");
        assertNull(SM2Coder.decrypt(tampered, keys.get(SM2Coder.PRIVATE_KEY), SM2Coder.MODE_C132));
    }

    @Test
    public void tripleDesWithIvRoundTrips() {
        // The IV overloads of the triple DES Base64 pair must round-trip when given the same IV.
        String b64 = DESCoder.encrypt3DESBase64(TEXT, "secret-key", DESCoder.IV_1_8);
        assertEquals(TEXT, DESCoder.decrypt3DESBase64(b64, "secret-key", DESCoder.IV_1_8));
    }

    @Test
    public void digestsMatchPublishedValues() throws Exception {
        // GB/T 32905-2016 examples
        assertEquals("66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0", SM3Coder.sm3("abc"));
        // Sixty-four characters, abcd repeated 16 times.
        String abcd = new String(new char[16]).replace("\0", "abcd");
        assertEquals("debe9ff92275b8a138604889c18e5a4d6fdb70e5387e5765293dcba39c0c5732", SM3Coder.sm3(utf8(abcd)));
        // RFC 2202 HMAC-SHA1 case 2
        byte[] mac = SHACoder.encodeHmacSHA1("what do ya want for nothing?", "Jefe");
        assertEquals("effcdf6ae5eb2fa2d27416d5f184df9c259a7c79", com.garnonia.hyperion.core.hfutils.HFHexUtils.bytesToHexString(mac));
        // The String form must be the standard Base64 of the same MAC bytes.
        assertEquals(Base64.getEncoder().encodeToString(mac), SHACoder.encodeHmacSHA1toString("what do ya want for nothing?", "Jefe"));
        // RFC 1321
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Coder.md5("abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", MD5Coder.encodeToString("abc"));
        File f = tmp.newFile();
        Files.write(f.toPath(), utf8("message digest"));
        assertEquals("f96b697d7cb7938d525a2f31aaf161d0", MD5Coder.md5(f));
        // shortMd5 is the middle 16 hex digits, characters 8 to 23, of the file's full MD5 above.
        assertEquals("7cb7938d525a2f31", MD5Coder.shortMd5(f));
        // Encoding with no line wraps, then decoding with the same charset, must give the text
        // back.
        assertEquals(TEXT, Base64Coder.decodeStrFromASCIIStrNoWrap(Base64Coder.encodeStrToASCIIStrNoWrap(TEXT, "UTF-8"), "UTF-8"));
    }
}
