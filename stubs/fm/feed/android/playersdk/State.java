// Stand-in for the Feed.fm player SDK, which no registry here serves: the player's states.
package fm.feed.android.playersdk;

public enum State {
    UNINITIALIZED, UNAVAILABLE, AVAILABLE_OFFLINE_ONLY, READY_TO_PLAY, WAITING_FOR_ITEM, PLAYING, PAUSED
}
