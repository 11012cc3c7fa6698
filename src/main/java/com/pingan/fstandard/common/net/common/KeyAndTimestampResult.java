/*
 * Holds the key server's reply as read from JSON: code and msg report how the request went, and
 * data carries the public key text with its timestamp. The class has no setters, so only its
 * getters are used from the shown code.
 */
package com.pingan.fstandard.common.net.common;

/**
 * The key server's reply: {"code":"000000","msg":"...","data":{"publicKey":"...","timestamp":"..."}};
 * publicKey is Base64 X.509, or several of them comma-separated when all keys are asked for.
 */
public class KeyAndTimestampResult {
    private String code;
    private String msg;
    private Data data;

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Data getData() {
        return data;
    }

    public static class Data {
        private String publicKey;
        /**
         * The timestamp is kept as text, just as the reply sends it.
         */
        private String timestamp;

        public String getPublicKey() {
            return publicKey;
        }

        public String getTimestamp() {
            return timestamp;
        }
    }
}
