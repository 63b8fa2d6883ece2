/*
 * Volley request that delivers the raw response body as a String. The body is decoded with the
 * charset named in the response headers, the caller's params map becomes the form body, and each
 * attempt sends a desktop browser User-Agent. The retry policy allows one retry after a 30 second
 * timeout.
 */
package io.norvito.aadhaar.network;

import android.support.v4.util.ArrayMap;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class AadhaarRequest extends Request<String> {

    private static final String TAG = AadhaarRequest.class.getSimpleName();
    /**
     * Package-visible so other classes in this package can send the same browser User-Agent.
     */
    static final String USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/47.0.2526.106 Safari/537.36";

    private final Response.Listener<String> mResponseListener;
    private final Map<String, String> mParams;

    public AadhaarRequest(int method, String url, Map<String, String> params,
                          Response.Listener<String> listener,
                          Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mResponseListener = listener;
        // Volley's backoff grows the timeout by the multiplier, so the single retry waits 30,000 +
        // 30,000 * 0.33 = 39,900 ms.
        setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 1, 0.33f));
        mParams = params;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // The charset comes from Content-Type, or Volley's default when none is named. An
            // unsupported charset name becomes a ParseError passed to the error listener.
            parsed = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "Exception", e);
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(String response) {
        mResponseListener.onResponse(response);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mParams;
    }

    @Override
    public Map<String, String> getHeaders() {
        // Builds a new map on each call, holding only User-Agent.
        Map<String, String> params = new ArrayMap<>();
        params.put("User-Agent", USER_AGENT);
        return params;
    }

}
