/*
 * Bridges a web app to native Android features as a Capacitor plugin: Firebase sign-in, Remote
 * Config and Analytics, Google and Facebook login, Google Fit health and step data, screen wake
 * control, file downloads and audio playback. Long-running requests are kept as saved or
 * keep-alive calls and settled later from SDK, activity-result, permission or network callbacks.
 * handleOnStart builds the Google sign-in client, audio controller, health and step helpers, so
 * methods that use them depend on it having run. Background audio goes through a bound foreground
 * service held in static fields, and audio control methods only reach that service once binding
 * has finished. Folder sync through Firebase Storage shares per-directory trackers and
 * waiting-call lists with a progress callback, while preload downloads through OkHttp settle each
 * call when its last file finishes.
 */
package ixvelin.lanlatia.com;

import static android.content.ContentValues.TAG;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import androidx.activity.result.ActivityResult;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.fitness.Fitness;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.lanlatia.mobile.UrlParsed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONException;

import ixvelin.lanlatia.com.steps.StepCount;

@CapacitorPlugin(
        name = "LanlatiaMobile",
        permissions = {
                @Permission(strings = {"android.permission.ACTIVITY_RECOGNITION"}, alias = "fitness")
        }
)
public class LanlatiaMobile extends Plugin {
    private static final int PERMISSIONS_ACTIVITY_RECOGNITION = 0;
    // Every call resolved with success or fail receives one of these same two instances, so they
    // must never be changed after creation.
    private static final JSObject success = new JSObject().put("success", true);
    private static final JSObject fail = new JSObject().put("success", false);
    private FirebaseAuth mAuth;
    private FirebaseRemoteConfig mFirebaseRemoteConfig;
    private final OkHttpClient client = new OkHttpClient();
    // Set true only after fetchAndActivateRemoteConfig's activation step completes, and nothing in
    // this class sets it back; getRemoteConfigValueForKey rejects every request until then.
    private Boolean firebaseRemoteConfigValuesReady = false;
    // Keep-alive call registered by downloadSyncProgress; downloadComplete sends each progress
    // update to it, and a later registration replaces the earlier one.
    private PluginCall syncResultsHandler;
    // Per-directory counters keyed by the directory string given to syncFilesInBackground. Entries
    // are replaced when a directory starts a new sync but are never removed here, so progress
    // totals include directories that have already finished.
    private final HashMap<String, DownloadedFile> fileDownloadTracker = new HashMap<String, DownloadedFile>();
    // Holds the pending Google login; loginWithGoogleResult settles this field rather than the
    // call Capacitor hands it.
    private PluginCall savedCallGoogle;
    private GoogleSignInClient mGoogleSignInClient;
    private LanlatiaHealth health;
    private StepCount steps;
    private FirebaseAnalytics mFirebaseAnalytics;
    private LanlatiaAudio audioControl;
    public PluginCall audioCallback;
    // Self reference for anonymous classes; handed to the audio service through initMediaPlayer.
    LanlatiaMobile plugin = this;
    // Directory name to every call waiting on that directory's sync; the whole list is settled at
    // once and then removed.
    Map<String, List<PluginCall>> watchingCalls = new HashMap<>();
    List<String> appleSignInScopes = new ArrayList<String>() {
        {
            add("email");
            add("name");
        }
    };
    // Static, so they are shared by every plugin instance; serviceConnection sets both, and each
    // background audio method checks serviceBound before touching service.
    private static boolean serviceBound;
    public static AudioBackgroundService service = null;
    // Public and static so the static callBackHealthPermissions can settle it without a plugin
    // instance; oAuthPermissions stores it when it launches the OAuth screen.
    public static PluginCall savedWorkoutPermissionsCall;
    // Created in load and registered with LoginManager; Facebook login results reach the callbacks
    // in load only when they are passed through this manager.
    public static CallbackManager facebookCallbackManager;
    private PluginCall savedCallFacebook;
    // Request code given to GoogleSignIn.requestPermissions for the Google Fit OAuth screen.
    public static final int REQUEST_OAUTH = 111;

    // Starts the service in the foreground and then binds to it. Binding finishes asynchronously
    // in serviceConnection, so serviceBound stays false, and the audio methods reject, until
    // onServiceConnected runs.
    public void startBackgroundAudioService(){
        Intent intent = new Intent(getActivity(), AudioBackgroundService.class);
        ContextCompat.startForegroundService(getContext(), intent);
        // BIND_AUTO_CREATE makes the bind create the service itself if it is not running yet.
        getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

    }

    // Defines callbacks for service binding, passed to bindService()
    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder iservice) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            AudioBackgroundService.LocalBinder binder = (AudioBackgroundService.LocalBinder) iservice;
            // The cast works only because the service returns its in-process LocalBinder.
            service = binder.getService();
            service.initMediaPlayer(plugin);
            // Set after initMediaPlayer so that control methods never see a bound flag for a
            // player that has not been set up.
            serviceBound = true;

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing both makes every background audio method reject until the service is bound
            // again.
            service = null;
            serviceBound = false;

        }
    };

    // Runs once when the plugin loads. A single callback is registered with the LoginManager
    // singleton; each branch settles the call that loginWithFacebook stored with saveCall, then
    // clears it.
    @Override
    public void load() {
        super.load();

        facebookCallbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(facebookCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult oauthToken) {

                        Log.i(getLogTag(), "LoginManager.onSuccess");

                        JSObject ret = new JSObject();
                        // A login result that arrives with no saved call is logged and dropped.
                        PluginCall savedCall = getSavedCall();
                        if (savedCall == null) {
                            Log.e(getLogTag(), "LoginManager.onSuccess: no saved call found.");
                            return;
                        }

                        // Success resolves with a "token" key, while cancel resolves with
                        // "accessToken" set to null, so the web side must check both keys.
                        ret.put("token", oauthToken.getAccessToken().getToken());
                        savedCall.resolve(ret);
                        Log.d(getLogTag(), "LoginManager.onSuccess");
                        // Clearing the slot is what lets loginWithFacebook accept the next login.
                        saveCall(null);
                    }

                    @Override
                    public void onCancel() {
                        Log.d(getLogTag(), "LoginManager.onCancel");
                        PluginCall savedCall = getSavedCall();

                        if (savedCall == null) {
                            Log.e(getLogTag(), "LoginManager.onCancel: no plugin saved call found.");
                            return;
                        }

                        JSObject ret = new JSObject();
                        ret.put("accessToken", null);
                        // Cancel is resolved rather than rejected; only onError rejects.
                        savedCall.resolve(ret);
                        saveCall(null);
                    }

                    @Override
                    public void onError(FacebookException error) {
                        Log.e(getLogTag(), "LoginManager.onError", error);
                        PluginCall savedCall = getSavedCall();

                        if (savedCall == null) {
                            Log.e(getLogTag(), "LoginManager.onError: no plugin saved call found.");
                            return;
                        }

                        savedCall.reject(error.toString());
                        saveCall(null);
                    }
                });
    }

    // Runs on every activity start. The Google sign-in client, health and step helpers are rebuilt
    // each time, while the audio controller is made only once.
    @Override
    protected void handleOnStart() {
        super.handleOnStart();

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        // For GoogleSignIn
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken(getContext().getString(R.string.default_web_client_id))
                .requestServerAuthCode(getContext().getString(R.string.default_web_client_id))
                .build();
        // The options request an ID token and a server auth code for the same web client ID;
        // handleGoogleSignInResult returns both.
        mGoogleSignInClient = GoogleSignIn.getClient(getContext(), gso);

        // For audio player: made once, so a restart keeps the one that plays
        if (audioControl == null) {
            audioControl = new LanlatiaAudio(getContext());
            audioControl.initializeAudio();
        }

        health = new LanlatiaHealth(getContext(), getActivity());
        // Must come after health is built, because the step counter reuses health.fitnessOptions.
        steps = new StepCount(getContext(), getActivity(), health.fitnessOptions);
    }

    @PluginMethod
    public void healthStore(PluginCall call) {
        try {
            // Health code may settle the call itself; a JSONException raised while it works
            // rejects with that exception's message.
            health.saveToGoogleFit(call);
        } catch (JSONException e) {
            e.printStackTrace();
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void disconnectHealth(PluginCall call) {
        // Uses the account tied to the same fitness options that were used to grant access, and
        // resolves with the shared success object once disableFit succeeds.
        Fitness.getConfigClient(getActivity(), GoogleSignIn.getAccountForExtension(getContext(), health.fitnessOptions))
                .disableFit()
                .addOnSuccessListener(unused -> {
                    Log.i(TAG, "Disabled Google Fit");
                    call.resolve(success);
                })
                .addOnFailureListener(e -> {
                    Log.w(TAG, "There was an error disabling Google Fit", e);
                    call.reject("There was an error disabling Google Fit");
                });
    }

    @PluginMethod
    public void fetchAndActivateRemoteConfig(PluginCall call) {
        // The fetch result is not checked: activation runs after the fetch completes, whether it
        // succeeded or failed.
        mFirebaseRemoteConfig.fetch().addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                mFirebaseRemoteConfig.activate().addOnCompleteListener(getActivity(), activated -> {
                    // The flag turns true and the call resolves once activation completes, even if
                    // activation failed, so later reads can return cached or default values.
                    firebaseRemoteConfigValuesReady = true;
                    call.resolve();
                });
            }
        });
    }

    @PluginMethod
    public void getRemoteConfigValueForKey(PluginCall call) {
        if (firebaseRemoteConfigValuesReady) {
            String remoteConfigKey = call.getString("remoteConfigKey");
            if (remoteConfigKey == null) {
                call.reject("must have a value for remoteConfigKey");
            } else {
                // A missing type becomes "" and falls to the default branch. For example,
                // {remoteConfigKey: "k", type: "long"} resolves {remoteConfigValue: getLong("k")},
                // while type "int" is rejected.
                String type = call.getString("type", "");

                JSObject ret = new JSObject();
                switch (type) {
                    case "string":
                        ret.put("remoteConfigValue", mFirebaseRemoteConfig.getString(remoteConfigKey));
                        break;
                    case "boolean":
                        ret.put("remoteConfigValue", mFirebaseRemoteConfig.getBoolean(remoteConfigKey));
                        break;
                    case "double":
                        ret.put("remoteConfigValue", mFirebaseRemoteConfig.getDouble(remoteConfigKey));
                        break;
                    case "long":
                        ret.put("remoteConfigValue", mFirebaseRemoteConfig.getLong(remoteConfigKey));
                        break;
                    default:
                        call.reject("The 'type' field must be set to one of the following: 'string', 'boolean', 'double' or 'long'. It's currently set to " + type);
                        return;
                    }
                    call.resolve(ret);
                }
            }
        else {
            call.reject("There was an error with Firebase Remote Config!");
        }
    }

    @PluginMethod
    public void logInToFirebaseWithCustomToken(final PluginCall call) {
        String customToken = call.getString("customToken");
        if (customToken != null) {
            // The custom token is exchanged for a Firebase session; the call resolves with the
            // success object or rejects once the task completes.
            FirebaseAuth.getInstance().signInWithCustomToken(customToken)
                    .addOnCompleteListener(getActivity(), new OnCompleteListener<AuthResult>() {
                        @Override
                        public void onComplete(@NonNull Task<AuthResult> task) {
                            if (task.isSuccessful()) {
                                Log.d(TAG, "signInWithCustomToken:success");
                                call.resolve(success);
                            } else {
                                Log.w(TAG, "signInWithCustomToken:failure", task.getException());
                                call.reject("Firebase login failed");
                            }
                        }
                    });
        } else {
            call.reject("must provide customToken");
        }
    }

    @PluginMethod
    public void requestReadStepDataPermissions(PluginCall call){
            // Read, write and all-permissions requests share one flow; none of them asks for
            // narrower access than the others.
            requestAllPermissionsForHealth(call);

    }

    @PluginMethod
    public void signOutNativeFirebase(PluginCall call) {
        FirebaseAuth.getInstance().signOut();
        // Resolves right after the signOut call, with no result object.
        call.resolve();
    }

    @PluginMethod
    public void isLoggedInNativeFirebase(PluginCall call) {
        String uid = call.getString("uid");
        if(uid == null){call.reject("make sure to provide uid in call");
        return;
        }
        // Get the current instance of the Firebase service
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = auth.getCurrentUser();
        // True only when a user is signed in and that user's uid equals the one passed in; with no
        // current user the result is false.
        boolean isLoggedIn = currentUser != null && Objects.equals(uid, currentUser.getUid());
        call.resolve(new JSObject().put("authorized", isLoggedIn));
    }



    @PluginMethod
    public void readStepCount(PluginCall call) {
        // Both bounds are epoch milliseconds sent as strings and parsed with Long.parseLong.
        String endDate = call.getString("endTime", null);
        String startDate = call.getString("startTime", null);
        long start;
        long end;
        if(startDate == null) {
            // 1000L*60*60*24*30 = 2,592,000,000 ms, which is 30 days. The L suffix keeps this in
            // long arithmetic, because the product exceeds the int maximum of 2,147,483,647. The
            // start is midnight of the day 30 days back, raised to steps.latestDayTimestamp when
            // that value is later.
            start = Math.max(steps.midnightMillis(System.currentTimeMillis()-(1000L*60*60*24*30)), steps.latestDayTimestamp);
        } else {
            start = Long.parseLong(startDate);
        }
        if(endDate == null) {
            end = System.currentTimeMillis();
        } else {
            // An end time in the future is cut back to now.
            end = Math.min(Long.parseLong(endDate), System.currentTimeMillis());
        }
        readStepCountLocal(start, end);
        // Resolves at once; readStepCountLocal only starts the listener and the read and hands
        // nothing back to this call.
        call.resolve();
    }

    public void readStepCountLocal(long start, long end) {
        steps.startStepDayFirestoreListener();
        steps.readStepStatsFromGoogleFit(start, end);
    }

    // Maps a directory name to a root folder. DATA and APPLICATION both give the app's files
    // folder, and an unknown or empty name gives null, which syncFilesInBackground rejects.
    private File getDirectory(String directory) {
        Context appContext = this.bridge.getContext();
        switch (directory){
            case "DOCUMENTS":
                return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
            case "DATA":
                return appContext.getFilesDir();
            case "CACHE":
                return appContext.getCacheDir();
            case "EXTERNAL_STORAGE":
                return Environment.getExternalStorageDirectory();
            case "EXTERNAL":
                return appContext.getExternalFilesDir(null);
            case "APPLICATION":
                return appContext.getFilesDir();
            default:
                return null;
        }
    }

    @PluginMethod
    public void keepScreenOn(PluginCall call) {
        // Window flags must be changed on the UI thread; the call resolves only after the flag has
        // been set there.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                call.resolve();
            }
        });
    }

    @PluginMethod
    public void letScreenSleep(PluginCall call) {
        // Clears the same flag that keepScreenOn sets, again on the UI thread.
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                call.resolve();
            }
        });
    }

    // Several calls for the same directory share one download. Each call is queued in
    // watchingCalls, and only the first starts the Firebase Storage transfers. Each success adds
    // to progress, and when the success count reaches the number of paths, every queued call
    // resolves with the directory, mainDirectory and paths. The first failure rejects every queued
    // call.
    @PluginMethod
    public void syncFilesInBackground(final PluginCall call) {
        final JSArray filesToDownload = call.getArray("paths");

        if (filesToDownload == null) {
            call.reject("Must provide files to download array as option");
            return;
        }

        // Defaults to "", which getDirectory maps to null, so a call without mainDirectory is
        // rejected.
        String mainDirectory = call.getString("mainDirectory", "");
        String directory = call.getString("directory");
        File baseDirectory = getDirectory(mainDirectory);
        // Canonical paths catch a directory such as "../other": a base of /data/files resolves it
        // to /data/other, which is outside the base, so the call is rejected.
        if (baseDirectory == null || !isInsideDirectory(baseDirectory, new File(baseDirectory + "/" + directory))) {
            call.reject("Invalid directory");
            return;
        }
        // The call is queued before the active check, so a repeat request for a running directory
        // joins the waiters instead of being dropped.
        trackFileSyncCalls(directory, call);
        DownloadedFile download = fileDownloadTracker.get(directory);
        // While the tracked download for this directory is marked active, no new transfers start;
        // the queued call is settled when the running one finishes.
        if (download != null && download.downloadActive) {
            Log.d(TAG, "directory '" + directory + "' download already started, not starting again");
            return;
        }
        String directoryPath = baseDirectory + "/" + directory;
        // Creates the target folder and any missing parents before files are written into it.
        new File(directoryPath).mkdirs();

        try {
            FirebaseApp.initializeApp(getContext());
            // Create a storage reference from our app
            FirebaseStorage storage = FirebaseStorage.getInstance("gs://media-bucket.example");

            List<String> filesArr = filesToDownload.toList();
            final JSObject ret = new JSObject();
            ret.put("directory", directory);
            ret.put("mainDirectory", mainDirectory);
            ret.put("paths", filesToDownload);
            Log.d(TAG, "filesArr " + filesArr.toString());
            // An empty list resolves every waiting call immediately and creates no tracker, so
            // progress totals stay the same.
            if (filesArr.isEmpty()) {
                // When the array is empty, alert the app so there isn't
                // any funny behavior that gives you % downloaded.
                resolveAllCalls(directory,ret);
                return;
            } else {
                // Replaces any earlier tracker for this directory, so its counts start again from
                // zero for this batch.
                fileDownloadTracker.put(directory, new DownloadedFile(getContext(), filesArr.size()));
            }
            for (String fileFromUrl : filesArr) {
                // The local name comes only from the URL, so two URLs that yield the same name
                // write to the same local file.
                String fileName = URLUtil.guessFileName(fileFromUrl, null,
                        MimeTypeMap.getFileExtensionFromUrl(fileFromUrl));
                // Any exception thrown while the downloads are being started falls to the catch
                // below and rejects this call.
                StorageReference httpsReference = storage.getReferenceFromUrl(fileFromUrl);
                File localFile = new File(directoryPath, fileName);
                httpsReference.getFile(localFile)
                        .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                                // Read before downloadComplete runs, but it is the same object, so
                                // the check below sees the count after the increment. With 3
                                // paths, the third success raises currentCount to 3 and settles
                                // every waiting call.
                                DownloadedFile currentDownload = fileDownloadTracker.get(directory);
                                downloadComplete(directory, taskSnapshot.getBytesTransferred());

                                // The count is compared with the size of the original paths array.
                                if (currentDownload != null && currentDownload.currentCount == filesToDownload.length()) {
                                    resolveAllCalls(directory,ret);
                                    currentDownload.setDownloadActive(false);
                                }
                            }
                        }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        DownloadedFile currentDownload = fileDownloadTracker.get(directory);
                        // The first failure settles the waiting calls; the count can no longer reach the total.
                        if (currentDownload != null && currentDownload.downloadActive) {
                            currentDownload.setDownloadActive(false);
                            for (PluginCall waiting : watchingCalls.remove(directory)) {
                                waiting.reject("There was an error downloading the files", exception);
                            }
                        }
                    }
                })
                        .addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                            @Override
                            public void onProgress(@NonNull FileDownloadTask.TaskSnapshot taskSnapshot) {
                            }
                        });
            }
        } catch (Exception e) {
            Log.e(getLogTag(), "There was an error");
            call.reject("There was an error downloading the files");
        }
    }

    // An absent or empty list is replaced with a fresh one, so every waiting call is kept until
    // the directory settles, which removes the list.
    private void trackFileSyncCalls(String directory, PluginCall call) {
        List<PluginCall> callList = watchingCalls.get(directory);
        if (callList == null || callList.isEmpty()) {
            callList = new ArrayList<>();
        }
        // Two calls for "lessons" leave a list of two, and both are settled together by
        // resolveAllCalls or by the failure handler.
        callList.add(call);
        watchingCalls.put(directory, callList);
    }

    private void resolveAllCalls(String directory, JSObject result) {
        // The list is removed before the calls are resolved, so a later call for the directory
        // starts a fresh list; if no calls are waiting, nothing happens.
        List<PluginCall> callList = watchingCalls.remove(directory);
        if (callList != null) {
            for (PluginCall call : callList) {
                call.resolve(result);
            }
        }
    }

    @PluginMethod
        public void loginWithFacebook(PluginCall call) {

            // Uses the plugin's single saved-call slot, so only one Facebook login can be pending
            // at a time.
            if (getSavedCall() != null) {
                Log.e(getLogTag(), "login: overlapped calls not supported");
                call.reject("Already logging in!");
                return;
            }
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            boolean isLoggedIn = accessToken != null && !accessToken.isExpired();

            // An unexpired session is logged out first, so every call runs a new login.
            if (isLoggedIn) {
                LoginManager.getInstance().logOut();
            }

            LoginManager.getInstance().logInWithReadPermissions(
                    getActivity(),
                    Arrays.asList("email", "public_profile"));
            // Saved after the login starts; the callbacks registered in load resolve or reject it
            // and then clear the slot.
            saveCall(call);
        }


    /**
     * Login with Google and return the ID Token and a Access Code
     * @param call  The plugin call
     */
    @PluginMethod
    public void loginWithGoogle(PluginCall call) {
        // Stored so that loginWithGoogleResult can hand this call to handleGoogleSignInResult.
        savedCallGoogle = call;
        // Signs out of the cached account before building the sign-in intent, so the flow does not
        // reuse an earlier sign-in.
        mGoogleSignInClient.signOut();
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        // Capacitor routes the activity result to loginWithGoogleResult by name.
        this.startActivityForResult(call, signInIntent, "loginWithGoogleResult");
    }



    @PluginMethod
    public void healthRead(PluginCall call) {
        try {
            // A JSONException rejects with its localized message; otherwise the health code
            // handles the call.
            health.readFromGoogleFit(call);
        } catch (JSONException e) {
            call.reject(e.getLocalizedMessage());
            e.printStackTrace();
        }
    }

    @PluginMethod
    public void isHealthAvailable(PluginCall call) {
        // The health helper settles the call.
        health.isAvailable(call);
    }

    @PluginMethod
    public void requestReadWorkoutPermissions(PluginCall call) {
        requestAllPermissionsForHealth(call);
    }

    @PluginMethod
    public void requestWriteWorkoutPermissions(PluginCall call) {
        requestAllPermissionsForHealth(call);
    }

    @PluginMethod
    public void requestAllPermissions(PluginCall call) {
        //if permissions already given, return an object saying such
        requestAllPermissionsForHealth(call);
    }

    // Static so it can be called without a plugin instance. The saved call is cleared before it is
    // settled, so a second result does nothing. RESULT_OK resolves {success: true},
    // RESULT_CANCELED resolves {success: false} rather than rejecting, and any other code rejects
    // with that code in the message.
    public static void callBackHealthPermissions(int resultCode) {
        PluginCall savedCall = savedWorkoutPermissionsCall;
        if (savedCall == null) {
            return;
        }
        savedWorkoutPermissionsCall = null;

        if (resultCode == Activity.RESULT_OK) {

            savedCall.resolve(success);

            return;
        }

        if (resultCode == Activity.RESULT_CANCELED) {
            savedCall.resolve(fail);

            return;
        }

        savedCall.reject("Authorization failed, result code " + resultCode);


    }

    // Two steps: the runtime ACTIVITY_RECOGNITION permission under the "fitness" alias, then the
    // Google OAuth grant for the fitness options.
    private void requestAllPermissionsForHealth(PluginCall call) {
        if (getPermissionState("fitness") != PermissionState.GRANTED) {
            // Capacitor keeps the call and passes it to fitnessPermsCallback once the user
            // answers.
            requestPermissionForAlias("fitness", call, "fitnessPermsCallback");
        } else {
            this.oAuthPermissions(call);
        }
    }

    // Returns true and resolves when the account already holds the fitness grant. Otherwise it
    // launches the OAuth screen and returns false, leaving the call pending until
    // callBackHealthPermissions receives the result.
    private boolean oAuthPermissions(PluginCall call) {
        GoogleSignInAccount account =
                GoogleSignIn.getAccountForExtension(getContext(), health.fitnessOptions);
        if (!GoogleSignIn.hasPermissions(account, health.fitnessOptions)) {
            // Keep-alive lets the call outlast this method until the OAuth activity returns.
            call.setKeepAlive(true);
            savedWorkoutPermissionsCall = call;

            GoogleSignIn.requestPermissions(
                    getActivity(),
                    REQUEST_OAUTH,
                    account,
                    health.fitnessOptions);
            return false;
        } else {
            call.resolve(success);

            return true;
        }
    }

    @PermissionCallback
    private void fitnessPermsCallback(PluginCall call) {
        // A denied runtime permission resolves {success: false} rather than rejecting, and the
        // OAuth step is skipped.
        if (getPermissionState("fitness") == PermissionState.GRANTED) {
            if (this.oAuthPermissions(call)) {
                call.resolve(success);
            }
        } else {
            call.resolve(fail);
        }
    }

    @ActivityCallback
    private void loginWithGoogleResult(PluginCall call, ActivityResult result) {
        // A cancel rejects the call Capacitor passes in; every other result is handled against
        // savedCallGoogle.
        if (result.getResultCode() == Activity.RESULT_CANCELED) {
            call.reject("Activity canceled");
        } else {
            Intent data = result.getData();
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task, savedCallGoogle);
        }
    }

    /**
     * Handle Google Sign In result
     *
     * @param completedTask Completed task
     * @param call The plugin call
     */
    private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask, PluginCall call) {
        try {
            // getResult throws ApiException when sign-in failed; the status code is logged and the
            // call is rejected.
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);

            JSObject result = new JSObject();
            if (account != null) {
                result.put("idToken", account.getIdToken());
                // "accessToken" carries the server auth code requested in handleOnStart, not an
                // access token; a server can exchange it for tokens.
                result.put("accessToken", account.getServerAuthCode());
                call.resolve(result);
            } else {
                call.reject("Google sign in failed: No account");
            }

        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
            call.reject("Google sign in failed", e);
        }
    }

    // RETURN_CALLBACK lets one call receive many results, and keep-alive stops it from being
    // released after the first one.
    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void downloadSyncProgress(PluginCall syncResultsHandler) {
        // Save the call so we can use it to update the download progress numbers
        syncResultsHandler.setKeepAlive(true);
        this.syncResultsHandler = syncResultsHandler;
    }

    // Adds one file and its byte count to the directory's tracker, then sums every tracked
    // directory. For example, A at 2 of 2 files and B at 1 of 4 give totalFileCount 6 and
    // numberOfFilesDownloaded 3.
    private void downloadComplete(String directory, long size) {
        DownloadedFile download = fileDownloadTracker.get(directory);
        if (download != null) {
            download.incrementFileCount();
            download.incrementTotalSize(size);
            fileDownloadTracker.put(directory, download);
        }

        int totalFiles = 0;
        // Byte counts from getBytesTransferred are added into an int.
        int totalFilesSize = 0;
        int numberOfFilesDownloadedSoFar = 0;
        for (DownloadedFile downloaded : fileDownloadTracker.values()) {
            totalFiles += downloaded.totalFiles;
            numberOfFilesDownloadedSoFar += downloaded.currentCount;
            totalFilesSize += downloaded.totalSize;
        }

        JSObject progressObj = new JSObject();
        progressObj.put("totalFileCount", totalFiles);
        progressObj.put("sizeOfFilesDownloaded", totalFilesSize);
        progressObj.put("numberOfFilesDownloaded", numberOfFilesDownloadedSoFar);

        if (this.syncResultsHandler != null) {
            // success sends a result without finishing the kept-alive call; with no handler
            // registered, progress is computed and discarded.
            this.syncResultsHandler.success(progressObj);
        }
    }

    @PluginMethod
    public void logEvent(PluginCall call) {
        String name = call.getString("name");
        JSObject params = call.getObject("parameters", new JSObject());
        Bundle bundle = new Bundle();
        // Each parameter is read with getString and stored as a string entry in the bundle.
        for (Iterator<String> it = params.keys(); it.hasNext(); ) {
            String key = it.next();
            bundle.putString(key, params.getString(key));
        }
        mFirebaseAnalytics.logEvent(name, bundle);
        call.resolve();
    }

    @PluginMethod
    public void duckAudioToggle(PluginCall call) {
        // Ducking defaults to on when "duck" is not given.
        Boolean duck = call.getBoolean("duck", true);
        audioControl.setDucking(duck);
        call.resolve();
    }

    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void loadAudioPlayer(PluginCall audioCallback) {
        // Kept alive so the audio service can send more than one result through this call.
        audioCallback.setKeepAlive(true);
        this.audioCallback = audioCallback;

        try {
            // On first load service is still null, so the NullPointerException is caught and
            // logged; the player is then set up by onServiceConnected after the service below
            // binds.
            service.initMediaPlayer(plugin);
        }
        catch (NullPointerException e) {
            Log.e(TAG, "Exception occurred: " + e.getMessage());
        }
        startBackgroundAudioService();
    }


    @PluginMethod
    public void playBackgroundAudio(PluginCall call) {
        // Like every background audio method here, this rejects until onServiceConnected has run.
        if(serviceBound) {
            service.play();
            call.resolve();
        } else {
            call.reject("background service isn't ready to play");
        }
    }

    @PluginMethod
    public void pauseBackgroundAudio(PluginCall call) {
        if(serviceBound) {
            service.pause();
            call.resolve();
        } else {
            call.reject("background service isn't ready to play");
        }
    }

    @PluginMethod
    public void stopBackgroundAudio(PluginCall call) {
        if(serviceBound) {
            service.stop();
            call.resolve();
            // Cleared only after a successful stop; a later loadAudioPlayer registers a new
            // callback.
            audioCallback = null;
        } else {
            call.reject("background service isn't ready to play");
        }
    }

    @PluginMethod
    public void getCurrentAudioDuration(PluginCall call) {
        JSObject ret = new JSObject();
        if(serviceBound) {
            // The service value is divided by 1000f, so 90500 is reported as 90.5.
            ret.put("duration", service.getDuration() / 1000f);
            call.resolve(ret);
        } else {
            call.reject("background service isn't ready to get duration");
        }
    }

    @PluginMethod
    public void getAudioCurrentTime(PluginCall call) {
        JSObject ret = new JSObject();
        if(serviceBound) {
            // Scaled the same way as the duration: 2000 becomes 2.0.
            ret.put("currentTime", service.getCurrentTime() / 1000f);
            call.resolve(ret);
        } else {
            call.reject("background service isn't ready to get current time");
        }
    }


    @PluginMethod
    public void setCurrentAudioPosition(PluginCall call) {
        float currentTime = call.getFloat("currentTime", 0f);
        if(serviceBound) {
            // The value is passed to the service unchanged, but the reply multiplies it by 1000f,
            // so 2.5 is returned as 2500.0.
            service.setCurrentTime(currentTime);
            JSObject ret = new JSObject().put("currentTime", currentTime * 1000f);
            call.resolve(ret);
        } else {
            call.reject("background service isn't ready to play");
        }
    }

    @PluginMethod
    public void getAudioVolume(PluginCall call) {
        JSObject ret = new JSObject();
        if (serviceBound) {
            ret.put("volume", service.getVolume());
            call.resolve(ret);
        } else {
            call.reject("service not bound yet, not ready to read volume");
        }
    }

    @PluginMethod
    public void setAudioVolume(PluginCall call) {
        if (serviceBound) {
            // Defaults to 1.0 when "volume" is not given; the reply echoes the requested level,
            // not one read back from the service.
            float volumeLevel = call.getFloat("volume", 1.0f);
            service.setVolume(volumeLevel);
            JSObject ret = new JSObject().put("volume", volumeLevel);
            call.resolve(ret);
        } else {
            call.reject("service not bound yet, not ready to set volume");
        }
    }

    // Uses the local copy only when it exists and its size in whole kilobytes is above 3. Integer
    // division means 3500 bytes gives 3 and falls back to the remote URL, while 4096 bytes gives 4
    // and plays locally.
    private String findPlaylistItem(String url) {
        String playListItem = findLocal(url);
        if (playListItem != null) {
            File file = new File(playListItem);
            if(file.exists()) {
                long fileSize = file.length() / 1024;
                if (fileSize > 3) {
                    Log.i(getLogTag(), "local File " + playListItem);
                    return playListItem;
                } else {
                    Log.i(getLogTag(), "file exists locally but is only" + fileSize + " kb");
                }
            }
        }
        Log.i(getLogTag(), "queueing playlist item from remote " + url);

        return url;
    }

    @PluginMethod
    public void playAudio(PluginCall call) {
        // A non-empty url takes precedence over urls; when both are empty nothing is queued but
        // playback may still start.
        String url = call.getString("url", "");
        JSArray urls = call.getArray("urls",new JSArray());
        // Single URL, locate file local to download or remote
        if (!url.equals("")) {
            final String playListItem = findPlaylistItem(url);
            audioControl.addToPlaylist(playListItem);
            // Used an array of urls find the local version first or remote
        } else if (urls.length() > 0) {
            Log.i(getLogTag(), "was sent an array");
            try {
                // Each entry is resolved to a local or remote source on its own, in array order.
                for(Object entry : urls.toList()) {
                    final String playListItem = findPlaylistItem(entry.toString());
                    audioControl.addToPlaylist(playListItem);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                call.reject(e.getLocalizedMessage());
                return;
            }
        }
        // Playback starts from index 0 only when nothing is playing; otherwise the new items are
        // just appended to the playlist.
        if (!audioControl.isPlaying()) {
            audioControl.playPlaylist(0);
        }
        call.resolve();
    }

    @PluginMethod
    public void stopAudio(PluginCall call) {
        audioControl.stopAudio();
        call.resolve();
    }

    @PluginMethod
    public void preloadAudio(PluginCall call) {
        // Audio, video and image preloads all follow the same download path.
        downloadFromPreload(call);
    }

    @PluginMethod
    public void preloadVideo(PluginCall call) {
        downloadFromPreload(call);
    }

    @PluginMethod
    public void preloadImage(PluginCall call) {
        downloadFromPreload(call);
    }

    private void downloadFromPreload(PluginCall call) {
        JSArray files = call.getArray("paths");
        if (files == null) {
            call.error("Must provide files array to sync files");
            return;
        }
        try {
            // The target folder comes from the first URL alone, and every file in the list is
            // saved there. An empty array makes getString(0) throw, which rejects the call.
            UrlParsed parsedUrl = urlInfo(files.getString(0));
            downloadFiles(files, parsedUrl.directory, call);
        } catch (Exception e) {
            e.printStackTrace();
            call.reject("error preloading files", e);
        }
    }

    private UrlParsed urlInfo(String url) {
        return new UrlParsed(url);
    }

    @PluginMethod
    public void pauseAudio(PluginCall call) {
        audioControl.pause();
        call.resolve();
    }

    @PluginMethod
    public void findLocalFileFromUrl(PluginCall call) {
        String remoteUrl = call.getString("url", "");
        JSObject ret = new JSObject();
        ret.put("remoteUrl", remoteUrl);
        String localUrl = findLocal(remoteUrl);
        if (localUrl != null) {
            ret.put("localPath", "file://" + localUrl);
        }

        call.resolve(ret);
    }

    @PluginMethod
    public void getAdvertisingId(PluginCall call) {
        try {
            // Both android_id and adid carry the same advertising ID; each of the three Play
            // services exceptions rejects with its message.
            AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
            JSObject ret = new JSObject();
            ret.put("android_id", idInfo.getId());
            ret.put("adid", idInfo.getId());
            ret.put("isLimitAdTrackingEnabled", idInfo.isLimitAdTrackingEnabled());
            call.resolve(ret);
        } catch (IOException e) {
            call.reject(e.getMessage());
        } catch (GooglePlayServicesNotAvailableException e) {
            call.reject(e.getMessage());
        } catch (GooglePlayServicesRepairableException e) {
            call.reject(e.getMessage());
        }
    }

    // Builds files-dir/directory/fileName from the parsed URL, creating the directory as a side
    // effect. It returns the path only when the file exists inside the app's files folder;
    // otherwise it returns null.
    private String findLocal(String remoteUrl) {
        if (remoteUrl != null) {
            UrlParsed parsedUrl = urlInfo(remoteUrl);
            if (parsedUrl.directory != null && createDirectory(parsedUrl.directory)) {
                File file = new File(getContext().getFilesDir() + "/" + parsedUrl.directory, parsedUrl.fileName);

                if (file.exists() && isInsideDirectory(getContext().getFilesDir(), file)) {
                    return file.getPath();
                }
            } else {
                Log.i(getLogTag(), "directory failure, may cause download errors");
            }
        }
        return null;
    }

    // Files already on disk count as finished at once; missing ones are fetched with OkHttp. Every
    // file, found or fetched, passes through fileFinished, which settles the call when the last
    // one is counted.
    private void downloadFiles(JSArray urls, String directory, PluginCall pluginCall) throws JSONException, IOException {
        final JSArray fileList = new JSArray();
        // Files finish in any order: the last to finish settles the call, which fails if any file did.
        final AtomicInteger finished = new AtomicInteger();
        final AtomicBoolean failed = new AtomicBoolean();
        for (int i = 0; i < urls.length(); i++) {
            String fileUrl = urls.getString(i);
            final String fileName = URLUtil.guessFileName(fileUrl, null,
                    MimeTypeMap.getFileExtensionFromUrl(fileUrl));
            // The directory is checked on every pass, but a failure is only logged and the loop
            // goes on.
            if (!createDirectory(directory)) {
                Log.i(getLogTag(), "directory failure, may cause download errors");
            }

            final File file = new File(getContext().getFilesDir() + "/" + directory, fileName);
            // A file name that resolves outside the files folder rejects the call and stops the
            // loop.
            if (!isInsideDirectory(getContext().getFilesDir(), file)) {
                pluginCall.reject("error preloading files");
                return;
            }
            // An existing file is never downloaded again, whatever its size.
            if (file.exists()) {
                Log.i(getLogTag(), "found existing file " + file.getPath());
                fileFinished(pluginCall, fileList, file, finished, failed, urls.length());
                continue;
            } else {
                Log.i(getLogTag(), "didn't find existing file " + file.getPath() + ", attempting to download");
            }
            Request request = new Request.Builder()
                    .url(fileUrl)
                    .build();
            // enqueue runs the callbacks on OkHttp's own threads, which is why the count and the
            // list are shared through atomics and a lock.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    fileFinished(pluginCall, fileList, null, finished, failed, urls.length());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.i(TAG, "attempting to download file from " + fileUrl);
                    // try-with-resources closes the response body on every path; a non-2xx answer
                    // fails like an empty body.
                    try (ResponseBody responseBody = response.body()) {
                        if (response.isSuccessful() && responseBody != null) {
                            try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                                sink.writeAll(responseBody.source());
                            } catch (IOException e) {
                                // A partial file would later be taken for the whole one.
                                file.delete();
                                fileFinished(pluginCall, fileList, null, finished, failed, urls.length());
                                return;
                            }
                            fileFinished(pluginCall, fileList, file, finished, failed, urls.length());
                        } else {
                            fileFinished(pluginCall, fileList, null, finished, failed, urls.length());
                        }
                    }
                }
            });
        }
    }

    // Returns false when the path escapes the files folder or mkdirs fails, and true when the
    // folder already exists or was just created.
    private boolean createDirectory(String directory) {
        File file = new File(getContext().getFilesDir() + "/" + directory);
        if (!isInsideDirectory(getContext().getFilesDir(), file)) {
            return false;
        }
        if (!file.exists()) {
            return file.mkdirs();
        }
        return true;

    }

    // Canonical paths resolve ".." and symbolic links before comparing. The separator check stops
    // sibling matches: with base /data/files, "/data/files2/x" does not start with "/data/files/"
    // and returns false. An IOException also returns false.
    private boolean isInsideDirectory(File base, File file) {
        try {
            String basePath = base.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    // Counts one finished file: its path joins the list, or null marks it failed. Downloads end on
    // OkHttp's threads, so the list and the count change together, one file at a time.
    private void fileFinished(PluginCall call, JSArray fileList, File file, AtomicInteger finished, AtomicBoolean failed, int count) {
        JSObject arrayOfFiles = new JSObject();
        int done;
        synchronized (fileList) {
            if (file == null) {
                failed.set(true);
            } else {
                fileList.put("file://" + file.getPath());
            }
            //resolve call with array of files to avoid callback confusion
            arrayOfFiles.put("paths", fileList.toString());
            // getAndIncrement returns the count before adding one: 0 for the first file and count
            // - 1 for the last. With 3 files, the third one gets 2 and settles the call.
            done = finished.getAndIncrement();
        }
        // Because every earlier file was counted inside the lock before the last one, the last
        // call sees any failure that was recorded.
        returnResultFromDownload(call, arrayOfFiles, done, count, !failed.get());
    }

    // Only the last file to finish (current == count - 1) settles the call, resolving on success
    // or rejecting on failure. Results for every other file are ignored here.
    private void returnResultFromDownload(PluginCall call, JSObject obj, int current, int count, boolean success) {
        if (success) {
            if (current == count - 1) {
                call.resolve(obj);
            }
        }
        if (!success) {
            if (current == count - 1) {
                call.reject("error preloading files");
            }
        }
    }

    void doBindService() {
    }

    void doUnbindService() {
        if (service != null) {
            // Stops the connected service, if one was set, by asking it to stop itself.
            service.stopSelf();
        }
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        // Runs when the activity is destroyed, so background audio does not outlive it.
        doUnbindService();
    }
}
