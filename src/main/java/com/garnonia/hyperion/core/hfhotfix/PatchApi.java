/*
 * Builds and sends the signed GET request for patch information. The static initializer registers
 * the JSON parser once, so ApiResult responses can be parsed. Parameters are sorted, joined into a
 * query-style string and hashed into a sign parameter. The HTTP client is created lazily or
 * supplied through setClient.
 */
package com.garnonia.hyperion.core.hfhotfix;

import android.content.Context;
import android.text.TextUtils;

import com.garnonia.hyperion.core.hfasynchttp.http.HFHttpClient;
import com.garnonia.hyperion.core.hfasynchttp.http.HFRequest;
import com.garnonia.hyperion.core.hfasynchttp.http.i.HFCallback;
import com.garnonia.hyperion.core.hfhotfix.model.ApiResult;
import com.garnonia.hyperion.core.hfhotfix.util.EncryptUtil;
import com.garnonia.hyperion.core.hflog.HFLogger;
import com.garnonia.hyperion.core.hfutils.HFDeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

/**
 * 拉取补丁相关接口
 */
class PatchApi {

    static {
        // This runs once when the class is loaded, before any request is built.
        HFHttpClient.registerResponseParser(JsonResponseParser.instance);
    }

    private HFHttpClient client;

    /**
     * The client is created lazily; setClient may have replaced it with one supplied by the
     * caller.
     */
    private HFHttpClient getClient() {
        if (client == null) {
            client = new HFHttpClient();
        }
        return client;
    }

    /**
     * 配置https
     *
     * @param socketFactory
     * @param verifier
     */
    public void configSsl(SSLSocketFactory socketFactory, HostnameVerifier verifier) {
        getClient().setHostnameVerifier(verifier);
        getClient().setSslSocketFactory(socketFactory);
    }

    /**
     * 配置https client
     *
     * @param httpClient
     */
    public void setClient(HFHttpClient httpClient) {
        client = httpClient;
    }

    public void fetchWithParams(String url, Map<String, Object> params, HFCallback<ApiResult> callback) {
        HFRequest.Builder builder = buildSignedRequest(url, params);
        HFRequest request = builder.get().build();
        request.enqueue(getClient(), callback);
    }

    private HFRequest.Builder buildSignedRequest(String url, Map<String, Object> params) {
        String rawParams;
        String sign;
        HFRequest.Builder builder = null;
        // Only a non-empty map produces a builder; otherwise the method returns null.
        if (params != null && params.size() != 0) {
            ArrayList<String> keys = new ArrayList<>();
            keys.addAll(params.keySet());
            // Sorting makes the signed string independent of HashMap order; for example
            // {os=android, appId=7} is always joined as "appId=7&os=android".
            Collections.sort(keys);
            StringBuilder paramStr = new StringBuilder();

            builder = new HFRequest.Builder();
            builder.url(url);
            boolean first = true;
            for (String tmp : keys) {
                Object value = params.get(tmp);
                // Null values are left out of both the request and the signed string, so the two
                // stay consistent.
                if (value != null) {
                    builder.param(tmp, value.toString());
                    if (first) {
                        first = false;
                        paramStr.append(String.format("%s=%s", tmp, value.toString()));
                    } else {
                        paramStr.append(String.format("&%s=%s", tmp, value.toString()));
                    }
                }
            }

            rawParams = paramStr.toString();

            try {
                // The joined string is placed inside a fixed template and MD5-hashed. If hashing
                // throws, the exception is logged and the request is sent without a sign
                // parameter.
                sign = EncryptUtil.md5String(String.format("SIGN_PREFIX%sSIGN_SECRET", rawParams));
                builder.param("sign", sign);
            } catch (Exception e) {
                HFLogger.e("HFPatchApi", e);
            }
        }

        return builder;
    }

    /**
     * The returned map is mutable, so callers such as PatchFetcher can add patchId before it is
     * signed.
     */
    public static Map<String, Object> buildBaseParams(Context context, String appId, String appVersion) {
        HashMap<String, Object> baseParams = new HashMap<>();

        baseParams.put("appId", appId);
        baseParams.put("appVersion", appVersion);
        baseParams.put("os", "android");

        String osVersion = HFDeviceUtils.getSystemVersion(context);
        // A null or empty OS version or device id is sent as an empty string rather than being
        // dropped.
        baseParams.put("osVersion", TextUtils.isEmpty(osVersion) ? "" : osVersion);
        String deviceId = HFDeviceUtils.getIMEI(context);
        baseParams.put("deviceId", TextUtils.isEmpty(deviceId) ? "" : deviceId);

        return baseParams;
    }
}
