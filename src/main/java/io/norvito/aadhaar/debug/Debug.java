/*
 * Startup hook called from the application's onCreate that plants the Crashlytics-backed release
 * Timber tree.
 */
package io.norvito.aadhaar.debug;

import android.content.Context;

import timber.log.Timber;

public final class Debug {
	// Static Methods
	public static void init(Context context) {
		setupLogging();
	}

	private static void setupLogging() {
		Timber.plant(new TimberTrees.ReleaseTree());
	}
}
