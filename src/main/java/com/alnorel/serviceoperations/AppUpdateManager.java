/*
 * Checks a status endpoint for a newer build of the running app, offers or requires the update in
 * a dialog, downloads the announced archive, verifies it and passes it to the system package
 * installer. onActivityResumed drives the flow. It first cleans up or resumes an archive
 * downloaded earlier; otherwise it schedules checkNow, which fetches status on the IO thread and
 * hands the app object to evaluateStatus on the UI thread. Two volatile flags stop overlapping
 * requests and dialogs. One private preferences file holds the deferral, the check throttle, and
 * the pending archive's path, code and force flag. Once the installer opens, a flag makes the next
 * resume clean up and force a fresh check.
 */
package com.alnorel.serviceoperations;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.webkit.CookieManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Static-only holder; the private constructor prevents instances.
 */
final class AppUpdateManager {
  /**
   * Every key below lives in this one preferences file, read and written through the same name.
   */
  private static final String PREFS = "avj_update_center";
  private static final String PREF_DEFER_CODE = "defer_code";
  private static final String PREF_DEFER_UNTIL = "defer_until";
  private static final String PREF_LAST_CHECK_AT = "last_check_at";
  private static final String PREF_PENDING_FORCE = "pending_force";
  private static final String PREF_PENDING_VERSION_CODE = "pending_version_code";
  private static final String PREF_PENDING_APK = "pending_apk";
  private static final String PREF_INSTALLER_LAUNCHED = "installer_launched";
  /**
   * 6 × 60 × 60 × 1000 = 21,600,000 ms, so choosing "later" hides the same version code for six
   * hours.
   */
  private static final long OPTIONAL_DEFER_MS = 6 * 60 * 60 * 1000L;
  /**
   * Applies only to non-forced checks; forced checks ignore it but still refresh the timestamp.
   */
  private static final long CHECK_THROTTLE_MS = 30 * 1000L;
  /**
   * 250 × 1024 × 1024 = 262,144,000 bytes. This caps the announced size, the declared content
   * length and the streamed byte count.
   */
  private static final long MAX_APK_BYTES = 250L * 1024L * 1024L;
  /**
   * A single worker thread, so status fetches and downloads run one at a time in the order they
   * were submitted.
   */
  private static final ExecutorService IO = Executors.newSingleThreadExecutor();

  /**
   * Set on the UI thread before work is submitted and cleared in the worker's finally block;
   * volatile so both threads see the change.
   */
  private static volatile boolean requestInFlight = false;
  /**
   * True while an update or blocking dialog is shown; checkNow and evaluateStatus return early
   * while it is set.
   */
  private static volatile boolean dialogVisible = false;

  private AppUpdateManager() {
  }

  /**
   * The activity must be non-null and not finishing; otherwise nothing happens.
   */
  static void onActivityResumed(Activity activity) {
    if (activity == null || activity.isFinishing()) return;
    // Clears stale pending state before the launched flag is read, so a finished install does not
    // get relaunched.
    cleanupCompletedPendingInstall(activity);
    SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Returning from the installer clears the flag and rechecks after 500 ms, bypassing the
    // throttle, so a cancelled or failed install prompts again.
    if (prefs.getBoolean(PREF_INSTALLER_LAUNCHED, false)) {
      prefs.edit().putBoolean(PREF_INSTALLER_LAUNCHED, false).apply();
      cleanupCompletedPendingInstall(activity);
      activity.getWindow().getDecorView().postDelayed(() -> checkNow(activity, true), 500L);
      return;
    }
    // When a newer pending archive can be installed, the installer reopens and no check is
    // scheduled; otherwise a throttled check runs after 1200 ms.
    if (!resumePendingInstall(activity)) {
      activity.getWindow().getDecorView().postDelayed(() -> checkNow(activity, false), 1200L);
    }
  }

  /**
   * Persists WebView cookies when the activity pauses; any failure is swallowed.
   */
  static void onActivityPaused(Activity activity) {
    try {
      CookieManager.getInstance().flush();
    } catch (Exception ignored) {
    }
  }

  /**
   * Returns at once while a request is running or a dialog is up, so checks never stack.
   */
  private static void checkNow(Activity activity, boolean force) {
    if (activity == null || activity.isFinishing() || requestInFlight || dialogVisible) return;
    SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    long now = System.currentTimeMillis();
    // Example: the last check was 10 s ago, so 10,000 < 30,000 and a non-forced call stops here.
    if (!force && now - prefs.getLong(PREF_LAST_CHECK_AT, 0L) < CHECK_THROTTLE_MS) return;
    // The timestamp is stored before the request, so failed requests also count toward the
    // throttle.
    prefs.edit().putLong(PREF_LAST_CHECK_AT, now).apply();
    requestInFlight = true;
    IO.execute(() -> {
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) AvjRest.endpoint("status").openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(12000);
        // Redirects are not followed, so a 3xx response fails the 2xx test below.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "AVJMobile/1.2.2 Android");

        int responseCode = connection.getResponseCode();
        if (responseCode < 200 || responseCode >= 300) return;
        // Checks the URL the connection actually used against the configured host before any body
        // is trusted.
        if (!trustedHttpsHost(connection.getURL().toURI())) return;

        JSONObject payload = new JSONObject(readUtf8(connection.getInputStream()));
        if (!payload.optBoolean("ok", false)) return;
        JSONObject app = payload.optJSONObject("app");
        if (app == null) return;

        // Dialogs must be built on the UI thread, so the parsed object is posted there.
        activity.runOnUiThread(() -> evaluateStatus(activity, app));
      } catch (Exception error) {
        // Only the exception class is logged; the check then ends silently.
        DiagnosticLog.add(activity, "update", "check failed " + error.getClass().getSimpleName());
      } finally {
        requestInFlight = false;
        if (connection != null) connection.disconnect();
      }
    });
  }

  /**
   * Missing fields default to 0 or an empty string, and those defaults fail the checks below.
   */
  private static void evaluateStatus(Activity activity, JSONObject app) {
    if (activity.isFinishing() || dialogVisible) return;

    int latestCode = app.optInt("latest_version_code", 0);
    int minimumCode = app.optInt("minimum_version_code", 0);
    String latestName = app.optString("latest_version", "").trim();
    String notes = app.optString("release_notes", "").trim();
    String downloadUrl = app.optString("download_url", "").trim();
    String sha = app.optString("sha256", "").trim().toLowerCase(Locale.ROOT);
    long size = app.optLong("file_size", 0L);
    boolean serverForce = app.optBoolean("force_update", false);
    int localCode = BuildConfig.VERSION_CODE;

    // Example: latest 41 and local 41 means no update, and a deferral for 41 or lower is dropped.
    if (latestCode <= localCode) {
      clearDeferredIfObsolete(activity, localCode);
      return;
    }

    // Example: local 40, minimum 42, latest 45 gives a forced update. Because latestCode already
    // exceeds localCode here, a server force flag alone is enough.
    boolean force = (minimumCode > 0 && localCode < minimumCode)
        || (serverForce && localCode < latestCode);
    // A deferral suppresses only an optional prompt for the same code.
    if (!force && isDeferred(activity, latestCode)) return;

    // Incomplete metadata drops an optional update silently; a forced one shows a blocking dialog
    // instead.
    if (!metadataInstallable(latestCode, downloadUrl, sha, size)) {
      DiagnosticLog.add(activity, "update", "metadata incomplete latestCode=" + latestCode);
      if (force) showMetadataBlocked(activity);
      return;
    }
    showUpdateDialog(activity, latestName, latestCode, notes, downloadUrl, sha, size, force);
  }

  /**
   * A blocking, non-cancelable dialog whose only button reruns a forced check.
   */
  private static void showMetadataBlocked(Activity activity) {
    dialogVisible = true;
    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle("به\u200cروزرسانی الزامی است")
        .setMessage("نسخه جدید در سرور اعلام شده، اما فایل انتشار هنوز کامل در دسترس نیست. چند دقیقه بعد دوباره تلاش کنید.")
        .setCancelable(false)
        .setPositiveButton("تلاش دوباره", null)
        .create();
    dialog.setOnDismissListener(ignored -> dialogVisible = false);
    // The button exists only after the dialog is shown, so its click handler is attached in the
    // show listener.
    dialog.setOnShowListener(ignored -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        .setOnClickListener(view -> {
          dialog.dismiss();
          // The dismiss listener runs later, so the flag is cleared here for the new check.
          dialogVisible = false;
          checkNow(activity, true);
        }));
    dialog.show();
  }

  /**
   * Builds the prompt; if the version name is empty, "vc" plus the code stands in for it.
   */
  private static void showUpdateDialog(
      Activity activity, String version, int code, String notes,
      String downloadUrl, String sha256, long size, boolean force) {
    StringBuilder message = new StringBuilder();
    message.append("نسخه ").append(version.isEmpty() ? "vc" + code : version)
        .append(" آماده است.");
    if (size > 0) message.append("\nحجم: ").append(formatBytes(size));
    if (!notes.isEmpty()) message.append("\n\n").append(notes);
    if (force) message.append("\n\nبرای ادامه استفاده از سامانه باید این نسخه نصب شود.");

    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
        .setTitle(force ? "به\u200cروزرسانی الزامی AVJ" : "نسخه جدید AVJ")
        .setMessage(message.toString())
        .setPositiveButton("دانلود و نصب", null)
        .setCancelable(!force);
    // Only optional prompts can be cancelled, and both "later" and cancel record a deferral.
    if (!force) {
      builder.setNegativeButton("بعداً", (ignored, which) -> defer(activity, code));
      builder.setOnCancelListener(ignored -> defer(activity, code));
    }

    AlertDialog dialog = builder.create();
    // Set before show so a check arriving at the same moment sees the dialog.
    dialogVisible = true;
    dialog.setOnDismissListener(ignored -> dialogVisible = false);
    dialog.setOnShowListener(ignored -> dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        .setOnClickListener(view -> {
          dialog.dismiss();
          // Dismissal clears dialogVisible through the listener before the download starts.
          downloadAndInstall(activity, version, code, downloadUrl, sha256, size, force);
        }));
    dialog.show();
  }

  /**
   * Shows a non-cancelable progress dialog, then downloads and verifies on the IO thread; every
   * outcome dismisses that dialog.
   */
  private static void downloadAndInstall(
      Activity activity, String version, int code, String downloadUrl,
      String expectedSha, long expectedSize, boolean force) {
    LinearLayout content = new LinearLayout(activity);
    content.setOrientation(LinearLayout.VERTICAL);
    // Converts 20 dp to pixels; with density 2.0 this is 40 px.
    int pad = (int) (20 * activity.getResources().getDisplayMetrics().density);
    content.setPadding(pad, pad, pad, pad);
    TextView status = new TextView(activity);
    status.setText("در حال دریافت نسخه جدید…");
    status.setGravity(Gravity.CENTER_HORIZONTAL);
    content.addView(status, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    ProgressBar progress = new ProgressBar(activity, null,
        android.R.attr.progressBarStyleHorizontal);
    // Starts indeterminate when no size was announced; a known content length can switch it to
    // percentages later.
    progress.setIndeterminate(expectedSize <= 0);
    progress.setMax(100);
    LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    progressParams.topMargin = pad / 2;
    content.addView(progress, progressParams);

    AlertDialog dialog = new AlertDialog.Builder(activity)
        .setTitle("به\u200cروزرسانی AVJ")
        .setView(content)
        .setCancelable(false)
        .create();
    dialog.show();

    IO.execute(() -> {
      HttpURLConnection connection = null;
      File output = null;
      try {
        URL url = new URL(downloadUrl);
        // Rejects a non-https or foreign host before any connection is opened.
        if (!trustedHttpsHost(url.toURI())) throw new SecurityException("untrusted update host");
        connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(45000);
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod("GET");
        connection.setRequestProperty(
            "Accept", "application/vnd.android.package-archive,application/octet-stream;q=0.9,*/*;q=0.1");
        connection.setRequestProperty("User-Agent", "AVJMobile/1.2.2 Android");

        int responseCode = connection.getResponseCode();
        if (responseCode < 200 || responseCode >= 300) {
          throw new IllegalStateException("HTTP " + responseCode);
        }
        // Confirms the host of the URL the response came from, as well as the one requested.
        if (!trustedHttpsHost(connection.getURL().toURI())) {
          throw new SecurityException("redirected update host");
        }
        // Returns -1 when the length is unknown, which passes this size check.
        long declaredSize = connection.getContentLengthLong();
        if (declaredSize > MAX_APK_BYTES) throw new IllegalStateException("update too large");

        File cacheDir = new File(activity.getCacheDir(), "updates");
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
          throw new IllegalStateException("cannot create update dir");
        }
        // The name comes from the sanitized version and the code, so the same release always maps
        // to the same cached file.
        output = new File(cacheDir,
            "AVJ-Services-v" + safeVersion(version) + "-vc" + code + ".apk");
        if (output.exists() && !output.delete()) {
          throw new IllegalStateException("cannot replace old update");
        }

        // The digest is fed exactly the bytes written to disk, so the hash covers the saved file.
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long total = 0L;
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = connection.getInputStream();
             FileOutputStream out = new FileOutputStream(output)) {
          int read;
          while ((read = in.read(buffer)) != -1) {
            total += read;
            // Checked before writing, so the chunk that crosses the cap is never saved and the
            // catch deletes the partial file.
            if (total > MAX_APK_BYTES) throw new IllegalStateException("update exceeds limit");
            out.write(buffer, 0, read);
            digest.update(buffer, 0, read);
            int percent = -1;
            // Prefers the announced size, then the content length, else -1 to show a byte count.
            // Example: 5,000,000 of 20,000,000 gives 25; the minimum holds it at 100 if extra
            // bytes arrive.
            if (expectedSize > 0) {
              percent = (int) Math.min(100L, total * 100L / expectedSize);
            } else if (declaredSize > 0) {
              percent = (int) Math.min(100L, total * 100L / declaredSize);
            }
            // The lambda needs effectively final copies of the changing loop values.
            int finalPercent = percent;
            long received = total;
            activity.runOnUiThread(() -> {
              if (finalPercent >= 0) {
                progress.setIndeterminate(false);
                progress.setProgress(finalPercent);
                status.setText("در حال دریافت نسخه جدید… " + finalPercent + "%");
              } else {
                status.setText("دریافت\u200cشده: " + formatBytes(received));
              }
            });
          }
          out.flush();
        } finally {
          connection.disconnect();
        }

        // Example: announced 20,000,000 but received 19,999,000 is rejected even when the hash
        // would match.
        if (expectedSize > 0 && total != expectedSize) {
          throw new SecurityException("file size mismatch");
        }
        // The computed hex is lowercase; the comparison ignores case anyway.
        String actualSha = hex(digest.digest());
        if (!actualSha.equalsIgnoreCase(expectedSha)) {
          throw new SecurityException("sha256 mismatch");
        }
        verifyArchive(activity, output, code, version);
        File finalOutput = output;
        // The pending path is stored before the installer is launched, so a later resume can find
        // or clean up the archive.
        activity.runOnUiThread(() -> {
          dialog.dismiss();
          rememberPending(activity, finalOutput, force, code);
          launchInstallerOrPermission(activity, finalOutput);
        });
      } catch (Exception error) {
        // Deletes a partial or rejected file so it cannot be resumed later.
        if (output != null) output.delete();
        // Newlines are replaced so the log entry stays on one line.
        String safeMessage = error.getMessage() == null ? "" :
            error.getMessage().replace("\n", " ").replace("\r", " ");
        DiagnosticLog.add(activity, "update", "download/verify failed "
            + error.getClass().getSimpleName()
            + (safeMessage.isEmpty() ? "" : " " + safeMessage));
        activity.runOnUiThread(() -> {
          dialog.dismiss();
          // A forced update gets a blocking retry dialog that runs a forced check; an optional one
          // gets only a toast.
          if (force) {
            dialogVisible = true;
            AlertDialog retry = new AlertDialog.Builder(activity)
                .setTitle("به\u200cروزرسانی انجام نشد")
                .setMessage("فایل نسخه جدید دریافت یا تأیید نشد. اتصال اینترنت را بررسی کنید و دوباره تلاش کنید.")
                .setCancelable(false)
                .setPositiveButton("تلاش دوباره", null)
                .create();
            retry.setOnDismissListener(ignored -> dialogVisible = false);
            retry.setOnShowListener(ignored -> retry.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(view -> {
                  retry.dismiss();
                  // The dismiss listener runs later, so the flag is cleared here for the new check.
                  dialogVisible = false;
                  checkNow(activity, true);
                }));
            retry.show();
          } else {
            Toast.makeText(activity,
                "به\u200cروزرسانی دریافت نشد؛ می\u200cتوانید بعداً دوباره امتحان کنید.",
                Toast.LENGTH_LONG).show();
          }
        });
      }
    });
  }

  /**
   * Returns true only when the installer was launched; the caller then skips the status check.
   */
  private static boolean resumePendingInstall(Activity activity) {
    SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String path = prefs.getString(PREF_PENDING_APK, "");
    if (path == null || path.isEmpty()) return false;
    File file = new File(path);
    // The cached file is gone, so only the stored state is cleared.
    if (!file.isFile()) {
      clearPendingState(activity, null);
      return false;
    }
    long pendingCode = prefs.getLong(PREF_PENDING_VERSION_CODE, 0L);
    if (pendingCode <= 0L) pendingCode = pendingArchiveVersionCode(activity, file);
    // A stored code of 0 falls back to reading the archive. Codes at or below the local code,
    // including the -1 for unreadable archives, are discarded.
    if (pendingCode <= BuildConfig.VERSION_CODE) {
      clearPendingState(activity, file);
      return false;
    }
    // Without install permission it returns false and keeps the state, so the caller schedules a
    // normal check instead.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && !activity.getPackageManager().canRequestPackageInstalls()) return false;
    launchInstaller(activity, file);
    return true;
  }

  /**
   * From Android 8.0 on, the app needs permission to install packages. The dialog opens this
   * package's settings page; on return, onActivityResumed resumes the install.
   */
  private static void launchInstallerOrPermission(Activity activity, File apk) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && !activity.getPackageManager().canRequestPackageInstalls()) {
      SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
      // Reads the force flag that rememberPending stored just before this call; forced updates
      // cannot dismiss the dialog.
      boolean force = prefs.getBoolean(PREF_PENDING_FORCE, false);
      AlertDialog.Builder permission = new AlertDialog.Builder(activity)
          .setTitle("اجازه نصب به\u200cروزرسانی")
          .setMessage("برای نصب نسخه\u200cهای داخلی AVJ، یک\u200cبار گزینه «اجازه از این منبع» را برای AVJ فعال کنید. پس از بازگشت، نصب خودکار ادامه پیدا می\u200cکند.")
          .setCancelable(!force)
          .setPositiveButton("بازکردن تنظیمات", (ignored, which) -> {
            Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(settings);
          });
      if (!force) permission.setNegativeButton("لغو", null);
      permission.show();
      return;
    }
    launchInstaller(activity, apk);
  }

  /**
   * Exposes the archive through the FileProvider authority built from the package name and grants
   * read access to the installer.
   */
  private static void launchInstaller(Activity activity, File apk) {
    try {
      Uri uri = FileProvider.getUriForFile(
          activity, activity.getPackageName() + ".fileprovider", apk);
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(uri, "application/vnd.android.package-archive");
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // Set before the installer starts, so the next resume runs cleanup and a forced recheck.
      activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
          .putBoolean(PREF_INSTALLER_LAUNCHED, true).apply();
      activity.startActivity(intent);
      DiagnosticLog.add(activity, "update", "system installer opened");
    } catch (Exception error) {
      DiagnosticLog.add(activity, "update", "installer failed " + error.getClass().getSimpleName());
      Toast.makeText(activity,
          "بازکردن نصب\u200cکننده Android انجام نشد.", Toast.LENGTH_LONG).show();
    }
  }

  private static void verifyArchive(
      Context context, File apk, int expectedCode, String expectedName) throws Exception {
    // Accepts the archive only if the package name matches, the version code equals the announced
    // code and is above the local code, the versionName matches when both sides have one, and the
    // first signer's certificate SHA-256 equals the installed app's.
    PackageManager pm = context.getPackageManager();
    // Android 9 and up use signing certificates; older versions use the legacy signatures field.
    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), flags);
    if (archive == null) throw new SecurityException("invalid apk archive");
    if (!context.getPackageName().equals(archive.packageName)) {
      throw new SecurityException("package mismatch");
    }
    long archiveCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        ? archive.getLongVersionCode() : archive.versionCode;
    // Example: announced 45 but the archive says 44 is rejected; an archive at or below the local
    // code is also rejected.
    if (archiveCode != expectedCode || archiveCode <= BuildConfig.VERSION_CODE) {
      throw new SecurityException("versionCode mismatch");
    }
    if (expectedName != null && !expectedName.isEmpty()
        && archive.versionName != null && !expectedName.equals(archive.versionName)) {
      throw new SecurityException("versionName mismatch");
    }
    // Reads the installed app's own package info with the same flags, so both certificates are
    // read the same way.
    PackageInfo installed = pm.getPackageInfo(context.getPackageName(), flags);
    String installedSha = primaryCertificateSha256(installed);
    String archiveSha = primaryCertificateSha256(archive);
    // Some archives expose no signing info with the newer flag; retry with legacy signatures.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
        && (installedSha.isEmpty() || archiveSha.isEmpty())) {
      PackageInfo legacyArchive = pm.getPackageArchiveInfo(
          apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
      PackageInfo legacyInstalled = pm.getPackageInfo(
          context.getPackageName(), PackageManager.GET_SIGNATURES);
      String legacyInstalledSha = primaryCertificateSha256(legacyInstalled);
      String legacyArchiveSha = primaryCertificateSha256(legacyArchive);
      // The legacy hashes replace the others only when both are present; otherwise the empty
      // values fail below.
      if (!legacyInstalledSha.isEmpty() && !legacyArchiveSha.isEmpty()) {
        DiagnosticLog.add(context, "update",
            "legacy signing fallback api=" + Build.VERSION.SDK_INT);
        installedSha = legacyInstalledSha;
        archiveSha = legacyArchiveSha;
      }
    }
    // Compares the two hex strings with MessageDigest.isEqual; an empty hash on either side fails.
    if (installedSha.isEmpty() || archiveSha.isEmpty()
        || !MessageDigest.isEqual(installedSha.getBytes(StandardCharsets.US_ASCII),
        archiveSha.getBytes(StandardCharsets.US_ASCII))) {
      throw new SecurityException("signing certificate mismatch");
    }
  }

  /**
   * Prefers the APK content signers from signingInfo on Android 9 and up, falls back to
   * signatures, and hashes only the first certificate; it returns an empty string when there is
   * none.
   */
  private static String primaryCertificateSha256(PackageInfo info) throws Exception {
    if (info == null) return "";
    Signature[] signatures = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && info.signingInfo != null) {
      signatures = info.signingInfo.getApkContentsSigners();
    }
    if (signatures == null || signatures.length == 0) signatures = info.signatures;
    if (signatures == null || signatures.length == 0) return "";
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    return hex(digest.digest(signatures[0].toByteArray()));
  }

  /**
   * Requires a code above the local code, exactly 64 hex characters, and a size from 1024 bytes up
   * to 250 MiB.
   */
  private static boolean metadataInstallable(
      int latestCode, String downloadUrl, String sha256, long size) {
    if (latestCode <= BuildConfig.VERSION_CODE) return false;
    if (sha256 == null || !sha256.matches("(?i)^[a-f0-9]{64}$")) return false;
    if (size < 1024L || size > MAX_APK_BYTES) return false;
    // A malformed URL makes URI.create throw, which counts as not installable.
    try {
      return trustedHttpsHost(URI.create(downloadUrl));
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * Requires https and a host equal to the configured base URL's host, ignoring case; port and
   * path are not compared. A null URI or any exception gives false.
   */
  static boolean trustedHttpsHost(URI uri) {
    try {
      URI base = URI.create(BuildConfig.BASE_URL);
      return uri != null && "https".equalsIgnoreCase(uri.getScheme())
          && uri.getHost() != null && base.getHost() != null
          && base.getHost().equalsIgnoreCase(uri.getHost());
    } catch (Exception error) {
      return false;
    }
  }

  /**
   * Like resumePendingInstall but never launches: it drops the pending archive and its state once
   * the file is missing, unreadable or no longer newer.
   */
  private static void cleanupCompletedPendingInstall(Activity activity) {
    SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String path = prefs.getString(PREF_PENDING_APK, "");
    if (path == null || path.isEmpty()) return;
    File file = new File(path);
    if (!file.isFile()) {
      clearPendingState(activity, null);
      return;
    }
    long archiveCode = prefs.getLong(PREF_PENDING_VERSION_CODE, 0L);
    if (archiveCode <= 0L) archiveCode = pendingArchiveVersionCode(activity, file);
    // A stored code of 0 that also reads as 0 or -1 from the archive cannot be judged, so it is
    // discarded.
    if (archiveCode <= 0L) {
      DiagnosticLog.add(activity, "update", "discarding unreadable pending APK");
      clearPendingState(activity, file);
      return;
    }
    // A pending code at or below the local code is not newer, so the cached APK and its state are
    // dropped.
    if (BuildConfig.VERSION_CODE >= archiveCode) {
      DiagnosticLog.add(activity, "update",
          "installed update cleanup vc=" + archiveCode);
      clearPendingState(activity, file);
    }
  }

  /**
   * Returns -1 when the archive cannot be parsed or belongs to another package.
   */
  private static long pendingArchiveVersionCode(Context context, File file) {
    try {
      PackageInfo archive = context.getPackageManager()
          .getPackageArchiveInfo(file.getAbsolutePath(), 0);
      if (archive == null || archive.packageName == null
          || !context.getPackageName().equals(archive.packageName)) return -1L;
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
          ? archive.getLongVersionCode() : archive.versionCode;
    } catch (Exception ignored) {
      return -1L;
    }
  }

  /**
   * A null file clears only the stored state. The state is cleared even when deletion fails; the
   * failure is only logged.
   */
  private static void clearPendingState(Context context, File file) {
    if (file != null && file.isFile() && !file.delete()) {
      DiagnosticLog.add(context, "update", "pending APK cache delete deferred");
    }
    // Also clears the installer-launched flag, so the next resume does not force a check.
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .remove(PREF_PENDING_APK).remove(PREF_PENDING_FORCE)
        .remove(PREF_PENDING_VERSION_CODE).remove(PREF_INSTALLER_LAUNCHED).apply();
  }

  /**
   * The code is stored as a long to match the getLong reads in the resume and cleanup paths.
   */
  private static void rememberPending(Context context, File apk, boolean force, int code) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putString(PREF_PENDING_APK, apk.getAbsolutePath())
        .putBoolean(PREF_PENDING_FORCE, force)
        .putLong(PREF_PENDING_VERSION_CODE, code).apply();
  }

  /**
   * Holds one code at a time; deferring a newer code replaces the older one. Example: deferring at
   * time T hides the prompt until T + 21,600,000 ms.
   */
  private static void defer(Context context, int code) {
    context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        .putInt(PREF_DEFER_CODE, code)
        .putLong(PREF_DEFER_UNTIL, System.currentTimeMillis() + OPTIONAL_DEFER_MS).apply();
  }

  /**
   * Both the code and the expiry must match; a newer code such as 46 after deferring 45 prompts at
   * once.
   */
  private static boolean isDeferred(Context context, int code) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    return prefs.getInt(PREF_DEFER_CODE, 0) == code
        && prefs.getLong(PREF_DEFER_UNTIL, 0L) > System.currentTimeMillis();
  }

  /**
   * Drops the deferral once the local code reaches it; with none stored, 0 ≤ localCode and the
   * removal changes nothing.
   */
  private static void clearDeferredIfObsolete(Context context, int localCode) {
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if (prefs.getInt(PREF_DEFER_CODE, 0) <= localCode) {
      prefs.edit().remove(PREF_DEFER_CODE).remove(PREF_DEFER_UNTIL).apply();
    }
  }

  /**
   * The size is checked before each write, so the buffer can pass 1 MiB by up to one 8 KiB chunk
   * before the next read throws. Decoding happens only after the whole body is read, so multibyte
   * characters split across chunks stay intact.
   */
  private static String readUtf8(InputStream input) throws Exception {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    byte[] chunk = new byte[8192];
    int read;
    while ((read = input.read(chunk)) != -1) {
      if (buffer.size() > 1024 * 1024) throw new IllegalStateException("status response too large");
      buffer.write(chunk, 0, read);
    }
    return buffer.toString(StandardCharsets.UTF_8.name());
  }

  /**
   * Two lowercase hex digits per byte; masking with 0xff makes a byte of -1 print as "ff" rather
   * than a negative value.
   */
  private static String hex(byte[] bytes) {
    StringBuilder value = new StringBuilder(bytes.length * 2);
    for (byte item : bytes) value.append(String.format(Locale.ROOT, "%02x", item & 0xff));
    return value.toString();
  }

  /**
   * Example: "2.0 beta/1" becomes "2.0-beta-1"; a null or empty version becomes "update".
   */
  private static String safeVersion(String version) {
    if (version == null || version.isEmpty()) return "update";
    return version.replaceAll("[^0-9A-Za-z._-]", "-");
  }

  /**
   * Example: 1023 gives "1023 B", 1536 gives "1.5 KB" and 5,242,880 gives "5.0 MB"; the root
   * locale keeps a dot as the decimal separator.
   */
  private static String formatBytes(long bytes) {
    if (bytes < 1024L) return bytes + " B";
    double kilo = bytes / 1024.0;
    if (kilo < 1024.0) return String.format(Locale.ROOT, "%.1f KB", kilo);
    double mega = kilo / 1024.0;
    return String.format(Locale.ROOT, "%.1f MB", mega);
  }
}
