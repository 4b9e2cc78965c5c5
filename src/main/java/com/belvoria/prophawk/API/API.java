/*
 * Sends the app's HTTP calls through one shared AsyncHttpClient. Callers pass a path relative to
 * BASE_URL, optional request parameters, an optional token and a response handler. get, post and
 * put each set an Authorization header when a token is given, then build the full URL through
 * getAbsoluteUrl. getAbsoluteUrl also sets the client's socket factory and timeout, so every
 * request is configured just before it is sent.
 */
package com.belvoria.prophawk.API;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.conn.ssl.SSLSocketFactory;

public class API {
	 /**
	  * Either base can be replaced by a JVM system property; otherwise the built-in default is
	  * used.
	  */
	 public static final String BASE_URL = System.getProperty("prophawk.base_url", "https://www.service-host.example/mobile/nAPI/index.php/");
	 public static final String IMAGE_URL = System.getProperty("prophawk.image_url", "https://www.service-host.example/");
    /**
     * The header set through addHeader stays on this shared client, so it also goes with later
     * requests made without a token.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    public static void cancelRunningRequest(RequestHandle request) {
        if (request == null)
            return;

        // A request that has already ended or was already cancelled is left as it is; cancel(true)
        // may interrupt a request still running.
        if (!request.isCancelled() && !request.isFinished())
            request.cancel(true);
    }

    public static void get(String url, RequestParams params,
                           String token,
                           AsyncHttpResponseHandler responseHandler)
    {
        if(token!=null)
            client.addHeader("Authorization", token);

        Log.e("URL",getAbsoluteUrl(url));
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static RequestHandle post(String url, RequestParams params,
                                     String token,
                                     AsyncHttpResponseHandler responseHandler)
    {
        if(token!=null)
            client.addHeader("Authorization", token);

        Log.e("URL",getAbsoluteUrl(url));
        if(params!=null)
            Log.e("Params",params.toString());

        // Only post returns its RequestHandle, so only post calls can later be passed to
        // cancelRunningRequest.
        return client.post(getAbsoluteUrl(url), params, responseHandler);
    }
    public static void put(String url, RequestParams params,
                           String token,
                           AsyncHttpResponseHandler responseHandler)
    {
        if(token!=null)
            client.addHeader("Authorization", token);

        client.put(getAbsoluteUrl(url), params, responseHandler);
    }

    public static String getAbsoluteUrl(String relativeUrl) {
        if(client==null)
            client = new AsyncHttpClient();

        // Default socket factory with certificate and hostname verification
        client.setSSLSocketFactory(SSLSocketFactory.getSocketFactory());

        client.setTimeout(60000);
        // Plain concatenation with no separator added: the default base ends in a slash, so
        // "getPictureCategory/7" becomes the base followed directly by that path.
        return BASE_URL + relativeUrl;
    }
}
