/*
 * The start: runs the app in its host, Robolectric, against the portal stand-in (stubs/), as the
 * README's start command does. It plays what the device and the portal's page would: it starts
 * MainActivity, signs a user in through the page's bridge, hands over an FCM token, queues a
 * report, lets WorkManager run, and prints what the app did.
 */
package com.alnorel.serviceoperations;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Looper;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = AndroidHost.prepare();
        MainActivity activity = AndroidHost.startMainActivity();
        say("WebView opened " + shadowOf(AndroidHost.webView(activity)).getLastLoadedUrl());
        NotificationChannel channel = app.getSystemService(NotificationManager.class)
                .getNotificationChannel(MainActivity.CHANNEL_ID);
        say("notification channel " + channel.getId() + " \"" + channel.getName() + "\"");

        JSONObject device = portal("devices/register", "{\"user_id\":7}");
        AndroidHost.page(activity, "setSession", "7", device.getString("device_uuid"), device.getString("device_token"));
        say("signed in user 7 with device " + device.getString("device_uuid"));
        Robolectric.buildService(AVJFirebaseMessagingService.class).create().get()
                .onNewToken("start-token-" + System.currentTimeMillis());
        AndroidHost.runWork(FCMTokenWorker.class);
        say("push ready " + AndroidHost.page(activity, "pushReady"));

        boolean queued = (Boolean) AndroidHost.page(activity, "queueReport", "{\"actionUrl\":\"" + BuildConfig.BASE_URL
                + "?view=report\",\"formUrl\":\"" + BuildConfig.BASE_URL + "?view=new\",\"requestKey\":\"start-"
                + System.currentTimeMillis() + "\",\"fields\":[{\"name\":\"summary\",\"value\":\"pump checked\"}],\"files\":[]}");
        say("report queued " + queued + ", offline state " + AndroidHost.page(activity, "offlineState"));
        AndroidHost.runWork(OfflineSyncWorker.class);
        say("after sync, offline state " + AndroidHost.page(activity, "offlineState"));

        // The update check starts 1.2 s after resume and reads the status off the main thread.
        for (int wait = 0; wait < 100 && ShadowDialog.getLatestDialog() == null; wait++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            Thread.sleep(100);
        }
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        say(dialog == null ? "no update dialog" : "update dialog: "
                + ((TextView) dialog.findViewById(android.R.id.message)).getText().toString().replace('\n', ' '));
        say("recent diagnostics " + AndroidHost.page(activity, "diagnostics", 10));
    }

    private static JSONObject portal(String route, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) AvjRest.endpoint(route).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (Scanner in = new Scanner(connection.getInputStream(), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    private static void say(String line) {
        System.out.println("[app] " + line);
    }
}
