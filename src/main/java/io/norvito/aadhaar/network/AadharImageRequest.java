/*
 * Builds a captcha image request on Volley's ImageRequest that waits longer than Volley's default,
 * retries once and sends AadhaarRequest's User-Agent.
 */
package io.norvito.aadhaar.network;

import android.graphics.Bitmap;
import android.support.v4.util.ArrayMap;
import android.widget.ImageView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.ImageRequest;

import java.util.Map;

/**
 * Fetches a captcha image with the same retry policy and User-Agent as AadhaarRequest.
 */
public class AadharImageRequest extends ImageRequest {

    public AadharImageRequest(String url, Response.Listener<Bitmap> listener, int maxWidth,
                              int maxHeight, ImageView.ScaleType scaleType, Bitmap.Config decodeConfig,
                              Response.ErrorListener errorListener) {
        super(url, listener, maxWidth, maxHeight, scaleType, decodeConfig, errorListener);
        // Timeout 30 000 ms, one retry, backoff 0.33: the retry's timeout grows by a third, 30 000
        // + 9 900 = 39 900 ms.
        setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1, 0.33f));
    }

    @Override
    public Map<String, String> getHeaders() {
        // A new map on each call replaces Volley's empty default, so this request adds only the
        // User-Agent header.
        Map<String, String> params = new ArrayMap<>();
        params.put("User-Agent", AadhaarRequest.USER_AGENT);
        return params;
    }
}
