/*
 * Volley request that parses its reply into a JSONObject. The constructor sets a fixed retry
 * policy, and getParams supplies the POST form body. parseNetworkResponse decodes and parses the
 * bytes and builds the cache entry, stretching its lifetime when forced caching is on.
 * deliverResponse hands the result to the listener.
 */
package com.evrovan.wan.common.net;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * A Volley request whose reply is a JSON object. For a POST the params go in the form body
 * (application/x-www-form-urlencoded, utf-8); for a GET the caller has already put them in the url.
 * A reply that is not a JSON object is delivered to the error listener as a ParseError.
 */
public class JSONObjectRequest extends Request<JSONObject> {

    /** How long a forced-cache reply is kept, whatever its headers say. */
    private static final long FORCE_CACHE_TTL_MS = 5 * 60 * 1000L;
    /** One try only: a retried POST could make a second order. */
    private static final int TIMEOUT_MS = 10 * 1000;

    private final Map<String, String> mParams;
    private final Response.Listener<JSONObject> mListener;
    /**
     * This flag is read in parseNetworkResponse, so it should be set before the request is added
     * to the queue.
     */
    private boolean mForceCache;

    public JSONObjectRequest(int method, String url, Map<String, String> params,
            Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mParams = params;
        mListener = listener;
        // A 10-second timeout with zero retries and a backoff multiplier of 1 means one attempt. A
        // timeout reaches the error listener as a TimeoutError, which BaseTranscation maps to -4.
        setRetryPolicy(new DefaultRetryPolicy(TIMEOUT_MS, 0, 1f));
    }

    /**
     * When true the reply is cached for {@link #FORCE_CACHE_TTL_MS} even if its headers forbid
     * caching (only has an effect on a request that should be cached).
     */
    public void setForceCache(boolean forceCache) {
        mForceCache = forceCache;
    }

    /**
     * The form body of a POST. Params whose value is null are left out, as the signature leaves
     * them out.
     */
    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // With no params, Volley's body encoding has nothing to send.
        if (mParams == null) {
            return null;
        }
        // A new map is built so that skipping null entries never changes the caller's params.
        Map<String, String> body = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : mParams.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                body.put(entry.getKey(), entry.getValue());
            }
        }
        return body;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, falling back to utf-8.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            JSONObject result = new JSONObject(jsonString);
            // parseCacheHeaders returns null when the headers forbid caching, such as no-cache or
            // no-store.
            Cache.Entry entry = HttpHeaderParser.parseCacheHeaders(response);
            if (mForceCache) {
                long now = System.currentTimeMillis();
                // When the headers forbid caching, a minimal entry is built from the body and
                // headers, dated now.
                if (entry == null) {
                    entry = new Cache.Entry();
                    entry.data = response.data;
                    entry.responseHeaders = response.headers;
                    entry.serverDate = now;
                }
                // The TTL is only ever raised. With now = 1,000,000 and a header TTL of now +
                // 60,000, it becomes now + 300,000, while an hour-long header TTL stays as it is.
                // softTtl is set to match, so no early refresh happens.
                if (entry.ttl < now + FORCE_CACHE_TTL_MS) {
                    entry.ttl = now + FORCE_CACHE_TTL_MS;
                    entry.softTtl = entry.ttl;
                }
            }
            // With forced caching off and caching forbidden, entry is null and the reply is not
            // cached.
            return Response.success(result, entry);
        } catch (UnsupportedEncodingException e) {
            // Both decode and parse failures become a ParseError, which errorCode maps to -3.
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // With no listener, a successful reply is dropped silently.
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }
}
