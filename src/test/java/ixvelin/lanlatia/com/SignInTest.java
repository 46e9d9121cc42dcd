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
import com.facebook.FacebookSdk;
import com.facebook.login.LoginClient;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.List;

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
        assertEquals(36, first.getString("adid").length());
        assertEquals(first.getString("adid"), first.getString("android_id"));
        assertFalse(first.getBoolean("isLimitAdTrackingEnabled"));
        JSONObject again = app.call("LanlatiaMobile", "getAdvertisingId", "{}").getJSONObject("data");
        assertEquals(first.getString("adid"), again.getString("adid"));
    }

    @Test
    public void loginWithGoogleAnswersGooglesSignInScreen() throws Exception {
        WebApp app = WebApp.start();
        // The account as Google's sign-in activity returns it (zab: play-services-auth's own JSON restore).
        Intent account = new Intent().putExtra("googleSignInAccount", GoogleSignInAccount.zab(
                "{\"id\": \"1\", \"tokenId\": \"id-token\", \"serverAuthCode\": \"auth-code\", \"expirationTime\": \"9999999999\","
                        + " \"grantedScopes\": [\"email\"], \"obfuscatedIdentifier\": \"x\"}"));
        JSONObject ok = googleLogin(app, Activity.RESULT_OK, account);
        assertEquals("id-token", ok.getJSONObject("data").getString("idToken"));
        assertEquals("auth-code", ok.getJSONObject("data").getString("accessToken"));

        assertEquals("Activity canceled", googleLogin(app, Activity.RESULT_CANCELED, null).getJSONObject("error").getString("message"));
        // A screen that answers without an account.
        assertEquals("Google sign in failed", googleLogin(app, Activity.RESULT_OK, new Intent()).getJSONObject("error").getString("message"));
    }

    private JSONObject googleLogin(WebApp app, int resultCode, Intent data) throws Exception {
        String id = app.post("LanlatiaMobile", "loginWithGoogle", "{}");
        shadowOf(app.activity).receiveResult(started(app), resultCode, data);
        return app.reply(id);
    }

    @Test
    public void loginWithFacebookAnswersFacebooksLoginScreen() throws Exception {
        WebApp app = WebApp.start();
        AccessToken token = new AccessToken("fb-token", FacebookSdk.getApplicationId(), "42",
                List.of("email", "public_profile"), null, null, null, null, null, null);
        String id = app.post("LanlatiaMobile", "loginWithFacebook", "{}");
        Intent started = started(app);
        assertEquals("Already logging in!", app.call("LanlatiaMobile", "loginWithFacebook", "{}").getJSONObject("error").getString("message"));
        LoginClient.Request request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        facebookResult(app, started, LoginClient.Result.createTokenResult(request, token));
        assertEquals("fb-token", app.reply(id).getJSONObject("data").getString("token"));

        id = app.post("LanlatiaMobile", "loginWithFacebook", "{}");
        facebookResult(app, started(app), LoginClient.Result.createCancelResult(request, "closed"));
        // JSObject.put drops a null value: the web app reads accessToken as undefined.
        JSONObject cancel = app.reply(id);
        assertTrue(cancel.getBoolean("success") && cancel.getJSONObject("data").isNull("accessToken"));

        id = app.post("LanlatiaMobile", "loginWithFacebook", "{}");
        facebookResult(app, started(app), LoginClient.Result.createErrorResult(request, "denied", null));
        assertTrue(app.reply(id).getJSONObject("error").getString("message").contains("denied"));
    }

    /** The intent of the sign-in screen the app started, once the plugin's thread has started it. */
    private Intent started(WebApp app) {
        for (int i = 0; i < 500 && shadowOf(app.activity).peekNextStartedActivityForResult() == null; i++) {
            app.sleep(10);
        }
        return shadowOf(app.activity).getNextStartedActivityForResult().intent;
    }

    /** Answers as Facebook's LoginFragment does: RESULT_CANCELED for a cancel, else RESULT_OK. */
    private void facebookResult(WebApp app, Intent started, LoginClient.Result result) {
        int resultCode = result.code == LoginClient.Result.Code.CANCEL ? Activity.RESULT_CANCELED : Activity.RESULT_OK;
        shadowOf(app.activity).receiveResult(started, resultCode, new Intent().putExtra("com.facebook.LoginFragment:Result", result));
    }

    @Test
    public void googleSignInLanlatiaSignsInTheDevicesAccount() throws Exception {
        WebApp app = WebApp.start();
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
        MessageHandler handler = (MessageHandler) shadowOf(app.activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        GoogleSignInLanlatia google = new GoogleSignInLanlatia(app.activity);

        System.setProperty("lanlatia.google.account", "ann@example.com");
        google.signIn(new PluginCall(handler, "Google", "g1", "signIn", new JSObject()));
        String idToken = app.reply("g1").getJSONObject("data").getString("idToken");
        JSONObject claims = new JSONObject(new String(Base64.decode(idToken.split("\\.")[1], Base64.URL_SAFE)));
        assertEquals("ann@example.com", claims.getString("email"));
        assertEquals(app.activity.getString(R.string.default_web_client_id), claims.getString("aud"));
        assertEquals(43, claims.getString("nonce").length());

        google.signOut();
        System.clearProperty("lanlatia.google.account");
        google.signIn(new PluginCall(handler, "Google", "g2", "signIn", new JSObject()));
        assertFalse(app.reply("g2").getBoolean("success"));
    }
}
