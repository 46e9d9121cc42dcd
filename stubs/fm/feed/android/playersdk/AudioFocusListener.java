// Stand-in for the Feed.fm player SDK, which no registry here serves: audio focus events (this stand-in plays no audio, so sends none).
package fm.feed.android.playersdk;

public interface AudioFocusListener {
    void volumeChangedDueToTransientLossOrGain(float newVolume);

    void musicPausedDueToAudioFocusLost(boolean canResume);

    void musicWillBeResumedDueToAudioFocusGain();
}
