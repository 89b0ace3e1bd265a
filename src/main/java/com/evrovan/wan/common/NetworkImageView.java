/*
 * Shows a picture fetched by URL through GameVolley. mUrl holds the URL most recently asked for,
 * and mRequest holds its in-flight request. Each setImageUrl cancels the previous request, blanks
 * the view and queues a new one. The listeners compare the URL they were made for against mUrl, so
 * a reply belonging to an older URL is ignored.
 */
package com.evrovan.wan.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.evrovan.singlegame.sdk.util.Logger;

/**
 * An ImageView that loads its picture from a URL through the SDK's Volley queue.
 */
public class NetworkImageView extends ImageView {

    private static final String TAG = "NetworkImageView";

    private String mUrl;
    private Request<Bitmap> mRequest;

    public NetworkImageView(Context context) {
        super(context);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Starts loading the image at url and shows it when it arrives. A request still running for an
     * earlier url is cancelled, so a reused row never shows an old icon. An empty url clears the
     * image. A failed load leaves the view empty and is logged.
     */
    public void setImageUrl(String url) {
        if (mRequest != null) {
            mRequest.cancel();
            mRequest = null;
        }
        mUrl = url;
        // The view is cleared before loading, so the old picture never shows while the new one
        // loads. It stays empty for an empty url or a failed load.
        setImageBitmap(null);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // This copy is what the listeners compare with mUrl. For example, after setImageUrl(A)
        // then setImageUrl(B), a late reply for A finds mUrl equal to B and is dropped.
        final String requestUrl = url;
        // maxWidth and maxHeight of 0 ask Volley to decode the image at full size, in ARGB_8888.
        ImageRequest request = new ImageRequest(url, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                if (requestUrl.equals(mUrl)) {
                    mRequest = null;
                    setImageBitmap(bitmap);
                }
            }
        }, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (requestUrl.equals(mUrl)) {
                    // mRequest is cleared only when this failure is for the current url. A failure
                    // for an older url is still logged.
                    mRequest = null;
                }
                Logger.e(TAG, "image load failed: " + requestUrl + " " + error);
            }
        });
        try {
            mRequest = GameVolley.add(request);
        } catch (IllegalStateException e) {
            mRequest = null;
            Logger.e(TAG, "image not loaded: " + e.getMessage());
        }
    }
}
