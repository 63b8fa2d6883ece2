// Stand-in for the Firebase Realtime Database reference, which is not available here: a path in
// the in-memory JSON tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path, null, null, Integer.MAX_VALUE);
    }

    public DatabaseReference child(String path) {
        List<String> childPath = new ArrayList<>(getPath());
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                childPath.add(segment);
            }
        }
        return new DatabaseReference(getDatabase(), childPath);
    }
}
