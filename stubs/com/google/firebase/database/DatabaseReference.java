// Stand-in for com.google.firebase.database.DatabaseReference (Firebase Realtime Database): a path in the in-memory tree, to write and to listen to.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DatabaseReference {
    private final FirebaseDatabase mDatabase;
    private final List<String> mPath;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        mDatabase = database;
        mPath = path;
    }

    public DatabaseReference child(String pathString) {
        List<String> path = new ArrayList<>(mPath);
        // Segments are not checked here, but the library throws DatabaseException for a path
        // holding '.', '#', '$', '[' or ']'.
        for (String segment : pathString.split("/")) {
            if (!segment.isEmpty()) path.add(segment);
        }
        return new DatabaseReference(mDatabase, path);
    }

    /**
     * Strings and booleans are kept as they are, whole numbers as Long, other numbers as Double,
     * maps by their entries and any other object by its public getters (getX and isX give x).
     * Null values are left out; null or nothing at all removes the value.
     */
    public Task<Void> setValue(Object value) {
        mDatabase.write(mPath, toTree(value));
        // The Task is complete at once here, but the library's Task completes only once the server
        // has taken the write.
        return Tasks.forResult(null);
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        mDatabase.addValueListener(mPath, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        mDatabase.addValueListener(mPath, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        mDatabase.addChildListener(mPath, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        mDatabase.removeListener(mPath, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        mDatabase.removeListener(mPath, listener);
    }

    @Override
    public String toString() {
        return "memory:/" + String.join("/", mPath);
    }

    private static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        TreeMap<String, Object> map = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
                // Any key is turned into a String here, but the library refuses maps with
                // non-String keys.
                putChild(map, String.valueOf(child.getKey()), child.getValue());
            }
        } else {
            // Only public getters are read here, but the library also stores an object's public
            // fields.
            for (Method method : value.getClass().getMethods()) {
                String name = propertyName(method);
                if (name == null) continue;
                try {
                    putChild(map, name, method.invoke(value));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("Can't read " + name + " of " + value.getClass().getName(), e);
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putChild(TreeMap<String, Object> map, String key, Object value) {
        Object child = toTree(value);
        if (child != null) map.put(key, child);
    }

    private static String propertyName(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0
                || method.getDeclaringClass() == Object.class) return null;
        String name = method.getName();
        Class<?> type = method.getReturnType();
        int start;
        if (name.startsWith("get") && name.length() > 3 && type != void.class) {
            start = 3;
        } else if (name.startsWith("is") && name.length() > 2 && (type == boolean.class || type == Boolean.class)) {
            start = 2;
        } else {
            return null;
        }
        return Character.toLowerCase(name.charAt(start)) + name.substring(start + 1);
    }
}
