/*
 * Bridges native-side HTTP requests, each identified by an int callback handle, to the Java HTTP
 * client. Every get or post call builds a fresh HFEngineHttpCallback and a fresh HFHttpClient,
 * sets the client's timeout and the callback's handle, then sends the request, so calls share no
 * state. Results arrive through HFBaseCallback's String form and are forwarded, with the handle,
 * to HFHttpCallback's static success and fail methods. An empty url ends the call early, and that
 * handle then gets no callback.
 */
package com.garnonia.hyperion.core.hfasynchttp.http;

import android.text.TextUtils;

import com.garnonia.hyperion.core.hfengine.jni.HFHttpCallback;
import com.garnonia.hyperion.core.hflog.HFLogger;

import java.util.List;
import java.util.Map;

public class HFAsyncHttpClient {
	/**
	 * Forwards its own request's handle, the String response and the code to HFHttpCallback.
	 */
	public static class HFEngineHttpCallback extends HFBaseCallback {

		/**
		 * Identifies the caller's request in every forward; each get or post sets it before
		 * handing the callback to the client.
		 */
		private int callbackHandle;

		@Override
		public void onSuccess(String content, Map<String, List<String>> headers, int code) {
			// Any exception thrown by the forward is logged and dropped, so it does not leave this
			// callback.
			try{
				HFHttpCallback.onSuccessCallback(callbackHandle, content, code);
			}catch(Exception e) {
				HFLogger.e(e);
			}
		}

		@Override
		public void onFail(String content, Map<String, List<String>> headers, int code) {
			try {
				// A new Throwable with no message is passed alongside; the error text and the
				// status code travel in content and code.
				HFHttpCallback.onFailCallback(callbackHandle, content, new Throwable(), code);
			} catch(Exception e) {
				HFLogger.e(e);
			}
		}
	}

	/**
	 * Sends a GET with no parameters; TextUtils.isEmpty treats a null and an empty url alike, so
	 * either returns before any client exists.
	 */
	public void get(String url, int timeOut, int pCallbackFunc) {
		
		
		HFLogger.d("HFAsyncHttpClient","In HFAsyncHttpClient get url: "+url + " pCallbackFunc: "+pCallbackFunc);
		HFEngineHttpCallback callback = new HFAsyncHttpClient.HFEngineHttpCallback();
		
		if (callback == null || TextUtils.isEmpty(url)) {
			HFLogger.d("HFAsyncHttpClient","Exit HFAsyncHttpClient ");
			return;
		}
		HFLogger.d("HFAsyncHttpClient","In HFAsyncHttpClient AsyncHttpClient url: "+url + " pCallbackFunc: "+pCallbackFunc);
		HFHttpClient client = new HFHttpClient();
		client.setTimeOut(timeOut);
		callback.callbackHandle = pCallbackFunc;
		client.get(url, (HFRequestParam)null, callback );
		HFLogger.d("HFAsyncHttpClient","Out HFAsyncHttpClient get url: "+url + " pCallbackFunc: "+pCallbackFunc);
	}
	
	/**
	 * Same as the parameterless GET, except paramList is handed to the client as given, null
	 * included.
	 */
	public void get(String url, HFRequestParam paramList, int timeOut, int pCallbackFunc) {
		
		HFLogger.d("HFAsyncHttpClient","In HFAsyncHttpClient get param url: "+url+ " pCallbackFunc: "+pCallbackFunc);
		HFEngineHttpCallback callback = new HFAsyncHttpClient.HFEngineHttpCallback();
		if(callback == null || TextUtils.isEmpty(url)) {
			HFLogger.d("HFAsyncHttpClient","Exit HFAsyncHttpClient ");
			return;
		}
		HFLogger.d("HFAsyncHttpClient","In HFAsyncHttpClient AsyncHttpClient url: "+url+ " pCallbackFunc: "+pCallbackFunc);
		HFHttpClient client = new HFHttpClient();
		client.setTimeOut(timeOut);
		callback.callbackHandle = pCallbackFunc;
		client.get(url, (HFRequestParam)paramList, callback);
		HFLogger.d("HFAsyncHttpClient","Out HFAsyncHttpClient get url: "+url+ " pCallbackFunc: "+pCallbackFunc);
	}
	

	/**
	 * Sends a POST with no parameters, following the same steps as get.
	 */
	public void post(String url, int timeOut, int pCallbackFunc) {
		
		HFLogger.d("HFAsyncHttpClient","In HFAsyncHttpClient post url: "+url + " pCallbackFunc: "+pCallbackFunc);
		HFEngineHttpCallback callBack=new HFAsyncHttpClient.HFEngineHttpCallback();
		if(callBack == null || TextUtils.isEmpty(url)) {
			HFLogger.d("HFAsyncHttpClient","Exit HFAsyncHttpClient ");
			return ;
		}
		HFLogger.d("HFAsyncHttpClient","In HFAsyncHttpClient post AsyncHttpClient url: "+url+ " pCallbackFunc: "+pCallbackFunc);
		HFHttpClient client = new HFHttpClient();
		client.setTimeOut(timeOut);
		callBack.callbackHandle = pCallbackFunc;
		client.post(url, (HFRequestParam)null, callBack);
		
		HFLogger.d("HFAsyncHttpClient","Out HFAsyncHttpClient post url: "+url + " pCallbackFunc: "+pCallbackFunc);
	}
	
	/**
	 * POST with paramList passed through unchanged; as in the other methods, an empty url means no
	 * request and no callback.
	 */
	public void post(String url, HFRequestParam paramList, int timeOut, int pCallbackFunc) {
		
		HFLogger.d("HFAsyncHttpClient","In HFAsyncHttpClient post RequestParams url: "+url + " pCallbackFunc: "+pCallbackFunc);
		HFEngineHttpCallback callBack=new HFAsyncHttpClient.HFEngineHttpCallback();
		if(TextUtils.isEmpty(url)) {
			HFLogger.d("HFAsyncHttpClient","Exit HFAsyncHttpClient ");
			return ;
		}
		HFLogger.d("HFAsyncHttpClient","In HFAsyncHttpClient post AsyncHttpClient url: "+url+ " pCallbackFunc: "+pCallbackFunc);
		
		HFHttpClient client = new HFHttpClient();
		client.setTimeOut(timeOut);
		callBack.callbackHandle = pCallbackFunc;
		client.post(url, (HFRequestParam)paramList, callBack);
		HFLogger.d("HFAsyncHttpClient","Out HFAsyncHttpClient post RequestParams url: "+url + " pCallbackFunc: "+pCallbackFunc);
	}
}
