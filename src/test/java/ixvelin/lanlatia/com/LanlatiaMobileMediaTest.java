package ixvelin.lanlatia.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.util.DataSource.toDataSource;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.view.WindowManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebApp.RecordingWebView.class)
public class LanlatiaMobileMediaTest {
    private static final String M = "LanlatiaMobile";
    /**
     * Cue URLs under BASE go only to the shadowed MediaPlayer, whose info provider records them;
     * nothing in these tests serves them.
     */
    private static final String BASE = "https://storage.googleapis.com/lanlatia-assets/";
    // Every data source set on a MediaPlayer, in order; each plays for one second.
    private final List<DataSource> played = new CopyOnWriteArrayList<>();

    @After
    public void defaultStorage() {
        System.clearProperty("lanlatia.remoteStorageUrl");
    }

    private WebApp start() {
        WebApp app = WebApp.start();
        // MediaInfo(1000, 0) gives each source a 1000 ms duration and no preparation delay, so
        // passing 5000 ms is enough for any list here to finish.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        return app;
    }

    private static void pass(long millis) {
        // idleFor advances the main looper's clock and runs every task due within that span,
        // including playback completions.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static JSONObject data(JSONObject reply) throws Exception {
        // The reply's text becomes the failure message, and data is null for a success without
        // data.
        assertTrue(reply.toString(), reply.getBoolean("success"));
        return reply.optJSONObject("data");
    }

    private static void playAudio(WebApp app, String options) throws Exception {
        data(app.call(M, "playAudio", options));
    }

    private static int focusGain(WebApp app) {
        AudioManager am = (AudioManager) app.activity.getSystemService(Context.AUDIO_SERVICE);
        // Reads the gain of the last audio focus request the plugin made, which tells ducked and
        // unducked cues apart.
        return shadowOf(am).getLastAudioFocusRequest().audioFocusRequest.getFocusGain();
    }

    /**
     * Writes size zero bytes under the files folder, creating parent folders, to act as a copy
     * that is already present.
     */
    private static File local(WebApp app, String path, int size) throws Exception {
        File file = new File(app.activity.getFilesDir(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    // Serves each file with its own path as content (none under missing/, late under slow/), on 127.0.0.1, and
    // points preload at it.
    private static String serve(MockWebServer server) throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Any path containing /missing/ gets a 404, so that file's download fails.
                if (request.getPath().contains("/missing/")) {
                    return new MockResponse().setResponseCode(404);
                }
                // The body is the request path itself, so each saved file can be checked against
                // "/lanlatia-assets/…"; paths under /slow/ arrive 500 ms late.
                return new MockResponse().setBody(request.getPath())
                        .setBodyDelay(request.getPath().contains("/slow/") ? 500 : 0, TimeUnit.MILLISECONDS);
            }
        });
        // Port 0 lets the server pick a free port, which is read back below.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        String base = "http://127.0.0.1:" + server.getPort() + "/lanlatia-assets/";
        System.setProperty("lanlatia.remoteStorageUrl", base);
        return base;
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (Exception e) {
            // A missing file yields null, so the assertEquals that follows fails instead of
            // throwing.
            return null;
        }
    }

    @Test
    public void keepScreenOnAndLetScreenSleep() throws Exception {
        WebApp app = start();
        // Options are null; the flag is set here and cleared by letScreenSleep.
        data(app.call(M, "keepScreenOn", null));
        int flags = app.activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        data(app.call(M, "letScreenSleep", null));
        flags = app.activity.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void cueAudioCalls() throws Exception {
        WebApp app = start();
        app.post(M, "playAudio", "{\"urls\": [\"" + BASE + "cues/a.mp3\", \"" + BASE + "cues/b.mp3\"]}");
        // Pausing right after the post leaves the first cue paused, so five seconds later b has
        // still not started.
        data(app.call(M, "pauseAudio", null));
        pass(5000);
        // Paused in the first item: the second never starts.
        assertEquals(List.of(toDataSource(BASE + "cues/a.mp3")), played);
        // The default cue focus is transient with ducking allowed.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, focusGain(app));

        data(app.call(M, "stopAudio", null));
        data(app.call(M, "duckAudioToggle", "{\"duck\": false}"));
        app.post(M, "playAudio", "{\"url\": \"" + BASE + "cues/c.mp3\"}");
        data(app.call(M, "stopAudio", null));
        // stopAudio emptied the list, so the new cue is its first item.
        assertEquals(toDataSource(BASE + "cues/c.mp3"), played.get(1));
        // After duckAudioToggle with duck false, the next cue asks for transient focus without
        // ducking.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, focusGain(app));
    }

    @Test
    public void playlistRules() throws Exception {
        WebApp app = start();
        // 4096 bytes meets the size at which the local copy is played; the 4095-byte file below
        // falls short by one byte.
        File big = local(app, "cues/big.mp3", 4096);
        local(app, "cues/small.mp3", 4095);
        // url before urls; a local copy of 4 KB or more is played, a smaller one is not.
        playAudio(app, "{\"url\": \"" + BASE + "cues/big.mp3\", \"urls\": [\"" + BASE + "cues/skip.mp3\"]}");
        // Queued while the first plays, then played in order.
        playAudio(app, "{\"urls\": [\"" + BASE + "cues/small.mp3\", \"" + BASE + "cues/none.mp3\"]}");
        pass(5000);
        // The big cue plays from its local path, the small one from its URL despite its local
        // copy, none.mp3 from its URL, and skip.mp3 never plays.
        assertEquals(List.of(toDataSource(big.getPath()), toDataSource(BASE + "cues/small.mp3"),
                toDataSource(BASE + "cues/none.mp3")), played);
        // The list has ended and was emptied: a new cue starts afresh.
        playAudio(app, "{\"url\": \"" + BASE + "cues/go.mp3\"}");
        // The fourth source recorded is the new cue.
        assertEquals(toDataSource(BASE + "cues/go.mp3"), played.get(3));
    }

    @Test
    public void aRestartKeepsTheCuePlayer() throws Exception {
        WebApp app = start();
        app.post(M, "playAudio", "{\"urls\": [\"" + BASE + "cues/a.mp3\", \"" + BASE + "cues/b.mp3\"]}");
        data(app.call(M, "duckAudioToggle", "{}")); // playAudio has run: the plugin's calls run in turn
        // The activity goes through a full stop and restart, yet pauseAudio still reaches the same
        // cue player, so b never starts.
        app.controller.pause().stop().restart().start().resume();
        data(app.call(M, "pauseAudio", null));
        pass(5000);
        assertEquals(List.of(toDataSource(BASE + "cues/a.mp3")), played);
    }

    @Test
    public void backgroundAudioCalls() throws Exception {
        WebApp app = start();
        String load = app.post(M, "loadAudioPlayer", "{\"url\": \"" + BASE + "music/song.mp3\"}");
        // The load call stays open: its first reply is the "prepared" event, marked with save
        // true.
        JSONObject prepared = app.await(r -> load.equals(r.optString("callbackId")), 5000);
        assertEquals("prepared", data(prepared).getString("event"));
        assertTrue(prepared.getBoolean("save"));

        data(app.call(M, "playBackgroundAudio", null));
        // The 1000 ms length is reported in seconds.
        assertEquals(1.0, data(app.call(M, "getCurrentAudioDuration", null)).getDouble("duration"), 0);
        pass(300);
        // 300 ms of looper time equals 0.3 s of position.
        assertEquals(0.3, data(app.call(M, "getAudioCurrentTime", null)).getDouble("currentTime"), 1e-6);
        // The position is given in seconds (0.6), but the reply reports it in milliseconds (600).
        assertEquals(600, data(app.call(M, "setCurrentAudioPosition", "{\"currentTime\": 0.6}")).getDouble("currentTime"), 1e-3);
        data(app.call(M, "pauseBackgroundAudio", null));
        pass(1000);
        // While paused, a further second of looper time does not move the position.
        assertEquals(0.6, data(app.call(M, "getAudioCurrentTime", null)).getDouble("currentTime"), 1e-6);

        assertEquals(0.25, data(app.call(M, "setAudioVolume", "{\"volume\": 0.25}")).getDouble("volume"), 0);
        assertEquals(0.25, data(app.call(M, "getAudioVolume", null)).getDouble("volume"), 0);

        data(app.call(M, "playBackgroundAudio", null));
        pass(1000);
        // Resumed at 0.6 s, the one-second track ends within another second, and "completed"
        // arrives on the load call's id.
        assertNotNull(app.await(r -> load.equals(r.optString("callbackId")) && r.toString().contains("completed"), 1000));
        data(app.call(M, "stopBackgroundAudio", null));
        // After stop, the position reads 0.
        assertEquals(0, data(app.call(M, "getAudioCurrentTime", null)).getDouble("currentTime"), 0);
    }

    @Test
    public void preloadCalls() throws Exception {
        MockWebServer server = new MockWebServer();
        String base = serve(server);
        WebApp app = start();
        for (String method : new String[] {"preloadAudio", "preloadVideo", "preloadImage"}) {
            String a = method + "/a.mp4", b = method + "/b.mp4";
            // The reply's data.paths is JSON text with escaped slashes, hence the replace before
            // matching.
            JSONObject reply = app.call(M, method, "{\"paths\": [\"" + base + a + "\", \"" + base + b + "\"]}");
            assertTrue(data(reply).getString("paths").replace("\\/", "/").contains(b));
            for (String path : new String[] {a, b}) {
                // Each file is saved under the files folder at its path after the base, e.g.
                // preloadAudio/a.mp4.
                assertEquals("/lanlatia-assets/" + path, read(new File(app.activity.getFilesDir(), path)));
            }
        }
        // Harmless mistakes: no paths, and a path that leaves the files folder.
        JSONObject none = app.call(M, "preloadAudio", "{}");
        // A missing paths key fails with its own message.
        assertEquals("Must provide files array to sync files", none.getJSONObject("error").getString("message"));
        JSONObject out = app.call(M, "preloadImage", "{\"paths\": [\"" + base + "../../../../out/x.png\"]}");
        // A path that climbs out with ../ fails the call.
        assertFalse(out.getBoolean("success"));
        // 3 methods × 2 files = 6 requests, so the ../ path never reached the server.
        assertEquals(6, server.getRequestCount());
        server.shutdown();
    }

    @Test
    public void preloadSettlesWhenEveryFileHasFinished() throws Exception {
        MockWebServer server = new MockWebServer();
        String base = serve(server);
        WebApp app = start();
        JSONObject both = app.call(M, "preloadAudio", "{\"paths\": [\"" + base + "slow/a.mp3\", \"" + base + "b.mp3\"]}");
        assertEquals(2, new JSONArray(data(both).getString("paths")).length());
        // The call returned only after the slow file was fully written.
        assertEquals("/lanlatia-assets/slow/a.mp3", read(new File(app.activity.getFilesDir(), "slow/a.mp3")));
        // A failed file fails the call, first or last.
        for (String paths : new String[] {"missing/c.mp3\", \"" + base + "d.mp3", "e.mp3\", \"" + base + "missing/f.mp3"}) {
            JSONObject failed = app.call(M, "preloadAudio", "{\"paths\": [\"" + base + paths + "\"]}");
            assertEquals("error preloading files", failed.getJSONObject("error").getString("message"));
        }
        // An empty array fails with the download error, not the missing-paths message.
        assertEquals("error preloading files", app.call(M, "preloadAudio", "{\"paths\": []}").getJSONObject("error").getString("message"));
        server.shutdown();
    }

    @Test
    public void aFileAlreadyPresentIsSkippedAndTheNextFetched() throws Exception {
        MockWebServer server = new MockWebServer();
        String base = serve(server);
        WebApp app = start();
        File a = local(app, "cues/a.mp3", 1);
        JSONObject reply = app.call(M, "preloadAudio",
                "{\"paths\": [\"" + base + "cues/a.mp3\", \"" + base + "cues/b.mp3\"]}");
        JSONArray paths = new JSONArray(data(reply).getString("paths"));
        File b = new File(app.activity.getFilesDir(), "cues/b.mp3");
        assertEquals("file://" + a.getPath(), paths.getString(0));
        assertEquals("file://" + b.getPath(), paths.getString(1));
        // Only b was requested.
        assertEquals(1, server.getRequestCount());
        assertEquals("/lanlatia-assets/cues/b.mp3", read(b));
        // The local copy keeps its 1 byte and is not overwritten.
        assertEquals(1, a.length());
        server.shutdown();
    }
}
