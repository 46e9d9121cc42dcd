// Stand-in for the Feed.fm player SDK, which no registry here serves and whose music service can't
// be had: getInstance builds a FeedAudioPlayer (a state machine that plays no audio) over the stations
// in the JSON file that -Dlanlatia.feedfm.stations names; with no stations (setting unset, file empty
// or unreadable) the listener gets onPlayerUnavailable. The listener is called on the main thread.
package fm.feed.android.playersdk;

import android.os.Handler;
import android.os.Looper;

import fm.feed.android.playersdk.models.Station;
import fm.feed.android.playersdk.models.StationList;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;

public class FeedPlayerService {

    public static void getInstance(AvailabilityListener listener) {
        FeedAudioPlayer player = null;
        Exception reason = new Exception("no stations");
        try {
            String path = System.getProperty("lanlatia.feedfm.stations");
            JSONArray array = new JSONArray(path == null ? "[]" : Files.readString(Path.of(path)));
            StationList stations = new StationList();
            for (int i = 0; i < array.length(); i++) {
                stations.add(new Station(array.getJSONObject(i)));
            }
            if (!stations.isEmpty()) {
                player = new FeedAudioPlayer(stations);
            }
        } catch (Exception e) {
            reason = e;
        }
        FeedAudioPlayer available = player;
        Exception why = reason;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (available != null) {
                listener.onPlayerAvailable(available);
            } else {
                listener.onPlayerUnavailable(why);
            }
        });
    }
}
