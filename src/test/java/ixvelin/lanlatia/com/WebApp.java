package ixvelin.lanlatia.com;

import static org.robolectric.Shadows.shadowOf;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.getcapacitor.MessageHandler;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.lanlatia.stubs.credentials.StandInCredentialProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;

/**
 * Plays the web app's part: starts MainActivity under Robolectric, posts the message that the web
 * view's JS posts to the bridge's "androidBridge" interface, and reads the replies the bridge sends
 * back as window.Capacitor.fromNative(...). Tests need @Config(shadows = WebApp.RecordingWebView.class).
 * It also plays the screens that the app opens for a result and that belong to the phone and the sign-in
 * services, not to the app (a plain stand-in for them): Android's permission dialog, Google's sign-in and grant
 * screen, Facebook's login screen.
 */
public class WebApp {
    private static final String REPLY = "window.Capacitor.fromNative(";
    private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    private static final String FACEBOOK = "com.facebook.LoginFragment:";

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

    /**
     * The intent of the next screen the app opened for a result, or null. Waits for the plugin thread to finish
     * its call first: Activity.requestPermissions marks a request open after it opens the dialog, so an answer
     * given sooner would leave it marked open.
     */
    public Intent started() {
        AtomicBoolean called = new AtomicBoolean();
        activity.getBridge().execute(() -> called.set(true));
        while (!called.get()) {
            sleep(10);
        }
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        return screen == null ? null : screen.intent;
    }

    /**
     * Answers the next screen the app opened for a result as its user: accept grants the permissions asked,
     * signs in the Google account that lanlatia.google.account names (none named: cancelled) or logs in to
     * Facebook; else the user denies or cancels. False when no screen is open.
     */
    public boolean answerScreen(boolean accept) throws JSONException {
        Intent screen = started();
        if (screen == null) {
            return false;
        }
        String[] asked = screen.getStringArrayExtra(NAMES);
        Bundle facebook = screen.getBundleExtra(FACEBOOK + "Request");
        if (asked != null) {
            if (accept) {
                shadowOf(activity.getApplication()).grantPermissions(asked);
            }
            int[] results = new int[asked.length];
            Arrays.fill(results, accept ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            shadowOf(activity).receiveResult(screen, accept ? RESULT_OK : RESULT_CANCELED, new Intent().putExtra(NAMES, asked).putExtra(RESULTS, results));
        } else if (facebook != null) {
            LoginClient.Request request = facebook.getParcelable("request");
            UUID user = UUID.randomUUID();
            facebookResult(screen, accept ? LoginClient.Result.createTokenResult(request, new AccessToken(user.toString(), FacebookSdk.getApplicationId(),
                    Long.toString(user.getLeastSignificantBits() & Long.MAX_VALUE), request.getPermissions(), null, null, null, null, null, null))
                    : LoginClient.Result.createCancelResult(request, "closed"));
        } else {
            SignInConfiguration config = screen.getBundleExtra("config").getParcelable("config");
            GoogleSignInAccount account = accept ? signIn(config.zba()) : null;
            shadowOf(activity).receiveResult(screen, account == null ? RESULT_CANCELED : RESULT_OK,
                    account == null ? null : new Intent().putExtra("googleSignInAccount", account));
        }
        return true;
    }

    /** Answers as Facebook's LoginFragment does: RESULT_CANCELED for a cancel, else RESULT_OK. */
    public void facebookResult(Intent screen, LoginClient.Result result) {
        int resultCode = result.code == LoginClient.Result.Code.CANCEL ? RESULT_CANCELED : RESULT_OK;
        shadowOf(activity).receiveResult(screen, resultCode, new Intent().putExtra(FACEBOOK + "Result", result));
    }

    /**
     * What Google's screen does when its user accepts: signs in the account that lanlatia.google.account names
     * with the scopes asked (an ID token and a server auth code when asked for), keeps it where
     * play-services-auth keeps its signed-in account, and returns it; null when no account is named.
     */
    public static GoogleSignInAccount signIn(GoogleSignInOptions asked) throws JSONException {
        String email = System.getProperty("lanlatia.google.account", "");
        if (email.isEmpty()) {
            return null;
        }
        String id = StandInCredentialProvider.accountId(email);
        JSONArray scopes = new JSONArray();
        asked.getScopes().forEach(scope -> scopes.put(scope.getScopeUri()));
        GoogleSignInAccount account = GoogleSignInAccount.zab(new JSONObject().put("id", id).put("email", email)
                .put("tokenId", asked.isIdTokenRequested() ? StandInCredentialProvider.idToken(email, asked.getServerClientId(), null) : null)
                .put("serverAuthCode", asked.isServerAuthCodeRequested() ? "4/" + UUID.randomUUID() : null)
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("obfuscatedIdentifier", id).put("grantedScopes", scopes).toString());
        zbn.zbc(RuntimeEnvironment.getApplication()).zbe(asked, account);
        return account;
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
