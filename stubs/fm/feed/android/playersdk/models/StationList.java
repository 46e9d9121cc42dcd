// Stand-in for the Feed.fm player SDK, which no registry here serves: the player's stations, in file order.
package fm.feed.android.playersdk.models;

import java.util.ArrayList;

public class StationList extends ArrayList<Station> {
}
