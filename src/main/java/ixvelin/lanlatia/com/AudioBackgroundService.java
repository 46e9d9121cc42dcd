/*
 * Wraps one MediaPlayer in a service that a client reaches through LocalBinder.getService and that
 * onStartCommand raises to a foreground media-playback service. initMediaPlayer must run before
 * play, pause or setVolume, because those use player without a null check. prepareAsync finishes
 * later, so the prepared and playRequested flags let the prepared listener honour a play() that
 * came too early. Player events go out through send to plugin.audioCallback.
 */
package ixvelin.lanlatia.com;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.ServiceCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.io.IOException;

// Plays the loadAudioPlayer url in a foreground service, so it goes on when the app is in the background.
public class AudioBackgroundService extends Service {
    private static final String CHANNEL_ID = "lanlatia_background_audio";
    private final IBinder binder = new LocalBinder();
    private LanlatiaMobile plugin;
    private MediaPlayer player;
    /**
     * Volatile because the MediaPlayer listeners write these flags and the control methods read
     * them, possibly from another thread.
     */
    private volatile boolean prepared;
    private volatile boolean playRequested;
    /**
     * Kept apart from the player so each new one from initMediaPlayer starts at the last level
     * set.
     */
    private float volume = 1f;

    public class LocalBinder extends Binder {
        public AudioBackgroundService getService() {
            return AudioBackgroundService.this;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManagerCompat.from(this).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW).setName("Audio").build());
        ServiceCompat.startForeground(this, 1, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("Playing audio")
                .build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        // START_NOT_STICKY means the system won't recreate the service if the process is killed,
        // so playback isn't resumed.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    // Loads the url of plugin.audioCallback; play() starts it, at once or when it is prepared.
    public void initMediaPlayer(LanlatiaMobile plugin) {
        this.plugin = plugin;
        if (player != null) {
            player.release();
        }
        // Cleared before the new player exists, so a stale prepared from the old player can't let
        // play() start one that is still preparing.
        prepared = false;
        playRequested = false;
        player = new MediaPlayer();
        player.setVolume(volume, volume);
        player.setOnPreparedListener(mp -> {
            prepared = true;
            send("prepared");
            // For example, play() during prepare only sets playRequested, and this start is what
            // begins playback.
            if (playRequested) {
                mp.start();
            }
        });
        player.setOnCompletionListener(mp -> send("completed"));
        // Returning true marks the error handled, so the completion listener isn't also called and
        // no "completed" follows "error".
        player.setOnErrorListener((mp, what, extra) -> {
            prepared = false;
            mp.reset();
            send("error");
            return true;
        });
        try {
            player.setDataSource(plugin.audioCallback.getString("url"));
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            send("error");
        }
    }

    // stopBackgroundAudio clears audioCallback, so later events have nowhere to go.
    private void send(String event) {
        PluginCall call = plugin.audioCallback;
        if (call != null) {
            call.resolve(new JSObject().put("event", event));
        }
    }

    public void play() {
        playRequested = true;
        if (prepared) {
            player.start();
        }
    }

    public void pause() {
        playRequested = false;
        if (player.isPlaying()) {
            player.pause();
        }
    }

    public void stop() {
        playRequested = false;
        // A stopped MediaPlayer needs a new prepare before start, so prepared is cleared. A later
        // play() then only records the request until initMediaPlayer reloads.
        if (prepared) {
            player.stop();
            prepared = false;
        }
        // Leaves the foreground and removes the notification, while the service itself keeps
        // running.
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
    }

    public int getDuration() {
        return prepared ? player.getDuration() : 0;
    }

    public int getCurrentTime() {
        return prepared ? player.getCurrentPosition() : 0;
    }

    public void setCurrentTime(float seconds) {
        if (prepared) {
            // Converts seconds to milliseconds, truncated: 2.5 gives 2500 and 0.0015 gives 1.
            player.seekTo((int) (seconds * 1000));
        }
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        player.setVolume(volume, volume);
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }
}
