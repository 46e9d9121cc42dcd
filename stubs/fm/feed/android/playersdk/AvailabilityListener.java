// Stand-in for the Feed.fm player SDK, which no registry here serves: told whether FeedPlayerService has a player.
package fm.feed.android.playersdk;

public interface AvailabilityListener {
    void onPlayerAvailable(FeedAudioPlayer player);

    void onPlayerUnavailable(Exception reason);
}
