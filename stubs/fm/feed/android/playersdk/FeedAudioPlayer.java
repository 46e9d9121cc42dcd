// Stand-in for the Feed.fm player SDK, which no registry here serves: the player as a state machine
// (it plays no audio). It starts READY_TO_PLAY on the first station; play() takes the station's plays
// in file order, skip() moves to the next one or is refused at the last, and a play() past the last
// reports out of music. Listeners are called on the main thread.
package fm.feed.android.playersdk;

import android.os.Handler;
import android.os.Looper;

import fm.feed.android.playersdk.models.Play;
import fm.feed.android.playersdk.models.Station;
import fm.feed.android.playersdk.models.StationList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class FeedAudioPlayer {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<MusicQueuedListener> musicQueuedListeners = new ArrayList<>();
    private final List<OutOfMusicListener> outOfMusicListeners = new ArrayList<>();
    private final List<StateListener> stateListeners = new ArrayList<>();
    private final List<StationChangedListener> stationChangedListeners = new ArrayList<>();
    private final List<SkipListener> skipListeners = new ArrayList<>();
    private final List<PlayListener> playListeners = new ArrayList<>();

    private final StationList stationList;
    private Station station;
    private int nextPlay = 0;
    private Play currentPlay;
    private State state = State.READY_TO_PLAY;
    /**
     * Volume and crossfade are only stored, since nothing plays.
     */
    private float volume = 1f;
    private float secondsOfCrossfade = 0f;
    /** Play id to true (liked) or false (disliked). */
    private final Map<String, Boolean> ratings = new HashMap<>();

    FeedAudioPlayer(StationList stationList) {
        this.stationList = stationList;
        this.station = stationList.get(0);
    }

    public void addMusicQueuedListener(MusicQueuedListener listener) {
        musicQueuedListeners.add(listener);
    }

    public void addOutOfMusicListener(OutOfMusicListener listener) {
        outOfMusicListeners.add(listener);
    }

    public void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public void addStationChangedListener(StationChangedListener listener) {
        stationChangedListeners.add(listener);
    }

    public void addSkipListener(SkipListener listener) {
        skipListeners.add(listener);
    }

    public void addPlayListener(PlayListener listener) {
        playListeners.add(listener);
    }

    public StationList getStationList() {
        return stationList;
    }

    public State getState() {
        return state;
    }

    public void setVolume(float volume) {
        this.volume = volume;
    }

    public void setSecondsOfCrossfade(float seconds) {
        this.secondsOfCrossfade = seconds;
    }

    public synchronized void play() {
        if (state == State.PAUSED) {
            setState(State.PLAYING);
        } else if (state != State.PLAYING) {
            startNextPlay();
        }
    }

    public synchronized void play(Station newStation) {
        if (newStation == station) {
            play();
            return;
        }
        station = newStation;
        nextPlay = 0;
        emit(stationChangedListeners, l -> l.onStationChanged(newStation));
        startNextPlay();
    }

    public synchronized void pause() {
        if (state == State.PLAYING) {
            setState(State.PAUSED);
        }
    }

    /**
     * Granted whenever a play is current and the station has a later one; no skip limits from the
     * Feed.fm service apply.
     */
    public synchronized void skip() {
        boolean granted = currentPlay != null && nextPlay < station.getPlays().size();
        emit(skipListeners, l -> l.requestCompleted(granted));
        if (granted) {
            startNextPlay();
        }
    }

    public synchronized void stop() {
        currentPlay = null;
        setState(State.READY_TO_PLAY);
    }

    /**
     * Ratings live only in this map; none is sent to the service.
     */
    public synchronized void like() {
        if (currentPlay != null) {
            ratings.put(currentPlay.getId(), true);
        }
    }

    public synchronized void unlike() {
        if (currentPlay != null) {
            ratings.remove(currentPlay.getId());
        }
    }

    /** Marks the current play disliked and skips it. */
    public synchronized void dislike() {
        if (currentPlay != null) {
            ratings.put(currentPlay.getId(), false);
            skip();
        }
    }

    private void startNextPlay() {
        List<Play> plays = station.getPlays();
        if (nextPlay < plays.size()) {
            Play play = plays.get(nextPlay++);
            currentPlay = play;
            emit(playListeners, l -> l.onPlayStarted(play));
            setState(State.PLAYING);
        } else {
            currentPlay = null;
            emit(outOfMusicListeners, OutOfMusicListener::onOutOfMusic);
            setState(State.READY_TO_PLAY);
        }
    }

    private void setState(State newState) {
        if (state != newState) {
            state = newState;
            emit(stateListeners, l -> l.onStateChanged(newState));
        }
    }

    private <T> void emit(List<T> listeners, Consumer<T> event) {
        mainHandler.post(() -> listeners.forEach(event));
    }
}
