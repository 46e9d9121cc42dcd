/*
 * Checks, under Robolectric and through WebApp, that MainActivity's bridge registers the
 * LanlatiaMobile and FeedFm plugins. It also checks how LanlatiaMobile.findLocalFileFromUrl maps a
 * storage URL onto a file in the app's files directory, and what it answers when that file is
 * absent.
 */
package ixvelin.lanlatia.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebApp.RecordingWebView.class)
public class MainActivityTest {
    /**
     * A URL under this prefix is expected to map to the same relative path under getFilesDir():
     * BASE + "cues/go.mp3" gives filesDir/cues/go.mp3.
     */
    private static final String BASE = "https://storage.googleapis.com/lanlatia-assets/";

    @Test
    public void startsWithBothPluginsRegistered() throws Exception {
        WebApp app = WebApp.start();
        assertNotNull(app.activity.getBridge().getPlugin("LanlatiaMobile"));
        assertNotNull(app.activity.getBridge().getPlugin("FeedFm"));
    }

    @Test
    public void findLocalFileFromUrlRoundTrip() throws Exception {
        WebApp app = WebApp.start();
        File file = new File(app.activity.getFilesDir(), "cues/go.mp3");
        // Files.write does not create missing folders, so the cues folder must exist first.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1});

        JSONObject there = app.call("LanlatiaMobile", "findLocalFileFromUrl", "{\"url\": \"" + BASE + "cues/go.mp3\"}");
        assertTrue(there.getBoolean("success"));
        assertEquals("file://" + file.getPath(), there.getJSONObject("data").getString("localPath"));

        // With no file on disk, the reply still succeeds, echoes the URL as remoteUrl and carries
        // no localPath key at all.
        JSONObject missing = app.call("LanlatiaMobile", "findLocalFileFromUrl", "{\"url\": \"" + BASE + "cues/stop.mp3\"}");
        assertEquals(BASE + "cues/stop.mp3", missing.getJSONObject("data").getString("remoteUrl"));
        assertFalse(missing.getJSONObject("data").has("localPath"));

        // A file at the top of the bucket.
        Files.write(new File(app.activity.getFilesDir(), "go.mp3").toPath(), new byte[] {1});
        // A URL with no folder after the prefix must map straight into getFilesDir().
        JSONObject top = app.call("LanlatiaMobile", "findLocalFileFromUrl", "{\"url\": \"" + BASE + "go.mp3\"}");
        assertEquals("file://" + app.activity.getFilesDir() + "/go.mp3", top.getJSONObject("data").getString("localPath"));
    }
}
