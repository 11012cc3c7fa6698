/*
 * Part of the backend stand-in (stubs/): the hot-fix patch server. At its start it makes an RSA key pair
 * with a self-signed certificate (the app's signing certificate: a run installs it as the app's signature)
 * and an AES key; it builds one patch APK (classes.dex), signs it as a jar with that certificate, signs the
 * patch's MD5 with the private key and serves the APK AES-encrypted. getPatch answers as the app's
 * ApiResult with a PatchInfo when the client's patchId is older than the patch.
 */
package stubs.backend;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V1TBSCertificateGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jdk.security.jarsigner.JarSigner;

public final class HotFixApi {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /** The AES key (16 characters) the patch file is encrypted with. */
    public final String aesKey;
    /** The RSA public key (Base64 X.509) that checks the patch's signature. */
    public final String rsaPublicKey;
    /** The certificate (DER) the patch APK is signed with: the app's signing certificate. */
    public final byte[] signingCertificate;

    private final int patchId = 1;
    private final String description = "fixes the fare rounding";
    private final byte[] encryptedPatch;
    private final String patchSign;

    private HotFixApi() throws Exception {
        SecureRandom random = new SecureRandom();
        StringBuilder key = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            key.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        aesKey = key.toString();
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048, random);
        KeyPair keys = generator.generateKeyPair();
        rsaPublicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        X509Certificate certificate = selfSigned(keys);
        signingCertificate = certificate.getEncoded();

        byte[] apk = signedApk(keys, certificate, ("dex\n035\0patch " + patchId).getBytes(StandardCharsets.UTF_8));
        // the signature is the RSA (private key, PKCS#1) encryption of the APK's MD5 in lower-case hex
        patchSign = RnUpdateApi.sign(keys.getPrivate(), RnUpdateApi.md5(apk));
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(aesKey.getBytes(StandardCharsets.UTF_8), "AES"));
        encryptedPatch = aes.doFinal(apk);
    }

    /** The hot-fix area of a running stand-in (made at its first use). */
    public static HotFixApi of(BackendServer s) {
        return s.area(HotFixApi.class, () -> {
            try {
                return new HotFixApi();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    static void register(BackendServer s) {
        s.route("/dmz/fpatch/getPatch", req -> of(s).getPatch(s, req));
        s.routePrefix("/dmz/fpatch/file/", req -> {
            HotFixApi api = of(s);
            if (!req.path.equals("/dmz/fpatch/file/patch" + api.patchId)) {
                return BackendServer.Reply.status(404, "no such patch");
            }
            return BackendServer.Reply.bytes("application/octet-stream", api.encryptedPatch);
        });
    }

    private BackendServer.Reply getPatch(BackendServer s, BackendServer.Request req) throws Exception {
        // the client signs its sorted parameters: md5("SIGN_PREFIX" + k=v&k=v... + "SIGN_SECRET")
        List<String> keys = new ArrayList<>(req.params.keySet());
        keys.remove("sign");
        Collections.sort(keys);
        StringBuilder raw = new StringBuilder();
        for (String k : keys) {
            raw.append(raw.length() == 0 ? "" : "&").append(k).append('=').append(req.params.get(k));
        }
        String sign = RnUpdateApi.md5(("SIGN_PREFIX" + raw + "SIGN_SECRET").getBytes(StandardCharsets.UTF_8));
        if (!sign.equals(req.p("sign"))) {
            return BackendServer.Reply.json(Json.obj("code", 3, "msg", "invalid sign"));
        }
        if (req.p("appId").isEmpty() || req.p("appVersion").isEmpty()) {
            return BackendServer.Reply.json(Json.obj("code", 2, "msg", "appId and appVersion required"));
        }
        int clientPatch = req.p("patchId").isEmpty() ? 0 : Integer.parseInt(req.p("patchId"));
        if (clientPatch >= patchId) {
            return BackendServer.Reply.json(Json.obj("code", 3101, "msg", "no patch"));
        }
        return BackendServer.Reply.json(Json.obj("code", 0, "msg", "ok", "data", Json.obj("patchId", patchId,
                "downloadUrl", s.origin() + "/dmz/fpatch/file/patch" + patchId, "sign", patchSign,
                "description", description, "priority", 1)));
    }

    private static X509Certificate selfSigned(KeyPair keys) throws Exception {
        V1TBSCertificateGenerator tbs = new V1TBSCertificateGenerator();
        X500Name name = new X500Name("CN=patch signer");
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
        long now = System.currentTimeMillis();
        tbs.setSerialNumber(new ASN1Integer(now));
        tbs.setIssuer(name);
        tbs.setSubject(name);
        tbs.setStartDate(new Time(new Date(now - 86400000L)));
        tbs.setEndDate(new Time(new Date(now + 3650L * 86400000L)));
        tbs.setSignature(algorithm);
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()));
        TBSCertificate certificate = tbs.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(certificate.getEncoded(ASN1Encoding.DER));
        ASN1EncodableVector parts = new ASN1EncodableVector();
        parts.add(certificate);
        parts.add(algorithm);
        parts.add(new DERBitString(signature.sign()));
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(new DERSequence(parts).getEncoded(ASN1Encoding.DER)));
    }

    /** A zip holding classes.dex, jar-signed with the key and certificate. */
    private static byte[] signedApk(KeyPair keys, X509Certificate certificate, byte[] dex) throws Exception {
        File unsigned = File.createTempFile("patch", ".apk");
        try {
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(unsigned))) {
                zip.putNextEntry(new ZipEntry("classes.dex"));
                zip.write(dex);
                zip.closeEntry();
            }
            JarSigner signer = new JarSigner.Builder(keys.getPrivate(), CertificateFactory.getInstance("X.509")
                    .generateCertPath(Collections.singletonList(certificate))).build();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipFile in = new ZipFile(unsigned); OutputStream o = out) {
                signer.sign(in, o);
            }
            return out.toByteArray();
        } finally {
            Files.deleteIfExists(unsigned.toPath());
        }
    }
}
