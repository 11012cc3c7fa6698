/*
 * Passes the results of native update steps (check, download, retry, progress and apply) on to two
 * kinds of receivers. One is a JavaScript callback that gets a map with code and an optional msg.
 * The other is a Java listener whose method is chosen by the step or by the code. Either receiver
 * may be null and is then skipped. In each handler that has both, the JS callback runs before the
 * listener. Progress and generic events go through the React device event emitter on the given
 * context instead of a callback.
 */
package com.garnonia.hyperion.core.hfrnupdate.utils;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.garnonia.hyperion.core.hfrnupdate.interfaces.HFRNApplyUpdateListener;
import com.garnonia.hyperion.core.hfrnupdate.interfaces.HFRNCheckUpdateListener;
import com.garnonia.hyperion.core.hfrnupdate.interfaces.HFRNDownloadUpdateListener;
import com.garnonia.hyperion.core.hfrnupdate.model.BaseBundlePackageData;
import com.garnonia.hyperion.core.hfrnupdate.model.BundlePackageData;
import com.garnonia.hyperion.core.hfrnupdate.model.BundlePackageDataV2;

/**
 * @describe 事件管理器
 */
public class EventManager {
    private static final String TAG = EventManager.class.getSimpleName();

    /*原生侧的检查更新成功处理*/
    public static void handleCheckUpdateSuccessCallback(int code, String message, BaseBundlePackageData data, Callback jsCallback,
                                                        HFRNCheckUpdateListener listener) {
        //回调
        if (jsCallback != null) {
            // The JS side gets only code and msg; version, size, description and priority go to
            // the Java listener alone.
            WritableMap returnData = Arguments.createMap();
            returnData.putInt("code", code);
            // When there is no message, msg is left out, so JS sees no msg key rather than a null
            // value.
            if (message != null) {
                returnData.putString("msg", message);
            }
            jsCallback.invoke(returnData);
        }

        if (listener != null) {
            int version = 0;
            // The version field depends on the server protocol: 1 reads ver from BundlePackageData
            // and 2 reads version from BundlePackageDataV2. Any other server version leaves it at
            // 0. The data passed in must be of the class that matches the server version.
            switch (HFRNUtils.getServerVersion()) {
                case 1:
                    version = ((BundlePackageData)data).ver;
                    break;
                case 2:
                    version = ((BundlePackageDataV2)data).version;
                    break;
            }
            //javaListener
            listener.onRNUpdateCheckSuccess(version, data.size, data.description,
                    data.priority);
        }
    }

    /*原生侧的检查更新的失败处理*/
    public static void handleCheckUpdateFailCallback(int code, String message, Callback jsCallback,
                                                        HFRNCheckUpdateListener listener){
        if (jsCallback != null){
            WritableMap returnData = Arguments.createMap();
            returnData.putInt("code", code);
            if(message != null) {
                returnData.putString("msg", message);
            }
            //js callback
            jsCallback.invoke(returnData);
        }

        if(listener != null){
            // Code -206 goes to onNoRNUpdate instead of the failure method; every other code
            // counts as a check failure.
            switch (code) {
                case -206:
                    //no plugin update
                    listener.onNoRNUpdate();
                    break;
                default:
                    listener.onRNUpdateCheckFailure(code, message);
                    break;
            }
        }
    }

    /*原生侧下载的成功处理*/
    public static void handleDownloadUpdateSuccessCallback(int code, String message, Callback jsCallback,
                                                           HFRNDownloadUpdateListener listener) {
        if (jsCallback != null) {
            WritableMap returnData = Arguments.createMap();
            returnData.putInt("code", code);
            if (message != null) {
                returnData.putString("msg", message);
            }
            //js callback
            jsCallback.invoke(returnData);
        }
        if (listener != null) {
            //javaListener
            listener.onRNUpdateDownloadSuccess();
        }
    }

    /*原生侧的下载重试*/
    public static void handleDownloadRetry(int retryCount, HFRNDownloadUpdateListener listener) {
        // A retry is reported to the Java listener only; JS gets no callback for it.
        if (listener != null) {
            //javaListener
            listener.onRNUpdateDownloadRetry(retryCount);
        }
    }

    /*原生侧的下载的失败处理*/
    public static void handleDownloadUpdateFailCallback(int code, String message, Callback jsCallback,
                                                           HFRNDownloadUpdateListener listener) {
        if (jsCallback != null) {
            WritableMap returnData = Arguments.createMap();
            returnData.putInt("code", code);
            if (message != null) {
                returnData.putString("msg", message);
            }
            //js callback
            jsCallback.invoke(returnData);
        }
        if (listener != null) {
            //javaListener
            listener.onRNUpdateDownloadFailure(code, message);
        }
    }

    /*原生侧的应用更新结果处理*/
    public static void handleApplyUpdateCallback(int code, String message, Callback jsCallback,
                                                    HFRNApplyUpdateListener listener) {
        //回调
        if (jsCallback != null) {
            WritableMap returnData = Arguments.createMap();
            returnData.putInt("code", code);
            if (message != null) {
                returnData.putString("msg", message);
            }
            //js callback
            jsCallback.invoke(returnData);
        }
        if (listener != null) {
            // Code -208 goes to onNoUnApplyRNUpdate and -204 to onRNUpdateApplySuccess. Any other
            // code, 0 included, is passed to onRNUpdateApplyFailure with its message.
            switch (code) {
                case -208:
                    //no plugin need apply update
                    listener.onNoUnApplyRNUpdate();
                    break;
                case -204:
                    //plugin update applied
                    listener.onRNUpdateApplySuccess();
                    break;
                default:
                    listener.onRNUpdateApplyFailure(code, message);
            }
        }
    }

    /*原生侧的下载进度的处理*/
    public static void handleProgress(ReactContext reactContext, HFRNDownloadUpdateListener listener,
                                         long bytesWritten, long totalSize) {
        if (reactContext != null) {
            WritableMap returnData = Arguments.createMap();
            // Byte counts are narrowed to int for the bridge map, while the Java listener below
            // gets the original long values.
            returnData.putInt("bytesWritten", (int) bytesWritten);
            returnData.putInt("totalSize", (int) totalSize);
            //send progress event
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit("onRNUpdateDownloadProgress", returnData);
        }

        if (listener != null) {
            //javaListener
            listener.onRNUpdateDownloadProgress(bytesWritten, totalSize);
        }

    }

    /*原生侧发送事件*/
    public static void sendEvent(ReactContext reactContext, String eventName, int code, String message, WritableMap data) {
        // Without a React context the event is dropped. When data is given, it is nested under
        // content next to code and msg.
        if (reactContext != null) {
            WritableMap returnData = Arguments.createMap();
            returnData.putInt("code", code);
            if (message != null) {
                returnData.putString("msg", message);
            }
            if (data != null) {
                returnData.putMap("content", data);
            }
            //send event
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, returnData);
        }
    }
}
