/*
 * Robolectric tests that drive the LanlatiaMobile plugin's Firebase-facing methods through the
 * WebApp harness: remote config values by type, custom-token login and sign-out, folder sync with
 * progress, and analytics events. Before WebApp.start(), each test points the plugin at local
 * files through system properties: a storage folder, a config JSON and an events file. @Before
 * builds a two-file bucket under the temporary folder, and @After clears all three properties.
 * call() returns a reply object directly. post() returns a callback id, and that call's replies
 * are read later through app.reply() or app.all().
 */
package ixvelin.lanlatia.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebApp.RecordingWebView.class)
public class LanlatiaMobileFirebaseTest {
    private static final String A = "gs://media-bucket.example/packs/a.txt";
    private static final String B = "https://firebasestorage.googleapis.com/v0/b/media-bucket.example/o/packs%2Fb.txt?alt=media";
    private static final String[] SETTINGS = {"lanlatia.storage.dir", "lanlatia.remoteconfig.file", "lanlatia.analytics.file"};

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private WebApp app;

    @Before
    public void storeTwoFiles() throws Exception {
        // The folder chain mirrors the bucket name and object path inside A and B, so the storage
        // property below points at the "storage" root and the plugin finds each object beneath it.
        File packs = tmp.newFolder("storage", "media-bucket.example", "packs");
        Files.writeString(new File(packs, "a.txt").toPath(), "aa");
        Files.writeString(new File(packs, "b.txt").toPath(), "bbb");
        System.setProperty(SETTINGS[0], new File(tmp.getRoot(), "storage").getPath());
    }

    @After
    public void clearSettings() {
        Arrays.stream(SETTINGS).forEach(System::clearProperty);
    }

    /**
     * Every call goes to the LanlatiaMobile plugin, and the options string is passed through as
     * given.
     */
    private JSONObject call(String method, String options) throws Exception {
        return app.call("LanlatiaMobile", method, options);
    }

    /**
     * Throws a JSONException when the reply has no error object, so each assertion built on it
     * also checks that the call failed.
     */
    private static String error(JSONObject reply) throws Exception {
        return reply.getJSONObject("error").getString("message");
    }

    /**
     * Returns data.remoteConfigValue as whatever type the JSON holds, so the assertions compare a
     * String, a Boolean, a Double or an Integer.
     */
    private Object configValue(String key, String type) throws Exception {
        JSONObject reply = call("getRemoteConfigValueForKey", new JSONObject().put("remoteConfigKey", key).put("type", type).toString());
        return reply.getJSONObject("data").get("remoteConfigValue");
    }

    /**
     * Builds the syncFilesInBackground options: the root ("DATA", "CACHE" and so on), the folder
     * under it, and the object paths as a JSON array.
     */
    private static String sync(String mainDirectory, String directory, String... paths) throws Exception {
        return new JSONObject().put("mainDirectory", mainDirectory).put("directory", directory)
                .put("paths", new JSONArray(Arrays.asList(paths))).toString();
    }

    // The latest progress that the kept-alive downloadSyncProgress call received.
    private String progress(String callbackId) throws Exception {
        // Stays null if no reply carried this callback id, in which case the getInt below throws a
        // NullPointerException. Because the loop keeps overwriting, the last matching reply wins,
        // e.g. "2/2 files, 5 bytes" after a.txt (2) and b.txt (3).
        JSONObject last = null;
        for (JSONObject reply : app.all()) {
            if (callbackId.equals(reply.optString("callbackId"))) {
                last = reply.getJSONObject("data");
            }
        }
        return last.getInt("numberOfFilesDownloaded") + "/" + last.getInt("totalFileCount") + " files, "
                + last.getLong("sizeOfFilesDownloaded") + " bytes";
    }

    private boolean loggedIn(String uid) throws Exception {
        // The uid is spliced into the JSON text unescaped, and the result is data.authorized.
        return call("isLoggedInNativeFirebase", "{\"uid\": \"" + uid + "\"}").getJSONObject("data").getBoolean("authorized");
    }

    /**
     * Builds a three-part, dot-separated token: a fixed RS256 header and the payload, each
     * base64url-encoded without padding, then a fixed final segment. It is wrapped as the
     * customToken option.
     */
    private static String token(String payload) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return "{\"customToken\": \"" + b64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".c2ln\"}";
    }

    @Test
    public void remoteConfigServesEachType() throws Exception {
        File values = tmp.newFile("config.json");
        // "on" is a string in the file yet is read back as boolean true, and 12 is read back as an
        // Integer.
        Files.writeString(values.toPath(), "{\"title\": \"Go\", \"beta\": \"on\", \"ratio\": 0.5, \"reps\": 12}");
        System.setProperty("lanlatia.remoteconfig.file", values.getPath());
        app = WebApp.start();
        assertTrue(call("fetchAndActivateRemoteConfig", "{}").getBoolean("success"));
        assertEquals("Go", configValue("title", "string"));
        assertEquals(true, configValue("beta", "boolean"));
        assertEquals(0.5, configValue("ratio", "double"));
        assertEquals(12, configValue("reps", "long"));
        // A missing key fails with a fixed message before the type is looked at.
        assertEquals("must have a value for remoteConfigKey", error(call("getRemoteConfigValueForKey", "{\"type\": \"string\"}")));
        // An unsupported type fails, and the message ends by naming it.
        assertTrue(error(call("getRemoteConfigValueForKey", "{\"remoteConfigKey\": \"reps\", \"type\": \"int\"}"))
                .endsWith("It's currently set to int"));
        // With no type given, the same message ends with an empty type name.
        assertTrue(error(call("getRemoteConfigValueForKey", "{\"remoteConfigKey\": \"reps\"}")).endsWith("It's currently set to "));
    }

    @Test
    public void remoteConfigIsReadyOnlyOnceAFetchEndsEvenAFailedOne() throws Exception {
        // The config file does not exist, so the fetch below has nothing to load.
        System.setProperty("lanlatia.remoteconfig.file", new File(tmp.getRoot(), "absent.json").getPath());
        app = WebApp.start();
        String title = "{\"remoteConfigKey\": \"title\", \"type\": \"string\"}";
        // Before any fetch, a read fails with the generic remote config error.
        assertEquals("There was an error with Firebase Remote Config!", error(call("getRemoteConfigValueForKey", title)));
        // The fetch reports success even though the file is absent, and from then on reads
        // succeed.
        assertTrue(call("fetchAndActivateRemoteConfig", "{}").getBoolean("success"));
        assertTrue(call("getRemoteConfigValueForKey", title).getBoolean("success"));
    }

    @Test
    public void firebaseSessionLogsInChecksTheUidAndSignsOut() throws Exception {
        app = WebApp.start();
        // A payload carrying a uid logs in, and the reply's data.success is true.
        assertTrue(call("logInToFirebaseWithCustomToken", token("{\"uid\": \"u1\"}")).getJSONObject("data").getBoolean("success"));
        assertTrue(loggedIn("u1"));
        // Only the uid that logged in is authorized; any other uid reads false.
        assertFalse(loggedIn("u2"));
        assertEquals("make sure to provide uid in call", error(call("isLoggedInNativeFirebase", "{}")));
        // A payload with "sub" but no "uid" fails login.
        assertEquals("Firebase login failed", error(call("logInToFirebaseWithCustomToken", token("{\"sub\": \"u2\"}"))));
        assertTrue(call("signOutNativeFirebase", "{}").getBoolean("success"));
        // After sign-out, even the uid that had logged in is no longer authorized.
        assertFalse(loggedIn("u1"));
    }

    @Test
    public void syncDownloadsTheFolderWithProgress() throws Exception {
        app = WebApp.start();
        // Posted first and never settled, this call's id receives every progress reply from the
        // syncs that follow.
        String progress = app.post("LanlatiaMobile", "downloadSyncProgress", "{}");
        String first = app.post("LanlatiaMobile", "syncFilesInBackground", sync("DATA", "packs", A, B));
        assertEquals("packs", app.reply(first).getJSONObject("data").getString("directory"));
        // "DATA" resolves to the activity's files folder, and "CACHE" (below) to its cache folder.
        File folder = new File(app.activity.getFilesDir(), "packs");
        assertEquals("aa", Files.readString(new File(folder, "a.txt").toPath()));
        assertEquals("bbb", Files.readString(new File(folder, "b.txt").toPath()));
        // 2 files; 2 + 3 = 5 bytes.
        assertEquals("2/2 files, 5 bytes", progress(progress));
        assertTrue(call("syncFilesInBackground", sync("CACHE", "week1", A, B)).getBoolean("success"));
        assertEquals("bbb", Files.readString(new File(app.activity.getCacheDir(), "week1/b.txt").toPath()));
        // Progress totals every sync on the same progress call: 2 + 2 files and 5 + 5 = 10 bytes.
        assertEquals("4/4 files, 10 bytes", progress(progress));
        // An unknown root and a missing mainDirectory both fail with the same message.
        assertEquals("Invalid directory", error(call("syncFilesInBackground", sync("SDCARD", "packs", A, B))));
        assertEquals("Invalid directory", error(call("syncFilesInBackground", "{\"directory\": \"packs\", \"paths\": []}")));
        // A second sync of a folder settles only its own call.
        assertTrue(call("syncFilesInBackground", sync("DATA", "packs", A)).getBoolean("success"));
        // The earlier call for "packs" received exactly one reply, so a later sync of the same
        // folder does not reply to it again.
        assertEquals(1, app.all().stream().filter(r -> first.equals(r.optString("callbackId"))).count());
    }

    @Test
    public void aFileThatFailsEndsTheSync() throws Exception {
        app = WebApp.start();
        // This object does not exist in the bucket, so that download fails.
        String missing = "gs://media-bucket.example/packs/none.txt";
        // One failed file fails the whole call, even though A can be downloaded.
        assertEquals("There was an error downloading the files", error(call("syncFilesInBackground", sync("DATA", "packs", A, missing))));
        // The failure does not block the folder: a new sync of "packs" succeeds.
        assertTrue(call("syncFilesInBackground", sync("DATA", "packs", A, B)).getBoolean("success"));
    }

    @Test
    public void progressSumsEveryFolderAndASecondSyncJoinsTheRunningOne() throws Exception {
        app = WebApp.start();
        String progress = app.post("LanlatiaMobile", "downloadSyncProgress", "{}");
        // Folder "one" finishes: 2 files, 5 bytes.
        assertTrue(call("syncFilesInBackground", sync("DATA", "one", A, B)).getBoolean("success"));
        String first = app.post("LanlatiaMobile", "syncFilesInBackground", sync("DATA", "two", A, B));
        // Posted while the sync of "two" is still running and asking only for A, this call is
        // answered with the running sync's two paths.
        String second = app.post("LanlatiaMobile", "syncFilesInBackground", sync("DATA", "two", A));
        Thread.sleep(300); // both calls reach the plugin before the main looper delivers a finished file
        assertEquals(2, app.reply(second).getJSONObject("data").getJSONArray("paths").length());
        assertTrue(app.reply(first).getBoolean("success"));
        // 4 files and 10 bytes: "one" plus "two" once, because the joined call adds no downloads.
        assertEquals("4/4 files, 10 bytes", progress(progress));
    }

    @Test
    public void logEventRecordsTheNameAndEachParameterAsAString() throws Exception {
        // Each event is one JSON line in this file.
        File events = new File(tmp.getRoot(), "events.jsonl");
        System.setProperty("lanlatia.analytics.file", events.getPath());
        app = WebApp.start();
        assertTrue(call("logEvent", "{\"name\": \"workout_done\", \"parameters\": {\"minutes\": 20, \"kind\": \"yoga\"}}").getBoolean("success"));
        assertTrue(call("logEvent", "{\"name\": \"app_open\"}").getBoolean("success"));
        String[] lines = Files.readString(events.toPath()).trim().split("\n");
        JSONObject event = new JSONObject(lines[0]);
        assertEquals("workout_done", event.getString("name"));
        // The number 20 is recorded as the string "20" under params.
        assertEquals("20", event.getJSONObject("params").get("minutes"));
        assertEquals("yoga", event.getJSONObject("params").get("kind"));
        // An event with no parameters is still written as its own line.
        assertEquals("app_open", new JSONObject(lines[1]).getString("name"));
    }
}
