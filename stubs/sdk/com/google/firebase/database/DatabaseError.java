// Stand-in for the Firebase Realtime Database error, which is not available here: it says why the
// database file could not be used.
package com.google.firebase.database;

public class DatabaseError {

    private final int mCode;
    private final String mMessage;
    private final String mDetails;

    DatabaseError(int code, String message, String details) {
        mCode = code;
        mMessage = message;
        mDetails = details;
    }

    public String getMessage() {
        return mMessage;
    }

    public String getDetails() {
        return mDetails;
    }

    public int getCode() {
        return mCode;
    }
}
