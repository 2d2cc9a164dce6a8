// Stand-in for com.google.firebase.database.FirebaseDatabase (Firebase Realtime Database): the whole tree kept in memory in this process, with its listeners.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * The tree is made of TreeMaps with String keys; its leaves are String, Long, Double or Boolean.
 * An empty map is no value. A write replaces the subtree at its path (the old subtree is left as
 * it was) and changes only the maps above it. Listeners are called on the main looper, in the
 * order the events happened; a listener that was removed gets nothing more.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<Registration> mRegistrations = new ArrayList<>();
    private Object mRoot;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.<String>emptyList());
    }

    synchronized void addValueListener(List<String> path, ValueEventListener listener, boolean once) {
        Registration reg = new Registration(path, listener);
        if (!once) {
            mRegistrations.add(reg);
        }
        DataSnapshot snapshot = snapshot(path);
        post(reg, () -> listener.onDataChange(snapshot));
    }

    synchronized void addChildListener(List<String> path, ChildEventListener listener) {
        Registration reg = new Registration(path, listener);
        mRegistrations.add(reg);
        Object node = get(mRoot, path);
        if (node instanceof Map) {
            String previous = null;
            for (Map.Entry<String, Object> child : children(node).entrySet()) {
                DataSnapshot snapshot = new DataSnapshot(child.getKey(), copy(child.getValue()));
                String previousName = previous;
                post(reg, () -> listener.onChildAdded(snapshot, previousName));
                previous = child.getKey();
            }
        }
    }

    synchronized void removeListener(List<String> path, Object listener) {
        for (int i = mRegistrations.size() - 1; i >= 0; i--) {
            Registration reg = mRegistrations.get(i);
            if (reg.listener == listener && reg.path.equals(path)) {
                reg.active = false;
                mRegistrations.remove(i);
            }
        }
    }

    /**
     * Puts value (already in tree form; null removes) at path and tells the listeners whose part
     * of the tree changed.
     */
    synchronized void write(List<String> path, Object value) {
        Object oldValue = get(mRoot, path);
        if (Objects.equals(oldValue, value)) return;
        List<Registration> affected = new ArrayList<>();
        List<Object> oldChildren = new ArrayList<>();
        for (Registration reg : mRegistrations) {
            if (isPrefix(reg.path, path) || isPrefix(path, reg.path)) {
                affected.add(reg);
                // A write below a child changes that child in place, so keep a copy of it first.
                boolean below = reg.listener instanceof ChildEventListener && path.size() > reg.path.size() + 1;
                oldChildren.add(below ? copy(get(mRoot, path.subList(0, reg.path.size() + 1))) : null);
            }
        }
        mRoot = with(mRoot, path, value);

        for (int i = 0; i < affected.size(); i++) {
            Registration reg = affected.get(i);
            if (reg.listener instanceof ValueEventListener) {
                List<String> rel = reg.path.subList(Math.min(path.size(), reg.path.size()), reg.path.size());
                if (!Objects.equals(get(oldValue, rel), get(value, rel))) {
                    DataSnapshot snapshot = snapshot(reg.path);
                    post(reg, () -> ((ValueEventListener) reg.listener).onDataChange(snapshot));
                }
            } else if (path.size() > reg.path.size()) {
                List<String> childPath = path.subList(0, reg.path.size() + 1);
                Object oldChild = path.size() == childPath.size() ? oldValue : oldChildren.get(i);
                childEvent(reg, path.get(reg.path.size()), oldChild, get(mRoot, childPath));
            } else {
                List<String> rel = reg.path.subList(path.size(), reg.path.size());
                Map<String, Object> oldMap = children(get(oldValue, rel));
                Map<String, Object> newMap = children(get(value, rel));
                for (Map.Entry<String, Object> child : oldMap.entrySet()) {
                    if (!newMap.containsKey(child.getKey())) {
                        childEvent(reg, child.getKey(), child.getValue(), null);
                    }
                }
                for (Map.Entry<String, Object> child : newMap.entrySet()) {
                    childEvent(reg, child.getKey(), oldMap.get(child.getKey()), child.getValue());
                }
            }
        }
    }

    private void childEvent(Registration reg, String key, Object oldChild, Object newChild) {
        if (Objects.equals(oldChild, newChild)) return;
        ChildEventListener listener = (ChildEventListener) reg.listener;
        if (newChild == null) {
            DataSnapshot snapshot = new DataSnapshot(key, copy(oldChild));
            post(reg, () -> listener.onChildRemoved(snapshot));
            return;
        }
        DataSnapshot snapshot = new DataSnapshot(key, copy(newChild));
        String previousName = children(get(mRoot, reg.path)).lowerKey(key);
        if (oldChild == null) {
            post(reg, () -> listener.onChildAdded(snapshot, previousName));
        } else {
            post(reg, () -> listener.onChildChanged(snapshot, previousName));
        }
    }

    private DataSnapshot snapshot(List<String> path) {
        return new DataSnapshot(path.isEmpty() ? null : path.get(path.size() - 1), copy(get(mRoot, path)));
    }

    private void post(Registration reg, Runnable event) {
        mMainHandler.post(() -> {
            if (reg.active) event.run();
        });
    }

    private static boolean isPrefix(List<String> prefix, List<String> path) {
        return prefix.size() <= path.size() && prefix.equals(path.subList(0, prefix.size()));
    }

    @SuppressWarnings("unchecked")
    private static TreeMap<String, Object> children(Object node) {
        return node instanceof TreeMap ? (TreeMap<String, Object>) node : new TreeMap<>();
    }

    private static Object get(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /**
     * Returns node with value put at path, or null when nothing is left. Maps above path are
     * changed in place; a leaf above path gives way to a map.
     */
    private static Object with(Object node, List<String> path, Object value) {
        if (path.isEmpty()) return value;
        if (value == null && !(node instanceof Map)) return node;
        TreeMap<String, Object> map = children(node);
        String key = path.get(0);
        Object child = with(map.get(key), path.subList(1, path.size()), value);
        if (child == null) {
            map.remove(key);
        } else {
            map.put(key, child);
        }
        return map.isEmpty() ? null : map;
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        TreeMap<String, Object> map = new TreeMap<>();
        for (Map.Entry<String, Object> child : children(node).entrySet()) {
            map.put(child.getKey(), copy(child.getValue()));
        }
        return map;
    }

    private static final class Registration {
        final List<String> path;
        final Object listener;
        volatile boolean active = true;

        Registration(List<String> path, Object listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
