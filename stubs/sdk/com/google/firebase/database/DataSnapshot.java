// Stand-in for the Firebase Realtime Database snapshot, which is not available here: a key and a
// value from the in-memory JSON tree (JSONObject, String, Number, Boolean, or null when missing).
package com.google.firebase.database;

import org.json.JSONObject;

public class DataSnapshot {

    private final String mKey;
    private final Object mValue;

    DataSnapshot(String key, Object value) {
        mKey = key;
        mValue = value;
    }

    public String getKey() {
        return mKey;
    }

    public boolean exists() {
        return mValue != null;
    }

    public DataSnapshot child(String path) {
        Object value = mValue;
        String key = mKey;
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            value = childValue(value, segment);
            key = segment;
        }
        return new DataSnapshot(key, value);
    }

    public <T> T getValue(Class<T> valueType) {
        return valueType.isInstance(mValue) ? valueType.cast(mValue) : null;
    }

    Object rawValue() {
        return mValue;
    }

    /**
     * The value stored under key in node, or null when node is not a JSON object, the key is
     * missing, or the stored value is JSON null.
     */
    static Object childValue(Object node, String key) {
        if (!(node instanceof JSONObject)) {
            return null;
        }
        Object value = ((JSONObject) node).opt(key);
        return value == JSONObject.NULL ? null : value;
    }
}
