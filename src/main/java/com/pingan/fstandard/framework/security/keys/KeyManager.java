/*
 * Holds one public key and one server-time reference per KeyType in concurrent maps, filled by
 * KeyLoader and read by callers needing keys or server time. Server time is kept as a pair: the
 * server's timestamp plus the device's elapsedRealtime when it arrived, so getTime can advance it
 * without the wall clock. asyncLoadPubKey answers from the map when a key is present and otherwise
 * asks KeyLoader to fetch it. onSaveInstanceState and onRestoreInstanceState copy all three maps
 * into and out of an Android Bundle.
 */
package com.pingan.fstandard.framework.security.keys;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.pingan.fstandard.common.utils.FBLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 公钥管理
 */
public class KeyManager {
    private static KeyManager instance = null;

    public static KeyManager get() {
        if (instance == null) {
            synchronized (KeyManager.class) {
                if(instance == null) {
                    instance = new KeyManager();
                }
            }
        }
        return instance;
    }

    private KeyManager() {
        super();
    }

    /**
     * Constant order matters: ordinals go to the server as the key type, and fillAllKeys maps a
     * comma list onto constants by position.
     */
    public enum KeyType {
        Public_KeyType,     //公共用
        Login_KeyType,      //登录用
        Trade_KeyType,      //金额交易用
        BindCard_KeyType,   //银行卡绑定
        Gesture_KeyType,    //手势密码登录
        Finger_KeyType,     //指纹登录
        Face_KeyType, // 人脸
        MainAccount_KeyType, //主账号用
        ElecAccount_KeyType,   //电子帐户用
    }

    /**
     * ConcurrentHashMap rejects null values, so storing a null key string throws.
     */
    private final ConcurrentHashMap<KeyType, String> PUB_KEYS = new ConcurrentHashMap<>(KeyType.values().length);
    /**
     * Last server timestamp per type; only meaningful together with PUB_KEYS_LOCAL_TIME.
     */
    private final ConcurrentHashMap<KeyType, Long> PUB_KEYS_SERVER_TIME = new ConcurrentHashMap<>(
            KeyType.values().length);
    /**
     * SystemClock.elapsedRealtime() at the moment each server time was stored.
     */
    private final ConcurrentHashMap<KeyType, Long> PUB_KEYS_LOCAL_TIME = new ConcurrentHashMap<>(
            KeyType.values().length);

    /**
     * cb must be non-null when a key is already stored, since it is called directly; the fetch
     * path tolerates null. A stored key is reported with the advanced time from getTime.
     */
    public void asyncLoadPubKey(KeyType type, KeyLoader.KeyLoaderCallback cb) {
        String currPubKey = getPubKey(type);
        long currPubKeytime = getTime(type);
        if (!TextUtils.isEmpty(currPubKey)) {
            cb.onSuccess(type, currPubKey, currPubKeytime);
        } else {
            KeyLoader.get().loadKey(type, cb);
        }
    }

    /**
     * 公共公钥是否已加载
     * @return
     */
    public boolean isPubKeyOk() {
        // Checks only the shared Public_KeyType entry; other types may still be missing.
        return PUB_KEYS.containsKey(KeyType.Public_KeyType);
    }

    /**
     * 获取公共公钥
     * @return
     */
    public String getPubKey() {
        return PUB_KEYS.containsKey(KeyType.Public_KeyType) ? PUB_KEYS.get(KeyType.Public_KeyType) : null;
    }

    /**
     * 获取对应的公钥
     * @param keyType
     * @return
     */
    public String getPubKey(KeyType keyType) {
        return PUB_KEYS.containsKey(keyType) ? PUB_KEYS.get(keyType) : null;
    }

    public void fillKey(KeyType keyType, String pubKey) {
        if (PUB_KEYS.containsKey(keyType)) {
            FBLog.w(keyType.toString() + " key  has already exists, we will replace it");
        }
        PUB_KEYS.put(keyType, pubKey);
    }

    /**
     * 填充key
     * @return
     */
    public int fillAllKeys(String keys) {
        // For "a,b,c" the first three constants get a, b and c and 3 is returned; split drops
        // trailing empty entries, so "a,b," yields 2. Constants past the list keep their old keys.
        int size = 0;
        String[] arr = splitKeys(keys);
        KeyType[] values = KeyType.values();
        // A list longer than KeyType is rejected whole, storing nothing.
        if (arr != null && arr.length <= KeyType.values().length) {
            for (int i = 0; i < arr.length; i++) {
                PUB_KEYS.put(values[i], arr[i]);
            }
            size = arr.length;
        }
        return size;
    }

    /**
     * 切割公钥
     * @param keys
     * @return
     */
    private String[] splitKeys(String keys) {
        String[] arr = null;
        // Null or empty input gives null, which fillAllKeys counts as zero keys.
        if (!TextUtils.isEmpty(keys)) {
            arr = keys.split(",");
        }
        return arr;
    }

    /**
     * Every type gets the same server time and a local reference taken in the loop.
     */
    public void fillAllTimestamp(long time) {
        KeyType[] values = KeyType.values();
        for (int i = 0; i < values.length; i++) {
            PUB_KEYS_SERVER_TIME.put(values[i], time);
            PUB_KEYS_LOCAL_TIME.put(values[i], SystemClock.elapsedRealtime());
        }
    }

    public void fillTimestamp(KeyType keyType, long time) {
        if (PUB_KEYS_SERVER_TIME.containsKey(keyType)) {
            FBLog.w(keyType.toString() + " time has already exists, we will replace it ");
        }
        PUB_KEYS_SERVER_TIME.put(keyType, time);
        // Both maps are written together so getTime's pair check succeeds.
        PUB_KEYS_LOCAL_TIME.put(keyType, SystemClock.elapsedRealtime());
    }

    /**
     * 获取统一服务器时间
     * @return
     */
    public long getTime() {
        return getTime(KeyType.Public_KeyType);
    }

    public long getTime(KeyType keyType) {
        if (PUB_KEYS_SERVER_TIME.containsKey(keyType) && PUB_KEYS_LOCAL_TIME.containsKey(keyType)) {
            Long st = PUB_KEYS_SERVER_TIME.get(keyType);
            Long lt = PUB_KEYS_LOCAL_TIME.get(keyType);
            if (st != null && lt != null) {
                // Example: server time 1,000,000 stored at elapsed 5,000; at elapsed 8,000 this
                // returns 1,003,000.
                return st + (SystemClock.elapsedRealtime() - lt);
            }
        }
        FBLog.d("KeyManager", "current server time can't get , return current local time");
        // Without a stored pair the device wall clock is used instead.
        return System.currentTimeMillis();
    }

    /**
     * 清空调所有key
     */
    public void invalidateKeys() {
        // Clears all three maps, so getTime falls back to the device clock until keys are loaded
        // again.
        PUB_KEYS.clear();
        PUB_KEYS_SERVER_TIME.clear();
        PUB_KEYS_LOCAL_TIME.clear();
    }

    public void onSaveInstanceState(Bundle outState) {
        for (Map.Entry<KeyType, String> entry : PUB_KEYS.entrySet()) {
            KeyType type = entry.getKey();
            // Bundle names are the prefix plus the constant name, e.g. "publicKeyTrade_KeyType";
            // restore reads the same names.
            outState.putString("publicKey" + type.toString(), entry.getValue());
            if (PUB_KEYS_LOCAL_TIME.get(type) != null) {
                outState.putLong("localTime" + type.toString(), PUB_KEYS_LOCAL_TIME.get(type));
            }
            if (PUB_KEYS_SERVER_TIME.get(type) != null) {
                outState.putLong("serverTime" + type.toString(), PUB_KEYS_SERVER_TIME.get(type));
            }
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Walks every constant rather than the Bundle, so entries under names not in KeyType are
        // ignored; values merge into existing maps without clearing them.
        for (KeyType type : KeyType.values()) {
            String publicKey = savedInstanceState.getString("publicKey" + type.toString());
            // only times that were actually saved are restored
            Long locaTime = savedInstanceState.containsKey("localTime" + type.toString())
                    ? savedInstanceState.getLong("localTime" + type.toString()) : null;
            Long serverTime = savedInstanceState.containsKey("serverTime" + type.toString())
                    ? savedInstanceState.getLong("serverTime" + type.toString()) : null;
            // Empty or absent keys are skipped, leaving any current entry in place.
            if (!TextUtils.isEmpty(publicKey)) {
                PUB_KEYS.put(type, publicKey);
            }
            if (locaTime != null) {
                PUB_KEYS_LOCAL_TIME.put(type, locaTime);
            }
            if (serverTime != null) {
                PUB_KEYS_SERVER_TIME.put(type, serverTime);
            }

        }
    }
}
