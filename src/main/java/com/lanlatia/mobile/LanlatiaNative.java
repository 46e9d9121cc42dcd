/*
 * Bridges web-layer plugin calls to native Android services: Firebase remote config, analytics and
 * storage, Google and Facebook sign-in, screen wake flags, audio playback, health data and file
 * downloads. handleOnStart builds the clients that the plugin methods later use, so those methods
 * rely on it having run first. Sign-in calls wait in savedCall until the Facebook callback or
 * handleOnActivityResult settles them. syncFilesInBackground pulls files from Firebase Storage
 * into a chosen base directory and shares watchingCalls and fileDownloadTracker with the progress
 * handler saved by downloadSyncProgress. The preload methods fetch over HTTP with OkHttp into the
 * app's files directory, and playAudio and findLocalFileFromUrl look there first for local copies.
 */
package com.lanlatia.mobile;

import static android.content.ContentValues.TAG;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.NativePlugin;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.lanlatia.mobile.sworkitnative.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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

import ixvelin.lanlatia.com.DownloadedFile;
import ixvelin.lanlatia.com.LanlatiaAudio;
import ixvelin.lanlatia.com.LanlatiaHealth;

/**
 * Activity results for these request codes are delivered to handleOnActivityResult.
 */
@NativePlugin(
    requestCodes = {LanlatiaNative.RC_SIGN_IN, 64206}
)
public class LanlatiaNative extends Plugin {
  // One client is shared by the whole plugin; every request from downloadFiles is enqueued on it.
  private final OkHttpClient client = new OkHttpClient();

  private FirebaseAnalytics mFirebaseAnalytics;
  private FirebaseAuth mAuth;
  private GoogleSignInClient mGoogleSignInClient;
  private FirebaseRemoteConfig mFirebaseRemoteConfig;
  // Set only after remote config has been fetched and activated; until then
  // getRemoteConfigValueForKey rejects every call.
  private Boolean firebaseRemoteConfigValuesReady = false;
  private CallbackManager callbackManager;

  private LanlatiaAudio audioControl;
  private LanlatiaHealth health;

  // Keyed by the directory option of syncFilesInBackground. Each list holds every call waiting on
  // that directory, so a second call for a directory that is already downloading joins the list
  // and is settled together with the first.
  Map<String, List<PluginCall>> watchingCalls = new HashMap<>();
  // Holds only the latest sign-in call; a new loginWithFacebook or loginWithGoogle replaces it,
  // even if an earlier call is still unsettled.
  private PluginCall savedCall;
  // Saved callback that gets a progress object each time a Firebase file finishes; it stays null
  // until downloadSyncProgress is called.
  private PluginCall syncResultsHandler;

  List<String> appleSignInScopes = new ArrayList<String>() {
    {
      add("email");
      add("name");
    }
  };

  // Request code for the Google sign-in intent; it is listed in the annotation's requestCodes so
  // its result is routed back to this plugin.
  static final int RC_SIGN_IN = 100;

  @Override
  protected void handleOnStart() {
    super.handleOnStart();

    mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
    mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

    // Requests the email, an ID token and a server auth code for the same web client id;
    // handleGoogleSignInResult returns the last two as idToken and accessToken.
    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
        .requestEmail()
        .requestIdToken(getContext().getString(R.string.default_web_client_id))
        .requestServerAuthCode(getContext().getString(R.string.default_web_client_id))
        .build();

    mGoogleSignInClient = GoogleSignIn.getClient(getContext(), gso);

    // Facebook callbacks fire only when this manager is fed activity results, which
    // handleOnActivityResult does first for every result.
    callbackManager = CallbackManager.Factory.create();
    // A successful Facebook login resolves savedCall with the token, a cancel with a null token;
    // an error rejects it.
    LoginManager.getInstance().registerCallback(callbackManager,
        new FacebookCallback<LoginResult>() {
          @Override
          public void onSuccess(LoginResult loginResult) {
            JSObject ret = new JSObject();
            ret.put("token", loginResult.getAccessToken().getToken());
            savedCall.resolve(ret);
          }

          @Override
          public void onCancel() {
            JSObject ret = new JSObject();
            // The cancel result uses the key accessToken, not token, so the caller tells success
            // from cancel by which key is present.
            ret.put("accessToken", null);
            savedCall.resolve(ret);
          }

          @Override
          public void onError(FacebookException exception) {
            savedCall.reject(exception.toString());
          }
        });

    // Audio is set up once here, on the first start; playAudio, pauseAudio, stopAudio and
    // duckAudioToggle all use this instance.
    if (audioControl == null) {
      audioControl = new LanlatiaAudio(getContext());
      audioControl.initializeAudio();
    }

    // health is rebuilt on every start, while audioControl keeps its first instance.
    health = new LanlatiaHealth(getContext(), getActivity());
  }

  @PluginMethod
  public void healthStore(PluginCall healthCall) {
    try {
      // A JSONException thrown here rejects the call with its message.
      health.saveToGoogleFit(healthCall);
    } catch (JSONException e) {
      e.printStackTrace();
      healthCall.reject(e.getMessage());
    }
  }

  @PluginMethod
  public void fetchAndActivateRemoteConfig(PluginCall call) {
    // The fetch result is not checked: activate runs whether fetch succeeded or failed, and the
    // ready flag is set and the call resolved once activate completes, whatever its outcome.
    mFirebaseRemoteConfig.fetch()
        .addOnCompleteListener(getActivity(), new OnCompleteListener<Void>() {
          @Override
          public void onComplete(Task<Void> task) {
            mFirebaseRemoteConfig.activate().addOnCompleteListener(getActivity(), activated -> {
              firebaseRemoteConfigValuesReady = true;

              call.resolve();
            });
          }
        });
  }

  @PluginMethod
  public void getRemoteConfigValueForKey(final PluginCall call) {
    if (!firebaseRemoteConfigValuesReady) {
      call.reject("There was an error with Firebase Remote Config!");
      return;
    }

    String remoteConfigKey = call.getString("remoteConfigKey");
    if (remoteConfigKey == null) {
      call.reject("must have a value for remoteConfigKey");
      return;
    }

    // type defaults to the empty string, which falls to the default branch and rejects the call.
    // For example, type "long" with key k resolves with remoteConfigValue set to getLong(k).
    String remoteConfigType = call.getString("type", "");
    JSObject ret = new JSObject();

    switch (remoteConfigType) {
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
        call.reject("The 'type' field must be set to one of the following: 'string', 'boolean', 'double' or 'long'. It's currently set to " + remoteConfigType);
        return;
    }

    call.resolve(ret);
  }

  // Maps a base-directory name to a File. APPLICATION and DATA share the internal files directory,
  // and any other name, including the empty default used by syncFilesInBackground, gives null.
  private File getDirectory(String which) {
    Context context = bridge.getContext();

    switch (which) {
      case "APPLICATION":
      case "DATA":
        return context.getFilesDir();

      case "CACHE":
        return context.getCacheDir();

      case "EXTERNAL":
        return context.getExternalFilesDir(null);

      case "EXTERNAL_STORAGE":
        return Environment.getExternalStorageDirectory();

      case "DOCUMENTS":
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    }

    return null;
  }

  @PluginMethod
  public void keepScreenOn(final PluginCall call) {
    // Window flags are changed on the UI thread, and the call succeeds only after the flag has
    // been added.
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        call.success();
      }
    });
  }

  @PluginMethod
  public void letScreenSleep(final PluginCall call) {
    // Same as keepScreenOn: the flag is cleared on the UI thread before the call succeeds.
    getActivity().runOnUiThread(new Runnable() {
      @Override
      public void run() {
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        call.success();
      }
    });
  }


  @PluginMethod
  public void syncFilesInBackground(PluginCall call) {
    JSArray filesArr = call.getArray("paths");
    if (filesArr == null) {
      call.error("Must provide files to download array as option");
      return;
    }

    String mainDirectory = call.getString("mainDirectory", "");
    String directory = call.getString("directory");

    File parsedDirectory = getDirectory(mainDirectory);
    // Concatenating a File uses its path. CACHE with directory "a/b" gives "<cache dir>/a/b",
    // while a directory such as "../x" resolves outside the base and is refused below.
    String fullPath = parsedDirectory + "/" + directory;

    // An unknown name (parsedDirectory null) is as invalid as a path that leaves the base.
    if (parsedDirectory == null || !isInsideDirectory(parsedDirectory, new File(fullPath))) {
      call.error("Invalid directory");
      return;
    }

    // The call is registered before the in-progress check, so a repeated call returns without a
    // result here and is settled later along with the running download.
    trackFileSyncCalls(directory, call);

    DownloadedFile dlf = fileDownloadTracker.get(directory);
    if (dlf != null && dlf.downloadActive) {
      Log.d(TAG, "directory '" + directory + "' download already started, not starting again");
      return;
    }

    // The mkdirs result is ignored; if it fails, the problem shows up as download failures.
    new File(fullPath).mkdirs();

    try {

      FirebaseApp.initializeApp(getContext());
      FirebaseStorage storage = FirebaseStorage.getInstance("gs://lanlatia-assets");

      List<String> list = filesArr.toList();

      final JSObject ret = new JSObject();
      ret.put("directory", directory);
      ret.put("mainDirectory", mainDirectory);
      ret.put("paths", filesArr);

      Log.d(TAG, "filesArr " + list.toString());

      int filesCount = list.size();

      // An empty list resolves every waiting call at once and creates no tracker entry.
      if (list.isEmpty()) {
        resolveAllCalls(directory, ret);
        return;
      }

      // A new DownloadedFile replaces any earlier entry for this directory; downloadComplete
      // advances it as each file lands.
      fileDownloadTracker.put(directory, new DownloadedFile(getContext(), filesCount));

      for (String url : list) {
        // The local name is guessed from the URL, so two URLs that give the same name write to the
        // same file.
        String fileName = URLUtil.guessFileName(url, null, MimeTypeMap.getFileExtensionFromUrl(url));

        storage.getReferenceFromUrl(url)
            .getFile(new File(fullPath, fileName))
            .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
              @Override
              public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                DownloadedFile dlFile = fileDownloadTracker.get(directory);
                downloadComplete(directory, taskSnapshot.getBytesTransferred());

                // Completion is found by comparing the tracker count with the number of paths.
                // With 3 paths, the third success brings currentCount to 3 and resolves every
                // waiting call. The entry stays in the tracker afterwards.
                if (dlFile != null && dlFile.currentCount == filesArr.length()){
                  resolveAllCalls(directory, ret);
                  dlFile.setDownloadActive(false);
                }
              }
            })
            .addOnFailureListener(new OnFailureListener() {
              @Override
              public void onFailure(Exception exception) {
                DownloadedFile dlFile = fileDownloadTracker.get(directory);
                // The first failure settles the waiting calls; the count can no longer reach the total.
                if (dlFile != null && dlFile.downloadActive) {
                  dlFile.setDownloadActive(false);
                  // Removing the list here means later successes for this directory find no calls
                  // left to resolve.
                  for (PluginCall waiting : watchingCalls.remove(directory)) {
                    waiting.reject("There was an error downloading the files", exception);
                  }
                }
              }
            })
            .addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
              @Override
              public void onProgress(FileDownloadTask.TaskSnapshot snapshot) {
              }
            });
      }

    } catch (Exception e) {
      // Errors thrown during setup reject only this call; other calls already waiting on the
      // directory stay in watchingCalls.
      Log.e(getLogTag(), "There was an error");
      call.error("There was an error downloading the files");
    }

  }

  // Appends the call to the directory's list; a missing or empty list is replaced with a new one.
  // Settling the directory removes the list.
  private void trackFileSyncCalls(String directory, PluginCall call) {
    List<PluginCall> calls = watchingCalls.get(directory);

    if (calls == null || calls.isEmpty()) {
      calls = new ArrayList<>();
    }

    calls.add(call);
    watchingCalls.put(directory, calls);
  }

  // The list is removed before resolving, so a later sync of the same directory starts a new list;
  // nothing happens if no list remains.
  private void resolveAllCalls(String directory, JSObject ret) {
    List<PluginCall> calls = watchingCalls.remove(directory);

    if (calls != null) {
      for (PluginCall call : calls) {
        // Resolve with our new result
        call.resolve(ret);
      }
    }
  }

  @PluginMethod
  public void loginWithFacebook(PluginCall call) {
    savedCall = call;

    AccessToken accessToken = AccessToken.getCurrentAccessToken();
    // An unexpired token is logged out first, so every call goes through a new login, and the
    // callback registered in handleOnStart settles savedCall.
    boolean isLoggedIn = accessToken != null && !accessToken.isExpired();

    if (isLoggedIn) {
      LoginManager.getInstance().logOut();
    }

    LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("email", "public_profile"));
  }

  @PluginMethod
  public void loginWithGoogle(PluginCall call) {
    savedCall = call;
    // Signing out before building the intent clears the previously signed-in account from the
    // client.
    mGoogleSignInClient.signOut();
    Intent signInIntent = mGoogleSignInClient.getSignInIntent();
    // Because RC_SIGN_IN is one of the plugin's request codes, the result comes back through
    // handleOnActivityResult.
    startActivityForResult(call, signInIntent, RC_SIGN_IN);
  }

  @Override
  protected void handleOnActivityResult(int requestCode, int resultCode, Intent data) {
    // Every result, whatever its request code, goes to the Facebook callback manager first; only
    // RC_SIGN_IN results are then read here as Google sign-in.
    callbackManager.onActivityResult(requestCode, resultCode, data);
    super.handleOnActivityResult(requestCode, resultCode, data);

    if (savedCall == null) {
      Log.d(TAG, "plugin call null");
      return;
    }

    // Result returned from launching the Google sign-in intent
    if (requestCode == RC_SIGN_IN) {
      // The Task returned from this call is always completed, no need to attach
      // a listener.
      Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
      handleGoogleSignInResult(task, savedCall);
    }
  }

  // getResult(ApiException.class) rethrows a failed sign-in as ApiException, which rejects the
  // call after its status code is logged. On success the server auth code is returned under the
  // key accessToken.
  private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask, PluginCall call) {
    try {
      GoogleSignInAccount account = completedTask.getResult(ApiException.class);

      JSObject ret = new JSObject();
      if (account != null) {
        ret.put("idToken", account.getIdToken());
        ret.put("accessToken", account.getServerAuthCode());
        call.resolve(ret);
      } else {
        call.reject("Google sign in failed: No account");
      }

    } catch (ApiException e) {
      // The ApiException status code indicates the detailed failure reason.
      Log.w(TAG, "signInResult:failed code=" + e.getStatusCode());
      call.reject("Google sign in failed", e);

    }
  }

  @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
  public void downloadSyncProgress(PluginCall storeResults) {
    // save() keeps the call open so success can be sent many times, once per finished Firebase
    // file; a later call replaces the handler.
    storeResults.save();
    syncResultsHandler = storeResults;
  }

  // Per-directory counts for syncFilesInBackground. Entries are replaced on each new sync but
  // never removed, so the totals in downloadComplete include every directory synced while the
  // plugin lives.
  private HashMap<String, DownloadedFile> fileDownloadTracker = new HashMap<>();

  private void downloadComplete(String directory, long transferred) {
    DownloadedFile dlf = fileDownloadTracker.get(directory);
    if (dlf != null) {
      dlf.incrementFileCount();
      dlf.incrementTotalSize(transferred);
      fileDownloadTracker.put(directory, dlf);
    }

    // Totals are summed over all directories. For example, directory A with 2 of 3 files and 500
    // bytes, plus directory B with 1 of 1 file and 200 bytes, reports totalFileCount 4,
    // numberOfFilesDownloaded 3 and sizeOfFilesDownloaded 700.
    int totalSize = 0;
    int totalFiles = 0;
    int numberOfFilesDownloaded = 0;

    for (DownloadedFile value : fileDownloadTracker.values()) {
      totalFiles = totalFiles + value.totalFiles;
      numberOfFilesDownloaded = numberOfFilesDownloaded + value.currentCount;
      totalSize += value.totalSize;
    }

    JSObject ret = new JSObject();
    ret.put("totalFileCount", totalFiles);
    ret.put("sizeOfFilesDownloaded", totalSize);
    ret.put("numberOfFilesDownloaded", numberOfFilesDownloaded);

    if (syncResultsHandler != null) {
      syncResultsHandler.success(ret);
    }
  }

  @PluginMethod
  public void logEvent(PluginCall call) {
    String evtName = call.getString("name");
    JSObject jsObject = call.getObject("parameters", new JSObject());

    Bundle bundle = new Bundle();
    // Each value is read with getString and stored with putString, so the bundle holds only string
    // values.
    Iterator<String> keys = jsObject.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      String value = jsObject.getString(key);
      bundle.putString(key, value);
    }

    mFirebaseAnalytics.logEvent(evtName, bundle);
    call.success();
  }

  @PluginMethod
  public void duckAudioToggle(PluginCall call) {
    // duck defaults to true when the option is absent.
    boolean shouldDuck = call.getBoolean("duck", true);
    audioControl.setDucking(shouldDuck);
    call.success();
  }

  // Uses a local copy found by findLocal only if it is larger than 3 KB. Integer division rounds
  // down, so a 3,500-byte file counts as 3 KB and is skipped, while a 4,096-byte file counts as 4
  // and is used. Otherwise the remote URL is queued.
  private String findPlaylistItem(String srcUrl) {
    String findLocalResult = findLocal(srcUrl);
    if (findLocalResult != null) {
      File localfile = new File(findLocalResult);
      if (localfile.exists()) {
        long kb = localfile.length() / 1024;
        if (kb > 3) {
          Log.i(getLogTag(), "local File " + findLocalResult);
          return findLocalResult;
        } else {
          Log.i(getLogTag(), "file exists locally but is only" + kb + " kb");
        }
      }
    }
    Log.i(getLogTag(), "queueing playlist item from remote " + srcUrl);
    return srcUrl;
  }

  @PluginMethod
  public void playAudio(PluginCall call) {
    String srcUrl = call.getString("url", "");
    JSArray array = call.getArray("urls", new JSArray());
    // A non-empty url takes priority and urls is ignored. If both are absent nothing is queued,
    // but playback still starts from index 0 when audio is not playing.
    if (!srcUrl.equals("")) {
      String playthis = findPlaylistItem(srcUrl);
      audioControl.addToPlaylist(playthis);
    } else if (array.length() > 0) {
      Log.i(getLogTag(), "was sent an array");
      try {
        List songs = array.toList();
        for (Object song : songs) {
          String playthis = findPlaylistItem(song.toString());
          audioControl.addToPlaylist(playthis);
        }
      } catch (JSONException e) {
        e.printStackTrace();
        call.reject(e.getLocalizedMessage());
        return;
      }
    }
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


  // All preloads are handled the exact same way right now
  @PluginMethod
  public void preloadAudio(PluginCall call) {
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

  // Every entry goes into the directory parsed from the first path. An empty array makes
  // getString(0) throw, and a path that is not under the storage prefix makes UrlParsed's split
  // index fail; both reject the call in the catch below.
  private void downloadFromPreload(PluginCall call) {
    JSArray files = call.getArray("paths");

    if (files == null) {
      call.error("Must provide files array to sync files");
      return;
    }

    try {
      UrlParsed info = urlInfo(files.getString(0));
      downloadFiles(files, info.directory, call);
    } catch (Exception e) {
      e.printStackTrace();
      call.reject("error preloading files", e);
    }
  }

  private UrlParsed urlInfo(String file) {
    return new UrlParsed(file);
  }

  @PluginMethod
  public void pauseAudio(PluginCall call) {
    audioControl.pause();
    call.success();
  }

  @PluginMethod
  public void findLocalFileFromUrl(PluginCall call) {
    String srcUrl = call.getString("url", "");
    JSObject ret = new JSObject();
    ret.put("remoteUrl", srcUrl);
    // localPath is added only when findLocal finds an existing file; remoteUrl always echoes the
    // input.
    String localFileInfo = findLocal(srcUrl);
    if (localFileInfo != null) {
      ret.put("localPath", "file://" + localFileInfo);
    }
    call.resolve(ret);
  }

  @PluginMethod
  public void getAdvertisingId(PluginCall call) {
    try {
      AdvertisingIdClient.Info aid = AdvertisingIdClient.getAdvertisingIdInfo(getContext());
      JSObject ret = new JSObject();
      // The same advertising id is returned under both keys.
      ret.put("android_id", aid.getId());
      ret.put("adid", aid.getId());
      ret.put("isLimitAdTrackingEnabled", aid.isLimitAdTrackingEnabled());
      call.resolve(ret);
    } catch (IOException e) {
      call.error(e.getMessage());
    } catch (GooglePlayServicesNotAvailableException e) {
      call.error(e.getMessage());
    } catch (GooglePlayServicesRepairableException e) {
      call.error(e.getMessage());
    }
  }

  // Splits the URL into a directory and a file name, makes sure that directory exists under the
  // files directory, and returns the path only if the file exists there. A null URL, a failed
  // directory or a missing file all give null.
  private String findLocal(String srcUrl) {
    if (srcUrl != null) {
      UrlParsed info = new UrlParsed(srcUrl);
      if (info.directory != null && createDirectory(info.directory)) {
        File child = new File(getContext().getFilesDir() + "/" + info.directory, info.fileName);
        if (isInsideDirectory(getContext().getFilesDir(), child) && child.exists()) {
          return child.getPath();
        }
      } else {
        Log.i(getLogTag(), "directory failure, may cause download errors");
      }

    }
    return null;
  }

  // Existing files are reported at once; missing ones download in the background. Only the entry
  // that finishes last settles the call, and it fails if any entry did.
  private void downloadFiles(JSArray filesArr, String directory, PluginCall pluginCall) throws JSONException, IOException {
    JSArray ret = new JSArray();
    // The counter and flag are shared by every callback for this call; finished hands out the
    // values 0 to length-1 in the order entries finish.
    AtomicInteger finished = new AtomicInteger();
    AtomicBoolean failed = new AtomicBoolean();

    for (int count = 0; count < filesArr.length(); count++) {
      String url = filesArr.getString(count);
      String fileName = URLUtil.guessFileName(url, null, MimeTypeMap.getFileExtensionFromUrl(url));

      // Runs once per entry for the same directory; after the first pass it only confirms that the
      // directory exists.
      if (!createDirectory(directory)) {
        Log.i(getLogTag(), "directory failure, may cause download errors");
      }

      File file = new File(getContext().getFilesDir() + "/" + directory, fileName);

      // Skipped entries still count as finished and mark the call failed, so the total can still
      // reach length.
      if (!isInsideDirectory(getContext().getFilesDir(), file)) {
        Log.i(getLogTag(), "file path outside of files directory, skipping " + url);
        fileFinished(pluginCall, ret, null, finished, failed, filesArr.length());
        continue;
      }

      // An existing file is counted at once, with no check of its size or age.
      if (file.exists()) {
        Log.i(getLogTag(), "found existing file " + file.getPath());

        fileFinished(pluginCall, ret, file, finished, failed, filesArr.length());

        continue;
      }

      Log.i(getLogTag(), "didn't find existing file " + file.getPath() + ", attempting to download");

      Request request =
          new Request
              .Builder()
              .url(url)
              .build();

      // enqueue runs these callbacks on OkHttp threads, so several fileFinished calls can run at
      // the same time.
      client.newCall(request).enqueue(new Callback() {
        @Override
        public void onResponse(Call call, final Response response) throws IOException {
          Log.i(TAG, "attempting to download file from " + url);
          try (ResponseBody responseBody = response.body()) {
            // A non-2xx answer fails like an empty body.
            if (!response.isSuccessful() || responseBody == null) {
              fileFinished(pluginCall, ret, null, finished, failed, filesArr.length());
              return;
            }

            // The body is streamed straight to the target file.
            try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
              sink.writeAll(responseBody.source());
            } catch (IOException e) {
              // A partial file would later be taken for the whole one.
              file.delete();
              fileFinished(pluginCall, ret, null, finished, failed, filesArr.length());
              return;
            }

            fileFinished(pluginCall, ret, file, finished, failed, filesArr.length());
          }
        }

        @Override
        public void onFailure(Call call, IOException e) {
          e.printStackTrace();
          fileFinished(pluginCall, ret, null, finished, failed, filesArr.length());
        }
      });
    }

  }

  // Refuses any path that leaves the files directory. Otherwise it returns true if the directory
  // exists, or the result of mkdirs if it does not.
  private boolean createDirectory(String directory) {
    File directoryPath = new File(getContext().getFilesDir() + "/" + directory);
    if (!isInsideDirectory(getContext().getFilesDir(), directoryPath))
      return false;
    if (directoryPath.exists())
      return true;
    return directoryPath.mkdirs();
  }

  // Compares canonical paths, which resolve ".." and symbolic links. The separator suffix keeps
  // "/data/files2" from matching the base "/data/files". Any IOException counts as outside.
  private boolean isInsideDirectory(File base, File target) {
    try {
      String basePath = base.getCanonicalPath();
      String targetPath = target.getCanonicalPath();
      return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  // Counts one finished entry: its path joins ret, or null marks it failed. ret collects every
  // path found so far, sent as a JSON string under "paths"; downloads end on OkHttp's threads, so
  // ret and the count change together, one entry at a time.
  private void fileFinished(PluginCall pluginCall, JSArray ret, File file, AtomicInteger finished, AtomicBoolean failed, int length) {
    JSObject js;
    int done;
    synchronized (ret) {
      if (file == null) {
        failed.set(true);
      } else {
        ret.put("file://" + file.getPath());
      }
      js = new JSObject().put("paths", ret.toString());
      done = finished.getAndIncrement();
    }
    // failed is read after the lock. Every entry sets failed before its increment, so the entry
    // that takes the last count sees every earlier failure.
    returnResultFromDownload(pluginCall, js, done, length, !failed.get());
  }

  // Only the entry that finishes last (finalCount == length - 1) resolves or rejects; results for
  // the others are dropped.
  private void returnResultFromDownload(PluginCall pluginCall, JSObject js, int finalCount, int length, boolean success) {
    // Example with 3 entries: they finish with counts 0, 1 and 2, and only the one holding count 2
    // resolves or rejects.
    if (success && finalCount == length - 1) {
      pluginCall.resolve(js);
    }
    if (!success && finalCount == length - 1) {
      pluginCall.reject("error preloading files");
    }
  }
}
