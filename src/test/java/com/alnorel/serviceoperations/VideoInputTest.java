/*
 * Robolectric tests that call MainActivity's WebChromeClient.onShowFileChooser with hand-built
 * FileChooserParams. They play a picker result back through the activity shadow and check what
 * reaches the page's ValueCallback. Each test starts with user 7 signed in and a fresh
 * MainActivity. Picked files are written under cache/updates and handed over as FileProvider URIs.
 * A picked video is expected to be staged in NativeMediaStore, reviewed in a dialog and announced
 * to the page by script. Empty videos and other files are expected to pass through as picked, and
 * capture inputs are expected to open VideoCaptureActivity.
 */
package com.alnorel.serviceoperations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The page's file inputs, through MainActivity's WebChromeClient and the native chooser. */
@RunWith(RobolectricTestRunner.class)
public class VideoInputTest {
    private Application app;
    private MainActivity activity;
    private WebView web;
    /**
     * What the page's callback received; it is only meaningful once answered is true.
     */
    private final AtomicReference<Uri[]> answer = new AtomicReference<>();
    /**
     * Needed because answer holds null both before the callback runs and after a call with null.
     */
    private boolean answered;

    @Before
    public void signedIn() throws Exception {
        app = AndroidHost.prepare();
        // Reset first so that each test begins from the same LocalPortal state; user 7 is then
        // signed in before MainActivity starts, and the owner checks below expect 7.
        LocalPortal.reset();
        AndroidHost.signIn(app, 7);
        activity = AndroidHost.startMainActivity();
        web = AndroidHost.webView(activity);
    }

    private void input(boolean capture, String... accept) {
        ValueCallback<Uri[]> callback = value -> {
            answer.set(value);
            answered = true;
        };
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return accept; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        });
    }

    /** A file the system picker hands back, shared through the app's FileProvider. */
    private Uri picked(String name, String content) throws Exception {
        // FileProvider.getUriForFile throws IllegalArgumentException for a file outside the
        // provider's configured paths, so this folder and the authority below must match the app's
        // provider setup.
        File file = new File(app.getCacheDir(), "updates/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes());
        }
        return FileProvider.getUriForFile(app, "com.alnorel.serviceoperations.fileprovider", file);
    }

    private void systemPickerReturns(Uri uri) {
        // Answers the next activity started for result with RESULT_OK and the URI as data. It
        // fails if nothing was started or the started action is not GET_CONTENT.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    @Test
    public void pickedVideoIsStagedReviewedAndHandedToThePage() throws Exception {
        // Images and videos without capture are expected to go straight to the system picker.
        input(false, "image/*", "video/*");
        systemPickerReturns(picked("visit.mp4", "video bytes"));
        // The progress dialog is followed by the review dialog, the one with buttons.
        AndroidHost.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog
                .getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).getVisibility() == android.view.View.VISIBLE);
        // Accepting the review is what lets the flow go on and answer the page.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AndroidHost.until(() -> answered);

        // The single answered URI must be the staged copy for user 7, not the picked file, and the
        // copy must hold the same bytes.
        assertEquals(1, answer.get().length);
        NativeMediaStore.Asset staged = NativeMediaStore.pending(app, 7).get(0);
        assertEquals(staged.uri(app), answer.get()[0]);
        assertEquals("video bytes", new String(java.nio.file.Files.readAllBytes(staged.file.toPath())));
        // The last script run in the WebView must mention both avj-native-video and the staged
        // asset's token.
        String script = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("avj-native-video") && script.contains(staged.token));
    }

    @Test
    public void emptyVideoFallsBackToTheOriginalFile() throws Exception {
        // A zero-byte video is expected to be answered as the picked URI itself, with a toast
        // shown and nothing staged for user 7.
        Uri empty = picked("empty.mp4", "");
        input(false, "image/*", "video/*");
        systemPickerReturns(empty);
        AndroidHost.until(() -> answered);
        assertEquals(empty, answer.get()[0]);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertTrue(NativeMediaStore.pending(app, 7).isEmpty());
    }

    @Test
    public void otherFilesGoStraightToThePage() throws Exception {
        Uri document = picked("notes.txt", "text");
        input(false, "*/*");
        systemPickerReturns(document);
        assertEquals(document, answer.get()[0]);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void videoInputOffersTheGalleryAndSavedVideos() throws Exception {
        // Staging a saved video for user 7 first is expected to give the chooser two entries, the
        // gallery and the saved videos.
        NativeMediaStore.Asset saved = OfflineQueueTest.stagedVideo(app, 7, "saved");
        input(false, "video/*");
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, chooser.getListView().getAdapter().getCount());
        shadowOf(chooser).clickOnItem(0);
        Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, gallery.getAction());
        assertEquals("video/*", gallery.getType());
        assertTrue(saved.file.exists());
    }

    @Test
    public void captureInputOpensTheRecorderForTheSignedInUser() {
        // With capture enabled, the recorder is started instead of a picker, with the signed-in
        // user 7 as its owner extra; the 0 passed to getLongExtra is what would be read if the
        // extra were missing.
        input(true, "video/*");
        Intent recorder = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(VideoCaptureActivity.class.getName(), recorder.getComponent().getClassName());
        assertEquals(7L, recorder.getLongExtra("owner", 0));
    }
}
