// Stand-in for the Feed.fm player SDK, which no registry here serves: told when a play starts (skip status and progress are not sent: nothing plays).
package fm.feed.android.playersdk;

import fm.feed.android.playersdk.models.Play;

public interface PlayListener {
    void onPlayStarted(Play play);

    void onSkipStatusChanged(boolean skipEnabled);

    void onProgressUpdate(Play play, float elapsedSec, float totalDurationSec);
}
