/*
 * WorkManager job that keeps the server's copy of this device's FCM token current. Its state lives
 * in the "avj_mobile" preferences: the cached token, the SHA-256 hash of the last token the server
 * accepted, and the time of that sync. onNewToken and markUnsynced clear the sync record so the
 * next doWork re-sends the token. enqueue runs one sync once a network is available, and
 * schedulePeriodic reconciles daily. isReady reports whether a recent, matching sync exists.
 * doWork does nothing until device_uuid, device_token and current_user_id have been written to the
 * same preferences.
 */
package com.alnorel.serviceoperations;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

public final class FCMTokenWorker extends Worker {
    private static final String WORK_NAME = "avj-fcm-token-sync";
    private static final String PERIODIC_WORK_NAME = "avj-fcm-token-reconcile";
    private static final String PREF_FCM_TOKEN = "fcm_token";
    private static final String PREF_FCM_SYNCED_HASH = "fcm_synced_hash";
    private static final String PREF_FCM_SYNCED_AT = "fcm_synced_at";
    private static final long RECONCILE_INTERVAL_MS = TimeUnit.HOURS.toMillis(24);
    /**
     * This is 6 hours longer than the 24-hour reconcile interval, so a late periodic run does not
     * make isReady false straight away.
     */
    private static final long READY_MAX_AGE_MS = TimeUnit.HOURS.toMillis(30);

    public FCMTokenWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("avj_mobile", Context.MODE_PRIVATE);
        String deviceUuid = prefs.getString("device_uuid", "");
        String deviceToken = prefs.getString("device_token", "");
        long userId = prefs.getLong("current_user_id", 0);

        // With no registered device or signed-in user, the run ends in success instead of retry,
        // and nothing is sent until a later run finds these values.
        if (deviceUuid == null || deviceUuid.length() < 8
                || deviceToken == null || deviceToken.length() < 32
                || userId <= 0) {
            return Result.success();
        }

        String fcmToken = prefs.getString(PREF_FCM_TOKEN, "");
        try {
            if (!validToken(fcmToken)) {
                Task<String> tokenTask = FirebaseMessaging.getInstance().getToken();
                // Blocks the worker thread for up to 15 seconds. A timeout or a failed task
                // throws, and the catch below turns that into a retry.
                fcmToken = Tasks.await(tokenTask, 15, TimeUnit.SECONDS);
                if (!validToken(fcmToken)) {
                    return Result.retry();
                }
                // A newly fetched token has never been sent, so its sync record is cleared before
                // the check below.
                prefs.edit()
                        .putString(PREF_FCM_TOKEN, fcmToken)
                        .remove(PREF_FCM_SYNCED_HASH)
                        .remove(PREF_FCM_SYNCED_AT)
                        .apply();
            }

            String tokenHash = sha256(fcmToken);
            String syncedHash = prefs.getString(PREF_FCM_SYNCED_HASH, "");
            long syncedAt = prefs.getLong(PREF_FCM_SYNCED_AT, 0);
            long now = System.currentTimeMillis();
            // Without a sync time the age is Long.MAX_VALUE, so the skip below never applies. A
            // negative age, from a clock set back, also forces a re-send. For example, the same
            // hash synced 10 hours ago skips the call, while 25 hours forces it and logs "token
            // reconciled".
            long age = syncedAt > 0 ? now - syncedAt : Long.MAX_VALUE;
            boolean samePayload = tokenHash.equals(syncedHash);
            if (samePayload && syncedAt > 0 && age >= 0 && age < RECONCILE_INTERVAL_MS) {
                return Result.success();
            }
            int statusCode = NativeDeviceApi.registerFcmToken(context, deviceUuid, deviceToken, fcmToken);
            if (statusCode >= 200 && statusCode < 300) {
                prefs.edit()
                        .putString(PREF_FCM_SYNCED_HASH, tokenHash)
                        .putLong(PREF_FCM_SYNCED_AT, now)
                        .apply();
                DiagnosticLog.add(context, "fcm", samePayload ? "token reconciled" : "token synced");
                return Result.success();
            }
            // These codes mean the device credentials were not accepted, so retrying is pointless.
            // The cleared record keeps isReady false until a later sync succeeds.
            if (statusCode == 401 || statusCode == 404) {
                prefs.edit()
                        .remove(PREF_FCM_SYNCED_HASH)
                        .remove(PREF_FCM_SYNCED_AT)
                        .apply();
                DiagnosticLog.add(context, "fcm", "token sync waiting for device auth");
                return Result.success();
            }
            // Status 0 is grouped with 429 and 5xx as transient, and WorkManager retries the run
            // with backoff.
            if (statusCode == 0 || statusCode == 429 || statusCode >= 500) {
                DiagnosticLog.add(context, "fcm", "token sync transient HTTP " + statusCode);
                return Result.retry();
            }
            // Any other code ends the run without recording a sync, so the next enqueue or
            // periodic run sends the token again.
            DiagnosticLog.add(context, "fcm", "token sync rejected HTTP " + statusCode);
            return Result.success();
        } catch (Exception ignored) {
            DiagnosticLog.add(context, "fcm", "token sync failed");
            return Result.retry();
        }
    }

    static void enqueue(Context context) {
        enqueueOnNetwork(context, FCMTokenWorker.class, WORK_NAME);
    }

    /** One unique one-off run of the worker once a network is there; NotificationWorker uses it too. */
    static void enqueueOnNetwork(Context context, Class<? extends ListenableWorker> worker, String name) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(worker)
                .setConstraints(constraints)
                .build();
        // REPLACE cancels any pending or running one-off sync, so several quick token rotations
        // end in one run for the newest token.
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork(name, ExistingWorkPolicy.REPLACE, work);
    }

    static void schedulePeriodic(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // Repeats every 24 hours and may run in the final 2 hours of each period. KEEP leaves an
        // existing schedule untouched when this is called again.
        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(FCMTokenWorker.class, 24, TimeUnit.HOURS, 2, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniquePeriodicWork(PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, work);
    }

    static void onNewToken(Context context, String token) {
        // Invalid tokens are dropped without a log entry or a sync.
        if (!validToken(token)) return;
        context.getSharedPreferences("avj_mobile", Context.MODE_PRIVATE)
                .edit()
                .putString(PREF_FCM_TOKEN, token)
                .remove(PREF_FCM_SYNCED_HASH)
                .remove(PREF_FCM_SYNCED_AT)
                .apply();
        DiagnosticLog.add(context, "fcm", "token rotated");
        enqueue(context);
    }

    static void markUnsynced(Context context) {
        context.getSharedPreferences("avj_mobile", Context.MODE_PRIVATE)
                .edit()
                .remove(PREF_FCM_SYNCED_HASH)
                .remove(PREF_FCM_SYNCED_AT)
                .apply();
    }

    static boolean isReady(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("avj_mobile", Context.MODE_PRIVATE);
        String token = prefs.getString(PREF_FCM_TOKEN, "");
        long syncedAt = prefs.getLong(PREF_FCM_SYNCED_AT, 0);
        long age = syncedAt > 0 ? System.currentTimeMillis() - syncedAt : Long.MAX_VALUE;
        // True only if the cached token is well formed, a user is signed in, the stored hash
        // matches the token, and the sync is between 0 and 30 hours old.
        return validToken(token) && prefs.getLong("current_user_id", 0) > 0
                && sha256(token).equals(prefs.getString(PREF_FCM_SYNCED_HASH, ""))
                && age >= 0 && age <= READY_MAX_AGE_MS;
    }

    private static boolean validToken(String token) {
        // Accepts 20 to 2048 characters and rejects spaces, control characters and DEL.
        if (token == null || token.length() < 20 || token.length() > 2048) return false;
        for (int i = 0; i < token.length(); i++) {
            if (token.charAt(i) <= 32 || token.charAt(i) == 127) return false;
        }
        return true;
    }

    private static String sha256(String input) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            // The byte is formatted as unsigned, so -1 gives "ff". The result is always 64
            // lowercase hex characters, or "" if the digest cannot be made.
            for (byte value : bytes) hex.append(String.format("%02x", value));
            return hex.toString();
        } catch (Exception ignored) {
            return "";
        }
    }
}
