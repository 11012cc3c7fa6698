/*
 * Fetches public keys and the server's clock from a key service, either through an injected
 * KeyLoaderProxy or, when none is set, by posting to KEY_URL through HttpRequestManager.
 * loadAllKeys requests the whole key set in one call and hands the comma-separated result to
 * KeyManager.fillAllKeys, and one shared timestamp to fillAllTimestamp. loadKey requests a single
 * type, stores it with fillKey and fillTimestamp, and reports back through KeyLoaderCallback. The
 * proxy and key-type parameter are read at call time, so they must be set before loading. The
 * loader is one shared instance obtained with get().
 */
package com.pingan.fstandard.framework.security.keys;

import com.pingan.fstandard.common.net.callback.FHttpCallback;
import com.pingan.fstandard.common.net.common.HttpRequestManager;
import com.pingan.fstandard.common.net.common.KeyAndTimestampResult;
import com.pingan.fstandard.common.net.common.RequestCacheManager;
import com.pingan.fstandard.common.net.common.RequestInfo;
import com.pingan.fstandard.common.utils.FBLog;

import java.util.HashMap;
import java.util.Map;

/**
 * 公钥加载
 */
public class KeyLoader {
    /** The key server's getPublicKey address (setting "pingan.keyUrl"). */
    private static final String KEY_URL = System.getProperty("pingan.keyUrl", "https://keys.bank.example/btoa/portal/common/getPublicKey");
    /**
     * publicKeyType sent by loadAllKeys; -1 marks it unset, and the request then sends "99"
     * instead.
     */
    private int keyTypeParams = -1;
    /**
     * When non-null, both load methods hand off entirely to this and skip the built-in HTTP
     * request.
     */
    private KeyLoaderProxy mProxy;
    private static KeyLoader instance = null;

    /**
     * Result sink for single-key loads; the built-in path calls one of these once per response or
     * transport error, and none when the callback is null.
     */
    public interface KeyLoaderCallback {
        /**
         * on success callback
         * @param keyType 公钥类型
         * @param publicKey 公钥
         * @param timestamp 服务器时间
         */
        void onSuccess(KeyManager.KeyType keyType, String publicKey, long timestamp);

        /**
         * on failed callback
         * @param keyType 公钥类型
         * @param errorCode 错误码
         * @param errorMessage 错误信息
         */
        void onFail(KeyManager.KeyType keyType, String errorCode, String errorMessage);
    }

    /**
     * Replacement for the built-in network loading; implementations are expected to fill
     * KeyManager themselves, as the built-in path does.
     */
    public interface KeyLoaderProxy {
        /**
         * load all keys, then fill KeyManager and current server time
         */
        void loadAllKeys();
        /**
         * load single key, and then fill it into KeyManager
         * @param keyType 公钥类型
         * @param callback 加载公钥回调
         */
        void loadKey(KeyManager.KeyType keyType, KeyLoaderCallback callback);
    }

    /**
     * Lazily creates the instance; the second null check inside the lock keeps two first callers
     * from both constructing one.
     */
    public static KeyLoader get() {
        if (instance == null) {
            synchronized (KeyLoader.class) {
                if(instance == null) {
                    instance = new KeyLoader();
                }
            }
        }
        return instance;
    }

    private KeyLoader() {
        super();
    }

    /**
     * @param keyLoaderProxy
     */
    public void setKeyLoaderProxy(KeyLoaderProxy keyLoaderProxy) {
        // Passing null brings back the built-in HTTP loading.
        mProxy = keyLoaderProxy;
    }

    /**
     * 设置公钥类型
     * @param publicKeytype
     */
    public void setKeyTypeParams(int publicKeytype){
        // Only loadAllKeys reads this; loadKey always sends the requested type's ordinal.
        keyTypeParams = publicKeytype;
    }






    /**
     * 初始化所有公钥
     */
    public void loadAllKeys() {
        if (mProxy != null) {
            mProxy.loadAllKeys();
        } else {
        /**
         * 公钥请求接口
         */
            HttpRequestManager.getInstance().getApplication();
            String webPath = KEY_URL;
            Map<String, String> params = new HashMap<>();
            if(keyTypeParams == -1){
                params.put("publicKeyType","99");
            }else {
                params.put("publicKeyType",String.valueOf(keyTypeParams));
            }
            FBLog.d("KeyLoader", "loadAllEncryptKey ");
            // Posted with false as the final request flag, where loadKey passes its computed
            // isClache.
            HttpRequestManager.getInstance().post(new RequestInfo<KeyAndTimestampResult>(webPath, 0, params, null, new FHttpCallback<KeyAndTimestampResult>() {


                @Override
                public void callback(KeyAndTimestampResult response) {
                    // Stays 0 on a non-success code, so the failure log below covers both a bad
                    // code and an empty or oversize key list.
                    int key_size = 0;
                    // Only "000000" counts as success; any other code leaves KeyManager untouched.
                    if ("000000".equals(response.getCode())) {
                        KeyAndTimestampResult.Data data = response.getData();
                        // Keys are assigned by position in KeyType order; 0 comes back when the
                        // list is empty or longer than KeyType.
                        key_size = KeyManager.get().fillAllKeys(data.getPublicKey());
                        // One timestamp is applied to every KeyType even if no keys were stored;
                        // parseLong needs a decimal string.
                        KeyManager.get().fillAllTimestamp(Long.parseLong(data.getTimestamp()));
                    }
                    if (key_size == 0) {
                        FBLog.i("publickey初始化失败" + ",错误码为:" + response.getCode() );
                    } else {
                        FBLog.i("publickey初始化成功" + ",总数为:" + key_size);
                    }
                }

                @Override
                public void error(String code, String message) {
                    // Transport errors are only logged, since loadAllKeys has no callback to
                    // report to.
                    FBLog.i("publickey初始化失败" + ",错误码为:" + code );
                }
            },KeyAndTimestampResult.class, false));
        }
    }

    public void loadKey(final KeyManager.KeyType type, final KeyLoaderCallback callback) {
        if (mProxy != null) {
            mProxy.loadKey(type, callback);
        } else {
            String webPath = KEY_URL;
            Map<String, String> params = new HashMap<>();
            // The enum ordinal is the wire value, so reordering KeyType changes which key is
            // requested; Trade_KeyType, for example, sends "2".
            params.put("publicKeyType", String.valueOf(type.ordinal()));
            // Passes true as the request's cache flag only when RequestCacheManager holds a
            // positive due time for this URL.
            boolean isClache = RequestCacheManager.getInstance().getUrlDueTime(webPath) > 0;
            HttpRequestManager.getInstance().post(new RequestInfo<KeyAndTimestampResult>(webPath, 0, params, null,
                    new FHttpCallback<KeyAndTimestampResult>() {
                        @Override
                        public void callback(final KeyAndTimestampResult response) {
                            if ("000000".equals(response.getCode())) {
                                KeyAndTimestampResult.Data data = response.getData();
                                // Overwrites any stored key of this type; the following call pairs
                                // the server time with the current elapsed clock so getTime can
                                // advance it.
                                KeyManager.get().fillKey(type, data.getPublicKey());
                                KeyManager.get().fillTimestamp(type, Long.parseLong(data.getTimestamp()));
                                FBLog.d("getPublicKey", type.name() + " load success ,data is  "
                                        + data.getPublicKey());
                                if (callback != null) {
                                    // The timestamp passed is the raw server value from the
                                    // response, not the advanced KeyManager.getTime().
                                    callback.onSuccess(type, data.getPublicKey(), Long.parseLong(data.getTimestamp()));
                                }
                            } else {
                                // On a non-success code nothing is stored, and the server's code
                                // and message go straight to the caller.
                                if (callback != null) {
                                    callback.onFail(type, response.getCode(), response.getMsg());
                                }
                                FBLog.i("publickey type: " + type.toString() + "初始化失败" + " "
                                        + " errorCode : " + response.getCode());
                            }
                        }



                        @Override
                        public void error(String errorCode, String errorMessage) {
                            // Network-level failure: only the callback and log see it, and
                            // KeyManager keeps whatever it held before.
                            FBLog.i("publickey type: " + type.toString() + "初始化失败" + " errorCode : " + errorCode);
                            if (callback != null) {
                                callback.onFail(type, errorCode, errorMessage);
                            }
                        }
                    }, KeyAndTimestampResult.class, isClache));

        }
    }
}
