package io.norvito.aadhaar.network;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import io.norvito.aadhaar.AadharApplication;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

/**
 * Holds the app's one Volley queue and the one OkHttpClient behind every connection. The client
 * checks certificates and host names as the platform does and keeps its cookies in
 * AadharApplication's CookieManager.
 */
public class NetworkRequestQueue {
    private static RequestQueue sRequestQueue;
    private static OkHttpClient sOkHttpClient;

    public static synchronized RequestQueue instance() {
        if (sRequestQueue == null) {
            // Volley's HurlStack opens URL connections, which the application's stream handler
            // factory hands to the client below.
            sRequestQueue = Volley.newRequestQueue(AadharApplication.appContext);
        }
        return sRequestQueue;
    }

    public static synchronized OkHttpClient getOkHttpClient() {
        if (sOkHttpClient == null) {
            sOkHttpClient = new OkHttpClient.Builder()
                    .cookieJar(new JavaNetCookieJar(AadharApplication.getCookieManager()))
                    .build();
        }
        return sOkHttpClient;
    }
}
