/*
 * Static helpers that send Volley requests through a shared queue and turn the outcome into a
 * ResponseCallback call. get and post both go through request, which resolves a relative path
 * against a fixed base host, wraps the callback in Volley listeners and enqueues the request. A
 * failure is first logged as a Crashlytics Answers event with its timing, status and body, and
 * then reduced to one of two user-facing messages. cancelRequests matches requests by tag, both in
 * the Volley queue and in the OkHttp client that NetworkRequestQueue holds.
 */
package io.norvito.aadhaar.network;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Dispatcher;

public class RequestHelper {

    /**
     * Any string starting with "http" (so also "https") is returned unchanged. Anything else is
     * treated as a path and joined to the base host with one slash, so "a/b" becomes the host
     * followed by "/a/b".
     */
    private static String resolvedUri(String unresolvedUrl) {
        if (!unresolvedUrl.startsWith("http")) {
            return String.format("%s/%s", "https://eaadhaar.uidai.gov.in", unresolvedUrl);
        } else {
            return unresolvedUrl;
        }
    }

    /**
     * Writes key=value& for each entry, in the map's iteration order, so {a=1, b=2} gives
     * "a=1&b=2&" with a trailing ampersand. Keys and values are appended as given, and an empty
     * map gives an empty string.
     */
    public static String getQueryString(Map<String, String> params) {
        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            builder.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
        }
        return builder.toString();
    }

    public static Request get(String unresolvedUrl, ResponseCallback cb) {
        return request(Request.Method.GET, unresolvedUrl, null, cb);
    }


    public static Request post(String unresolvedUrl, Map<String, String> body,
                               ResponseCallback cb) {
        return request(Request.Method.POST, unresolvedUrl, body, cb);
    }

    /**
     * The error listener is given the unresolved URL, so analytics events are named by the short
     * path rather than the full address. The method returns whatever the shared queue's add
     * returns.
     */
    private static Request request(int method, final String unresolvedUrl, Map<String, String> body,
                                   final ResponseCallback cb) {
        String url = resolvedUri(unresolvedUrl);
        Request request = new AadhaarRequest(method, url, body, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                onSuccess(response, cb);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onError(unresolvedUrl, error, cb);
            }
        });
        return NetworkRequestQueue.instance().add(request);
    }

    /**
     * A null callback is allowed, and the response is then dropped.
     */
    private static void onSuccess(String response, ResponseCallback cb) {
        if (cb != null) cb.onSuccess(response);
    }

    /**
     * The Answers event is logged before the callback is touched, so a failure is recorded even
     * when cb is null. Status code and body are attached only when a network response exists. The
     * body is decoded with the charset parsed from the response headers, and if decoding fails the
     * attribute is simply left out.
     */
    private static void onError(String url, VolleyError error, ResponseCallback cb) {
        CustomEvent event = new CustomEvent("Error : " + url);
        event.putCustomAttribute("nettime", error.getNetworkTimeMs());
        if (error.networkResponse != null) {
            event.putCustomAttribute("statusCode", error.networkResponse.statusCode);
            try {
                event.putCustomAttribute("response", new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers)));
            } catch (UnsupportedEncodingException e) {
                Log.d("RequestHelper", "UnsupportedEncodingException", e);
            }
        }
        Answers.getInstance().logCustom(event);
        if (cb != null) {
            if (isServerProblem(error)) {
                cb.onError("Aadhaar UIDAI server is experiencing problems. Please try again later.");
                Log.d("RequestHelper", "server error", error);
            } else {
                cb.onError("Network Error! Please check your connection and try again later.");
                Log.d("RequestHelper", "network error", error);
            }
        }
    }

    /**
     * ServerError and AuthFailureError count as server trouble. Every other VolleyError type, such
     * as a timeout or a lost connection, is shown as a network problem.
     */
    private static boolean isServerProblem(VolleyError error) {
        return (error instanceof ServerError || error instanceof AuthFailureError);
    }

    /**
     * Tags are compared by reference, so callers must pass the very object they set as the tag,
     * not an equal copy.
     */
    public static void cancelRequests(final Object tag) {
        // cancel volley requests
        NetworkRequestQueue.instance().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return request.getTag() == tag;
            }
        });

        // cancel okhttp requests
        Dispatcher dispatcher = NetworkRequestQueue.getOkHttpClient().dispatcher();
        // Queued and running calls are read as two separate lists from the dispatcher, and each
        // call whose tag matches is cancelled. The logged counts are the sizes of those lists,
        // which include calls with other tags.
        List<Call> queuedCalls = dispatcher.queuedCalls();
        for (Call call : queuedCalls) {
            if (call.request().tag() == tag) call.cancel();
        }
        Log.d("RequestHelper", String.format("Cancelled %s queued calls for tag: %s", queuedCalls.size(), tag));

        List<Call> runningCalls = dispatcher.runningCalls();
        for (Call call : runningCalls) {
            if (call.request().tag() == tag) call.cancel();
        }
        Log.d("RequestHelper", String.format("Cancelled %s running calls for tag: %s", runningCalls.size(), tag));
    }
}
