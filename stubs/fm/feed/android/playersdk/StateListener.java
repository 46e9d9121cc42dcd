// Stand-in for the Feed.fm player SDK, which no registry here serves: told of each change of the player's State.
package fm.feed.android.playersdk;

public interface StateListener {
    void onStateChanged(State newState);
}
