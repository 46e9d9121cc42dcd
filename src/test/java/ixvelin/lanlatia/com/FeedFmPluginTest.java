/*
 * Runs the FeedFm plugin under Robolectric through the WebApp bridge harness, with stations read
 * from a temporary JSON file named by a system property. call makes one request and returns its
 * reply, while post registers a kept-alive listener and returns its callback id. events and await
 * read the replies recorded under that id. The tests check state, ratings, volume and crossfade on
 * the plugin's private player through reflection, along with the order and shape of the events
 * sent to JS.
 */
package ixvelin.lanlatia.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebApp.RecordingWebView.class)
public class FeedFmPluginTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private WebApp app;

    /**
     * One play in JSON: audio file "a" plus id, 180 seconds long, titled "Song " plus id.
     */
    private static String play(String id) {
        return "{\"id\": \"" + id + "\", \"audio_file\": {\"id\": \"a" + id + "\", \"duration_in_seconds\": 180,"
                + " \"track\": {\"id\": \"t\", \"title\": \"Song " + id + "\"}, \"release\": {\"id\": \"r\", \"title\": \"R\"},"
                + " \"artist\": {\"id\": \"x\", \"name\": \"Ana\"}}}";
    }

    private void start() throws Exception {
        File file = tmp.newFile("stations.json");
        // Station 1, Focus, holds p1 and p2 and has options, while station 2, Calm, holds only p3.
        Files.writeString(file.toPath(), "[{\"id\": 1, \"name\": \"Focus\", \"options\": {\"s_details\": \"deep\"}, \"plays\": ["
                + play("p1") + ", " + play("p2") + "]}, {\"id\": 2, \"name\": \"Calm\", \"plays\": [" + play("p3") + "]}]");
        // Set before WebApp.start, because without it the plugin has no player, as
        // callsWithoutAPlayerAreRejected shows.
        System.setProperty("lanlatia.feedfm.stations", file.getPath());
        app = WebApp.start();
    }

    private JSONObject call(String method, String options) throws Exception {
        return app.call("FeedFm", method, options);
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only fields declared on the object's own class, not inherited
        // ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private Object player() throws Exception {
        return field(app.activity.getBridge().getPlugin("FeedFm").getInstance(), "mFeedPlayer");
    }

    /** The data of every reply to the kept-alive call so far. */
    private List<JSONObject> events(String id) throws Exception {
        List<JSONObject> data = new ArrayList<>();
        for (JSONObject r : app.all()) {
            if (id.equals(r.optString("callbackId"))) {
                data.add(r.getJSONObject("data"));
            }
        }
        return data;
    }

    private void await(String id, String json) throws Exception {
        // A substring match on the reply data that waits up to 5000 ms, with the awaited text as
        // the failure message.
        assertTrue(json, app.await(r -> id.equals(r.optString("callbackId"))
                && r.optJSONObject("data").toString().contains(json), 5000) != null);
    }

    private String state() throws Exception {
        return call("getCurrentState", null).getJSONObject("data").getString("state");
    }

    @Test
    public void radioThroughTheBridge() throws Exception {
        start();
        // Listeners are registered before play so that no early event is missed.
        String all = app.post("FeedFm", "on", "{\"event\": \"all\"}");
        String started = app.post("FeedFm", "on", "{\"event\": \"play-started\"}");
        String changed = app.post("FeedFm", "on", "{\"event\": \"station-changed\"}");
        JSONArray stations = call("on", "{\"event\": \"stations\"}").getJSONObject("data").getJSONArray("event");
        assertEquals(2, stations.length());
        assertEquals("Calm", stations.getJSONObject(1).getString("name"));
        assertEquals("deep", stations.getJSONObject(0).getJSONObject("options").getString("s_details"));

        assertTrue(call("newPlayer", "{\"extraOptions\": {\"secondsOfCrossfade\": 3}}").getBoolean("success"));
        assertEquals(3f, field(player(), "secondsOfCrossfade"));
        assertEquals("idle", state());
        call("play", null);
        await(started, "\"title\":\"Song p1\"");
        assertEquals("play-active", state());
        call("pause", null);
        assertEquals("play-paused", state());
        call("like", null);
        // like stores true for the current play, and unlike removes the entry instead of storing
        // false.
        assertEquals(Map.of("p1", true), field(player(), "ratings"));
        call("unlike", null);
        assertEquals(Map.of(), field(player(), "ratings"));
        call("play", null);
        call("skip", null);
        await(started, "\"id\":\"p2\"");
        call("dislike", null);
        assertEquals(Map.of("p2", false), field(player(), "ratings"));
        call("setStationId", "{\"stationId\": 2}");
        // Changing station emits station-changed, followed by the first play of station 2.
        await(changed, "{\"stationId\":2}");
        await(started, "\"id\":\"p3\"");
        call("stop", null);
        assertEquals("idle", state());
        for (String method : new String[] {"initializeAudio", "tune", "disableSongStartNoficiations"}) {
            assertTrue(call(method, null).getBoolean("success"));
        }

        // State changes reach JS under the web names; "all" gets only the event name, never the data.
        app.sleep(100);
        List<String> names = new ArrayList<>();
        for (JSONObject e : events(all)) {
            assertEquals(1, e.length());
            names.add(e.getString("event"));
        }
        assertEquals(List.of("stations", "play-started", "play-active", "play-paused", "play-active", "play-completed",
                "play-started", "skip-failed", "station-changed", "play-started", "idle"), names);
        assertEquals("p1", events(started).get(0).getString("id"));
    }

    @Test
    public void volumeIsAPercentage() throws Exception {
        start();
        call("setVolume", "{\"volume\": 75}");
        // 75 percent becomes 0.75f, and with no volume given it falls back to 1f.
        assertEquals(0.75f, field(player(), "volume"));
        call("setVolume", null);
        assertEquals(1f, field(player(), "volume"));
    }

    @Test
    public void unknownStationsAndMissingCrossfadeAreRejected() throws Exception {
        start();
        // Before the stations list has been requested, even an existing id fails. After it, an
        // unknown id gets a different message.
        assertEquals("failed to set station", call("setStationId", "{\"stationId\": 1}").getJSONObject("error").getString("message"));
        call("on", "{\"event\": \"stations\"}");
        assertEquals("no station available", call("setStationId", "{\"stationId\": 9}").getJSONObject("error").getString("message"));
        assertEquals("idle", state());
        assertEquals("error!", call("newPlayer", null).getJSONObject("error").getString("message"));
        call("newPlayer", "{\"extraOptions\": {}}");
        app.sleep(100);
        // Six replies come from two setStationId, one stations, one getCurrentState and two
        // newPlayer calls, so nothing else was sent.
        assertEquals(6, app.all().size());
    }

    @Test
    public void callsWithoutAPlayerAreRejected() throws Exception {
        // Cleared because the property stays set across tests in the same JVM.
        System.clearProperty("lanlatia.feedfm.stations");
        app = WebApp.start();
        for (String method : new String[] {"play", "skip", "getCurrentState"}) {
            assertEquals("no FM player available on Android", call(method, null).getJSONObject("error").getString("message"));
        }
    }

    @Test
    public void restartKeepsOnePlayerAndOneSetOfListeners() throws Exception {
        start();
        String all = app.post("FeedFm", "on", "{\"event\": \"all\"}");
        call("play", null);
        await(all, "play-active");
        // The replies so far are counted, so only those after the restart are compared.
        int before = events(all).size();
        // Runs the activity through a full restart while the radio plays.
        app.controller.pause().stop().restart().start().resume();
        call("pause", null);
        // The wait gives any duplicate event time to arrive. Exactly one play-paused after the
        // restart shows that one player and one set of listeners remain.
        app.sleep(200);
        List<JSONObject> after = events(all);
        assertEquals(List.of(new JSONObject().put("event", "play-paused").toString()),
                after.subList(before, after.size()).stream().map(JSONObject::toString).toList());
    }
}
