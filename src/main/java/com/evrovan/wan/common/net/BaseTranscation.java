/*
 * Base of one SDK server request. Subclasses supply develop and formal URLs and a tag, and
 * configDevMode picks between them. getUrlWithQueryString builds a GET address from params.
 * errorListener maps any Volley error to a numeric code through errorCode and hands that code,
 * with its HttpErrorUtil message, to callback.onFailure. The fields are protected and are expected
 * to be filled before the request is queued.
 */
package com.evrovan.wan.common.net;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.evrovan.singlegame.sdk.SogouGamePlatform;
import com.evrovan.singlegame.sdk.util.GameUtil;
import com.evrovan.singlegame.sdk.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Common state of one request to the SDK server: its url (formal or develop server, pointed at
 * the server setting by GameUtil.toServer), its params, its callback, and the error listener that
 * turns a Volley error into a failure callback.
 */
public abstract class BaseTranscation {

    protected String url;
    protected Map<String, String> params;
    protected HttpCallbcakWrapper.HttpCallback callback;
    /**
     * TAG is an instance field, so a subclass can replace it; errorListener's log line uses
     * whatever value it holds.
     */
    protected String TAG = "BaseTranscation";
    /**
     * Caching is on by default and forced caching is off by default; setShouldCache changes only
     * the first flag.
     */
    protected boolean shouldCache = true;
    protected boolean forceCache = false;

    /**
     * Failure codes: a ParseError (the reply is not JSON) is -3; an error reply is its HTTP status;
     * no reply in time is -4; any other error without a reply (no connection, refused) is -1.
     * The message is HttpErrorUtil's for that code.
     */
    protected Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            int code = errorCode(error);
            Logger.e(TAG, "request failed " + url + " code:" + code + " " + error);
            // With no callback the failure is only logged.
            if (callback != null) {
                callback.onFailure(code, HttpErrorUtil.getErrorMsg(code), null);
            }
        }
    };

    /**
     * The order of checks matters. A ParseError yields -3 even if it carries a response. A real
     * status comes next, so a 503 reply gives 503. TimeoutError gives -4 only when there is no
     * status. Everything else, including a null error, gives -1.
     */
    static int errorCode(VolleyError error) {
        if (error instanceof ParseError) {
            return HttpErrorUtil.PARSE_ERROR;
        }
        NetworkResponse response = error == null ? null : error.networkResponse;
        if (response != null && response.statusCode > 0) {
            return response.statusCode;
        }
        if (error instanceof TimeoutError) {
            return HttpErrorUtil.TIMEOUT_ERROR;
        }
        return HttpErrorUtil.NETWORK_ERROR;
    }

    /**
     * Sets url to the develop or formal address as the platform's config says, pointed at the
     * server setting when one is given.
     */
    public void configDevMode() {
        SogouGamePlatform platform = SogouGamePlatform.getInstance();
        // A missing platform instance is treated as formal mode.
        boolean devMode = platform != null && platform.isDevelopMode();
        // url is overwritten on each call, so the mode in force at the latest call decides the
        // address.
        url = GameUtil.toServer(devMode ? getDevelopUrl() : getBasicUrl());
    }

    /**
     * url plus the params as a url-encoded (utf-8) query string, joined with "?" or, when url
     * already has a query, "&". A param whose value is null is left out (the signature leaves it
     * out too).
     */
    public String getUrlWithQueryString(String url) {
        // With no params the url is returned exactly as given.
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        String separator = url.indexOf('?') >= 0 ? (url.endsWith("?") || url.endsWith("&") ? "" : "&") : "?";
        return url + separator + query;
    }

    private static String encode(String value) {
        try {
            // UTF-8 is a charset every Java platform must support, so the checked exception is not
            // expected. It is rethrown unchecked.
            return URLEncoder.encode(value, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setShouldCache(boolean shouldCache) {
        this.shouldCache = shouldCache;
    }

    public abstract String getDevelopUrl();

    public abstract String getBasicUrl();

    public abstract String getTag();
}
