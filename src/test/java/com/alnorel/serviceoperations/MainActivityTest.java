/*
 * Starts MainActivity under Robolectric, with LocalPortal as the backend. It checks the WebView
 * setup, how notification taps choose a URL, and the bridge calls the page makes through
 * AndroidHost.page. These cover sign-in and sign-out, queuing offline reports, acknowledging
 * videos, diagnostics and push readiness. Each test starts from AndroidHost.prepare and a reset
 * portal. It reads the avj_mobile preferences to see stored state, and looks up WorkManager work
 * by tags named after the worker classes to see which background jobs were queued.
 */
package com.alnorel.serviceoperations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private LocalPortal portal;
    private SharedPreferences prefs;

    @Before
    public void host() throws Exception {
        app = AndroidHost.prepare();
        portal = LocalPortal.reset();
        prefs = app.getSharedPreferences("avj_mobile", 0);
    }

    /**
     * True only if some work tagged with the worker's class name is still waiting in ENQUEUED;
     * running or finished work does not count.
     */
    private boolean enqueued(Class<?> worker) throws Exception {
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosByTag(worker.getName()).get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) return true;
        }
        return false;
    }

    @Test
    public void startOpensThePortalWithItsChannel() {
        // With the notification permission denied, the activity is expected to request it at
        // start.
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        MainActivity activity = AndroidHost.startMainActivity();
        WebView web = AndroidHost.webView(activity);
        // A plain start with no target loads the portal's panel path.
        assertEquals(BuildConfig.BASE_URL + BuildConfig.PANEL_PATH, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(MainActivity.CHANNEL_ID));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void notificationTapOpensItsTargetOnThePortalOnly() {
        String target = BuildConfig.BASE_URL + "?view=visit&id=3";
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("target_url", target)).setup().get();
        assertEquals(target, shadowOf(AndroidHost.webView(activity)).getLastLoadedUrl());

        activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("target_url", "https://elsewhere.example/")).setup()
                .newIntent(new Intent().putExtra("target_url", "http://elsewhere.example/")).get();
        // The launch target and the later newIntent target both point to another host, and the
        // WebView's last load is the base URL rather than either of them.
        assertEquals(BuildConfig.BASE_URL, shadowOf(AndroidHost.webView(activity)).getLastLoadedUrl());
    }

    @Test
    public void signInStoresTheSessionAndStartsTheSyncs() throws Exception {
        MainActivity activity = AndroidHost.startMainActivity();
        // setSession is expected to remove this stale synced hash, so the new session's token sync
        // starts fresh.
        prefs.edit().putString("fcm_synced_hash", "old").commit();
        AndroidHost.page(activity, "setSession", "7", AndroidHost.DEVICE_UUID, AndroidHost.DEVICE_TOKEN);

        // The page passes the user id as the string "7", and it is stored as a long.
        assertEquals(7L, prefs.getLong("current_user_id", 0));
        assertEquals(AndroidHost.DEVICE_UUID, prefs.getString("device_uuid", ""));
        assertEquals(AndroidHost.DEVICE_TOKEN, prefs.getString("device_token", ""));
        assertFalse(prefs.contains("fcm_synced_hash"));
        assertTrue(enqueued(FCMTokenWorker.class));
        assertTrue(enqueued(OfflineSyncWorker.class));
    }

    @Test
    public void signOutTurnsPushOffUnregistersAndClearsTheSession() throws Exception {
        portal.answer("devices/fcm-disable", 200, "{}").answer("devices/native-unregister", 200, "{}");
        MainActivity activity = AndroidHost.startMainActivity();
        AndroidHost.page(activity, "setSession", "7", AndroidHost.DEVICE_UUID, AndroidHost.DEVICE_TOKEN);
        AndroidHost.page(activity, "signOut");

        // The sign-out calls reach the portal asynchronously, so the test polls until the
        // unregister request arrives; the fcm-disable request must have arrived by then too.
        AndroidHost.until(() -> portal.received("devices/native-unregister").size() == 1);
        assertEquals(AndroidHost.DEVICE_TOKEN, portal.received("devices/fcm-disable").get(0).header("X-avj-device-token"));
        assertFalse(prefs.contains("current_user_id") || prefs.contains("device_uuid") || prefs.contains("device_token"));
        // Sign-out also cancels the pending offline sync work.
        assertFalse(enqueued(OfflineSyncWorker.class));
    }

    @Test
    public void pageQueuesAReportAndReadsTheQueueState() throws Exception {
        MainActivity activity = AndroidHost.startMainActivity();
        AndroidHost.signIn(app, 7);
        NativeMediaStore.Asset video = OfflineQueueTest.stagedVideo(app, 7, "bytes");
        assertEquals(true, AndroidHost.page(activity, "queueReport", OfflineQueueTest.report("k", video.token).toString()));
        // Unparseable JSON makes queueReport return false and adds nothing, which is why pending
        // is still one below.
        assertEquals(false, AndroidHost.page(activity, "queueReport", "{not json"));

        JSONObject state = new JSONObject((String) AndroidHost.page(activity, "offlineState"));
        assertEquals(1, state.getInt("pending"));
        assertTrue(enqueued(OfflineSyncWorker.class));
        // offlineState reports the worker's last sync state straight from this preference.
        prefs.edit().putString(OfflineSyncWorker.PREF_LAST_SYNC_STATE, "retry").commit();
        assertEquals("retry", new JSONObject((String) AndroidHost.page(activity, "offlineState")).getString("state"));
    }

    @Test
    public void videoUploadedOnlineIsAcknowledged() throws Exception {
        MainActivity activity = AndroidHost.startMainActivity();
        AndroidHost.signIn(app, 7);
        NativeMediaStore.Asset video = OfflineQueueTest.stagedVideo(app, 7, "bytes");
        AndroidHost.page(activity, "acknowledgeVideo", video.token);
        // Acknowledging a video that was uploaded online deletes its staging directory.
        assertFalse(video.directory.exists());
    }

    @Test
    public void pageReadsAndSharesTheDiagnostics() throws Exception {
        MainActivity activity = AndroidHost.startMainActivity();
        DiagnosticLog.add(app, "test", "first");
        DiagnosticLog.add(app, "test", "second");
        // diagnostics(1) returns only the newest event.
        JSONArray recent = new JSONArray((String) AndroidHost.page(activity, "diagnostics", 1));
        assertEquals(1, recent.length());
        assertEquals("second", recent.getJSONObject(0).getString("message"));

        AndroidHost.page(activity, "shareDiagnostics");
        // Sharing happens asynchronously; the started activity wraps, in EXTRA_INTENT, an
        // ACTION_SEND intent whose text is the exported log.
        AndroidHost.until(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("test | second"));
    }

    @Test
    public void pageReadsPushReadiness() throws Exception {
        portal.answer("devices/fcm-token", 200, "{}");
        MainActivity activity = AndroidHost.startMainActivity();
        AndroidHost.page(activity, "setSession", "7", AndroidHost.DEVICE_UUID, AndroidHost.DEVICE_TOKEN);
        FCMTokenWorker.onNewToken(app, "fcm-token-0123456789abcdef");
        // Storing a token is not enough: pushReady turns true only after the worker has synced the
        // token with the portal.
        assertEquals(false, AndroidHost.page(activity, "pushReady"));
        AndroidHost.runWork(FCMTokenWorker.class);
        assertEquals(true, AndroidHost.page(activity, "pushReady"));
    }
}
