// Stand-in for the Firebase Realtime Database query, which is not available here: it picks the
// children of one node of the in-memory JSON tree and hands them to listeners on the main thread.
// It reads once; there are no live updates. A removed child listener gets no more children.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    private final FirebaseDatabase mDatabase;
    private final List<String> mPath;
    private final String mOrderBy;
    private final String mEqualTo;
    private final int mLimit;

    Query(FirebaseDatabase database, List<String> path, String orderBy, String equalTo, int limit) {
        mDatabase = database;
        mPath = Collections.unmodifiableList(new ArrayList<>(path));
        mOrderBy = orderBy;
        mEqualTo = equalTo;
        mLimit = limit;
    }

    /** Orders the children by the value of their child key, then by their own key. */
    public Query orderByChild(String key) {
        return new Query(mDatabase, mPath, key, mEqualTo, mLimit);
    }

    /** Keeps the children whose orderByChild value, as a string, equals value. */
    public Query equalTo(String value) {
        if (mOrderBy == null) {
            throw new IllegalStateException("equalTo needs orderByChild first");
        }
        return new Query(mDatabase, mPath, mOrderBy, value, mLimit);
    }

    /** Keeps the first limit children. */
    public Query limitToFirst(int limit) {
        if (limit <= 0) {
            throw new IllegalArgumentException("limitToFirst needs a positive limit: " + limit);
        }
        return new Query(mDatabase, mPath, mOrderBy, mEqualTo, limit);
    }

    /** Calls onDataChange once, later on the main thread, with the whole result. */
    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DatabaseError error = mDatabase.getError();
                if (error != null) {
                    listener.onCancelled(error);
                    return;
                }
                List<DataSnapshot> children = getResult();
                Object value = null;
                if (!children.isEmpty()) {
                    Map<String, Object> map = new LinkedHashMap<>();
                    for (DataSnapshot child : children) {
                        map.put(child.getKey(), child.rawValue());
                    }
                    value = new JSONObject(map);
                }
                listener.onDataChange(new DataSnapshot(getKey(), value));
            }
        });
    }

    /**
     * Calls onChildAdded once per result child, in order, later on the main thread, while the
     * listener is not removed.
     */
    public ChildEventListener addChildEventListener(final ChildEventListener listener) {
        mDatabase.getChildListeners().add(listener);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                DatabaseError error = mDatabase.getError();
                if (error != null) {
                    listener.onCancelled(error);
                    return;
                }
                String previousChildName = null;
                for (DataSnapshot child : getResult()) {
                    if (!mDatabase.getChildListeners().contains(listener)) {
                        return;
                    }
                    listener.onChildAdded(child, previousChildName);
                    previousChildName = child.getKey();
                }
            }
        });
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        mDatabase.getChildListeners().remove(listener);
    }

    FirebaseDatabase getDatabase() {
        return mDatabase;
    }

    List<String> getPath() {
        return mPath;
    }

    private String getKey() {
        return mPath.isEmpty() ? null : mPath.get(mPath.size() - 1);
    }

    /** The children of the referenced node, ordered, filtered and limited. */
    private List<DataSnapshot> getResult() {
        Object node = mDatabase.getTree();
        for (String segment : mPath) {
            node = DataSnapshot.childValue(node, segment);
        }
        List<DataSnapshot> children = new ArrayList<>();
        if (!(node instanceof JSONObject)) {
            return children;
        }
        JSONObject object = (JSONObject) node;
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = DataSnapshot.childValue(object, key);
            if (value != null) {
                children.add(new DataSnapshot(key, value));
            }
        }
        Collections.sort(children, new Comparator<DataSnapshot>() {
            @Override
            public int compare(DataSnapshot lhs, DataSnapshot rhs) {
                if (mOrderBy != null) {
                    int byValue = compareValues(lhs.child(mOrderBy).rawValue(),
                            rhs.child(mOrderBy).rawValue());
                    if (byValue != 0) {
                        return byValue;
                    }
                }
                return lhs.getKey().compareTo(rhs.getKey());
            }
        });
        if (mEqualTo != null) {
            Iterator<DataSnapshot> it = children.iterator();
            while (it.hasNext()) {
                Object value = it.next().child(mOrderBy).rawValue();
                if (value == null || !mEqualTo.equals(String.valueOf(value))) {
                    it.remove();
                }
            }
        }
        if (children.size() > mLimit) {
            children = new ArrayList<>(children.subList(0, mLimit));
        }
        return children;
    }

    /** Missing values first, then booleans, numbers, strings, and objects last. */
    private static int compareValues(Object lhs, Object rhs) {
        int byRank = Integer.compare(rank(lhs), rank(rhs));
        if (byRank != 0) {
            return byRank;
        }
        if (lhs instanceof Boolean) {
            return Boolean.compare((Boolean) lhs, (Boolean) rhs);
        }
        if (lhs instanceof Number) {
            return Double.compare(((Number) lhs).doubleValue(), ((Number) rhs).doubleValue());
        }
        if (lhs instanceof String) {
            return ((String) lhs).compareTo((String) rhs);
        }
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) {
            return 0;
        }
        if (value instanceof Boolean) {
            return 1;
        }
        if (value instanceof Number) {
            return 2;
        }
        if (value instanceof String) {
            return 3;
        }
        return 4;
    }
}
