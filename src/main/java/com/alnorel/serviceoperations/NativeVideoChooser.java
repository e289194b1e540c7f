/*
 * Takes over WebView file-chooser requests that ask for exactly one video MIME type. It routes
 * them to a capture activity, or to a dialog offering the gallery or previously staged assets for
 * the current owner. Gallery picks are imported into NativeMediaStore on a single background
 * thread, and capture results are resolved there too. Both paths then reach review, which runs
 * VideoNormalizer and shows a preview dialog. On confirmation review marks the asset "ready" and
 * reports its content Uri and descriptor to Host; the cancel, failure and account-mismatch paths
 * report nulls. The owner snapshot and the closed flag let late callbacks drop results after a
 * sign-out or after close.
 */
package com.alnorel.serviceoperations;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** Native video picker that stages, normalizes and previews a video before returning it. */
final class NativeVideoChooser {
  /**
   * The chooser treats an owner of zero or below as signed out and refuses to proceed.
   */
  interface Host {
    long owner();
    /** A null result means the choice was cancelled. */
    void completed(Uri selected, JSONObject reference);
  }

  private final ComponentActivity activity;
  private final Host host;
  /**
   * A single thread runs imports and handle resolution one at a time, away from the UI thread;
   * close stops it with shutdownNow.
   */
  private final ExecutorService io = Executors.newSingleThreadExecutor();
  private final ActivityResultLauncher<Intent> camera;
  private final ActivityResultLauncher<Intent> gallery;
  private AlertDialog progress;
  private VideoNormalizer normalizer;
  /**
   * Set by open and prepare, then read by background tasks and the capture callback when their
   * results arrive.
   */
  private long owner;
  private boolean closed = false;

  NativeVideoChooser(ComponentActivity activity, Host host) {
    this.activity = activity; this.host = host;
    // The ActivityResult API requires these registrations before the activity reaches STARTED, so
    // the constructor must run early in the activity's lifecycle.
    camera = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
      if (r.getResultCode() == Activity.RESULT_OK && r.getData() != null) {
        // The capture activity is expected to return the staged handle. A missing extra makes
        // resolve throw invalid_handle, which ends in fail().
        String token = r.getData().getStringExtra("nativeHandle");
        io.execute(() -> {
          try {
            NativeMediaStore.Asset asset = NativeMediaStore.resolve(activity, token, owner);
            activity.runOnUiThread(() -> review(asset));
          } catch (Exception error) { activity.runOnUiThread(this::fail); }
        });
      } else host.completed(null, null);
    });
    gallery = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), r -> {
      if (r.getResultCode() == Activity.RESULT_OK && r.getData() != null && r.getData().getData() != null) {
        // Gallery picks go through prepare, which reads the owner from the host again.
        prepare(r.getData().getData());
      } else host.completed(null, null);
    });
  }

  boolean open(WebChromeClient.FileChooserParams parameters) {
    String[] accepted = parameters.getAcceptTypes();
    // Returning false means this chooser declined the request, which happens for no accept types
    // or for several.
    if (accepted == null || accepted.length != 1) return false;
    String mime = accepted[0].trim();
    if (!mime.startsWith("video/") || mime.contains(",") || host.owner() <= 0) return false;
    owner = host.owner();
    // Capture requests skip the dialog and pass the owner snapshot to the capture activity.
    if (parameters.isCaptureEnabled()) {
      camera.launch(new Intent(activity, VideoCaptureActivity.class).putExtra("owner", owner));
      return true;
    }
    List<NativeMediaStore.Asset> pending = NativeMediaStore.pending(activity, owner);
    // Slot 0 is the gallery option, and slot n maps to pending.get(n - 1).
    CharSequence[] choices = new CharSequence[pending.size() + 1];
    choices[0] = "\u0627\u0646\u062a\u062e\u0627\u0628 \u0641\u06cc\u0644\u0645 \u0627\u0632 \u06af\u0627\u0644\u0631\u06cc"; int i = 0;
    for (NativeMediaStore.Asset asset : pending) {
      // Each staged entry is labelled with its video file's modification time in MM/dd HH:mm form.
      choices[++i] = "\u0641\u06cc\u0644\u0645 \u0630\u062e\u06cc\u0631\u0647\u200c\u0634\u062f\u0647 \u00b7 "
        + new SimpleDateFormat("MM/dd HH:mm", Locale.getDefault()).format(new Date(asset.file.lastModified()));
    }
    new AlertDialog.Builder(activity).setTitle("\u0627\u0646\u062a\u062e\u0627\u0628 \u0641\u06cc\u0644\u0645")
      .setItems(choices, (d, n) -> {
        // Opens the system document picker limited to openable video content.
        if (n == 0) gallery.launch(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("video/*").addCategory(Intent.CATEGORY_OPENABLE));
        else review(pending.get(n - 1));
      })
      .setOnCancelListener(d -> host.completed(null, null)).show();
    return true;
  }

  boolean isVideo(Uri uri) {
    // Returns false when the resolver reports no type or throws.
    try { String type = activity.getContentResolver().getType(uri); return type != null && type.startsWith("video/"); }
    catch (Exception ignored) { return false; }
  }

  void prepare(Uri uri) {
    owner = host.owner();
    // A signed-out host ends the request right away with a null result.
    if (owner <= 0) { host.completed(null, null); return; }
    showProgress("\u062f\u0631 \u062d\u0627\u0644 \u0646\u06af\u0647\u062f\u0627\u0631\u06cc \u0641\u06cc\u0644\u0645 \u0631\u0648\u06cc \u06af\u0648\u0634\u06cc\u2026");
    io.execute(() -> {
      try {
        String mime = activity.getContentResolver().getType(uri);
        NativeMediaStore.Asset asset = NativeMediaStore.importVideo(activity, uri, owner,
          mime == null ? "video/mp4" : mime);
        activity.runOnUiThread(() -> review(asset));
      } catch (Exception error) {
        activity.runOnUiThread(() -> {
          dismiss();
          Toast.makeText(activity, "\u0628\u0647\u06cc\u0646\u0647\u200c\u0633\u0627\u0632\u06cc \u0645\u0645\u06a9\u0646 \u0646\u0634\u062f\u061b \u0641\u0627\u06cc\u0644 \u0627\u0635\u0644\u06cc \u0627\u0646\u062a\u062e\u0627\u0628 \u0645\u06cc\u200c\u0634\u0648\u062f.", Toast.LENGTH_LONG).show();
          // When staging fails, the original Uri is handed back with a null reference, so the
          // caller still receives the unstaged source.
          host.completed(uri, null);
        });
      }
    });
  }

  private void review(NativeMediaStore.Asset asset) {
    // Drops the asset when the chooser is closed or the signed-in account no longer owns it.
    if (closed || host.owner() != asset.owner) {
      dismiss(); host.completed(null, null); return;
    }
    showProgress("\u062f\u0631 \u062d\u0627\u0644 \u0622\u0645\u0627\u062f\u0647\u200c\u0633\u0627\u0632\u06cc \u0641\u06cc\u0644\u0645\u061b \u062f\u0631 \u0635\u0648\u0631\u062a \u0646\u0627\u0633\u0627\u0632\u06af\u0627\u0631\u06cc\u060c \u0641\u0627\u06cc\u0644 \u0627\u0635\u0644\u06cc \u062d\u0641\u0638 \u0645\u06cc\u200c\u0634\u0648\u062f\u2026");
    normalizer = new VideoNormalizer(activity);
    // The check is repeated inside the callback because the user can sign out, or close can run,
    // while normalization is in progress.
    normalizer.process(asset, (ready, optimized) -> {
    dismiss();
    if (closed || host.owner() != ready.owner) {
      host.completed(null, null); return;
    }
    VideoView player = new VideoView(activity);
    player.setVideoURI(ready.uri(activity));
    MediaController controller = new MediaController(activity);
    player.setMediaController(controller); controller.setAnchorView(player);
    LinearLayout container = new LinearLayout(activity);
    container.setOrientation(LinearLayout.VERTICAL);
    container.setPadding(16, 16, 16, 16);
    // The height is 260 dp converted to pixels using the screen density.
    container.addView(player, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (260 * activity.getResources().getDisplayMetrics().density)));
    TextView info = new TextView(activity);
    // Shows the size in MiB to one decimal place, so 15,728,640 bytes displays as "15.0 MB", with
    // a suffix added when optimized is true.
    info.setText(String.format(Locale.getDefault(), "%.1f MB%s", ready.file.length() / 1048576.0,
      optimized ? " \u00b7 \u0628\u0647\u06cc\u0646\u0647\u200c\u0634\u062f\u0647" : ""));
    container.addView(info);
    // Seeks to 1 ms once the video is prepared so that the view shows a frame instead of a blank
    // surface.
    player.setOnPreparedListener(p -> player.seekTo(1));
    new AlertDialog.Builder(activity).setTitle("\u0628\u0627\u0632\u0628\u06cc\u0646\u06cc \u0641\u06cc\u0644\u0645").setView(container)
      .setPositiveButton("\u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u0627\u0632 \u0641\u06cc\u0644\u0645", (d, n) -> {
        player.stopPlayback();
        // The descriptor is committed as "ready" before it is reported. A save or descriptor
        // failure goes to fail(), which reports a null result.
        try { NativeMediaStore.save(ready, "ready"); host.completed(ready.uri(activity), ready.descriptor()); }
        catch (Exception error) { fail(); }
      })
      .setNegativeButton("\u0628\u0639\u062f\u0627\u064b", (d, n) -> { player.stopPlayback(); host.completed(null, null); })
      .setOnCancelListener(d -> { player.stopPlayback(); host.completed(null, null); }).show();
    });
  }

  private void showProgress(String message) {
    // Replaces any progress dialog already showing. The dialog cannot be dismissed by the user,
    // and none is shown after close.
    dismiss(); if (!closed) progress = new AlertDialog.Builder(activity).setMessage(message).setCancelable(false).show();
  }
  private void dismiss() { if (progress != null) { progress.dismiss(); progress = null; } }
  private void fail() {
    dismiss();
    Toast.makeText(activity, "\u0622\u0645\u0627\u062f\u0647\u200c\u0633\u0627\u0632\u06cc \u0641\u06cc\u0644\u0645 \u0627\u0646\u062c\u0627\u0645 \u0646\u0634\u062f\u061b \u0641\u0627\u06cc\u0644 \u0627\u0635\u0644\u06cc \u0631\u0627 \u0646\u06af\u0647 \u062f\u0627\u0631\u06cc\u062f \u0648 \u0627\u0632 \u0627\u0646\u062a\u062e\u0627\u0628 \u0641\u0627\u06cc\u0644 \u0627\u0633\u062a\u0641\u0627\u062f\u0647 \u06a9\u0646\u06cc\u062f.", Toast.LENGTH_LONG).show();
    host.completed(null, null);
  }
  /**
   * After close, review reports null results, the normalizer is cancelled, and queued or running
   * background tasks are interrupted.
   */
  void close() {
    closed = true; dismiss();
    if (normalizer != null) normalizer.cancel();
    io.shutdownNow();
  }
}
