/*
 * Offers two separate ways to check a patch file, both returning false instead of throwing and
 * logging their errors. verifyApk takes the public key from the app's own first signing
 * certificate. It accepts the patch only if the certificate on its classes.dex jar entry verifies
 * with that key. verifySignature instead RSA-decrypts a Base64 signature with a supplied public
 * key through the "BC" provider. It accepts the file when the recovered text equals the file's
 * MD5.
 */
package com.garnonia.hyperion.core.hfhotfix.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;

import com.garnonia.hyperion.core.hflog.HFLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * 验证补丁包的签名
 */

public class SignatureVerifier {

    public static boolean verifyApk(Context context, File apkFile){
        java.security.PublicKey publicKey = null;
        try {
            // Only signatures[0], the first signer of the installed app, provides the trusted key.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            X509Certificate x509Cert = (X509Certificate) certificateFactory
                    .generateCertificate(new ByteArrayInputStream(packageInfo.signatures[0]
                            .toByteArray()));
            publicKey = x509Cert.getPublicKey();
        } catch (Exception e) {
            HotFixUtil.logError("verifyApk", e);
            return false;
        }

        // Stays false unless the certificate check below succeeds; any exception leaves it false.
        boolean verified = false;

        JarFile apk = null;
        try {
            apk = new JarFile(apkFile);
            // Only the classes.dex entry is checked, and a patch without it is rejected.
            final JarEntry je = apk.getJarEntry("classes.dex");
            if (je != null) {
                // Must run before getCertificates; without a full read the certificates are null
                // and the result stays false.
                readEntry(apk, je);
                final Certificate[] certs = je.getCertificates();
                if (certs != null) {
                    verified = verifyCertificates(apkFile, certs, publicKey);
                }
            }
        } catch (Exception e) {
            HotFixUtil.logError(apkFile.getAbsolutePath(), e);
        } finally {
            if (apk != null) {
                try {
                    apk.close();
                } catch (Exception e) {
                    HotFixUtil.logError(apkFile.getAbsolutePath(), e);
                }
            }
        }
        return verified;
    }

    // 读完整个条目，之后才能取得它的证书
    private static void readEntry(final JarFile apkJar, final JarEntry je) throws IOException {
        InputStream in = null;
        try {
            in = apkJar.getInputStream(je);
            // The data is read and thrown away; the loop ends when read returns 0 or -1.
            final byte[] buffer = new byte[8192];
            while (in.read(buffer) > 0) {
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Tries the certificates from last to first and returns true at the first one the key
     * verifies; an empty array, or every verify throwing, gives false, with each failure logged.
     */
    private static boolean verifyCertificates(final File file, final Certificate[] certs,
                                              final PublicKey publicKey) {
        if (certs.length > 0) {
            for (int i = certs.length -1; i >= 0; i--) {
                try {
                    certs[i].verify(publicKey);
                    return true;
                } catch (Exception e) {
                    HotFixUtil.logError(file.getAbsolutePath(), e);
                }
            }
        }
        return false;
    }

    /**
     * 校验补丁包签名
     */
    public static boolean verifySignature(File target, String signature, String pubicKey){
        boolean ret = false;
        // A null target, empty signature, or missing or empty file is rejected before any work.
        if (target == null || TextUtils.isEmpty(signature) || target.length() == 0) {
            return ret;
        }
        //1.md5 pass
        String realMD5 = EncryptUtil.md5OfFile(target);
        if(realMD5!=null){
            //2.use publick-key decrypt signature. the rsa signature result is base64 encoding
            byte[] decryptBytes = null;
            try {
                //decrypt signature with BouncyCastleProvider
                byte[] rsaSignatureBytes = Base64.decode(signature.getBytes("UTF-8"), Base64.DEFAULT);
                decryptBytes = EncryptUtil.rsaDecryptBase64Key(rsaSignatureBytes, pubicKey, "BC", null);
            } catch (Exception e) {
                HFLogger.e("SecurityChecker", e);
                return ret;
            }

            String rsaMD5;
            // Leading bytes up to '/' are skipped so only the digest text is compared. Bytes are
            // signed, so any byte of 0x80 or above is skipped too, while digits and letters stop
            // the scan. For example, decrypted bytes 0x00, 0x01, 'a', 'b'… give offset 2 and text
            // "ab…".
            int offset = 0;
            for(byte b : decryptBytes){
                if(b > '/'){
                    break;
                }
                offset ++;
            }
            try {
                rsaMD5 = new String(decryptBytes, offset, decryptBytes.length - offset, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                HFLogger.e("SecurityChecker", e);
                rsaMD5 = null;
            }
            HotFixUtil.logDebug("OldMd5:"+realMD5+",RsaMd5 Decode:"+rsaMD5);
            // The comparison is case-sensitive, so the decrypted text must match md5OfFile's
            // letter case exactly; a null rsaMD5 gives false.
            ret = realMD5.equals(rsaMD5);
        }

        return ret;
    }
}
