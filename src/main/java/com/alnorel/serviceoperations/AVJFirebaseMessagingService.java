/*
 * Receives Firebase Cloud Messaging callbacks and routes each one. A rotated token goes to
 * FCMTokenWorker, and a report of dropped messages queues an immediate NotificationWorker run.
 * Each data message is checked against the signed-in account kept under current_user_id in the
 * "avj_mobile" preferences, which FCMTokenWorker also reads. A message that passes is rebuilt as a
 * JSON notification and handed to NotificationDelivery.deliverOnce. Every outcome is recorded in
 * DiagnosticLog.
 */
package com.alnorel.serviceoperations;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public final class AVJFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        FCMTokenWorker.onNewToken(getApplicationContext(), token);
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        // The pushed payloads are gone, so the prompt NotificationWorker run is what recovers the
        // missed notifications.
        DiagnosticLog.add(getApplicationContext(), "fcm", "messages deleted; polling recovery queued");
        NotificationWorker.enqueueNow(getApplicationContext());
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Map<String, String> data = message.getData();
        long notificationId = parseLong(data.get("notification_id"));
        long userId = parseLong(data.get("user_id"));
        long currentUserId = getSharedPreferences("avj_mobile", MODE_PRIVATE).getLong("current_user_id", 0L);
        // A missing or unparseable id becomes 0 and fails here, as does any message for another
        // account: user_id "7" while 9 is signed in is ignored.
        if (notificationId <= 0 || userId <= 0 || currentUserId <= 0 || userId != currentUserId) {
            DiagnosticLog.add(getApplicationContext(), "fcm", "message ignored: invalid id/account");
            return;
        }
        try {
            JSONObject notification = new JSONObject();
            notification.put("id", notificationId);
            notification.put("event_key", safe(data.get("event_key")));
            notification.put("title", safe(data.get("title")));
            // The payload's "body" key is stored under "message".
            notification.put("message", safe(data.get("body")));
            notification.put("target_url", safe(data.get("target_url")));
            notification.put("object_type", safe(data.get("object_type")));
            notification.put("object_id", parseLong(data.get("object_id")));
            // The notification id is the key for deliverOnce, and a false result is logged as a
            // duplicate or blocked delivery.
            boolean displayed = NotificationDelivery.deliverOnce(getApplicationContext(), notification, notificationId);
            DiagnosticLog.add(getApplicationContext(), "fcm", (displayed ? "delivered id=" : "duplicate/blocked id=") + notificationId);
        } catch (Exception e) {
            DiagnosticLog.add(getApplicationContext(), "fcm", "payload parse failed");
        }
    }

    private static long parseLong(String value) {
        try {
            // Null becomes "", which throws just as "abc" does, so both return 0; negative numbers
            // come back unchanged.
            return Long.parseLong(value == null ? "" : value);
        } catch (Exception ignored) {
            return 0L;
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
