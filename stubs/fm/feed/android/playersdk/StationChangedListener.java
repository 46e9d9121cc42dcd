// Stand-in for the Feed.fm player SDK, which no registry here serves: told when the player moves to another station.
package fm.feed.android.playersdk;

import fm.feed.android.playersdk.models.Station;

public interface StationChangedListener {
    void onStationChanged(Station newStation);
}
