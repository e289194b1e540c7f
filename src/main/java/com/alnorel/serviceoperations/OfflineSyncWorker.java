/*
 * Uploads reports that were queued on the device while it was offline. doWork walks every queue
 * item of the signed-in user and calls syncOne for each. For each attachment, syncOne uploads the
 * file to the offline/upload endpoint and writes the returned attachment ID into the report
 * fields. It then posts the report to offline/replay. Every result is sorted into success, retry,
 * auth or stop. The outcome is written back into the item's metadata, and a summary state goes to
 * shared preferences under the PREF_LAST_SYNC keys. Work runs through WorkManager under one unique
 * name, so enqueue and cancel both act on the same chain.
 */
package com.alnorel.serviceoperations;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A one-shot WorkManager worker. The run ends as success or as retry, and a retry makes
 * WorkManager schedule it again with exponential backoff.
 */
public final class OfflineSyncWorker extends Worker {
    /**
     * enqueue and cancel share this unique work name, so cancel stops whatever chain enqueue has
     * built.
     */
    private static final String WORK_NAME = "avj-offline-report-sync";
    /**
     * These keys sit in the "avj_mobile" preferences file that recordSyncState writes, and they
     * are package-visible so other classes can read the last sync time, state and message.
     */
    static final String PREF_LAST_SYNC_AT = "offline_last_sync_at";
    static final String PREF_LAST_SYNC_STATE = "offline_last_sync_state";
    static final String PREF_LAST_SYNC_MESSAGE = "offline_last_sync_message";
    /**
     * This and the next pattern find the hidden avj_so_nonce form input with its attributes in
     * either order, capturing the quoted value.
     */
    private static final Pattern FORM_NONCE_NAME_FIRST = Pattern.compile("name=[\\\"']avj_so_nonce[\\\"'][^>]*value=[\\\"']([^\\\"']+)[\\\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern FORM_NONCE_VALUE_FIRST = Pattern.compile("value=[\\\"']([^\\\"']+)[\\\"'][^>]*name=[\\\"']avj_so_nonce[\\\"']", Pattern.CASE_INSENSITIVE);
    /**
     * Captures the string value of an uploadNonce key written as "uploadNonce": "..." in the page
     * source, with either quote style.
     */
    private static final Pattern UPLOAD_NONCE = Pattern.compile("[\\\"']uploadNonce[\\\"']\\s*:\\s*[\\\"']([^\\\"']+)[\\\"']", Pattern.CASE_INSENSITIVE);

    public OfflineSyncWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    /**
     * Schedules a run that waits for any connected network. A failed run backs off exponentially
     * from 15 seconds.
     */
    static void enqueue(@NonNull Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(OfflineSyncWorker.class)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 15, TimeUnit.SECONDS)
                .build();
        // APPEND_OR_REPLACE adds this request after any pending run under the same name. If that
        // chain has failed or been cancelled, it replaces the chain instead, so a dead chain never
        // blocks new syncs.
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.APPEND_OR_REPLACE, request);
    }

    /**
     * Cancels every pending or running request in the unique chain that enqueue builds.
     */
    static void cancel(@NonNull Context context) {
        WorkManager.getInstance(context.getApplicationContext()).cancelUniqueWork(WORK_NAME);
    }

    /**
     * Items are processed one at a time. The worker returns retry if any item hit a temporary or
     * auth failure or threw, and success otherwise, even when items are left needing attention.
     */
    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("avj_mobile", Context.MODE_PRIVATE);
        // Credentials come from the same "avj_mobile" preferences file. A missing user ID reads as
        // 0.
        long userId = prefs.getLong("current_user_id", 0L);
        String deviceUuid = prefs.getString("device_uuid", "");
        String deviceToken = prefs.getString("device_token", "");
        // With no signed-in user there is nothing to send, so the run ends as success and no
        // backoff is scheduled.
        if (userId <= 0) return Result.success();
        // The checks are only length floors: a UUID shorter than 8 characters or a token shorter
        // than 32 counts as missing. The worker then retries, waiting for a sign-in.
        if (deviceUuid == null || deviceUuid.length() < 8 || deviceToken == null || deviceToken.length() < 32) {
            recordSyncState(context, "waiting_auth", "برای همگام‌سازی، ورود معتبر سامانه لازم است.");
            return Result.retry();
        }
        // Records "syncing" first, so a reader of the preferences sees progress before any network
        // call.
        recordSyncState(context, "syncing", "همگام‌سازی صف شروع شد.");
        DiagnosticLog.add(context, "offline_sync", "sync started");
        boolean retryNeeded = false;
        int synced = 0, failed = 0;
        // Each item is a directory. Its metadata records the owner, target URLs, form fields and
        // queued files.
        for (File item : OfflineQueue.items(context)) {
            try {
                JSONObject meta = OfflineQueue.readMeta(item);
                // Items saved by a different user stay in the queue untouched and are not counted.
                if (meta.optLong("userId", 0) != userId) continue;
                SyncResult result = syncOne(item, meta, deviceUuid, deviceToken);
                if (result.success) { OfflineQueue.remove(item); synced++; DiagnosticLog.add(context, "offline_sync", "report synced"); continue; }
                // authRequired is checked before retry because SyncResult.auth also sets retry to
                // true. Swapping the branches would send auth failures down the per-item retry
                // path and drop the break.
                if (result.authRequired) {
                    failed++;
                    meta.put("state", "auth_required");
                    meta.put("lastError", result.message);
                    OfflineQueue.writeMeta(item, meta);
                    retryNeeded = true;
                    // Without valid device credentials the remaining items would fail the same way.
                    break;
                } else if (result.retry) {
                    // A temporary failure bumps the item's attempt counter, for example from 2 to
                    // 3. The loop then moves on to the next item.
                    failed++;
                    meta.put("attempts", meta.optInt("attempts", 0) + 1);
                    meta.put("state", "retry");
                    meta.put("lastError", result.message);
                    OfflineQueue.writeMeta(item, meta);
                    retryNeeded = true;
                } else {
                    // A stop result marks the item needs_attention. It does not set retryNeeded,
                    // so it alone never reschedules the worker.
                    failed++;
                    meta.put("state", "needs_attention");
                    meta.put("lastError", result.message);
                    OfflineQueue.writeMeta(item, meta);
                }
            } catch (Exception ignored) {
                // An exception while reading or writing an item is counted as a failure and forces
                // a retry. The item's metadata is left as it was.
                failed++;
                retryNeeded = true;
                DiagnosticLog.add(context, "offline_sync", "queue item exception");
            }
        }
        // The summary uses the queue count after the loop, so removed items are already gone.
        // Example: 3 items, 2 synced and 1 marked retry, gives pending 1 and state "retry".
        int pending = OfflineQueue.statsForUser(context, userId).optInt("total", 0);
        String stateName;
        String message;
        // State priority: an empty queue is "synced", then "retry" if any failure was temporary,
        // otherwise "attention" for items that need manual review.
        if (pending == 0) {
            stateName = "synced";
            message = synced > 0 ? "همه گزارش‌های آفلاین با موفقیت ارسال شدند." : "صف آفلاین خالی است.";
        } else if (retryNeeded) {
            stateName = "retry";
            message = pending + " مورد هنوز در انتظار ارسال است.";
        } else {
            stateName = "attention";
            message = pending + " مورد نیاز به بررسی دارد.";
        }
        recordSyncState(context, stateName, message);
        DiagnosticLog.add(context, "offline_sync", stateName + " | synced=" + synced + " failed=" + failed + " pending=" + pending);
        // The return value follows retryNeeded alone, whatever pending is.
        return retryNeeded ? Result.retry() : Result.success();
    }

    /**
     * The timestamp, state and message are written in one editor commit. apply() writes to disk in
     * the background, so this call returns at once.
     */
    private static void recordSyncState(@NonNull Context context, @NonNull String state, @NonNull String message) {
        SharedPreferences prefs = context.getSharedPreferences("avj_mobile", Context.MODE_PRIVATE);
        prefs.edit()
                .putLong(PREF_LAST_SYNC_AT, System.currentTimeMillis())
                .putString(PREF_LAST_SYNC_STATE, state == null ? "" : state)
                .putString(PREF_LAST_SYNC_MESSAGE, message == null ? "" : message)
                .apply();
    }

    /**
     * Sends one queued report. Attachments go first, then the replay post with the updated fields.
     * The URL check and any exception during preparation produce stop and retry results
     * respectively, instead of reaching the network.
     */
    @NonNull
    private SyncResult syncOne(@NonNull File item, @NonNull JSONObject meta, @NonNull String deviceUuid, @NonNull String deviceToken) {
        String actionUrl = meta.optString("actionUrl", "");
        String formUrl = meta.optString("formUrl", "");
        // Both stored URLs must pass the OfflineQueue check, or the item is stopped without any
        // network call.
        if (!OfflineQueue.trusted(actionUrl) || !OfflineQueue.trusted(formUrl)) {
            return SyncResult.stop("نشانی گزارش آفلاین معتبر نیست.");
        }
        try {
            JSONArray fields = meta.optJSONArray("fields");
            // The new array is put back into meta so that attachment IDs added later by
            // setFieldValue are saved when meta is written.
            if (fields == null) {
                fields = new JSONArray();
                meta.put("fields", fields);
            }
            JSONArray files = meta.optJSONArray("files");
            if (files == null) files = new JSONArray();
            // A non-null result from uploadQueuedMedia means an upload failed, and the report is
            // not posted.
            if (files.length() > 0) {
                SyncResult mediaResult = uploadQueuedMedia(item, meta, fields, files, deviceUuid, deviceToken);
                if (mediaResult != null) return mediaResult;
            }
            return postReplay(meta.optString("requestKey", ""), fields, deviceUuid, deviceToken);
        } catch (Exception exception) {
            // Any JSON or preparation failure is treated as temporary, so the item is tried again
            // on the next run.
            return SyncResult.retry("آماده‌سازی گزارش برای ارسال دوباره انجام نشد.");
        }
    }

    /**
     * Returns null once every file descriptor has an attachment ID in the fields. Otherwise it
     * returns the first failure, mapped to the matching SyncResult kind. Descriptors that are not
     * JSON objects are skipped.
     */
    @Nullable
    private SyncResult uploadQueuedMedia(@NonNull File item, @NonNull JSONObject meta, @NonNull JSONArray fields, @NonNull JSONArray files, @NonNull String deviceUuid, @NonNull String deviceToken) throws Exception {
        for (int index = 0; index < files.length(); index++) {
            JSONObject descriptor = files.optJSONObject(index);
            if (descriptor == null) continue;
            String field = descriptor.optString("field", "").trim();
            if (field.isEmpty()) return SyncResult.stop("فیلد یکی از فایل‌های آفلاین معتبر نیست.");
            long cachedAttachmentId = descriptor.optLong("attachmentId", 0);
            if (cachedAttachmentId > 0) {
                // Reuse an attachment ID saved by an earlier attempt so the file is not uploaded again.
                setFieldValue(fields, field, Long.toString(cachedAttachmentId));
                continue;
            }
            // The stored local name is resolved inside the item's own directory. A missing file
            // stops the item, since no retry could bring it back.
            File localFile = new File(item, descriptor.optString("local", ""));
            if (!localFile.isFile()) return SyncResult.stop("یکی از فایل‌های صف آفلاین پیدا نشد.");
            // When a descriptor has no name, MIME type or kind, the upload uses "upload.bin",
            // application/octet-stream and "file".
            MediaUploadResult upload = uploadMedia(localFile, descriptor.optString("name", "upload.bin"), descriptor.optString("mime", "application/octet-stream"), descriptor.optString("kind", "file"), field, deviceUuid, deviceToken);
            // Upload outcomes map one to one: auth stays auth, retry stays retry, and anything
            // else stops the item.
            if (!upload.success) {
                if (upload.authRequired) return SyncResult.auth(upload.message);
                if (upload.retry) return SyncResult.retry(upload.message);
                return SyncResult.stop(upload.message);
            }
            // Storing the ID on the descriptor is what lets the cached-ID branch above skip this
            // file on a later run.
            descriptor.put("attachmentId", upload.attachmentId);
            setFieldValue(fields, field, Long.toString(upload.attachmentId));
            // Persist each uploaded attachment right away so later retries reuse it.
            meta.put("fields", fields);
            meta.put("files", files);
            OfflineQueue.writeMeta(item, meta);
        }
        return null;
    }

    /**
     * Posts one file as multipart form data, with the device UUID and token in headers. Returns ok
     * only on a 2xx JSON body with ok true and a positive id.
     */
    @NonNull
    private MediaUploadResult uploadMedia(@NonNull File file, @NonNull String originalName, @NonNull String mimeType, @NonNull String kind, @NonNull String field, @NonNull String deviceUuid, @NonNull String deviceToken) {
        HttpURLConnection connection = null;
        try {
            // A random boundary per request makes a clash with the file bytes very unlikely.
            String boundary = "----AVJOfflineMedia" + UUID.randomUUID().toString().replace("-", "");
            connection = (HttpURLConnection) AvjRest.endpoint("offline/upload").openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(45000);
            connection.setDoOutput(true);
            // Chunked streaming sends the body in 8192-byte pieces instead of buffering the whole
            // file in memory first.
            connection.setChunkedStreamingMode(8192);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("X-AVJ-Device-UUID", deviceUuid);
            connection.setRequestProperty("X-AVJ-Device-Token", deviceToken);
            try (OutputStream stream = new BufferedOutputStream(connection.getOutputStream())) {
                // Any kind other than "image" or "audio" is sent as "file".
                writeField(stream, boundary, "kind", "image".equals(kind) ? "image" : ("audio".equals(kind) ? "audio" : "file"));
                writeField(stream, boundary, "field", field == null ? "" : field);
                writeFile(stream, boundary, "file", originalName, mimeType, file);
                stream.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                stream.flush();
            }
            int status = connection.getResponseCode();
            // For status 400 and above the body comes from the error stream, which may be null.
            // Only the first 256 KiB is read.
            InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String text = body == null ? "" : readLimited(body, 256 * 1024);
            JSONObject json = null;
            // A body that is not JSON leaves json null, so messageFrom falls back to the default
            // text.
            try { json = new JSONObject(text); } catch (Exception ignored) {}
            // Only 401 counts as an auth failure here. A 403, for example, falls through and
            // becomes stop.
            if (status == 401) {
                return MediaUploadResult.auth(messageFrom(json, "توکن دستگاه برای همگام‌سازی معتبر نیست."));
            }
            // 5xx, 408 (timeout) and 429 (too many requests) are treated as temporary. Example:
            // 503 gives retry, and 404 gives stop.
            if (status >= 500 || status == 408 || status == 429) {
                return MediaUploadResult.retry(messageFrom(json, "سرور هنگام بارگذاری فایل آفلاین موقتاً در دسترس نبود ("+status+")."));
            }
            long id = json == null ? 0 : json.optLong("id", 0);
            // Example: a 200 with {"ok":true,"id":0} fails the id check and ends as stop.
            if (status >= 200 && status < 300 && json != null && json.optBoolean("ok", false) && id > 0) {
                return MediaUploadResult.ok(id);
            }
            return MediaUploadResult.stop(messageFrom(json, "بارگذاری فایل آفلاین توسط سرور رد شد ("+status+")."));
        } catch (IOException exception) {
            // An IOException from connecting, writing or reading is treated as temporary. Any
            // other exception stops the upload.
            return MediaUploadResult.retry("ارتباط با سرور هنگام بارگذاری فایل آفلاین قطع شد.");
        } catch (Exception exception) {
            return MediaUploadResult.stop("بارگذاری فایل صف آفلاین انجام نشد.");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Outcome of one upload. auth sets both retry and authRequired, and attachmentId is nonzero
     * only from ok.
     */
    private static final class MediaUploadResult {
        final boolean success; final boolean retry; final boolean authRequired; final long attachmentId; final String message;
        MediaUploadResult(boolean success, boolean retry, boolean authRequired, long attachmentId, String message) {
            this.success = success; this.retry = retry; this.authRequired = authRequired; this.attachmentId = attachmentId; this.message = message;
        }
        static MediaUploadResult ok(long id) { return new MediaUploadResult(true, false, false, id, ""); }
        static MediaUploadResult retry(String message) { return new MediaUploadResult(false, true, false, 0, message); }
        /**
         * retry is also set, so callers must check authRequired before retry.
         */
        static MediaUploadResult auth(String message) { return new MediaUploadResult(false, true, true, 0, message); }
        static MediaUploadResult stop(String message) { return new MediaUploadResult(false, false, false, 0, message); }
    }

    /**
     * Holds the two nonces read from a form page. null becomes an empty string, so callers can
     * test with isEmpty.
     */
    private static final class FreshTokens {
        final String formNonce; final String uploadNonce;
        FreshTokens(String formNonce, String uploadNonce) { this.formNonce = formNonce == null ? "" : formNonce; this.uploadNonce = uploadNonce == null ? "" : uploadNonce; }
    }

    /**
     * Loads the form page with the given cookie and user agent and pulls the nonces from its HTML.
     * It returns null on a redirect, a non-2xx status, a login page or any exception.
     */
    @Nullable
    private FreshTokens fetchFreshTokens(@NonNull String formUrl, @NonNull String cookie, @NonNull String userAgent) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(formUrl).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(12000);
            connection.setRequestProperty("Accept", "text/html,application/xhtml+xml");
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("User-Agent", userAgent);
            int status = connection.getResponseCode();
            // Redirects are not followed, so a redirect, often to a sign-in page, yields null
            // instead of the target page.
            if (status >= 300 && status < 400) return null;
            if (status < 200 || status >= 300) return null;
            String html = readLimited(connection.getInputStream(), 2 * 1024 * 1024);
            // A 2xx page that still contains a login marker means the session has expired.
            if (html.contains("wp-login.php") || html.contains("avj_service_login")) return null;
            String formNonce = "";
            // The name-first order is tried first. The value-first pattern is used only when that
            // finds nothing.
            Matcher nameFirst = FORM_NONCE_NAME_FIRST.matcher(html);
            if (nameFirst.find()) formNonce = nameFirst.group(1);
            if (formNonce.isEmpty()) {
                Matcher valueFirst = FORM_NONCE_VALUE_FIRST.matcher(html);
                if (valueFirst.find()) formNonce = valueFirst.group(1);
            }
            String uploadNonce = "";
            // A missing upload nonce is left empty rather than failing the fetch.
            Matcher upload = UPLOAD_NONCE.matcher(html);
            if (upload.find()) uploadNonce = upload.group(1);
            return new FreshTokens(formNonce, uploadNonce);
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Posts the fields as plain multipart text parts, with no file parts, using cookie auth. The
     * result is read from the redirect or the status and body.
     */
    @NonNull
    private SyncResult postMultipart(@NonNull JSONArray fields, @NonNull String postUrl, @NonNull String cookie, @NonNull String userAgent) {
        String boundary = "----AVJOffline" + UUID.randomUUID().toString().replace("-", "");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(postUrl).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            connection.setDoOutput(true);
            connection.setChunkedStreamingMode(8192);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setRequestProperty("Accept", "text/html,application/xhtml+xml");
            connection.setRequestProperty("Cookie", cookie);
            connection.setRequestProperty("User-Agent", userAgent);
            try (OutputStream stream = new BufferedOutputStream(connection.getOutputStream())) {
                // Entries that are not objects are skipped. Missing names or values are sent as
                // empty strings.
                for (int index = 0; index < fields.length(); index++) {
                    JSONObject field = fields.optJSONObject(index);
                    if (field == null) continue;
                    writeField(stream, boundary, field.optString("name", ""), field.optString("value", ""));
                }
                stream.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
                stream.flush();
            }
            int status = connection.getResponseCode();
            // A redirect counts as success only if it points to a single report view. A redirect
            // to the login page means the session is gone, and any other target is retried.
            if (status >= 300 && status < 400) {
                String location = resolve(postUrl, connection.getHeaderField("Location"));
                // Example: a Location that resolves to a URL with view=report and id=42 in its
                // query passes. One with only view=list is retried.
                if (OfflineQueue.trusted(location) && location.contains("view=report") && location.matches(".*[?&]id=\\d+.*")) {
                    return SyncResult.ok(location);
                }
                // This check runs after the success test, so a report URL that happens to mention
                // the login page still counts as success.
                if (location.contains("wp-login.php")) return SyncResult.auth("برای همگام‌سازی دوباره وارد سامانه شوید.");
                return SyncResult.retry("سرور گزارش را به مقصد مورد انتظار هدایت نکرد.");
            }
            InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String html = body == null ? "" : readLimited(body, 96 * 1024);
            // Both 401 and 403 count as auth here, and so does a login page in the body, unlike
            // the device-token endpoints where only 401 does.
            if (status == 401 || status == 403 || html.contains("wp-login.php")) return SyncResult.auth("نشست ورود برای ارسال صف آفلاین معتبر نیست.");
            if (status >= 500 || status == 408 || status == 429) return SyncResult.retry("سرور هنگام ارسال گزارش آفلاین خطا داد ("+status+").");
            return SyncResult.stop("پاسخ ذخیره گزارش آفلاین قابل تأیید نبود ("+status+").");
        } catch (IOException exception) {
            return SyncResult.retry("ارتباط با سرور هنگام همگام‌سازی قطع شد.");
        } catch (Exception exception) {
            return SyncResult.stop("ارسال گزارش آفلاین انجام نشد.");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Outcome of one report sync. targetUrl is set only by ok, and auth also sets retry.
     */
    private static final class SyncResult {
        final boolean success, retry, authRequired; final String message, targetUrl;
        SyncResult(boolean success, boolean retry, boolean authRequired, String message, String targetUrl) {
            this.success = success; this.retry = retry; this.authRequired = authRequired; this.message = message; this.targetUrl = targetUrl;
        }
        static SyncResult ok(String targetUrl) { return new SyncResult(true, false, false, "", targetUrl); }
        static SyncResult retry(String message) { return new SyncResult(false, true, false, message, ""); }
        /**
         * retry is set together with authRequired, which is why doWork tests authRequired first.
         */
        static SyncResult auth(String message) { return new SyncResult(false, true, true, message, ""); }
        static SyncResult stop(String message) { return new SyncResult(false, false, false, message, ""); }
    }

    /**
     * Sends the request key and fields as one JSON body with device credentials. Success comes
     * from either a redirect to a report view or a 2xx JSON reply with ok true.
     */
    @NonNull
    private SyncResult postReplay(@NonNull String requestKey, @NonNull JSONArray fields, @NonNull String deviceUuid, @NonNull String deviceToken) {
        HttpURLConnection connection = null;
        try {
            URL endpoint = AvjRest.endpoint("offline/replay");
            connection = (HttpURLConnection) endpoint.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(45000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestProperty("Accept", "application/json,text/html");
            connection.setRequestProperty("X-AVJ-Device-UUID", deviceUuid);
            connection.setRequestProperty("X-AVJ-Device-Token", deviceToken);
            // The payload has the shape {"requestKey": ..., "fields": [{"name":...,"value":...}]}.
            JSONObject payload = new JSONObject();
            payload.put("requestKey", requestKey);
            payload.put("fields", fields);
            byte[] bytes = payload.toString().getBytes(StandardCharsets.UTF_8);
            // The length is set from the encoded bytes, not the character count, because the
            // Persian and other non-ASCII text in fields takes more than one byte per character.
            connection.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream stream = connection.getOutputStream()) { stream.write(bytes); }
            int status = connection.getResponseCode();
            // A Location header is resolved against the endpoint URL, so relative redirects are
            // also checked.
            if (status >= 300 && status < 400) {
                String location = resolve(endpoint.toString(), connection.getHeaderField("Location"));
                if (OfflineQueue.trusted(location) && location.contains("view=report") && location.matches(".*[?&]id=\\d+.*")) {
                    return SyncResult.ok(location);
                }
                return SyncResult.retry("سرور گزارش آفلاین را به مقصد مورد انتظار هدایت نکرد.");
            }
            InputStream body = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            String response = body == null ? "" : readLimited(body, 256 * 1024);
            JSONObject json = null;
            try { json = new JSONObject(response); } catch (Exception ignored) {}
            // Same status mapping as uploadMedia: 401 gives auth, and 5xx, 408 or 429 give retry.
            if (status == 401) return SyncResult.auth(messageFrom(json, "توکن دستگاه برای ارسال صف آفلاین معتبر نیست."));
            if (status >= 500 || status == 408 || status == 429) return SyncResult.retry(messageFrom(json, "سرور هنگام ارسال گزارش آفلاین موقتاً در دسترس نبود ("+status+")."));
            // The server's target_url becomes the result's targetUrl. Without it, a fixed default
            // is used.
            if (status >= 200 && status < 300 && json != null && json.optBoolean("ok", false)) {
                return SyncResult.ok(json.optString("target_url", "https://reports.example/"));
            }
            return SyncResult.stop(messageFrom(json, "ثبت گزارش آفلاین توسط سرور رد شد ("+status+")."));
        } catch (IOException exception) {
            return SyncResult.retry("ارتباط با سرور هنگام همگام‌سازی قطع شد.");
        } catch (Exception exception) {
            return SyncResult.stop("ارسال گزارش آفلاین انجام نشد.");
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Prefers a non-blank "message" from the server's JSON. It returns the fallback when there is
     * no JSON or the message is empty after trimming.
     */
    @NonNull private static String messageFrom(@Nullable JSONObject json, @NonNull String fallback) {
        if (json == null) return fallback;
        String message = json.optString("message", "").trim();
        return message.isEmpty() ? fallback : message;
    }

    /**
     * Sets the value on every entry with a matching name, so duplicates all get the attachment ID.
     * If there is no match, a new {name, value} entry is appended.
     */
    private static void setFieldValue(@NonNull JSONArray fields, @NonNull String name, @NonNull String value) throws Exception {
        boolean replaced = false;
        for (int index = 0; index < fields.length(); index++) {
            JSONObject field = fields.optJSONObject(index);
            if (field != null && name.equals(field.optString("name"))) {
                field.put("value", value);
                replaced = true;
            }
        }
        if (!replaced) fields.put(new JSONObject().put("name", name).put("value", value));
    }

    /**
     * Writes one text part: the boundary line, a Content-Disposition header, a blank line, the
     * UTF-8 value and a closing CRLF. The caller writes the final "--boundary--".
     */
    private static void writeField(@NonNull OutputStream stream, @NonNull String boundary, @NonNull String name, @NonNull String value) throws Exception {
        stream.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        stream.write(("Content-Disposition: form-data; name=\"" + escape(name) + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        stream.write((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
        stream.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Like writeField, but adds a filename and a Content-Type. It copies the file in 8192-byte
     * blocks straight into the request stream.
     */
    private static void writeFile(@NonNull OutputStream stream, @NonNull String boundary, @NonNull String name, @NonNull String fileName, @NonNull String mime, @NonNull File file) throws Exception {
        stream.write(("--" + boundary + "\r\n").getBytes(StandardCharsets.UTF_8));
        stream.write(("Content-Disposition: form-data; name=\"" + escape(name) + "\"; filename=\"" + escape(fileName) + "\"\r\n").getBytes(StandardCharsets.UTF_8));
        // An empty or null MIME type is sent as application/octet-stream.
        stream.write(("Content-Type: " + (mime == null || mime.isEmpty() ? "application/octet-stream" : mime) + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) stream.write(buffer, 0, read);
        }
        stream.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Keeps quoted header values on one line: backslashes and quotes become underscores, and CR
     * and LF are removed. Example: a"b\c becomes a_b_c.
     */
    @NonNull private static String escape(@Nullable String value) {
        return (value == null ? "" : value).replace("\\", "_").replace("\"", "_").replace("\r", "").replace("\n", "");
    }
    /**
     * Returns an absolute URL, or an empty string when the header is missing or blank or the URI
     * cannot be parsed. An empty string fails the redirect checks.
     */
    @NonNull private static String resolve(@NonNull String base, @Nullable String location) {
        try { return location == null || location.trim().isEmpty() ? "" : URI.create(base).resolve(location).toString(); } catch (Exception e) { return ""; }
    }
    /**
     * Reads at most maxBytes and decodes them as UTF-8. Anything past the limit is dropped, not
     * reported as an error.
     */
    @NonNull private static String readLimited(@NonNull InputStream stream, int maxBytes) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream(); byte[] buffer = new byte[8192]; int total = 0, read;
        // total counts every byte read, and writes are capped at the remaining budget. Example:
        // with a 98304-byte limit and full 8192-byte reads, the loop stops after the twelfth read.
        while ((read = stream.read(buffer)) != -1) { int allowed = Math.min(read, maxBytes - total); if (allowed > 0) output.write(buffer, 0, allowed); total += read; if (total >= maxBytes) break; }
        return output.toString(StandardCharsets.UTF_8.name());
    }
}
