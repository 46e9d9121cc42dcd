package ixvelin.lanlatia.com;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

/**
 * Plays the web app's part: starts MainActivity under Robolectric, posts the message that the web
 * view's JS posts to the bridge's "androidBridge" interface, and reads the replies the bridge sends
 * back as window.Capacitor.fromNative(...). Tests need @Config(shadows = WebApp.RecordingWebView.class).
 */
public class WebApp {
    private static final String REPLY = "window.Capacitor.fromNative(";

    /** Keeps every script the bridge evaluates: ShadowWebView keeps only the last one. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> scripts = new CopyOnWriteArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final MessageHandler bridge;
    private final List<JSONObject> replies = new ArrayList<>();
    private int read;
    private int nextId;

    public static WebApp start() {
        RecordingWebView.scripts.clear();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // As on a phone: every media source plays (for a minute), and bindService reaches the app's
        // audio service (Robolectric by itself knows no source and binds no service).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioBackgroundService.class),
                Robolectric.setupService(AudioBackgroundService.class).onBind(null));
        return new WebApp(Robolectric.buildActivity(MainActivity.class).setup());
    }

    private WebApp(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        WebView webView = activity.getBridge().getWebView();
        this.bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
    }

    /** Posts a plugin call as the web app does; returns its callback id. */
    public String post(String pluginId, String methodName, String options) throws JSONException {
        String callbackId = String.valueOf(++nextId);
        bridge.postMessage(new JSONObject()
                .put("callbackId", callbackId)
                .put("pluginId", pluginId)
                .put("methodName", methodName)
                .put("options", new JSONObject(options == null ? "{}" : options))
                .toString());
        return callbackId;
    }

    /** Runs the main looper until a reply matches or the time is up; returns the match or null. */
    public JSONObject await(Predicate<JSONObject> match, long millis) throws JSONException {
        long end = System.currentTimeMillis() + millis;
        do {
            for (JSONObject reply : all()) {
                if (match.test(reply)) {
                    return reply;
                }
            }
            sleep(10);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** The first reply to a call, waiting up to ten seconds. */
    public JSONObject reply(String callbackId) throws JSONException {
        return await(r -> callbackId.equals(r.optString("callbackId")), 10_000);
    }

    /** Posts a call and returns its first reply. */
    public JSONObject call(String pluginId, String methodName, String options) throws JSONException {
        return reply(post(pluginId, methodName, options));
    }

    /** Every reply so far, in order, after running what is queued on the main looper. */
    public List<JSONObject> all() throws JSONException {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> scripts = RecordingWebView.scripts;
        for (; read < scripts.size(); read++) {
            String script = scripts.get(read);
            if (script.startsWith(REPLY)) {
                replies.add(new JSONObject(script.substring(REPLY.length(), script.length() - 1)));
            }
        }
        return new ArrayList<>(replies);
    }

    /** Lets background work run while the main looper keeps turning. */
    public void sleep(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
    }
}
