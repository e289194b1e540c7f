/*
 * Exercises the offline report queue. OfflineQueue.add stores a report with its staged video.
 * OfflineSyncWorker then uploads the video to offline/upload, replays the form to offline/replay
 * with the returned attachment id in place of the file, and removes the item. Other tests drive
 * each class of portal reply to its item state (auth_required, retry with an attempt count,
 * needs_attention) and to the last sync state preference. They also check the host test that
 * decides which action URLs may be replayed. stagedVideo and report are helpers that other test
 * classes use as well.
 */
package com.alnorel.serviceoperations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.work.ListenableWorker.Result;
import androidx.work.testing.TestListenableWorkerBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OfflineQueueTest {
    private Application app;
    private LocalPortal portal;

    @Before
    public void signedIn() throws Exception {
        app = AndroidHost.prepare();
        portal = LocalPortal.reset();
        AndroidHost.signIn(app, 7);
    }

    /** A staged video as the chooser leaves it. */
    static NativeMediaStore.Asset stagedVideo(Application app, long owner, String content) throws Exception {
        // create gives an asset with a token, directory and file; the bytes are written straight
        // into that file, and save marks the asset ready.
        NativeMediaStore.Asset asset = NativeMediaStore.create(app, owner, "video/mp4");
        try (FileOutputStream out = new FileOutputStream(asset.file)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
        NativeMediaStore.save(asset, "ready");
        return asset;
    }

    static JSONObject report(String requestKey, String nativeHandle) throws Exception {
        // Two plain fields, plus one video file entry when a handle is given.
        JSONObject report = new JSONObject()
                .put("actionUrl", BuildConfig.BASE_URL + "?view=report").put("formUrl", BuildConfig.BASE_URL + "?view=new")
                .put("requestKey", requestKey)
                .put("fields", new JSONArray().put(new JSONObject().put("name", "summary").put("value", "pump checked"))
                        .put(new JSONObject().put("name", "site").put("value", "12")));
        if (nativeHandle != null) {
            report.put("files", new JSONArray().put(new JSONObject().put("nativeHandle", nativeHandle)
                    .put("field", "video").put("name", "visit.mp4").put("mime", "video/mp4").put("kind", "video")));
        }
        return report;
    }

    private Result sync() {
        return TestListenableWorkerBuilder.from(app, OfflineSyncWorker.class).build().doWork();
    }

    private JSONObject onlyItem() throws Exception {
        // Fails unless the queue holds exactly one item.
        assertEquals(1, OfflineQueue.items(app).size());
        return OfflineQueue.readMeta(OfflineQueue.items(app).get(0));
    }

    @Test
    public void queuedReportIsUploadedReplayedAndRemoved() throws Exception {
        NativeMediaStore.Asset video = stagedVideo(app, 7, "video bytes");
        portal.answer("offline/upload", 200, "{\"ok\":true,\"id\":41}")
                .answer("offline/replay", 200, "{\"ok\":true,\"id\":5,\"target_url\":\"" + BuildConfig.BASE_URL + "?view=report&id=5\"}");
        OfflineQueue.add(app, report("key-1", video.token));
        assertEquals(1, OfflineQueue.statsForUser(app, 7).getInt("total"));

        AndroidHost.runWork(OfflineSyncWorker.class);

        LocalPortal.Request upload = portal.received("offline/upload").get(0);
        assertTrue(new String(upload.body, StandardCharsets.UTF_8).contains("video bytes"));
        assertEquals(AndroidHost.DEVICE_TOKEN, upload.header("X-avj-device-token"));
        JSONObject replay = new JSONObject(portal.received("offline/replay").get(0).text());
        assertEquals("key-1", replay.getString("requestKey"));
        JSONArray fields = replay.getJSONArray("fields");
        // The two form fields keep their order, and the video becomes a third field named after
        // its form field, whose value is the upload id 41 as a string.
        assertEquals(3, fields.length());
        assertEquals("pump checked", fields.getJSONObject(0).getString("value"));
        assertEquals("video", fields.getJSONObject(2).getString("name"));
        assertEquals("41", fields.getJSONObject(2).getString("value"));
        assertTrue(OfflineQueue.items(app).isEmpty());
        // Success removes both the queue item and the staged video directory.
        assertFalse(video.directory.exists());
        SharedPreferences prefs = app.getSharedPreferences("avj_mobile", 0);
        assertEquals("synced", prefs.getString(OfflineSyncWorker.PREF_LAST_SYNC_STATE, ""));
    }

    @Test
    public void reportThatCannotBeStoredLeavesNothing() throws Exception {
        try {
            // A handle with no staged video behind it makes add throw, and add must leave neither
            // an item nor a stray directory under the queue root.
            OfflineQueue.add(app, report("key-1", "00000000-0000-0000-0000-000000000000"));
            fail();
        } catch (Exception expected) {
            assertTrue(OfflineQueue.items(app).isEmpty());
            File root = new File(app.getFilesDir(), OfflineQueue.ROOT);
            // The root has to exist and be empty: list returns null for a missing directory, which
            // would fail here.
            assertEquals(0, root.list().length);
        }
    }

    @Test
    public void authFailureKeepsTheItemAndStopsThePass() throws Exception {
        OfflineQueue.add(app, report("key-1", stagedVideo(app, 7, "one").token));
        OfflineQueue.add(app, report("key-2", null));
        portal.answer("offline/upload", 401, "{}");
        // A 401 on the upload returns retry and stops the pass before any replay, so the second
        // item, which needs only a replay, is not sent either.
        assertEquals(Result.retry(), sync());
        assertTrue(portal.received("offline/replay").isEmpty());
        JSONObject first = OfflineQueue.readMeta(OfflineQueue.items(app).get(0));
        assertEquals("auth_required", first.getString("state"));
        // Both items stay queued after the auth failure.
        assertEquals(2, OfflineQueue.statsForUser(app, 7).getInt("total"));
    }

    /** The attachment id from a pass that failed later is reused, not uploaded again. */
    @Test
    public void transientFailureCountsAnAttemptAndKeepsTheUpload() throws Exception {
        OfflineQueue.add(app, report("key-1", stagedVideo(app, 7, "one").token));
        portal.answer("offline/upload", 200, "{\"ok\":true,\"id\":41}")
                .answer("offline/replay", 503, "{}").answer("offline/replay", 200, "{\"ok\":true}");
        assertEquals(Result.retry(), sync());
        JSONObject item = onlyItem();
        assertEquals("retry", item.getString("state"));
        // The 503 counts as one attempt and marks the item retry, while the worker asks for a
        // retry.
        assertEquals(1, item.getInt("attempts"));
        assertEquals(Result.success(), sync());
        assertEquals(1, portal.received("offline/upload").size());
        assertTrue(portal.received("offline/replay").get(1).text().contains("\"41\""));
        assertTrue(OfflineQueue.items(app).isEmpty());
    }

    @Test
    public void rejectedReportNeedsAttention() throws Exception {
        OfflineQueue.add(app, report("key-1", null));
        // 422 is a rejection the worker does not retry: the pass ends in success, but the item is
        // flagged and the summary state becomes attention.
        portal.answer("offline/replay", 422, "{\"message\":\"form closed\"}");
        assertEquals(Result.success(), sync());
        assertEquals("needs_attention", onlyItem().getString("state"));
        assertEquals("attention", app.getSharedPreferences("avj_mobile", 0)
                .getString(OfflineSyncWorker.PREF_LAST_SYNC_STATE, ""));
    }

    @Test
    public void reportForAnotherHostIsNotSent() throws Exception {
        // Replacing actionUrl with a foreign host makes the worker flag the item without calling
        // replay.
        OfflineQueue.add(app, report("key-1", null).put("actionUrl", "https://elsewhere.example/?view=report"));
        assertEquals(Result.success(), sync());
        assertEquals("needs_attention", onlyItem().getString("state"));
        assertTrue(portal.received("offline/replay").isEmpty());
    }

    @Test
    public void onlyHttpsOnThePortalHostIsTrusted() {
        // Strips the scheme, then everything from the first colon or slash, leaving the bare host
        // of BASE_URL.
        String host = BuildConfig.BASE_URL.replaceFirst("https://", "").replaceFirst("[:/].*", "");
        // Host matching ignores case, port and path. The scheme must be https, a host that only
        // starts with the portal host does not match, and malformed or null input is not trusted.
        assertTrue(OfflineQueue.trusted("https://" + host.toUpperCase() + ":9/any?x=1"));
        assertFalse(OfflineQueue.trusted("http://" + host + "/"));
        assertFalse(OfflineQueue.trusted("https://" + host + ".evil.example/"));
        assertFalse(OfflineQueue.trusted("not a url"));
        assertFalse(OfflineQueue.trusted(null));
    }
}
