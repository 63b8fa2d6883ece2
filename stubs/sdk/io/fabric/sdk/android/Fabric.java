// Stand-in for the Fabric SDK, which is not available here: it logs the kits it is started with.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    private static final String TAG = Fabric.class.getSimpleName();

    private final Crashlytics[] mKits;

    private Fabric(Crashlytics[] kits) {
        mKits = kits;
    }

    public static Fabric with(Fabric fabric) {
        Log.d(TAG, "with: " + fabric.mKits.length + " kit(s)");
        return fabric;
    }

    public static class Builder {

        private Crashlytics[] mKits = new Crashlytics[0];

        public Builder(Context context) {
        }

        public Builder kits(Crashlytics... kits) {
            mKits = kits;
            return this;
        }

        public Fabric build() {
            return new Fabric(mKits);
        }
    }
}
