// Stand-in for the Feed.fm player SDK, which no registry here serves: a station of the stations JSON file, with its plays.
package fm.feed.android.playersdk.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Station {

    private final JSONObject json;
    private final List<Play> plays = new ArrayList<>();

    public Station(JSONObject json) {
        this.json = json;
        JSONArray array = json.optJSONArray("plays");
        for (int i = 0; array != null && i < array.length(); i++) {
            plays.add(new Play(array.optJSONObject(i), this));
        }
    }

    public Integer getId() {
        return json.optInt("id");
    }

    public String getName() {
        return json.optString("name");
    }

    public boolean isOnDemand() {
        return json.optBoolean("on_demand");
    }

    public Float getPreGain() {
        return (float) json.optDouble("pre_gain", 0);
    }

    public Object getOption(String name) {
        JSONObject options = json.optJSONObject("options");
        return options == null ? null : options.opt(name);
    }

    public List<Play> getPlays() {
        return plays;
    }
}
