package com.alnorel.serviceoperations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Looper;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The update check that MainActivity's resume starts, against the local portal's status route. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateManagerTest {
    private static final String SHA = "ab".repeat(32);
    private Application app;
    private LocalPortal portal;
    private SharedPreferences updates;
    private ActivityController<MainActivity> activity;

    @Before
    public void host() throws Exception {
        app = AndroidHost.prepare();
        portal = LocalPortal.reset();
        updates = app.getSharedPreferences("avj_update_center", 0);
        activity = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** A shown dialog holds AppUpdateManager's one-dialog flag, which outlives the test. */
    @After
    public void dismissDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void announce(String extra) {
        portal.answer("status", 200, "{\"ok\":true,\"app\":{\"latest_version_code\":20,\"latest_version\":\"1.3.0\","
                + "\"download_url\":\"" + BuildConfig.BASE_URL + "update.apk\",\"file_size\":2048" + extra + "}}");
    }

    /** Resumes MainActivity past the check's throttle and returns the update dialog it leads to. */
    private AlertDialog dialogAfterResume(AlertDialog previous) throws Exception {
        updates.edit().remove("last_check_at").commit();
        int checks = portal.received("status").size();
        activity.pause().resume();
        AndroidHost.until(() -> portal.received("status").size() > checks);
        if (previous != null) {
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
        } else {
            AndroidHost.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps retry on a forced update's blocking dialog: a new status check leads to a new dialog. */
    private void retryChecksAgain(AlertDialog blocked) throws Exception {
        int checks = portal.received("status").size();
        blocked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AndroidHost.until(() -> ShadowAlertDialog.getLatestAlertDialog() != blocked);
        assertEquals(checks + 1, portal.received("status").size());
    }

    @Test
    public void optionalUpdateIsOfferedAndLaterDefersItForSixHours() throws Exception {
        announce(",\"sha256\":\"" + SHA + "\"");
        AlertDialog dialog = dialogAfterResume(null);
        assertEquals("نسخه جدید AVJ", shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("1.3.0"));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(20, updates.getInt("defer_code", 0));
        long left = updates.getLong("defer_until", 0) - System.currentTimeMillis();
        assertTrue(left > 5.9 * 3_600_000 && left <= 6 * 3_600_000);
        assertSame(dialog, dialogAfterResume(dialog));
    }

    @Test
    public void turningThePhoneKeepsThePageAndTheOffer() throws Exception {
        announce(",\"sha256\":\"" + SHA + "\"");
        AlertDialog dialog = dialogAfterResume(null);
        MainActivity before = activity.get();
        String page = shadowOf(AndroidHost.webView(before)).getLastLoadedUrl();
        Configuration landscape = new Configuration(before.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        landscape.screenWidthDp = before.getResources().getConfiguration().screenHeightDp;
        landscape.screenHeightDp = before.getResources().getConfiguration().screenWidthDp;
        activity.configurationChange(landscape);

        assertSame(before, activity.get());
        assertEquals(page, shadowOf(AndroidHost.webView(before)).getLastLoadedUrl());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void forcedUpdateIgnoresTheDeferral() throws Exception {
        updates.edit().putInt("defer_code", 20).putLong("defer_until", System.currentTimeMillis() + 3_600_000).commit();
        announce(",\"sha256\":\"" + SHA + "\",\"minimum_version_code\":20");
        AlertDialog dialog = dialogAfterResume(null);
        assertEquals("به\u200cروزرسانی الزامی AVJ", shadowOf(dialog).getTitle());
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void incompleteMetadataBlocksAForcedUpdate() throws Exception {
        announce(",\"sha256\":\"\",\"force_update\":true");
        AlertDialog blocked = dialogAfterResume(null);
        assertEquals("به\u200cروزرسانی الزامی است", shadowOf(blocked).getTitle());
        retryChecksAgain(blocked);
    }

    @Test
    public void failedForcedDownloadCanBeRetried() throws Exception {
        announce(",\"sha256\":\"" + SHA + "\",\"minimum_version_code\":20");
        portal.answer("/update.apk", 200, new byte[2048]);
        dialogAfterResume(null).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AndroidHost.until(() -> "به\u200cروزرسانی انجام نشد".equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        retryChecksAgain(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void downloadWithAnotherHashIsDeletedAndNotOffered() throws Exception {
        announce(",\"sha256\":\"" + SHA + "\"");
        portal.answer("/update.apk", 200, new byte[2048]);
        AlertDialog dialog = dialogAfterResume(null);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AndroidHost.until(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals(1, portal.received("/update.apk").size());
        File[] downloads = new File(app.getCacheDir(), "updates").listFiles();
        assertEquals(0, downloads == null ? 0 : downloads.length);
        assertFalse(updates.contains("pending_apk"));
        assertTrue(DiagnosticLog.export(app).contains("sha256 mismatch"));
    }
}
