// Stand-in for the Feed.fm player SDK, which no registry here serves: told whether a skip was granted.
package fm.feed.android.playersdk;

public interface SkipListener {
    void requestCompleted(boolean success);
}
