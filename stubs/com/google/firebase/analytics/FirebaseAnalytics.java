// Stand-in for Firebase Analytics (its served SDK needs Google Play services and Google's
// servers): each logged event is recorded as one JSON line, {"name": ..., "params": {...}},
// appended to the file that -Dlanlatia.analytics.file names, or written to the log when unset.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        try {
            JSONObject p = new JSONObject();
            for (String key : params.keySet()) {
                p.put(key, JSONObject.wrap(params.get(key)));
            }
            String line = new JSONObject().put("name", name).put("params", p).toString();
            String file = System.getProperty("lanlatia.analytics.file", "");
            if (file.isEmpty()) {
                Log.i(TAG, line);
            } else {
                Files.write(Paths.get(file), (line + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        } catch (JSONException | IOException e) {
            Log.w(TAG, "event " + name + " not recorded", e);
        }
    }
}
