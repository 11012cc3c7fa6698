/*
 * Mutable carrier that goes into EncryptManager.encrypt and comes back through IEncryptCallback.
 * data and type are fixed at construction. success stays false and result stays null until
 * EncryptManager sets them, and result is set only on success.
 */
package com.pingan.fstandard.framework.security.encrypt;

/**
 * A value to encrypt with the key of its type; EncryptManager fills in the result (Base64 ciphertext)
 * and whether it succeeded.
 */
public class EncryptBody<T> {
    private final T data;
    private final EncryptType type;
    private boolean success;
    private String result;

    public EncryptBody(T data, EncryptType type) {
        this.data = data;
        this.type = type;
    }

    public T getData() {
        return data;
    }

    public EncryptType getType() {
        return type;
    }

    public boolean isSuccess() {
        return success;
    }

    public String getResult() {
        return result;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
