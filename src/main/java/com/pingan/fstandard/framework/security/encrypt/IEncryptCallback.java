/*
 * Receives the body given to EncryptManager.encrypt, once per call, on success and on failure
 * alike.
 */
package com.pingan.fstandard.framework.security.encrypt;

/**
 * Told when EncryptManager has finished a body: isSuccess() then says whether getResult() holds the
 * ciphertext.
 */
public interface IEncryptCallback {
    void onEncrypted(EncryptBody encryptBody);
}
