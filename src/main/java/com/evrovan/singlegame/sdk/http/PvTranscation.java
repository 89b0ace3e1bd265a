/*
 * Builds one statistics report as an ordered map of non-null parameters and queues it through
 * GameVolley. Every constructor goes through the five-argument one, which stores pcode, module, op
 * and tag; the map-taking constructors then add their extra entries. get puts the entries into the
 * URL after the server's own query, while post sends them as form parameters through getParams.
 */
package com.evrovan.singlegame.sdk.http;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.evrovan.singlegame.sdk.Constant.Constants;
import com.evrovan.singlegame.sdk.util.GameUtil;
import com.evrovan.singlegame.sdk.util.Logger;
import com.evrovan.wan.common.GameVolley;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One statistics (PV) report: pcode, module, op and tag (and any extra entries) sent to
 * Constants.PV_STATISTICS_SERVER, whose own query already carries gid, cpu, device id, source and
 * SDK version. A report is fire-and-forget: a failure is only logged, never reported back.
 * A null op or tag, and a null extra value, is left out of the report.
 */
public class PvTranscation {

    private static final String TAG = "PvTranscation";

    /**
     * LinkedHashMap keeps insertion order, so the query lists pcode, module, op and tag first,
     * then the extras in the order their map yields them.
     */
    private final Map<String, String> mParams = new LinkedHashMap<String, String>();

    public PvTranscation(Context context, String pcode, String module) {
        // The cast to String selects the five-argument String constructor over the Map overload,
        // since a bare null would be ambiguous.
        this(context, pcode, module, null, (String) null);
    }

    public PvTranscation(Context context, String pcode, String module, String op, String tag) {
        put("pcode", pcode);
        put("module", module);
        put("op", op);
        put("tag", tag);
    }

    public PvTranscation(Context context, String pcode, String module, String op, Map<String, String> params) {
        this(context, pcode, module, op, (String) null);
        putAll(params);
    }

    /**
     * @param params extra entries to report with pcode and module (null for none)
     */
    public PvTranscation(Map<String, String> params, Context context, String pcode, String module) {
        this(context, pcode, module, null, (String) null);
        putAll(params);
    }

    private void put(String key, String value) {
        // Skipping nulls keeps absent values out of both the query and the form body, and query()
        // never has to encode a null value.
        if (value != null) {
            mParams.put(key, value);
        }
    }

    private void putAll(Map<String, String> params) {
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // An extra entry whose key already exists, such as pcode, replaces that value but
                // keeps the key's original place in the order.
                put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** Sends the report with its entries in the query string. */
    public void get() {
        send(Request.Method.GET);
    }

    /** Sends the report with its entries in a form body. */
    public void post() {
        send(Request.Method.POST);
    }

    private void send(int method) {
        // Any exception while building or queueing the request, including
        // UnsupportedEncodingException from query(), is only logged, so sending a report never
        // throws to its caller.
        try {
            String base = GameUtil.toServer(Constants.PV_STATISTICS_SERVER);
            // The base URL already carries a query, so entries are appended after "&": a base
            // ending in "?gid=1" plus pcode=a becomes "...?gid=1&pcode=a".
            String url = method == Request.Method.GET ? base + "&" + query() : base;
            StringRequest request = new StringRequest(method, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Logger.d(TAG, "pv sent " + mParams);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Logger.e(TAG, "pv failed " + mParams + " " + error);
                }
            }) {
                // Volley reads getParams only to build a request body, so a GET carries the
                // entries only in its URL.
                @Override
                protected Map<String, String> getParams() {
                    return mParams;
                }
            };
            // No response caching, and a retry policy with 0 retries, so each report is sent at
            // most once with the default timeout.
            request.setShouldCache(false);
            request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 1f));
            GameVolley.add(request);
        } catch (Exception e) {
            Logger.e(TAG, "pv not sent " + mParams + " " + e);
        } catch (LinkageError e) {
            // Constants cannot be initialised before the platform exists.
            Logger.e(TAG, "pv not sent " + mParams + " " + e);
        }
    }

    private String query() throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : mParams.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Keys and values are UTF-8 form-encoded, so a space becomes "+" and "&" becomes "%26"
            // and cannot split an entry.
            sb.append(URLEncoder.encode(entry.getKey(), "utf-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue(), "utf-8"));
        }
        return sb.toString();
    }
}
