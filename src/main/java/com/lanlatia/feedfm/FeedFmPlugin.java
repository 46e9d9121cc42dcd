/*
 * Bridges a Feed.fm audio player to a Capacitor web app: JS calls the plugin methods to control
 * playback and registers listeners with on(), and SDK callbacks are turned into named events sent
 * back through those kept-alive calls. On first start the plugin builds its listeners and asks
 * FeedPlayerService for a player. Only when the availability callback hands one over is
 * mFeedPlayer set and the listeners attached, so control methods called before then reject or do
 * nothing. Every event passes through propagateEvent, which notifies the call stored under the
 * event name and the one stored under "all". Stations are read by getStations and cached in
 * stationList for setStationId.
 */
package com.lanlatia.feedfm;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import fm.feed.android.playersdk.AudioFocusListener;
import fm.feed.android.playersdk.AvailabilityListener;
import fm.feed.android.playersdk.FeedAudioPlayer;
import fm.feed.android.playersdk.FeedPlayerService;
import fm.feed.android.playersdk.MusicQueuedListener;
import fm.feed.android.playersdk.OutOfMusicListener;
import fm.feed.android.playersdk.PlayListener;
import fm.feed.android.playersdk.SkipListener;
import fm.feed.android.playersdk.State;
import fm.feed.android.playersdk.StateListener;
import fm.feed.android.playersdk.StationChangedListener;
import fm.feed.android.playersdk.models.AudioFile;
import fm.feed.android.playersdk.models.Play;
import fm.feed.android.playersdk.models.Station;
import fm.feed.android.playersdk.models.StationList;

import java.util.HashMap;

import org.json.JSONException;

@CapacitorPlugin(name = "FeedFm")
public class FeedFmPlugin extends Plugin {

    // Data
    private HashMap<State, String> webValues = new HashMap<>();
    /**
     * Holds, for each event name (or "all"), the call last registered through on(); a new
     * registration for the same name replaces the earlier call.
     */
    private HashMap<String, PluginCall> pluginCallbackTracker = new HashMap<>();


    // Events
    private String STATION_CHANGED = "station-changed";
    private String SKIP_STATUS_CHANGED = "skip-status-changed";

    private String SKIP_FAILED = "skip-failed";
    private String SKIP_DENIED = "skip-denied";

    private String PLAY_ACTIVE = "play-active";
    private String PLAY_RESUMED = "play-resumed";
    private String PLAY_PAUSED = "play-paused";
    private String PLAY_COMPLETED = "play-completed";

    private String STATIONS = "stations";
    private String PLAY_STARTED = "play-started";
    private String PLAYS_EXHAUSTED = "plays-exhausted";

    private String PLAYER_AVAILABLE = "player-available";
    private String PLAYER_UNAVAILABLE = "player-unavailable";


    /**
     * Guards against building listeners and requesting the player service again when the plugin
     * starts more than once.
     */
    private boolean initialized = false;

    /**
     * Stays null until onPlayerAvailable runs; every control method checks it first.
     */
    private FeedAudioPlayer mFeedPlayer;
    /**
     * Filled only by getStations, which setStationId depends on.
     */
    private StationList stationList;

    @Override
    protected void handleOnStart() {
        super.handleOnStart();

        // Map player states to the event names used on the JS side
        this.webValues.put(State.AVAILABLE_OFFLINE_ONLY, "offline_only");
        // PAUSED and PLAYING reuse the play-paused and play-active event names, so a state change
        // fires those events; READY_TO_PLAY and WAITING_FOR_ITEM both become "idle".
        this.webValues.put(State.PAUSED, PLAY_PAUSED);
        this.webValues.put(State.PLAYING, PLAY_ACTIVE);
        this.webValues.put(State.READY_TO_PLAY, "idle");
        this.webValues.put(State.UNAVAILABLE, "not-in-us");
        this.webValues.put(State.UNINITIALIZED, "uninitialized");
        this.webValues.put(State.WAITING_FOR_ITEM, "idle");

        if (!this.initialized) {
            new AudioFocusListener() {
                @Override
                public void volumeChangedDueToTransientLossOrGain(float newVolume) {
                }

                @Override
                public void musicPausedDueToAudioFocusLost(final boolean canResume) {
                }

                @Override
                public void musicWillBeResumedDueToAudioFocusGain() {
                }
            };

            OutOfMusicListener outOfMusicListener = new OutOfMusicListener() {
                @Override
                public void onOutOfMusic() {
                    // With no data, listeners for this event receive {"event":"plays-exhausted"}.
                    propagateEvent(PLAYS_EXHAUSTED, null);
                }
            };

            PlayListener playListener = new PlayListener() {

                @Override
                public void onPlayStarted(Play play) {
                    // The play-started listener gets the full song object from getSong, while an
                    // "all" listener gets only {"event":"play-started"}.
                    propagateEvent(PLAY_STARTED, getSong(play));
                }

                @Override
                public void onSkipStatusChanged(boolean skipEnabled) {
                    propagateEvent(SKIP_STATUS_CHANGED, null);
                }

                @Override
                public void onProgressUpdate(Play play, float elapsedSec,
                        float totalDurationSec) {
                }
            };

            MusicQueuedListener musicQueuedListener = new MusicQueuedListener()
                {
                    @Override
                    public void onMusicQueued() {
                    }
                };

            StateListener stateListener = new StateListener() {
                @Override
                public void onStateChanged(State newState) {
                    // The mapped state string is used directly as the event name, so a move to
                    // PLAYING notifies the listener registered for "play-active".
                    propagateEvent(webValues.get(newState), null);

                }
            };



            StationChangedListener stationChangedListener = new StationChangedListener() {
                @Override
                public void onStationChanged(Station newStation) {
                    propagateEvent(STATION_CHANGED, new JSObject().put("stationId",newStation.getId()));
                }
            };

            SkipListener skipListener = new SkipListener() {
                @Override
                public void requestCompleted(boolean success) {
                    // A successful skip is reported under the play-completed name, a failed one as
                    // skip-failed.
                    propagateEvent(success ? PLAY_COMPLETED : SKIP_FAILED, null);
                }
            };

            AvailabilityListener availabilityListener = new AvailabilityListener() {
                @Override
                public void onPlayerAvailable(FeedAudioPlayer player) {
                    propagateEvent(PLAYER_AVAILABLE, null);

                    // Listeners can only be attached once the SDK supplies the player object;
                    // assigning it here is also what makes the control methods stop rejecting.
                    mFeedPlayer = player;
                    mFeedPlayer.addMusicQueuedListener(musicQueuedListener);
                    mFeedPlayer.addOutOfMusicListener(outOfMusicListener);
                    mFeedPlayer.addStateListener(stateListener);
                    mFeedPlayer.addStationChangedListener(stationChangedListener);
                    mFeedPlayer.addSkipListener(skipListener);
                    mFeedPlayer.addPlayListener(playListener);

                }

                @Override
                public void onPlayerUnavailable(Exception reason) {
                    propagateEvent(PLAYER_UNAVAILABLE, null);
                }
            };


            // The request is asynchronous; its outcome comes back through availabilityListener.
            FeedPlayerService.getInstance(availabilityListener);
            this.initialized = true;
        }
    }



    /**
     * Sends an event to the call registered for that name and to the one registered for "all". For
     * example, propagateEvent("station-changed", {"stationId":5}) gives the station-changed
     * listener {"stationId":5} and the "all" listener {"event":"station-changed"}.
     */
    private void propagateEvent(String name, JSObject data) {
        Log.d(getLogTag(), "JS EVENT " + name);

        JSObject response = new JSObject();
        response.put("event", name);

        // allow for immediate data to be passed back to JS
        if (data == null) {
            // Events without a payload fall back to the {"event": name} envelope, so the named
            // listener always receives an object.
            data = response;
        }

        PluginCall call = this.pluginCallbackTracker.get(name);
        if (call != null) {
            call.success(data);
        }

        // The "all" listener always receives only the envelope, never the payload.
        PluginCall allCall = this.pluginCallbackTracker.get("all");
        if (allCall != null) {
            allCall.success(response);
        }
    }

    /**
     * Converts the player's station list into a JSON array and refreshes the stationList cache as
     * it goes; it returns an empty array while no player exists.
     */
    private JSArray getStations() {
        JSArray stations = new JSArray();
        if (this.mFeedPlayer != null) {
            this.stationList  = this.mFeedPlayer.getStationList();

            // Null entries are skipped, so the array can hold fewer items than the list.
            for (Station station : this.stationList) {
                if (station != null) {
                    JSObject stationObj = new JSObject();
                    JSObject options = new JSObject();

                    stationObj.put("id", station.getId());
                    stationObj.put("name", station.getName());
                    stationObj.put("on_demand", station.isOnDemand());
                    stationObj.put("pre_gain", station.getPreGain());
                    // Only the s_id and s_details options are copied into the nested "options"
                    // object.
                    options.put("s_id", station.getOption("s_id"));
                    options.put("s_details", station.getOption("s_details"));
                    stationObj.put("options", options);

                    stations.put(stationObj);
                }
            }
        }
        return stations;
    }

    /**
     * Builds a nested object of the form {id, station:{id,name}, audio_file:{id,
     * duration_in_seconds, track:{id,title}, release:{id,title}, artist:{id,name}}} from a play.
     */
    private JSObject getSong(Play play) {
        JSObject songData = new JSObject();
        JSObject stationObj = new JSObject();
        JSObject audioFileObj = new JSObject();
        JSObject trackObj = new JSObject();
        JSObject releaseObj = new JSObject();
        JSObject artistObj = new JSObject();

        AudioFile audioFile = play.getAudioFile();

        songData.put("id", play.getId());
        stationObj.put("name", play.getStation().getName());
        stationObj.put("id",play.getStation().getId());
        songData.put("station", stationObj);
        audioFileObj.put("id", audioFile.getId());
        audioFileObj.put("duration_in_seconds", audioFile.getDurationInSeconds());
        trackObj.put("id", audioFile.getTrack().getId());
        trackObj.put("title", audioFile.getTrack().getTitle());
        audioFileObj.put("track", trackObj);
        releaseObj.put("id", audioFile.getRelease().getId());
        releaseObj.put("title", audioFile.getRelease().getTitle());
        audioFileObj.put("release", releaseObj);
        artistObj.put("id", audioFile.getArtist().getId());
        artistObj.put("name", audioFile.getArtist().getName());
        audioFileObj.put("artist", artistObj);
        songData.put("audio_file", audioFileObj);

        return songData;
    }

    @PluginMethod
    public void newPlayer(PluginCall call) {
        // Resolves only when a player exists; its sole effect is to apply the crossfade option.
        if(this.mFeedPlayer!=null) {
            JSObject extraOptions = call.getObject("extraOptions", new JSObject());
            // Android "secondsOfCrossfade"
            try {
                // getDouble throws JSONException when secondsOfCrossfade is absent or not numeric,
                // which rejects the call with "error!"; with the default empty object, the key is
                // therefore required.
                this.mFeedPlayer.setSecondsOfCrossfade( (float)
                        extraOptions.getDouble("secondsOfCrossfade"));
            } catch (JSONException e) {
                e.printStackTrace();
                call.reject("error!");
                return;
            }

            JSObject obj= new JSObject();
            obj.put("message", "Feed FM player is initialized");

            call.resolve(obj);

        } else {
            call.reject("no FM player available on Android");
        }

    }


    /**
     * The call is kept alive so that every later matching event can resolve it again.
     */
    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void on(PluginCall call) {
        // save the callback to be executed when event occurs
        call.setKeepAlive(true);

        // A missing event name registers the call under "unknown".
        String eventName = call.getString("event", "unknown");

        // build up method key
        this.pluginCallbackTracker.put(eventName, call);

        if (eventName.equals(this.STATIONS)) {
            JSArray stations = this.getStations();
            JSObject stationsObj = new JSObject();
            // Registering for "stations" replies at once; the station array travels under the key
            // "event", as {"event":[...]}.
            this.propagateEvent(this.STATIONS, stationsObj.put("event", stations));
        }
    }

    /**
     * Resolves straight away and does nothing else.
     */
    @PluginMethod
    public void initializeAudio(PluginCall call) {
        call.resolve();
    }

    /**
     * Resolves straight away and does nothing else.
     */
    @PluginMethod
    public void tune(PluginCall call) {
        call.resolve();
    }

    /**
     * Like pause, stop, like, unlike and dislike, this rejects while no player exists and
     * otherwise forwards the command to the player before resolving.
     */
    @PluginMethod
    public void play(PluginCall call) {
        if (mFeedPlayer == null) {
            call.reject("no FM player available on Android");
            return;
        }
        mFeedPlayer.play();
        call.resolve();
    }

    @PluginMethod
    public void pause(PluginCall call) {
        if (mFeedPlayer == null) {
            call.reject("no FM player available on Android");
            return;
        }
        mFeedPlayer.pause();
        Log.i(getLogTag(),"pause pressed");

        call.resolve();
    }

    @PluginMethod
    public void skip(PluginCall call) {
        if (mFeedPlayer == null) {
            call.reject("no FM player available on Android");
            return;
        }
        // The Handler is bound to the main looper so the posted skip runs on the UI thread rather
        // than the plugin's calling thread.
        Handler handler = new Handler(Looper.getMainLooper());
        // Runs skip on the main thread. The call resolves before the skip has run; its outcome
        // arrives later as play-completed, or skip-failed.
        handler.post(() -> mFeedPlayer.skip());
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        if (mFeedPlayer == null) {
            call.reject("no FM player available on Android");
            return;
        }
        mFeedPlayer.stop();
        call.resolve();
    }

    @PluginMethod
    public void like(PluginCall call) {
        if (mFeedPlayer == null) {
            call.reject("no FM player available on Android");
            return;
        }
        mFeedPlayer.like();
        call.resolve();
    }

    @PluginMethod
    public void unlike(PluginCall call) {
        if (mFeedPlayer == null) {
            call.reject("no FM player available on Android");
            return;
        }
        mFeedPlayer.unlike();
        call.resolve();
    }

    @PluginMethod
    public void dislike(PluginCall call) {
        if (mFeedPlayer == null) {
            call.reject("no FM player available on Android");
            return;
        }
        mFeedPlayer.dislike();
        call.resolve();
    }

    /**
     * Starts playback of the station whose id equals the given stationId, searching only the list
     * cached by getStations.
     */
    @PluginMethod
    public void setStationId(PluginCall call) {
        // Any exception in the search or in starting playback, including iterating before
        // getStations has filled stationList, is turned into a "failed to set station" rejection.
        try {
            Integer stationId = call.getInt("stationId");
            Station station = null;
            // There is no break, so if several entries share the id the last one wins; a missing
            // stationId (null) matches nothing and leads to "no station available".
            for (Station stationEntry : this.stationList) {
                if (stationEntry.getId().equals(stationId)) {
                    station = stationEntry;
                }
            }

            if (station != null) {
                mFeedPlayer.play(station);
                call.resolve();
            } else {
                call.reject("no station available");
            }

        } catch (Exception err) {
            call.reject("failed to set station", err);
        }
    }


    @PluginMethod
    public void getCurrentState(PluginCall call) {
        if (mFeedPlayer == null) {
            call.reject("no FM player available on Android");
            return;
        }
        // Resolves with {"state": ...} using the same mapping as the state events, for example
        // "idle" while waiting for an item.
        call.resolve(new JSObject().put("state", webValues.get(mFeedPlayer.getState())));
    }


    @PluginMethod
    public void setVolume(PluginCall call) {
        // Volume comes in as an integer percent, 100 by default.
        int volumeInt = call.getInt("volume",100);

        // The cast happens before the division, so 50 becomes 0.5f rather than 0; the call
        // resolves even when no player exists to receive it.
        float volume = (float) volumeInt / 100;

        if (this.mFeedPlayer != null) {
            this.mFeedPlayer.setVolume(volume);
        }

        call.resolve();
    }

    @PluginMethod
    public void disableSongStartNoficiations(PluginCall call) {
        // Resolves straight away and does nothing else.
        call.resolve();
    }
}
