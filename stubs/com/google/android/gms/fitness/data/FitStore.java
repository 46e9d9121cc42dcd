// Part of the Google Fit stand-in (play-services-fitness, not served here), not of the real SDK: the
// store on Google's servers, kept in the JSON file named by -Dlanlatia.fit.file (in memory, empty, when unset):
// {"sessions": [{"app", "identifier", "name", "description", "activity", "start", "end", "activeTime"}],
//  "points": [{"type", "start", "end", "app", "stream", "values": {field name: number or activity}}]}, times in ms.
// Each session also reads as an activity segment over its span.
package com.google.android.gms.fitness.data;

import com.google.android.gms.fitness.request.DataReadRequest;
import com.google.android.gms.fitness.result.DataReadResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class FitStore {
    private static final JSONObject memory = new JSONObject();

    private static JSONObject load() throws IOException, JSONException {
        String path = System.getProperty("lanlatia.fit.file");
        // A missing file reads as empty and is first written on the next insert; with the property
        // unset, stored data lasts only as long as the process.
        JSONObject data = path == null ? memory
                : new File(path).exists() ? new JSONObject(Files.readString(new File(path).toPath())) : new JSONObject();
        for (String key : new String[] {"sessions", "points"}) {
            if (!data.has(key)) {
                data.put(key, new JSONArray());
            }
        }
        return data;
    }

    public static synchronized void insert(String app, Session session, List<DataSet> dataSets) throws IOException, JSONException {
        JSONObject data = load();
        data.getJSONArray("sessions").put(new JSONObject()
                .put("app", app)
                .put("identifier", session.identifier)
                .put("name", session.name)
                .put("description", session.description)
                .put("activity", session.activity)
                .put("start", session.start)
                .put("end", session.end)
                .put("activeTime", session.activeTime));
        for (DataSet set : dataSets) {
            for (DataPoint point : set.points) {
                JSONObject values = new JSONObject();
                for (Map.Entry<String, Value> value : point.values.entrySet()) {
                    values.put(value.getKey(), value.getValue().value);
                }
                data.getJSONArray("points").put(new JSONObject()
                        .put("type", set.type.getName())
                        .put("start", point.start)
                        .put("end", point.end)
                        .put("app", app)
                        .put("stream", point.source.stream)
                        .put("values", values));
            }
        }
        String path = System.getProperty("lanlatia.fit.file");
        if (path != null) {
            Files.writeString(new File(path).toPath(), data.toString(2));
        }
    }

    // read(type): the points starting in the range. aggregate(type): spans of the bucket length from the start,
    // each summing the points that start in it into one point (no point when none do).
    public static synchronized DataReadResponse read(DataReadRequest request) throws IOException, JSONException {
        JSONObject data = load();
        long from = request.getStartTime(TimeUnit.MILLISECONDS);
        long to = request.getEndTime(TimeUnit.MILLISECONDS);
        List<DataSet> dataSets = new ArrayList<>();
        for (DataType type : request.getDataTypes()) {
            dataSets.add(new DataSet(type, points(data, type, from, to)));
        }
        List<Bucket> buckets = new ArrayList<>();
        long length = request.getBucketDuration(TimeUnit.MILLISECONDS);
        // With no bucket length set, aggregated types give no buckets at all rather than an error.
        for (long start = from; length > 0 && start < to; start += length) {
            long end = Math.min(start + length, to);
            List<DataSet> sums = new ArrayList<>();
            for (DataType type : request.getAggregatedDataTypes()) {
                List<DataPoint> in = points(data, type, start, end);
                List<DataPoint> sum = new ArrayList<>();
                if (!in.isEmpty()) {
                    Field field = type.getFields().get(0);
                    double total = 0;
                    for (DataPoint point : in) {
                        total += point.getValue(field).asFloat();
                    }
                    DataPoint point = new DataPoint(new DataSource(type, "com.google.android.gms", "aggregated"), start, end);
                    point.values.put(field.name, new Value(field.isFloat ? (Object) (float) total : (Object) (int) Math.round(total)));
                    sum.add(point);
                }
                sums.add(new DataSet(type, sum));
            }
            buckets.add(new Bucket(sums));
        }
        return new DataReadResponse(dataSets, buckets);
    }

    private static List<DataPoint> points(JSONObject data, DataType type, long from, long to) throws JSONException {
        List<JSONObject> stored = new ArrayList<>();
        JSONArray points = data.getJSONArray("points");
        JSONArray sessions = data.getJSONArray("sessions");
        for (int i = 0; i < points.length(); i++) {
            stored.add(points.getJSONObject(i));
        }
        for (int i = 0; i < sessions.length(); i++) {
            JSONObject session = sessions.getJSONObject(i);
            stored.add(new JSONObject(session.toString())
                    .put("type", DataType.TYPE_ACTIVITY_SEGMENT.getName())
                    .put("values", new JSONObject().put("activity", session.optString("activity"))));
        }
        List<DataPoint> result = new ArrayList<>();
        for (JSONObject json : stored) {
            long start = json.getLong("start");
            if (json.optString("type").equals(type.getName()) && start >= from && start < to) {
                DataPoint point = new DataPoint(new DataSource(type, json.optString("app"), json.optString("stream")), start, json.getLong("end"));
                JSONObject values = json.optJSONObject("values");
                for (Field field : type.getFields()) {
                    Object value = values == null ? null : values.opt(field.name);
                    if (value instanceof Number number) {
                        value = field.isFloat ? (Object) number.floatValue() : (Object) number.intValue();
                    }
                    if (value != null) {
                        point.values.put(field.name, new Value(value));
                    }
                }
                result.add(point);
            }
        }
        return result;
    }
}
