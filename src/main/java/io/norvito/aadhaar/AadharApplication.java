/*
 * Sets up process-wide services once when the application starts. It keeps the application context
 * and a shared CookieManager in static fields, then starts Crashlytics and Stetho. It routes
 * java.net.URL connections through the OkHttp client from NetworkRequestQueue, and finally plants
 * the logging tree through Debug.init.
 */
package io.norvito.aadhaar;

import android.app.Application;
import android.content.Context;

import com.crashlytics.android.Crashlytics;
import com.facebook.stetho.Stetho;

import io.fabric.sdk.android.Fabric;
import io.norvito.aadhaar.debug.Debug;
import io.norvito.aadhaar.network.NetworkRequestQueue;

import java.net.CookieManager;
import java.net.URL;

import okhttp3.OkUrlFactory;

public class AadharApplication extends Application {
	public static volatile Context appContext;
	public static volatile CookieManager cookieManager;
	@Override
	public void onCreate() {
		super.onCreate();
		appContext = this.getApplicationContext();
		cookieManager = new CookieManager();
		Fabric.Builder builder = new Fabric.Builder(this);
		builder.kits(new Crashlytics());
		Fabric.with(builder.build());
		Stetho.initialize(
				Stetho.newInitializerBuilder(this)
						.enableWebKitInspector(Stetho.defaultInspectorModulesProvider(this))
						.build()
		);
		// The JVM accepts URL.setURLStreamHandlerFactory only once per process and throws an Error
		// on a second call, so this must run only here in onCreate.
		URL.setURLStreamHandlerFactory(new OkUrlFactory(NetworkRequestQueue.getOkHttpClient()));
		Debug.init(this);
	}

	public static CookieManager getCookieManager() {
		return cookieManager;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

}
