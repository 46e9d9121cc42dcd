// Stand-in for the Feed.fm player SDK, which no registry here serves: told when the station has no plays left.
package fm.feed.android.playersdk;

public interface OutOfMusicListener {
    void onOutOfMusic();
}
