// Stand-in for the Feed.fm player SDK, which no registry here serves: a play's audio file, with its track, release and artist.
package fm.feed.android.playersdk.models;

import org.json.JSONObject;

public class AudioFile {

    private final JSONObject json;

    public AudioFile(JSONObject json) {
        this.json = json;
    }

    public String getId() {
        return json.optString("id");
    }

    public float getDurationInSeconds() {
        return (float) json.optDouble("duration_in_seconds", 0);
    }

    public Track getTrack() {
        return new Track(json.optJSONObject("track"));
    }

    public Release getRelease() {
        return new Release(json.optJSONObject("release"));
    }

    public Artist getArtist() {
        return new Artist(json.optJSONObject("artist"));
    }

    public static class Track {
        private final JSONObject json;

        Track(JSONObject json) {
            this.json = json;
        }

        public String getId() {
            return json.optString("id");
        }

        public String getTitle() {
            return json.optString("title");
        }
    }

    public static class Release {
        private final JSONObject json;

        Release(JSONObject json) {
            this.json = json;
        }

        public String getId() {
            return json.optString("id");
        }

        public String getTitle() {
            return json.optString("title");
        }
    }

    public static class Artist {
        private final JSONObject json;

        Artist(JSONObject json) {
            this.json = json;
        }

        public String getId() {
            return json.optString("id");
        }

        public String getName() {
            return json.optString("name");
        }
    }
}
