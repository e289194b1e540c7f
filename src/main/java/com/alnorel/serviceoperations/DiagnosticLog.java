/*
 * Keeps a rolling log of at most MAX_EVENTS events, stored as one JSON array string in a private
 * preferences file. add appends an event, export renders every event as a plain-text report, and
 * recent returns the newest entries. Every method is synchronized on the class, so the read, trim
 * and rewrite in add cannot interleave with another thread in the process. All failures are
 * swallowed: logging never throws to a caller, and a corrupt store reads as empty.
 */
package com.alnorel.serviceoperations;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class DiagnosticLog {
    private static final String PREFS = "avj_mobile_diagnostics";
    private static final String KEY = "events";
    private static final int MAX_EVENTS = 80;

    private DiagnosticLog() {
    }

    static synchronized void add(Context context, String type, String message) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray source = new JSONArray(prefs.getString(KEY, "[]"));
            JSONArray next = new JSONArray();
            // Keeps at most 79 older entries so the list holds no more than 80 after the append.
            // With 80 stored, start is 1: 79 are copied and 1 is added.
            int start = Math.max(0, source.length() - (MAX_EVENTS - 1));
            for (int i = start; i < source.length(); i++) {
                next.put(source.opt(i));
            }
            JSONObject event = new JSONObject();
            event.put("time", System.currentTimeMillis());
            event.put("type", safe(type));
            event.put("message", safe(message));
            next.put(event);
            // apply writes to disk asynchronously, but the preferences in memory already hold the
            // new value for the next add.
            prefs.edit().putString(KEY, next.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    static synchronized String export(Context context) {
        StringBuilder output = new StringBuilder();
        output.append("Service Mobile diagnostics\n");
        output.append("App: ").append(BuildConfig.VERSION_NAME).append("\n");
        output.append("Generated: ").append(format(System.currentTimeMillis())).append("\n\n");
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray events = new JSONArray(prefs.getString(KEY, "[]"));
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.optJSONObject(i);
                // Entries that are not JSON objects are skipped rather than ending the report.
                if (event == null) continue;
                output.append(format(event.optLong("time", 0)))
                        .append(" | ").append(event.optString("type", "event"))
                        .append(" | ").append(event.optString("message", ""))
                        .append('\n');
            }
        } catch (Exception ignored) {
        }
        return output.toString();
    }

    static synchronized JSONArray recent(Context context, int limit) {
        JSONArray result = new JSONArray();
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONArray events = new JSONArray(prefs.getString(KEY, "[]"));
            // A limit of zero or less is raised to 1. With 80 events and a limit of 10, start is
            // 70, so events 70 to 79 are returned oldest first.
            int safeLimit = Math.max(1, limit);
            int start = Math.max(0, events.length() - safeLimit);
            for (int i = start; i < events.length(); i++) {
                result.put(events.opt(i));
            }
        } catch (Exception ignored) {
        }
        return result;
    }

    // Flattens line breaks, trims and caps the text at 280 characters.
    private static String safe(String value) {
        return value == null ? "" : value.replace('\n', ' ').replace('\r', ' ').trim()
                .length() > 280
                ? value.replace('\n', ' ').replace('\r', ' ').trim().substring(0, 280)
                : value == null ? "" : value.replace('\n', ' ').replace('\r', ' ').trim();
    }

    private static String format(long timestamp) {
        // An event without a time reads as 0 and prints as "-". Other times print in the device's
        // default time zone.
        if (timestamp <= 0) return "-";
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timestamp));
    }
}
