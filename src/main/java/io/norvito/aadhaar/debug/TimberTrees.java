/*
 * Holds the Timber tree that sends log calls to Crashlytics instead of logcat.
 */
package io.norvito.aadhaar.debug;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import timber.log.Timber;

final class TimberTrees {
	static class ReleaseTree extends Timber.Tree {
		@Override
		protected void log(int priority, String tag, String message, Throwable t) {
			logToCrashlytics(priority, tag, message, t);
		}

		@SuppressWarnings("HardCodedStringLiteral")
		private void logToCrashlytics(int priority, String tag, String message, Throwable t) {
			// A throwable is reported as an exception whatever its priority. Plain messages reach
			// Crashlytics only at ERROR, so debug and info lines are dropped.
			if (t != null) {
				Crashlytics.logException(t);
			} else if (priority == Log.ERROR) {
				Crashlytics.log(priority, tag, message);
			}
		}
	}
}
