/*
 * Plays queued cue items one at a time: playPlaylist resets the player and prepares the item at an
 * index, and completion or an error calls playNext, which moves on from current. Running past the
 * end calls stopAudio, which clears the list and gives up audio focus. Focus is requested once
 * when a run starts, using the ducking setting of that moment, and is released by pause or
 * stopAudio. initializeAudio must be called first, because it creates the player and the audio
 * manager.
 */
package ixvelin.lanlatia.com;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// Cue audio: a playlist of local file paths or http(s) urls, played one after another.
public class LanlatiaAudio {
    private static final String TAG = "LanlatiaAudio";
    private static final AudioAttributes ATTRIBUTES = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
            .build();
    private final Context context;
    private final List<String> playlist = new ArrayList<>();
    private AudioManager audioManager;
    private AudioFocusRequest focusRequest;
    private MediaPlayer player;
    private boolean ducking = true;
    // True from playPlaylist until the list ends, pause or stopAudio (also while an item prepares).
    private volatile boolean playing;
    private int current;

    public LanlatiaAudio(Context context) {
        this.context = context;
    }

    public void initializeAudio() {
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        player = new MediaPlayer();
        player.setAudioAttributes(ATTRIBUTES);
        player.setOnPreparedListener(mp -> {
            if (playing) {
                mp.start();
            }
        });
        player.setOnCompletionListener(mp -> playNext());
        // Returning true keeps the completion listener from also firing, which would advance the
        // list twice.
        player.setOnErrorListener((mp, what, extra) -> {
            Log.w(TAG, "playback error " + what + "/" + extra + ", moving on");
            playNext();
            return true;
        });
    }

    // Ducking: other apps lower their volume under our cues; otherwise they pause for them.
    public void setDucking(boolean duck) {
        ducking = duck;
    }

    public synchronized void addToPlaylist(String item) {
        playlist.add(item);
    }

    public boolean isPlaying() {
        return playing;
    }

    public synchronized void playPlaylist(int index) {
        // MediaPlayer accepts a data source only in the idle state, so it is reset first.
        player.reset();
        if (index >= playlist.size()) {
            // The list has been played: it is emptied so the next cue starts afresh.
            stopAudio();
            return;
        }
        // Moving to the next item keeps the focus already held. Calling playPlaylist again after
        // pause resets the item and replays it from its start.
        if (!playing) {
            focusRequest = new AudioFocusRequest.Builder(ducking
                    ? AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK : AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(ATTRIBUTES)
                    .build();
            audioManager.requestAudioFocus(focusRequest);
            playing = true;
        }
        current = index;
        try {
            player.setDataSource(playlist.get(index));
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            Log.w(TAG, "cannot play " + playlist.get(index), e);
            // Unplayable items are skipped by recursion. With 3 items and item 1 bad, index 2
            // plays next; if item 2 is bad too, index 3 ends the list.
            playPlaylist(index + 1);
        }
    }

    private synchronized void playNext() {
        playPlaylist(current + 1);
    }

    public synchronized void pause() {
        if (player.isPlaying()) {
            player.pause();
        }
        releaseFocus();
    }

    public synchronized void stopAudio() {
        player.reset();
        playlist.clear();
        releaseFocus();
    }

    private void releaseFocus() {
        // The guard abandons focus once per request and drops playing to false, which stops a
        // pending prepare from starting.
        if (playing) {
            audioManager.abandonAudioFocusRequest(focusRequest);
            playing = false;
        }
    }
}
