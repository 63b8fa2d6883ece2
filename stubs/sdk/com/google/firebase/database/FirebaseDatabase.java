// Stand-in for the Firebase Realtime Database, which is not available here: a read-only in-memory
// JSON tree, read from the file named by the system property "firebase.database.file".
package com.google.firebase.database;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class FirebaseDatabase {

    private static final String TAG = FirebaseDatabase.class.getSimpleName();

    private static final String FILE_PROPERTY = "firebase.database.file";
    private static final int CODE_NO_FILE = -1;
    private static final int CODE_UNREADABLE_FILE = -2;

    private static FirebaseDatabase sInstance;

    private final String mFile;
    private final JSONObject mTree;
    private final DatabaseError mError;
    private final Set<ChildEventListener> mChildListeners = new HashSet<>();

    private FirebaseDatabase(String file) {
        mFile = file;
        JSONObject tree = null;
        DatabaseError error = null;
        if (file == null) {
            error = new DatabaseError(CODE_NO_FILE, "No database file",
                    "The system property " + FILE_PROPERTY + " is not set");
        } else {
            try {
                String text = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
                tree = new JSONObject(text);
            } catch (IOException | JSONException e) {
                error = new DatabaseError(CODE_UNREADABLE_FILE, "Cannot read database file " + file,
                        e.toString());
            }
        }
        mTree = tree;
        mError = error;
        if (error == null) {
            Log.d(TAG, "Read database file " + file);
        } else {
            Log.w(TAG, error.getMessage() + ": " + error.getDetails());
        }
    }

    /**
     * The database for the file the system property names now. The file is read again when the
     * property names a different file than last time, or when the last read failed.
     */
    public static synchronized FirebaseDatabase getInstance() {
        String file = System.getProperty(FILE_PROPERTY);
        if (sInstance == null || sInstance.mError != null || !Objects.equals(file, sInstance.mFile)) {
            sInstance = new FirebaseDatabase(file);
        }
        return sInstance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    /** The root of the tree, or null when the file could not be used. */
    JSONObject getTree() {
        return mTree;
    }

    /** The child listeners added and not removed since. */
    Set<ChildEventListener> getChildListeners() {
        return mChildListeners;
    }

    /** Why the file could not be used, or null when it was read. */
    DatabaseError getError() {
        return mError;
    }
}
