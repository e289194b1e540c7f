/*
 * Drives FCMTokenWorker against LocalPortal as signed-in user 7 and checks three things: when a
 * push token is sent, how each reply code ends the work, and when isReady reports true. Each test
 * stores a token with onNewToken, queues portal answers, then runs the worker either directly
 * through run() or through WorkManager. The avj_mobile preferences hold the token, the synced hash
 * and the synced time, and the tests edit them to move the sync back in time or to change the
 * token.
 */
package com.alnorel.serviceoperations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.work.ListenableWorker.Result;
import androidx.work.testing.TestListenableWorkerBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FCMTokenWorkerTest {
    private static final String TOKEN = "fcm-token-0123456789abcdef";
    private Application app;
    private LocalPortal portal;
    private SharedPreferences prefs;

    @Before
    public void signedIn() throws Exception {
        app = AndroidHost.prepare();
        portal = LocalPortal.reset();
        // Signs in with AndroidHost's device uuid and token; the worker sends these as request
        // headers.
        AndroidHost.signIn(app, 7);
        // Mode 0 is MODE_PRIVATE; these are the preferences whose fcm keys the worker reads and
        // writes.
        prefs = app.getSharedPreferences("avj_mobile", 0);
    }

    private Result run() {
        // Builds the worker and calls doWork on the test thread, so the Result comes back directly
        // without WorkManager scheduling.
        return TestListenableWorkerBuilder.from(app, FCMTokenWorker.class).build().doWork();
    }

    /** onNewToken through WorkManager: the token reaches the server once, and isReady follows. */
    @Test
    public void rotatedTokenIsSentOnceWithinADay() throws Exception {
        portal.answer("devices/fcm-token", 200, "{\"ok\":true}");
        Robolectric.buildService(AVJFirebaseMessagingService.class).create().get().onNewToken(TOKEN);
        // Nothing is asserted until runWork has executed the worker that the service callback
        // queued.
        AndroidHost.runWork(FCMTokenWorker.class);

        assertEquals(1, portal.received("devices/fcm-token").size());
        LocalPortal.Request sent = portal.received("devices/fcm-token").get(0);
        assertTrue(sent.text().contains(TOKEN));
        assertEquals(AndroidHost.DEVICE_UUID, sent.header("X-avj-device-uuid"));
        assertEquals(AndroidHost.DEVICE_TOKEN, sent.header("X-avj-device-token"));
        assertTrue(FCMTokenWorker.isReady(app));

        // A second run on the same day finds the token already synced and sends nothing, so the
        // request count stays at one.
        assertEquals(Result.success(), run());
        assertEquals(1, portal.received("devices/fcm-token").size());
    }

    @Test
    public void authCodesClearTheSyncAndEnd() {
        FCMTokenWorker.onNewToken(app, TOKEN);
        // The 200 is used up by the first run; after that the 404, as the last queued answer,
        // repeats for every later request.
        portal.answer("devices/fcm-token", 200, "{}").answer("devices/fcm-token", 404, "{}");
        run();
        assertTrue(FCMTokenWorker.isReady(app));
        // A day later the reconcile finds the device unknown.
        prefs.edit().putLong("fcm_synced_at", System.currentTimeMillis() - 25 * 3_600_000L).commit();
        // Backdating by 25 hours makes the sync stale, so this run contacts the portal again and
        // gets the 404; success here means the auth code ends the work instead of retrying it.
        assertEquals(Result.success(), run());
        assertFalse(prefs.contains("fcm_synced_hash"));
        assertFalse(FCMTokenWorker.isReady(app));
    }

    @Test
    public void transientCodesRetryAndOtherCodesEndUnsynced() {
        FCMTokenWorker.onNewToken(app, TOKEN);
        // The 429 is used by the first run and gives retry; the 400 then repeats and ends the
        // second run as success without marking the token synced.
        portal.answer("devices/fcm-token", 429, "{}").answer("devices/fcm-token", 400, "{}");
        assertEquals(Result.retry(), run());
        assertEquals(Result.success(), run());
        assertFalse(FCMTokenWorker.isReady(app));
        // Two requests show that the retry really sent again and that the 400 was not retried
        // further.
        assertEquals(2, portal.received("devices/fcm-token").size());
    }

    @Test
    public void nothingIsSentWithoutDeviceCredentials() {
        FCMTokenWorker.onNewToken(app, TOKEN);
        // A device token this short counts as missing credentials, so the run succeeds without any
        // request.
        prefs.edit().putString("device_token", "short").commit();
        assertEquals(Result.success(), run());
        assertTrue(portal.received("devices/fcm-token").isEmpty());
    }

    @Test
    public void readyOnlyForTheSyncedTokenAndARecentSync() {
        portal.answer("devices/fcm-token", 200, "{}");
        FCMTokenWorker.onNewToken(app, TOKEN);
        run();
        // A sync 31 hours old is outside the freshness window, so isReady is false even though the
        // hash matches; one more run refreshes it.
        prefs.edit().putLong("fcm_synced_at", System.currentTimeMillis() - 31 * 3_600_000L).commit();
        assertFalse(FCMTokenWorker.isReady(app));
        run();
        assertTrue(FCMTokenWorker.isReady(app));
        // A stored token that differs from the synced one makes isReady false.
        prefs.edit().putString("fcm_token", TOKEN + "x").commit();
        assertFalse(FCMTokenWorker.isReady(app));
        // markUnsynced drops the synced record, so restoring the original token does not bring
        // readiness back.
        FCMTokenWorker.markUnsynced(app);
        prefs.edit().putString("fcm_token", TOKEN).commit();
        assertFalse(FCMTokenWorker.isReady(app));
    }
}
