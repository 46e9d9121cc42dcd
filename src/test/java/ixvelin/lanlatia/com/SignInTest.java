/*
 * Drives LanlatiaMobile's getAdvertisingId, loginWithGoogle and loginWithFacebook through WebApp,
 * answering each sign-in screen as its user would, and also calls GoogleSignInLanlatia directly.
 * The Google account to sign in is named by the process-wide system property
 * lanlatia.google.account, which WebApp.signIn reads. The tests clear it once they are done, so a
 * later test sees no account.
 */
package ixvelin.lanlatia.com;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.facebook.AccessToken;
import com.facebook.login.LoginClient;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WebApp.RecordingWebView.class)
public class SignInTest {

    @Test
    public void getAdvertisingIdIsKeptPerInstall() throws Exception {
        WebApp app = WebApp.start();
        JSONObject first = app.call("LanlatiaMobile", "getAdvertisingId", "{}").getJSONObject("data");
        // 36 characters is the length of a UUID's string form, which the AdvertisingIdClient stub
        // makes on first use.
        assertEquals(36, first.getString("adid").length());
        assertEquals(first.getString("adid"), first.getString("android_id"));
        assertFalse(first.getBoolean("isLimitAdTrackingEnabled"));
        // The stub keeps the id in SharedPreferences, so a second call within the same install
        // must return the same value.
        JSONObject again = app.call("LanlatiaMobile", "getAdvertisingId", "{}").getJSONObject("data");
        assertEquals(first.getString("adid"), again.getString("adid"));
    }

    @Test
    public void loginWithGoogleAnswersGooglesSignInScreen() throws Exception {
        WebApp app = WebApp.start();
        // This is set before posting, so that accepting the screen finds an account; otherwise
        // WebApp.signIn returns null and the screen is cancelled.
        System.setProperty("lanlatia.google.account", "ann@example.com");
        JSONObject ok = googleLogin(app, true);
        // The server auth code is returned as accessToken.
        assertEquals("ann@example.com", claims(ok.getJSONObject("data").getString("idToken")).getString("email"));
        // WebApp.signIn creates a fresh server auth code and stores the account where
        // play-services-auth keeps it, so the last signed-in account must carry the very code the
        // plugin returned.
        assertEquals(GoogleSignIn.getLastSignedInAccount(app.activity).getServerAuthCode(), ok.getJSONObject("data").getString("accessToken"));

        // Refusing the screen makes WebApp answer RESULT_CANCELED with no data, which the plugin
        // reports as this message.
        assertEquals("Activity canceled", googleLogin(app, false).getJSONObject("error").getString("message"));
        System.clearProperty("lanlatia.google.account");
        // A screen that answers without an account.
        String id = app.post("LanlatiaMobile", "loginWithGoogle", "{}");
        // This answers RESULT_OK with an empty intent that lacks the googleSignInAccount extra, so
        // the plugin gets no account even though the result code is OK.
        shadowOf(app.activity).receiveResult(app.started(), Activity.RESULT_OK, new Intent());
        assertEquals("Google sign in failed", app.reply(id).getJSONObject("error").getString("message"));
    }

    /**
     * Posts the call, answers the screen it opens, then waits up to ten seconds for the reply with
     * that callback id.
     */
    private JSONObject googleLogin(WebApp app, boolean accept) throws Exception {
        String id = app.post("LanlatiaMobile", "loginWithGoogle", "{}");
        app.answerScreen(accept);
        return app.reply(id);
    }

    private static JSONObject claims(String idToken) throws Exception {
        // The ID token is a JWT: its claims are the second dot-separated part, base64url-encoded
        // JSON. Only that part is decoded; the signature is not checked.
        return new JSONObject(new String(Base64.decode(idToken.split("\\.")[1], Base64.URL_SAFE)));
    }

    @Test
    public void loginWithFacebookAnswersFacebooksLoginScreen() throws Exception {
        WebApp app = WebApp.start();
        String id = app.post("LanlatiaMobile", "loginWithFacebook", "{}");
        // A second login posted while the first screen is still open is rejected at once, before
        // that screen is answered.
        assertEquals("Already logging in!", app.call("LanlatiaMobile", "loginWithFacebook", "{}").getJSONObject("error").getString("message"));
        app.answerScreen(true);
        // Accepting builds a token from a random UUID, and the Facebook SDK then makes it the
        // current AccessToken, so both values must match.
        assertEquals(AccessToken.getCurrentAccessToken().getToken(), app.reply(id).getJSONObject("data").getString("token"));

        id = app.post("LanlatiaMobile", "loginWithFacebook", "{}");
        app.answerScreen(false);
        // JSObject.put drops a null value: the web app reads accessToken as undefined.
        JSONObject cancel = app.reply(id);
        // A cancelled login still counts as success; only the access token is absent.
        assertTrue(cancel.getBoolean("success") && cancel.getJSONObject("data").isNull("accessToken"));

        id = app.post("LanlatiaMobile", "loginWithFacebook", "{}");
        Intent started = app.started();
        // The error result must be built from the same request that the login screen was started
        // with.
        LoginClient.Request request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // facebookResult answers RESULT_OK for anything but a cancel, so the error travels only
        // inside the result extra.
        app.facebookResult(started, LoginClient.Result.createErrorResult(request, "denied", null));
        assertTrue(app.reply(id).getJSONObject("error").getString("message").contains("denied"));
    }

    @Test
    public void googleSignInLanlatiaSignsInTheDevicesAccount() throws Exception {
        WebApp app = WebApp.start();
        // The shadowed device reports the credential service as unavailable before
        // GoogleSignInLanlatia runs.
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        // PluginCall objects made on this handler reply through the same recorded scripts, so
        // app.reply can find them by the ids "g1" and "g2".
        MessageHandler handler = (MessageHandler) shadowOf(app.activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        GoogleSignInLanlatia google = new GoogleSignInLanlatia(app.activity);

        System.setProperty("lanlatia.google.account", "ann@example.com");
        google.signIn(new PluginCall(handler, "Google", "g1", "signIn", new JSObject()));
        String idToken = app.reply("g1").getJSONObject("data").getString("idToken");
        JSONObject claims = claims(idToken);
        assertEquals("ann@example.com", claims.getString("email"));
        // The token's audience must be the app's default_web_client_id string resource.
        assertEquals(app.activity.getString(R.string.default_web_client_id), claims.getString("aud"));
        assertEquals(43, claims.getString("nonce").length());

        // After signing out, and with no account named, a new sign-in must fail.
        google.signOut();
        System.clearProperty("lanlatia.google.account");
        google.signIn(new PluginCall(handler, "Google", "g2", "signIn", new JSObject()));
        assertFalse(app.reply("g2").getBoolean("success"));
    }
}
