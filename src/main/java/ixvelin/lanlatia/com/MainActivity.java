package ixvelin.lanlatia.com;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.getcapacitor.BridgeActivity;
import com.lanlatia.feedfm.FeedFmPlugin;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // LanlatiaMobile.load() needs Facebook's SDK started.
        FacebookSdk.sdkInitialize(getApplicationContext());
        // Plugins are registered before the bridge is made in super.onCreate.
        registerPlugin(LanlatiaMobile.class);
        registerPlugin(FeedFmPlugin.class);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Facebook's login and the Google Fit OAuth grant report back through the activity.
        LanlatiaMobile.facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LanlatiaMobile.REQUEST_OAUTH) {
            LanlatiaMobile.callBackHealthPermissions(resultCode);
        }
    }
}
