// Stand-in for the Cloud Firestore SDK, which no registry here serves: documents live in memory,
// loaded from and saved to the JSON file that -Dlanlatia.firestore.file names (document path ->
// fields, e.g. {"users/u1": {"account": {"stepSource": "google-fit"}}}); empty when unset.
// Integers read back as Long, other numbers as Double. Listeners run on the main thread.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Objects map only their non-static public fields here; the SDK's mapper also reads public
 * getters.
 */
public class FirebaseFirestore {
    private static FirebaseFirestore instance;
    final Map<String, Map<String, Object>> docs = new TreeMap<>();
    /**
     * Keyed by listener, so adding the same listener to a second query drops the first, whereas
     * the SDK keeps one registration per addSnapshotListener call.
     */
    private final Map<EventListener<QuerySnapshot>, Query> listeners = new LinkedHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String file = System.getProperty("lanlatia.firestore.file", "");

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    private FirebaseFirestore() {
        if (!file.isEmpty() && Files.exists(Paths.get(file))) {
            try {
                Object all = toData(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));
                docs.putAll((Map<String, Map<String, Object>>) all);
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("cannot read " + file, e);
            }
        }
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    synchronized DocumentSnapshot snapshot(String path) {
        return new DocumentSnapshot(docs.get(path));
    }

    synchronized void merge(String path, Map<String, Object> data) {
        mergeInto(docs.computeIfAbsent(path, k -> new HashMap<>()), data);
        if (!file.isEmpty()) {
            try {
                Files.write(Paths.get(file), new JSONObject(docs).toString(2).replace("\\/", "/")
                        .getBytes(StandardCharsets.UTF_8));
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("cannot write " + file, e);
            }
        }
        String collection = path.substring(0, path.lastIndexOf('/'));
        // Every listener on the written document's collection fires, even when its query result is
        // unchanged; the SDK raises events only when the result changes.
        listeners.forEach((l, q) -> {
            if (q.path.equals(collection)) {
                fire(q, l);
            }
        });
    }

    synchronized void listen(Query query, EventListener<QuerySnapshot> listener) {
        listeners.put(listener, query);
        fire(query, listener);
    }

    private void fire(Query query, EventListener<QuerySnapshot> listener) {
        main.post(() -> listener.onEvent(query.run(), null));
    }

    @SuppressWarnings("unchecked")
    private static void mergeInto(Map<String, Object> to, Map<String, Object> from) {
        from.forEach((k, v) -> {
            Object old = to.get(k);
            if (old instanceof Map && v instanceof Map) {
                mergeInto((Map<String, Object>) old, (Map<String, Object>) v);
            } else {
                to.put(k, v);
            }
        });
    }

    // A fresh copy of o as Firestore data (Long, Double, String, Boolean, null, List, Map), from
    // JSON values or from an object's public fields.
    static Object toData(Object o) {
        if (o instanceof Integer || o instanceof Long) {
            return ((Number) o).longValue();
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        if (o == null || o == JSONObject.NULL || o instanceof String || o instanceof Boolean) {
            return o == JSONObject.NULL ? null : o;
        }
        List<Object> list = new ArrayList<>();
        if (o instanceof List) {
            ((List<?>) o).forEach(v -> list.add(toData(v)));
            return list;
        }
        if (o instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) o).length(); i++) {
                list.add(toData(((JSONArray) o).opt(i)));
            }
            return list;
        }
        Map<String, Object> map = new HashMap<>();
        if (o instanceof Map) {
            ((Map<?, ?>) o).forEach((k, v) -> map.put((String) k, toData(v)));
        } else if (o instanceof JSONObject) {
            ((JSONObject) o).keys().forEachRemaining(k -> map.put(k, toData(((JSONObject) o).opt(k))));
        } else {
            for (Field f : o.getClass().getFields()) {
                try {
                    if (!Modifier.isStatic(f.getModifiers())) {
                        map.put(f.getName(), toData(f.get(o)));
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return map;
    }
}
