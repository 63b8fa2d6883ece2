package io.norvito.aadhaar.network;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import io.norvito.aadhaar.AadharApplication;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

/**
 * Holds the app's one Volley queue and the one OkHttpClient behind every connection. The client
 * accepts every certificate and host name and keeps its cookies in AadharApplication's
 * CookieManager.
 */
public class NetworkRequestQueue {
    private static RequestQueue sRequestQueue;
    private static OkHttpClient sAllAcceptingOkHttpClient;

    public static synchronized RequestQueue instance() {
        if (sRequestQueue == null) {
            // Volley's HurlStack opens URL connections, which the application's stream handler
            // factory hands to the client below.
            sRequestQueue = Volley.newRequestQueue(AadharApplication.appContext);
        }
        return sRequestQueue;
    }

    public static synchronized OkHttpClient getAllAcceptingOkHttpClient() {
        if (sAllAcceptingOkHttpClient == null) {
            X509TrustManager trustManager = new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }
            };
            SSLContext sslContext;
            try {
                sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustManager}, null);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            sAllAcceptingOkHttpClient = new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                    .hostnameVerifier(new HostnameVerifier() {
                        @Override
                        public boolean verify(String hostname, SSLSession session) {
                            return true;
                        }
                    })
                    .cookieJar(new JavaNetCookieJar(AadharApplication.getCookieManager()))
                    .build();
        }
        return sAllAcceptingOkHttpClient;
    }
}
