// Stand-in for the Feed.fm player SDK, which no registry here serves: one play (a song) of a station.
package fm.feed.android.playersdk.models;

import org.json.JSONObject;

public class Play {

    private final JSONObject json;
    private final Station station;

    public Play(JSONObject json, Station station) {
        this.json = json;
        this.station = station;
    }

    public String getId() {
        return json.optString("id");
    }

    public Station getStation() {
        return station;
    }

    public AudioFile getAudioFile() {
        return new AudioFile(json.optJSONObject("audio_file"));
    }
}
