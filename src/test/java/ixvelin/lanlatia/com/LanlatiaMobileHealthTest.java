/*
 * Robolectric tests of the LanlatiaMobile plugin's health methods, which save and read workouts in
 * Google Fit, step through permission screens and copy daily step totals into Firestore for a
 * logged-in user. start() runs forget(), writes a fresh JSON file of Fit sessions and data points
 * for lanlatia.fit.file, sets the Google account property, optionally grants the Fit scopes, and
 * only then starts the WebApp. forget() also runs after each test, signing out of FirebaseAuth and
 * clearing the three properties. The helpers build session and point JSON on minute offsets from
 * NOW, and fields() flattens chosen keys into one string so each assertion fits on one line.
 */
package ixvelin.lanlatia.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Base64;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebApp.RecordingWebView.class)
public class LanlatiaMobileHealthTest {
    /**
     * NOW is the current time floored to a whole minute, e.g. 12:34:56.789 becomes 12:34:00.000.
     * It is fixed when the class loads, so the real clock can be ahead of it, which the end-time
     * range checks allow for.
     */
    private static final long MIN = 60_000, NOW = System.currentTimeMillis() / MIN * MIN;
    private static final String M = "LanlatiaMobile";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File fit;

    // Google Fit's store, and the Google account play-services-auth keeps (none, or one granted the Fit scopes).
    private WebApp start(String sessions, String points, boolean granted) throws Exception {
        forget();
        // Each start gets a new empty file, so stored sessions never carry over between starts.
        fit = tmp.newFile();
        fit(sessions, points);
        System.setProperty("lanlatia.fit.file", fit.getPath());
        System.setProperty("lanlatia.google.account", "ana@example.com");
        if (granted) {
            grant();
        }
        return WebApp.start();
    }

    private void fit(String sessions, String points) throws Exception {
        // Every session() and point() string ends with a comma, so ",]" is turned into "]" to drop
        // the last one, e.g. "[{..},{..},]" becomes "[{..},{..}]". An empty list stays "[]".
        Files.writeString(fit.toPath(), ("{\"sessions\":[" + sessions + "],\"points\":[" + points + "]}").replace(",]", "]"));
    }

    // What Google's grant screen stores when the user accepts.
    private static void grant() throws Exception {
        // The helper is built only to read its fitnessOptions, so the signed-in account holds
        // exactly the scopes the plugin asks for.
        LanlatiaHealth health = new LanlatiaHealth(RuntimeEnvironment.getApplication(), null);
        WebApp.signIn(new GoogleSignInOptions.Builder().addExtension(health.fitnessOptions).build());
    }

    @After
    public void forget() {
        zbn.zbc(RuntimeEnvironment.getApplication()).zbd();
        // Signing out of FirebaseAuth keeps a uid logged in by the steps test from reaching later
        // tests.
        FirebaseAuth.getInstance().signOut();
        System.clearProperty("lanlatia.fit.file");
        System.clearProperty("lanlatia.google.account");
        System.clearProperty("lanlatia.firestore.file");
    }

    private static String session(String activity, long start, long minutes) {
        // The app is "com.other", so these sessions count as written by another app, and the end
        // is start + minutes × 60 000 ms.
        return "{\"app\":\"com.other\",\"activity\":\"" + activity + "\",\"start\":" + start + ",\"end\":" + (start + minutes * MIN) + "},";
    }

    private static String point(String type, long start, String values) {
        // The type is prefixed with "com.google.", and each point spans exactly one minute.
        return "{\"type\":\"com.google." + type + "\",\"app\":\"com.other\",\"start\":" + start + ",\"end\":" + (start + MIN) + ",\"values\":{" + values + "}},";
    }

    /**
     * opt() gives null for a missing key, which is appended as the text "null", e.g. "walking 15
     * null google-fit".
     */
    private static String fields(JSONObject o, String... keys) {
        StringBuilder b = new StringBuilder();
        for (String key : keys) {
            b.append(o.opt(key)).append(' ');
        }
        return b.toString().trim();
    }

    /**
     * Reads back what the plugin wrote into the Fit file.
     */
    private JSONArray stored(String key) throws Exception {
        return new JSONObject(Files.readString(fit.toPath())).getJSONArray(key);
    }

    private static String logs(JSONObject reply) throws Exception {
        JSONArray logs = reply.getJSONObject("data").getJSONArray("workoutLogs");
        List<String> all = new ArrayList<>();
        for (int i = 0; i < logs.length(); i++) {
            // Each log is reduced to its key, minutes, calories and type, and the list is sorted
            // so the assertion does not depend on the order of the reply.
            all.add(fields(logs.getJSONObject(i), "activityKey", "minutesCompleted", "calories", "logType"));
        }
        Collections.sort(all);
        return all.toString();
    }

    private static String store(String activity, int calories, int minutes, long end) {
        // Minutes and endTime are sent as strings, while calories is a number.
        return "{\"activityKey\":\"" + activity + "\",\"calories\":" + calories + ",\"minutes\":\"" + minutes + "\",\"endTime\":\"" + end + "\"}";
    }

    @Test
    public void healthStoreSavesWorkouts() throws Exception {
        WebApp app = start("", "", true);
        // substring(1) drops store()'s opening brace so that name and note join the same object.
        // The session starts at end − 30 min = NOW − 90 min.
        assertTrue(app.call(M, "healthStore", "{\"name\":\"Run\",\"note\":\"easy\"," + store("running", 400, 30, NOW - 60 * MIN).substring(1)).getBoolean("success"));
        // An unknown activity is saved as crossfit.
        assertTrue(app.call(M, "healthStore", store("hulahoop", 300, 20, NOW)).getBoolean("success"));
        JSONArray sessions = stored("sessions"), points = stored("points");
        // The session records the plugin's package as its app.
        assertEquals("ixvelin.lanlatia.com running Run easy " + (NOW - 90 * MIN) + " " + (NOW - 60 * MIN),
                fields(sessions.getJSONObject(0), "app", "activity", "name", "description", "start", "end"));
        assertEquals("crossfit " + (NOW - 20 * MIN), fields(sessions.getJSONObject(1), "activity", "start"));
        // Each workout writes two points in order, active minutes then calories, so the second
        // workout's calories sit at index 3.
        assertEquals("com.google.active_minutes {\"duration\":30} com.google.calories.expended {\"calories\":400}",
                fields(points.getJSONObject(0), "type", "values") + " " + fields(points.getJSONObject(1), "type", "values"));
        assertEquals("{\"calories\":300}", fields(points.getJSONObject(3), "values"));
    }

    @Test
    public void healthStoreFloorsCaloriesAndClampsTheEnd() throws Exception {
        WebApp app = start("", "", true);
        // Under 12 calories a minute is saved as 0; an end in the future as now.
        app.call(M, "healthStore", store("yoga", 239, 20, NOW));
        app.call(M, "healthStore", store("yoga", 240, 20, NOW + 1440 * MIN));
        JSONArray points = stored("points");
        // 239 / 20 = 11.95 calories a minute, under 12, so 0 is saved; 240 / 20 = 12 exactly, so
        // it is kept.
        assertEquals("{\"calories\":0} {\"calories\":240}", fields(points.getJSONObject(1), "values") + " " + fields(points.getJSONObject(3), "values"));
        JSONObject late = stored("sessions").getJSONObject(1);
        long end = late.getLong("end");
        // An end one day ahead is pulled back to the moment of the call, which lies between NOW
        // and the time of this check.
        assertTrue(end >= NOW && end <= System.currentTimeMillis());
        // The start moves with the clamped end, so the 20-minute length is kept.
        assertEquals(end - 20 * MIN, late.getLong("start"));
    }

    @Test
    public void healthReadReadsWorkoutsWithTheirCalories() throws Exception {
        WebApp app = start(session("running", NOW - 120 * MIN, 30) + session("biking", NOW - 60 * MIN, 45),
                point("calories.expended", NOW - 120 * MIN, "\"calories\":320") + point("calories.expended", NOW - 60 * MIN, "\"calories\":500.5"), true);
        // Each session takes the calories of the point that starts at its own start. Calories come
        // back as doubles (320 becomes 320.0), and every log is marked google-fit.
        assertEquals("[biking 45 500.5 google-fit, running 30 320.0 google-fit]", logs(app.call(M, "healthRead", "{}")));
    }

    @Test
    public void healthReadLeavesOutOwnIdleDrivingShortWalksAndTheFuture() throws Exception {
        WebApp app = start(session("still", NOW - 300 * MIN, 60) + session("in_vehicle", NOW - 240 * MIN, 30)
                + session("walking", NOW - 200 * MIN, 14) + session("walking", NOW - 180 * MIN, 15)
                + session("yoga", NOW - 150 * MIN, 20) + session("running", NOW + 60 * MIN, 30)
                // 14 min 20 s, across 15 minute marks
                + session("walking", NOW - 100 * MIN + 50_000, 15).replace(":" + (NOW - 85 * MIN + 50_000) + "}", ":" + (NOW - 85 * MIN + 10_000) + "}"),
                point("calories.expended", NOW - 149 * MIN, "\"calories\":99"), true);
        // This rowing session is saved by the plugin itself, so it carries the plugin's package
        // and is left out below.
        app.call(M, "healthStore", store("rowing", 400, 30, NOW - 10 * MIN));
        // Out: the app's own rowing, still, in_vehicle, the two walks under 15 minutes, and the run after now.
        // Calories starting a minute after the yoga are not its calories.
        assertEquals("[walking 15 null google-fit, yoga 20 null google-fit]",
                logs(app.call(M, "healthRead", "{\"endTime\":\"" + (NOW + 120 * MIN) + "\"}")));
    }

    @Test
    public void isHealthAvailableSaysNoWithoutGooglePlayServices() throws Exception {
        WebApp app = start("", "", false);
        // The app was started without the Fit grant.
        assertFalse(app.call(M, "isHealthAvailable", "{}").getJSONObject("data").getBoolean("available"));
    }

    private static boolean success(WebApp app, String id) throws Exception {
        // Reads data.success from the reply to a posted call.
        return app.reply(id).getJSONObject("data").getBoolean("success");
    }

    @Test
    public void healthPermissionsAskForActivityRecognitionThenGoogleFit() throws Exception {
        WebApp app = start("", "", false);
        // Activity recognition denied.
        String id = app.post(M, "requestReadWorkoutPermissions", "{}");
        // The first screen is activity recognition; denying it ends the request with failure.
        app.answerScreen(false);
        assertFalse(success(app, id));
        // Allowed, then Google's grant screen: cancelled, then accepted.
        id = app.post(M, "requestWriteWorkoutPermissions", "{}");
        // Activity recognition is allowed here and stays allowed, so later requests show only the
        // Google grant screen.
        app.answerScreen(true);
        app.answerScreen(false);
        assertFalse(success(app, id));
        id = app.post(M, "requestAllPermissions", "{}");
        // The single answer accepts the Google grant, since activity recognition is already
        // allowed.
        app.answerScreen(true);
        assertTrue(success(app, id));
        // With everything granted, the step request succeeds without any screen being answered.
        assertTrue(success(app, app.post(M, "requestReadStepDataPermissions", "{}")));
    }

    @Test
    public void disconnectHealthRevokesTheGrant() throws Exception {
        WebApp app = start(session("running", NOW - 60 * MIN, 30), "", true);
        assertEquals("[running 30 null google-fit]", logs(app.call(M, "healthRead", "{}")));
        assertTrue(app.call(M, "disconnectHealth", "{}").getJSONObject("data").getBoolean("success"));
        // After the grant is revoked, reading fails.
        assertFalse(app.call(M, "healthRead", "{}").getBoolean("success"));
    }

    private static String login(String uid) {
        // Builds a token whose middle segment is the base64url JSON of the uid, between fixed
        // first and last segments.
        return "{\"customToken\":\"e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(("{\"uid\":\"" + uid + "\"}").getBytes()) + ".x\"}";
    }

    // Firestore's stand-in reads its file once a sandbox, so this is the only test that syncs steps.
    @Test
    public void readStepCountMergesDailyAggregatesOfGoogleFitUsersOnly() throws Exception {
        LocalDate today = LocalDate.now();
        // day1 is midnight two days ago in the system zone, and day2 is 24 hours later.
        long day1 = today.minusDays(2).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli(), day2 = day1 + 1440 * MIN;
        File db = tmp.newFile();
        // u1 counts steps with google-fit and u2 with apple-health; only google-fit users get step
        // logs.
        Files.writeString(db.toPath(), "{\"users/u1\":{\"account\":{\"stepSource\":\"google-fit\"}},\"users/u2\":{\"account\":{\"stepSource\":\"apple-health\"}}}");
        // Day 1: 1000 + 500 = 1500 steps and 1234.9 m; day 2: 3000 steps and 25 active minutes;
        // the 99 steps lie an hour in the future.
        String points = point("step_count.delta", day1 + 480 * MIN, "\"steps\":1000") + point("step_count.delta", day1 + 720 * MIN, "\"steps\":500")
                + point("distance.delta", day1 + 540 * MIN, "\"distance\":1234.9") + point("step_count.delta", day2 + 600 * MIN, "\"steps\":3000")
                + point("active_minutes", day2 + 600 * MIN, "\"duration\":25") + point("step_count.delta", NOW + 60 * MIN, "\"steps\":99");
        WebApp app = start("", points, true);
        // Set after start but before the first step sync, so the file holds the two users when the
        // plugin reads it.
        System.setProperty("lanlatia.firestore.file", db.getPath());
        app.call(M, "logInToFirebaseWithCustomToken", login("u1"));
        // The end is clamped to now, so the steps to come are not read.
        assertTrue(app.call(M, "readStepCount", "{\"startTime\":\"" + day1 + "\",\"endTime\":\"" + (NOW + 2880 * MIN) + "\"}").getBoolean("success"));
        // Steps are written in the background after the call returns, so the test waits before
        // reading the file.
        app.sleep(1500);
        // Each log is named by its local date under the user's stepLogs.
        String log1 = "users/u1/stepLogs/" + today.minusDays(2), log2 = "users/u1/stepLogs/" + today.minusDays(1);
        JSONObject docs = new JSONObject(Files.readString(db.toPath()));
        TreeSet<String> paths = new TreeSet<>();
        docs.keys().forEachRemaining(paths::add);
        // Exactly two logs for u1, one per day that has steps, and none for u2.
        assertEquals("[users/u1, " + log1 + ", " + log2 + ", users/u2]", paths.toString());
        // The distance is cut from 1234.9 to 1234; day 1 has no active-minute point, so
        // activityMinutes is absent.
        assertEquals("1500 1234 null google-fit " + day1, fields(docs.getJSONObject(log1), "stepCount", "distanceMeters", "activityMinutes", "source", "startTimestampMillis"));
        assertEquals("3000 25", fields(docs.getJSONObject(log2), "stepCount", "activityMinutes"));
        // The newest step log sets where a sync without a start begins: the first day is not read again.
        fit("", points + point("step_count.delta", day1 + 780 * MIN, "\"steps\":700") + point("step_count.delta", day2 + 660 * MIN, "\"steps\":700"));
        app.call(M, "readStepCount", "{}");
        app.sleep(1500);
        docs = new JSONObject(Files.readString(db.toPath()));
        // Day 1 keeps 1500, so it was not read again. Day 2 becomes 3000 + 700 = 3700 by a fresh
        // total that replaces the old one rather than adding to it.
        assertEquals("1500 3700", docs.getJSONObject(log1).get("stepCount") + " " + docs.getJSONObject(log2).get("stepCount"));
        // A user who counts steps elsewhere gets nothing.
        app.call(M, "logInToFirebaseWithCustomToken", login("u2"));
        app.call(M, "readStepCount", "{\"startTime\":\"" + day1 + "\"}");
        app.sleep(1500);
        // Even with an explicit start, u2's step source means no logs are written.
        assertFalse(Files.readString(db.toPath()).contains("users/u2/stepLogs"));
    }
}
