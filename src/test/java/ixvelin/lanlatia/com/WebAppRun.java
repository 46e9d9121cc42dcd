package ixvelin.lanlatia.com;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * The start command (README): MainActivity under Robolectric, then each line of the calls file
 * that -Dcalls names ("PluginId method {json options}", # for comments) posted as the web app
 * posts it. Every reply is printed as it arrives, kept-alive callbacks too. A call's reply is
 * awaited up to -Dwait milliseconds (5000); a kept-alive call goes on after its first reply.
 * With -Dlanlatia.screens=accept or cancel, the screens that the app opens for a result while a
 * call's reply is awaited are answered so (WebApp.answerScreen); unset, they stay open.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebApp.RecordingWebView.class)
public class WebAppRun {
    private int printed;

    @Test
    public void run() throws Exception {
        long wait = Long.getLong("wait", 5000);
        String screens = System.getProperty("lanlatia.screens");
        WebApp app = WebApp.start();
        System.out.println("started " + app.activity.getClass().getName());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 3);
            String id = app.post(parts[0], parts[1], parts.length > 2 ? parts[2] : "{}");
            System.out.println("#" + id + " -> " + line);
            long end = System.currentTimeMillis() + wait;
            while (System.currentTimeMillis() < end && !answered(app, id)) {
                if (screens != null) {
                    app.answerScreen(screens.equals("accept"));
                }
                app.sleep(20);
            }
        }
        app.sleep(wait);
        print(app.all());
    }

    /** Prints the new replies; true once the call has its last reply, or its first if kept alive. */
    private boolean answered(WebApp app, String id) throws Exception {
        List<JSONObject> replies = app.all();
        print(replies);
        for (JSONObject reply : replies) {
            if (id.equals(reply.optString("callbackId"))) {
                return true;
            }
        }
        return false;
    }

    private void print(List<JSONObject> replies) {
        for (; printed < replies.size(); printed++) {
            JSONObject r = replies.get(printed);
            System.out.println("#" + r.optString("callbackId") + " <- " + r.optString("pluginId") + "." + r.optString("methodName")
                    + (r.optBoolean("success") ? " ok " + r.opt("data") : " error " + r.opt("error"))
                    + (r.optBoolean("save") ? " (kept alive)" : ""));
        }
    }
}
