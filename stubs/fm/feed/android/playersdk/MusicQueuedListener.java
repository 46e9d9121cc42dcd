// Stand-in for the Feed.fm player SDK, which no registry here serves: told when music is queued (the stand-in has no queue, so never).
package fm.feed.android.playersdk;

public interface MusicQueuedListener {
    void onMusicQueued();
}
