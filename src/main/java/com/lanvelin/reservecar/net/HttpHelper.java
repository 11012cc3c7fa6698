/*
 * Provides a shared asynchronous HTTP client for app requests and a blocking download of version
 * information. getClient creates the client on first use and returns the same instance afterwards;
 * resetClient replaces it. fetchVersion opens a plain GET to versionUrl, passes the stream to
 * UpdateInfo.parse and returns its result, or null when anything throws.
 */
package com.lanvelin.reservecar.net;

import com.lanvelin.reservecar.AppContext;
import com.lanvelin.reservecar.util.UpdateInfo;
import com.loopj.android.http.AsyncHttpClient;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpHelper {

    public static AsyncHttpClient client = null;

    /** 版本信息地址 */
    public static final String versionUrl = System.getProperty("reservecar.versionUrl",
            "http://203.0.113.16:8088/DidaService/tf/CarReserveVersion.xml");

    public static AsyncHttpClient getClient(){
        if(client == null){
            client = new AsyncHttpClient();
        }
        return client;
    }

    public static AsyncHttpClient resetClient(){
        client = new AsyncHttpClient();
        return client;
    }

    /**
     * 获取软件版本信息
     */
    public static UpdateInfo fetchVersion(AppContext context) {

        InputStream inputStream = null;
        UpdateInfo updateInfo = null;
        try {

            inputStream = httpGet(context, versionUrl);
            updateInfo = UpdateInfo.parse(inputStream);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return updateInfo;
    }


    /**
     * A blocking call, so on Android it has to run off the main thread. It returns the body stream
     * for any HTTP status and returns null on an I/O failure.
     */
    private static InputStream httpGet(AppContext context, String url) {
        try {
            HttpClient client = new DefaultHttpClient();
            HttpGet get = new HttpGet(url);
            HttpResponse response = client.execute(get);
            response.getStatusLine().getStatusCode();
            return response.getEntity().getContent();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

}
