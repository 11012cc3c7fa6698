/*
 * Moves bundle package data between storage and React Native. It converts org.json trees into the
 * bridge's WritableMap and WritableArray types, and it reads and writes package info files stored
 * as AES-encrypted JSON text. Each file method fetches the updater config on every call and needs
 * its encrypt and decrypt key. Without that key the readers log an error and return null, and the
 * writer logs an error and writes nothing. File content is the UTF-8 bytes of the encrypted
 * string, so a file that writePackageToFile writes can be read back by the reader that matches its
 * data type.
 */
package com.garnonia.hyperion.core.hfrnupdate.utils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.garnonia.hyperion.core.hfendecrypt.AESCoder;
import com.garnonia.hyperion.core.hfjson.HFJson;
import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfrnupdate.HFRNUpdaterConfig;
import com.garnonia.hyperion.core.hfrnupdate.model.BaseBundlePackageData;
import com.garnonia.hyperion.core.hfrnupdate.model.BundlePackageData;
import com.garnonia.hyperion.core.hfrnupdate.model.BundlePackageDataV2;
import com.garnonia.hyperion.core.hfutils.HFFileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @describe Bundle JSON文件管理工具类
 */
public class BundleJsonHelper {
    /**
     * Tag for every log line from this helper.
     */
    private static final String TAG = BundleJsonHelper.class.getSimpleName();

    /**
     * Convert a JSONObject into a WritableMap.
     *
     * @param jsonObject a org.json.JSONObject
     * @return a com.facebook.react.bridge.WritableMap
     * @throws JSONException if a value has an unsupported type
     */
    public static WritableMap convertJsonObjectToWriteable(JSONObject jsonObject) throws JSONException {
        // Walks the keys in iterator order and recurses into nested objects and arrays through the
        // two converters, so nesting of any depth is copied.
        WritableMap writableMap = Arguments.createMap();
        Iterator iterator = jsonObject.keys();
        while(iterator.hasNext()) {
            String key = (String) iterator.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                writableMap.putMap(key, convertJsonObjectToWriteable((JSONObject) value));
            } else if (value instanceof  JSONArray) {
                writableMap.putArray(key, convertJsonArrayToWriteable((JSONArray) value));
            } else if (value instanceof  String) {
                writableMap.putString(key, (String) value);
            } else if (value instanceof  Double) {
                writableMap.putDouble(key, (double) value);
            } else if (value instanceof Integer) {
                writableMap.putInt(key, (int) value);
            } else if (value instanceof Boolean) {
                writableMap.putBoolean(key, (boolean) value);
            } else if (value == null || value == JSONObject.NULL) {
                writableMap.putNull(key);
            } else {
                throw new JSONException("Unrecognized object: " + value);
            }
        }
        return writableMap;
    }

    /**
     * Convert a JSONArray into a WritableArray.
     *
     * @param array a org.json.JSONArray
     * @return a com.facebook.react.bridge.WritableArray
     * @throws JSONException if a value has an unsupported type
     */
    public static WritableArray convertJsonArrayToWriteable(JSONArray array) throws JSONException {
        // Uses the same type dispatch as the object converter, by index instead of by key; the two
        // converters call each other for nested values.
        WritableArray writableArray = Arguments.createArray();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);

            if(value instanceof JSONObject) {
                writableArray.pushMap(convertJsonObjectToWriteable((JSONObject) value));
            } else if (value instanceof JSONArray) {
                writableArray.pushArray(convertJsonArrayToWriteable((JSONArray) value));
            } else if (value instanceof String) {
                writableArray.pushString((String) value);
            } else if (value instanceof Double) {
                writableArray.pushDouble((Double) value);
            } else if (value instanceof Integer) {
                writableArray.pushInt((Integer) value);
            } else if (value instanceof Boolean) {
                writableArray.pushBoolean((Boolean) value);
            } else if (value == null || value == JSONObject.NULL) {
                writableArray.pushNull();
            } else {
                throw new JSONException("Unrecognized object: " + value);
            }
        }
        return writableArray;
    }

    /**
     * 从文件中读取当前的包信息
     */
    public static BundlePackageData readPackageFromFile(File packageFile) {
        HFLogger.d(TAG, "读取包信息文件：" + packageFile.getAbsolutePath());
        String encrypted = "";

        try {
            // The file is read before the config is checked, so a missing file is reported through
            // the FileNotFoundException branch even when no key is set.
            byte[] bytes = HFFileUtils.readBytes(packageFile);
            HFRNUpdaterConfig config = HFRNUtils.getUpdateConfig();

            // Without a key nothing is decrypted; the method logs the problem and falls through to
            // return null.
            if(config != null && config.getEndecryptKey() != null) {
                String key = config.getEndecryptKey();

                try {
                    encrypted = new String(bytes, "UTF-8");
                    String decrypted = AESCoder.decrypt(encrypted, key);
                    BundlePackageData packageData = HFJson.parse(decrypted, BundlePackageData.class);

                    return packageData;
                }catch (Exception e) {
                    HFLogger.e(TAG, "HFBundle.json 文件解密失败。密码可能错误，或文件格式有问题");
                }
            }else{
                HFLogger.e(TAG, "配置信息读取失败");
            }
        }catch (FileNotFoundException e){
            HFLogger.e(TAG, e);
        }catch (IOException e){
            HFLogger.e(TAG, e);
        }

        // Every failure path ends here with null.
        return null;
    }

    /**
     * 从文件中读取当前的包信息
     */
    public static BundlePackageDataV2 readPackageFromFileV2(File packageFile) {
        // Follows the same steps as readPackageFromFile and differs only in parsing into
        // BundlePackageDataV2.
        HFLogger.d(TAG, "读取包信息文件：" + packageFile.getAbsolutePath());
        String encrypted = "";

        try {
            byte[] bytes = HFFileUtils.readBytes(packageFile);
            HFRNUpdaterConfig config = HFRNUtils.getUpdateConfig();

            if(config != null && config.getEndecryptKey() != null) {
                String key = config.getEndecryptKey();

                try {

                    encrypted = new String(bytes, "UTF-8");
                    String decrypted = AESCoder.decrypt(encrypted, key);
                    BundlePackageDataV2 packageData = HFJson.parse(decrypted, BundlePackageDataV2.class);

                    return packageData;
                }catch (Exception e) {
                    HFLogger.e(TAG, "HFBundle.json 文件解密失败。密码可能错误，或文件格式有问题");
                }
            }else{
                HFLogger.e(TAG, "配置信息读取失败");
            }
        }catch (FileNotFoundException e){
            HFLogger.e(TAG, e);
        }catch (IOException e){
            HFLogger.e(TAG, e);
        }

        return null;
    }

    /**
     * 向文件中写入包信息
     *
     * @param packageData 包信息
     * @param packageFile 文件
     */
    public static void writePackageToFile(BaseBundlePackageData packageData, File packageFile) {
        HFRNUpdaterConfig config = HFRNUtils.getUpdateConfig();

        // The config is checked before the arguments, so a missing key is logged even when there
        // is nothing to write.
        if(config == null || config.getEndecryptKey() == null) {
            HFLogger.e(TAG, "配置信息读取失败");
            return;
        }

        // Null data or a null file makes the method return without logging or writing.
        if (packageData == null || packageFile == null) {
            return;
        }
        try {
            HFLogger.d(TAG, "写入包信息文件：" + packageFile.getAbsolutePath());
            // Sets the configured app id on the caller's object before serializing, so the passed
            // object is changed and the file records this app's id.
            packageData.appId = config.getAppId();
            String json = HFJson.serialize(packageData);
            HFLogger.d(TAG, "write package info : " + json);
            // Uses the same config key as the readers, so the stored text decrypts with
            // readPackageFromFile or readPackageFromFileV2.
            String encrypted = AESCoder.encrypt(json, config.getEndecryptKey());
            HFLogger.d(TAG, "encrypted plugin info : " + encrypted);
            // Stores the UTF-8 bytes of the encrypted text, the same encoding the readers use to
            // decode it.
            HFFileUtils.writeBytes(packageFile, encrypted.getBytes("UTF-8"));
            HFLogger.d(TAG, "write temp package file success.");
        } catch (IOException e) {
            HFLogger.e(TAG, e);
        } catch (Exception e) {
            HFLogger.e(TAG, e);
        }
    }
}
