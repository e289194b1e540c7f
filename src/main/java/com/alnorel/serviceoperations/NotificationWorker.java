/*
 * Shows the portal's notifications. showNotification posts one on MainActivity's channel, with a
 * tap that opens MainActivity at the notification's target_url. As a WorkManager job it is the
 * polling recovery for pushes that never arrived: it fetches the signed-in user's notifications
 * from the "notifications" route with the device headers and hands each to
 * NotificationDelivery.deliverOnce, which shows only those not shown before. Like FCMTokenWorker it
 * does nothing until device_uuid, device_token and current_user_id are in the "avj_mobile"
 * preferences.
 */
package com.alnorel.serviceoperations;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.net.HttpURLConnection;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotificationWorker extends Worker {
    private static final String WORK_NAME = "avj-notification-recovery";

    public NotificationWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("avj_mobile", Context.MODE_PRIVATE);
        String deviceUuid = prefs.getString("device_uuid", "");
        String deviceToken = prefs.getString("device_token", "");
        if (deviceUuid == null || deviceUuid.length() < 8
                || deviceToken == null || deviceToken.length() < 32
                || prefs.getLong("current_user_id", 0) <= 0) {
            return Result.success();
        }
        int statusCode = 0;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) AvjRest.endpoint("notifications").openConnection();
            connection.setConnectTimeout(9_000);
            connection.setReadTimeout(9_000);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-AVJ-Device-UUID", deviceUuid);
            connection.setRequestProperty("X-AVJ-Device-Token", deviceToken);
            statusCode = connection.getResponseCode();
            if (statusCode >= 200 && statusCode < 300) {
                JSONArray items = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8")
                        .useDelimiter("\\A").next()).getJSONArray("notifications");
                int shown = 0;
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.getJSONObject(index);
                    if (NotificationDelivery.deliverOnce(context, item, item.optLong("id"))) shown++;
                }
                DiagnosticLog.add(context, "notifications", "recovered " + shown + " of " + items.length());
                return Result.success();
            }
        } catch (Exception error) {
            // A failed connection or an unreadable answer is transient, like status 0 below.
            statusCode = 0;
        } finally {
            if (connection != null) connection.disconnect();
        }
        if (statusCode == 401 || statusCode == 404) {
            DiagnosticLog.add(context, "notifications", "recovery waiting for device auth");
            return Result.success();
        }
        if (statusCode == 0 || statusCode == 429 || statusCode >= 500) {
            DiagnosticLog.add(context, "notifications", "recovery transient HTTP " + statusCode);
            return Result.retry();
        }
        DiagnosticLog.add(context, "notifications", "recovery rejected HTTP " + statusCode);
        return Result.success();
    }

    /** REPLACE leaves one pending recovery run however often messages are reported deleted. */
    static void enqueueNow(Context context) {
        FCMTokenWorker.enqueueOnNetwork(context, NotificationWorker.class, WORK_NAME);
    }

    static boolean notificationsAllowed(Context context) {
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
                && (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context,
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
    }

    static void showNotification(Context context, JSONObject payload, long notificationId) {
        MainActivity.createNotificationChannel(context);
        Intent open = new Intent(context, MainActivity.class)
                .putExtra(MainActivity.EXTRA_TARGET_URL, payload.optString("target_url", ""))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The id as request code keeps each notification's tap target apart.
        PendingIntent tap = PendingIntent.getActivity(context, (int) notificationId, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationManagerCompat.from(context).notify((int) notificationId,
                new NotificationCompat.Builder(context, MainActivity.CHANNEL_ID)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(payload.optString("title", ""))
                        .setContentText(payload.optString("message", ""))
                        .setAutoCancel(true)
                        .setContentIntent(tap)
                        .build());
    }
}
