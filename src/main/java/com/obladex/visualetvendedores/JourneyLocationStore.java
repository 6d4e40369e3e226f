/*
 * Keeps journey tracking state in a private SharedPreferences file: an active flag, the current
 * journey id, and the captured points stored as one JSON array string. append reads the whole
 * array, adds a point tagged with the stored journey id, keeps only the newest 720 and writes the
 * result back. drain returns the array and deletes it. start, stop, append, drain and peek are
 * synchronized on the class, so their read-modify-write steps do not interleave.
 */
package com.obladex.visualetvendedores;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class JourneyLocationStore {
    private static final String PREFS = "fisherman_journey_location";
    private static final String KEY_ACTIVE = "active";
    private static final String KEY_JOURNEY = "journey_id";
    private static final String KEY_POINTS = "points";
    /**
     * Cap on stored points; when the 721st point arrives, the oldest one is dropped.
     */
    private static final int MAX_POINTS = 720;

    private JourneyLocationStore() {}

    static synchronized void start(Context context, String journeyId) {
        prefs(context).edit()
            .putBoolean(KEY_ACTIVE, true)
            .putString(KEY_JOURNEY, journeyId)
            .apply();
    }

    static synchronized void stop(Context context) {
        prefs(context).edit()
            .putBoolean(KEY_ACTIVE, false)
            .remove(KEY_JOURNEY)
            .apply();
    }

    static boolean isActive(Context context) {
        return prefs(context).getBoolean(KEY_ACTIVE, false);
    }

    static String journeyId(Context context) {
        return prefs(context).getString(KEY_JOURNEY, "");
    }

    static synchronized void append(Context context, Location location) {
        JSONArray points = read(context);
        JSONObject point = new JSONObject();
        try {
            point.put("latitude", location.getLatitude());
            point.put("longitude", location.getLongitude());
            // A fix without accuracy gets JSON null here rather than 0.
            point.put("accuracy", location.hasAccuracy() ? location.getAccuracy() : JSONObject.NULL);
            point.put("captured_at", isoDate(location.getTime()));
            point.put("source", "android_background");
            // Each point takes the journey id stored when it is appended, or "" if none is set.
            point.put("journey_id", journeyId(context));
            points.put(point);

            // Keep only the most recent MAX_POINTS entries
            JSONArray bounded = new JSONArray();
            // Example: with 725 points, start is 5, so indices 5 to 724 are kept, which is 720
            // entries.
            int start = Math.max(0, points.length() - MAX_POINTS);
            for (int index = start; index < points.length(); index += 1) {
                bounded.put(points.get(index));
            }

            prefs(context).edit().putString(KEY_POINTS, bounded.toString()).apply();
        } catch (JSONException ignored) {}
    }

    static synchronized JSONArray drain(Context context) {
        JSONArray points = read(context);
        // Reading and removing happen under the same class lock that append uses, so a concurrent
        // point goes into either this batch or the next one.
        prefs(context).edit().remove(KEY_POINTS).apply();
        return points;
    }

    static synchronized JSONArray peek(Context context) {
        return read(context);
    }

    private static JSONArray read(Context context) {
        try {
            // A missing key defaults to "[]", and unparsable stored text counts as an empty list,
            // so the next append replaces it.
            return new JSONArray(prefs(context).getString(KEY_POINTS, "[]"));
        } catch (JSONException ignored) {
            return new JSONArray();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String isoDate(long timestamp) {
        // Formats epoch milliseconds as UTC with millisecond precision and a literal Z suffix.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(timestamp));
    }
}
