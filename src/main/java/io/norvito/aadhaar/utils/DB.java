/*
 * Holds the keys for values the app keeps in SharedPreferences and opens the preference file that
 * stores them.
 */
package io.norvito.aadhaar.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class DB {
    public static final String URN_NUMBER = "urn_number";
    public static final String AADHAAR_FILE_PATH = "aadhaar_file_path";
    public static final String PIN_CODE = "pin_code";
    public static final String AADHAR_NUMBER = "aadhaar_number";
    private static final String SHARED_PREF_NAME = "aadhaar_db";

    /**
     * Uses the application context, so the file does not depend on which activity asks, and
     * private mode keeps it to this app.
     */
    public static SharedPreferences get(Context context, String keySetName) {
        return context.getApplicationContext().getSharedPreferences(keySetName, Context.MODE_PRIVATE);
    }

    public static SharedPreferences get(Context context) {
        return get(context, SHARED_PREF_NAME);
    }

}
