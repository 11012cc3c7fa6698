/*
 * Encrypts one EncryptBody asynchronously. The key type of the body's EncryptType selects which
 * public key KeyManager loads. On success the loaded Base64 X.509 key is decoded into an RSA
 * PublicKey and the value is encrypted. On every path the body's success flag is set first and
 * then callback.onEncrypted is called exactly once with the same body, so the callback must read
 * isSuccess before using getResult.
 */
package com.pingan.fstandard.framework.security;

import android.util.Base64;

import com.pingan.fstandard.common.utils.FBLog;
import com.pingan.fstandard.framework.security.encrypt.EncryptBody;
import com.pingan.fstandard.framework.security.encrypt.IEncryptCallback;
import com.pingan.fstandard.framework.security.keys.KeyLoader;
import com.pingan.fstandard.framework.security.keys.KeyManager;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * Encrypts a body's value with the public key of its type (from KeyManager, loaded from the key server
 * when not yet held): RSA/ECB/PKCS1Padding over the value's UTF-8 text, the result in Base64.
 */
public class EncryptManager {
    private static final EncryptManager instance = new EncryptManager();

    public static EncryptManager getInstance() {
        return instance;
    }

    /**
     * Returns at once; the outcome arrives through callback, on whatever thread KeyManager calls
     * back on.
     */
    public void encrypt(final EncryptBody<?> body, final IEncryptCallback callback) {
        KeyManager.get().asyncLoadPubKey(body.getType().getKeyType(), new KeyLoader.KeyLoaderCallback() {
            @Override
            public void onSuccess(KeyManager.KeyType keyType, String publicKey, long timestamp) {
                try {
                    PublicKey key = KeyFactory.getInstance("RSA")
                            .generatePublic(new X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)));
                    Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    cipher.init(Cipher.ENCRYPT_MODE, key);
                    // A null value is encrypted as the text "null", because String.valueOf turns
                    // null into that string. PKCS#1 v1.5 padding fits only the key's byte length
                    // minus 11 bytes of input. A longer value cannot be encrypted in one block,
                    // fails here, and is reported as a failure.
                    byte[] encrypted = cipher.doFinal(String.valueOf(body.getData()).getBytes(StandardCharsets.UTF_8));
                    body.setResult(Base64.encodeToString(encrypted, Base64.NO_WRAP));
                    body.setSuccess(true);
                } catch (GeneralSecurityException | IllegalArgumentException e) {
                    FBLog.w(keyType + " encrypt failed: " + e);
                    // On failure the result is left as it was, which is null for a new body.
                    body.setSuccess(false);
                }
                callback.onEncrypted(body);
            }

            @Override
            public void onFail(KeyManager.KeyType keyType, String errorCode, String errorMessage) {
                // Only the error code is logged; errorMessage is not used.
                FBLog.w(keyType + " key not loaded, errorCode: " + errorCode);
                body.setSuccess(false);
                callback.onEncrypted(body);
            }
        });
    }
}
