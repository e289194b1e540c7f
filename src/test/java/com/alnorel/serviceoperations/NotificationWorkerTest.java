/*
 * Covers how pushes become notifications. The messaging service shows a data push for the
 * signed-in user once per notification id. After onDeletedMessages, NotificationWorker fetches
 * missed notifications from LocalPortal and shows them. Tests sign in user 7, pass RemoteMessage
 * data straight to the service, and read the posted notifications from the shadowed
 * NotificationManager. The worker's handling of each reply code is checked through its Result and
 * the DiagnosticLog text.
 */
package com.alnorel.serviceoperations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;

import androidx.work.ListenableWorker.Result;
import androidx.work.testing.TestListenableWorkerBuilder;

import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationWorkerTest {
    private Application app;
    private LocalPortal portal;
    private AVJFirebaseMessagingService service;

    @Before
    public void signedIn() throws Exception {
        app = AndroidHost.prepare();
        portal = LocalPortal.reset();
        AndroidHost.signIn(app, 7);
        service = Robolectric.buildService(AVJFirebaseMessagingService.class).create().get();
    }

    /**
     * Every notification currently posted through the system NotificationManager.
     */
    private List<Notification> shown() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Builds a data-only message, so the service has to build the notification from these keys.
     */
    private void push(String id, String user) {
        Map<String, String> data = new HashMap<>();
        data.put("notification_id", id);
        data.put("user_id", user);
        data.put("title", "Visit booked");
        data.put("body", "Tomorrow at 9");
        data.put("target_url", BuildConfig.BASE_URL + "?view=visit&id=3");
        service.onMessageReceived(new RemoteMessage.Builder("portal").setData(data).build());
    }

    @Test
    public void pushForTheSignedInUserIsShownOnce() {
        push("11", "7");
        // The same id twice is shown once, and id 12 for user 8 is not shown while user 7 is
        // signed in.
        push("11", "7");
        push("12", "8");

        assertEquals(1, shown().size());
        Notification notification = shown().get(0);
        assertEquals(MainActivity.CHANNEL_ID, notification.getChannelId());
        assertEquals("Visit booked", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Tomorrow at 9", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(BuildConfig.BASE_URL + "?view=visit&id=3",
                shadowOf(notification.contentIntent).getSavedIntent().getStringExtra(MainActivity.EXTRA_TARGET_URL));
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void nothingIsShownWhenNotificationsAreNotAllowed() {
        shadowOf(app).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        push("11", "7");
        // With the permission denied, a push for the signed-in user posts nothing.
        assertTrue(shown().isEmpty());
    }

    /** onDeletedMessages queues the recovery, which shows what the portal holds for the user. */
    @Test
    public void missedPushesAreFetchedAndShown() throws Exception {
        portal.answer("notifications", 200, "{\"ok\":true,\"notifications\":["
                + "{\"id\":21,\"title\":\"Report approved\",\"message\":\"#40\",\"target_url\":\"\"},"
                + "{\"id\":22,\"title\":\"Visit moved\",\"message\":\"to Monday\",\"target_url\":\"\"}]}");
        service.onDeletedMessages();
        AndroidHost.runWork(NotificationWorker.class);

        assertEquals(2, shown().size());
        // The poll authenticates with the device uuid and token headers.
        LocalPortal.Request poll = portal.received("notifications").get(0);
        assertEquals(AndroidHost.DEVICE_UUID, poll.header("X-avj-device-uuid"));
        assertEquals(AndroidHost.DEVICE_TOKEN, poll.header("X-avj-device-token"));
        // A second run against the same answer succeeds and still leaves two notifications, not
        // four.
        assertEquals(Result.success(), TestListenableWorkerBuilder.from(app, NotificationWorker.class).build().doWork());
        assertEquals(2, shown().size());
    }

    @Test
    public void recoveryEndsOnAuthFailureAndRetriesTransientOnes() {
        // Four answers are used in turn by four runs: 401 ends the work, 503 and an unparseable
        // 200 body ask for retry, and 400, the last answer, ends it.
        portal.answer("notifications", 401, "{}").answer("notifications", 503, "{}")
                .answer("notifications", 200, "not json").answer("notifications", 400, "{}");
        // The same worker instance runs four times, and each doWork takes the next scripted
        // answer.
        NotificationWorker worker = TestListenableWorkerBuilder.from(app, NotificationWorker.class).build();
        assertEquals(Result.success(), worker.doWork());
        assertEquals(Result.retry(), worker.doWork());
        assertEquals(Result.retry(), worker.doWork());
        assertEquals(Result.success(), worker.doWork());
        assertTrue(shown().isEmpty());
        String log = DiagnosticLog.export(app);
        // Both ending cases write a line to the diagnostic log, and no run shows a notification.
        assertTrue(log, log.contains("recovery waiting for device auth") && log.contains("recovery rejected HTTP 400"));
    }
}
