/*
 * Thin static wrappers that set a Timber tag and then log. Timber applies a tag only to the very
 * next log call, so each tag reaches exactly one line.
 */
package io.norvito.aadhaar.debug;

import timber.log.Timber;

public final class AadhaarLog {
	public static void d(final String tag, final String message, final Object... args) {
		Timber.tag(tag);
	    Timber.d(message, args);
    }

	public static void d(final String tag, Throwable t) {
		Timber.tag(tag);
		Timber.d(t);
	}

	public static void i(final String tag, final String message, final Object... args) {
		Timber.tag(tag);
		Timber.i(message, args);
	}
}
