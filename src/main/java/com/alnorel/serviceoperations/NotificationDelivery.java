/*
 * Shows a notification through NotificationWorker only when the id is positive, notifications are
 * allowed, a current user id is stored, and that user's seen list does not already contain the id.
 * Seen ids live in the "avj_mobile" preferences as a comma-separated string under a key per user,
 * capped at 128 entries with the oldest evicted first. The method is static synchronized, so the
 * check-and-record sequence is serialized within the process.
 */
package com.alnorel.serviceoperations;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONObject;

/** Local dedupe so each notification id is shown at most once per current user. */
final class NotificationDelivery {
  private static final String PREF_SEEN_PREFIX = "notification_seen_";
  private static final int MAX_SEEN = 128;

  private NotificationDelivery() {}

  static synchronized boolean deliverOnce(Context context, JSONObject payload, long notificationId) {
    if (notificationId <= 0 || !NotificationWorker.notificationsAllowed(context)) {
      return false;
    }
    SharedPreferences preferences = context.getSharedPreferences("avj_mobile", Context.MODE_PRIVATE);
    long owner = preferences.getLong("current_user_id", 0);
    if (owner <= 0) return false;
    String key = PREF_SEEN_PREFIX + owner;
    LinkedHashSet<Long> seen = parse(preferences.getString(key, ""));
    if (seen.contains(notificationId)) return false;

    // The notification is shown before its id is recorded, so an exception from showNotification
    // leaves the id unrecorded.
    NotificationWorker.showNotification(context, payload, notificationId);
    seen.add(notificationId);
    // LinkedHashSet keeps insertion order, so the first element is the oldest; for example,
    // recording a 129th id evicts the earliest one.
    while (seen.size() > MAX_SEEN) {
      seen.remove(seen.iterator().next());
    }
    // apply persists the change asynchronously, while the in-memory preferences reflect it
    // immediately for the next call.
    preferences.edit().putString(key, encode(seen)).apply();
    return true;
  }

  private static LinkedHashSet<Long> parse(String encoded) {
    LinkedHashSet<Long> values = new LinkedHashSet<>();
    if (encoded == null || encoded.isEmpty()) return values;
    for (String value : encoded.split(",")) {
      try {
        long id = Long.parseLong(value);
        // Malformed entries and ids of zero or below are dropped, which keeps a corrupt stored
        // string from blocking delivery.
        if (id > 0) values.add(id);
      } catch (NumberFormatException ignored) {}
    }
    return values;
  }

  private static String encode(Set<Long> values) {
    StringBuilder builder = new StringBuilder();
    for (Long value : values) {
      if (value == null || value <= 0) continue;
      if (builder.length() > 0) builder.append(',');
      builder.append(value.longValue());
    }
    return builder.toString();
  }
}
