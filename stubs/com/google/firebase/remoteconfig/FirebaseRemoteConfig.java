// Stand-in for the Firebase Remote Config SDK, which no registry here serves: fetch() reads the
// flat JSON file that -Dlanlatia.remoteconfig.file names ({"beta": true, "ratio": 0.5}; nothing
// when unset), activate() makes those values current, and the getters convert like the real ones.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

public class FirebaseRemoteConfig {
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static FirebaseRemoteConfig instance;
    private Map<String, String> fetched;
    private Map<String, String> active = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Reads the file on every call and completes at once; the SDK fetches asynchronously,
     * throttles by a minimum fetch interval and fails with its own exception types rather than
     * IOException or JSONException.
     */
    public synchronized Task<Void> fetch() {
        String file = System.getProperty("lanlatia.remoteconfig.file", "");
        Map<String, String> values = new HashMap<>();
        if (!file.isEmpty()) {
            try {
                JSONObject json = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String key = it.next();
                    values.put(key, String.valueOf(json.get(key)));
                }
            } catch (IOException | JSONException e) {
                return Tasks.forException(e);
            }
        }
        fetched = values;
        return Tasks.forResult(null);
    }

    // True when this call made newly fetched values current.
    public synchronized Task<Boolean> activate() {
        if (fetched == null) {
            return Tasks.forResult(false);
        }
        active = fetched;
        fetched = null;
        return Tasks.forResult(true);
    }

    public synchronized String getString(String key) {
        return active.getOrDefault(key, "");
    }

    public boolean getBoolean(String key) {
        return TRUE.matcher(getString(key)).matches();
    }

    public double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key));
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
