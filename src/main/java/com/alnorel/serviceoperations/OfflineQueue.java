/*
 * The offline report queue that OfflineSyncWorker drains. Each report is its own directory under
 * ROOT in the app's files directory, named by its queue time so that names sort oldest first. It
 * holds the report's descriptor, written the way NativeMediaStore writes asset.json, and a copy of
 * each staged video that the report names. A directory whose descriptor was never committed is not
 * an item.
 */
package com.alnorel.serviceoperations;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class OfflineQueue {
    static final String ROOT = "avj_offline_queue";
    private static final String META = "report.json";

    private OfflineQueue() {
    }

    /**
     * Stores the page's report for the signed-in user with its staged videos copied in, then
     * queues a sync. On any failure the item is removed again, so no report is half-written.
     */
    static void add(Context context, JSONObject report) throws Exception {
        long owner = context.getSharedPreferences("avj_mobile", Context.MODE_PRIVATE).getLong("current_user_id", 0L);
        if (owner <= 0) throw new IOException("authentication_required");
        File item = new File(new File(context.getFilesDir(), ROOT), System.currentTimeMillis() + "-" + UUID.randomUUID());
        if (!item.mkdirs()) throw new IOException("queue_storage");
        try {
            JSONArray files = report.optJSONArray("files");
            for (int index = 0; files != null && index < files.length(); index++) {
                JSONObject file = files.getJSONObject(index);
                String local = "media-" + index;
                NativeMediaStore.copyToQueue(context, file.getString("nativeHandle"), owner, new File(item, local));
                file.put("local", local);
            }
            writeMeta(item, report.put("userId", owner).put("state", "queued"));
        } catch (Exception error) {
            delete(item);
            throw error;
        }
        OfflineSyncWorker.enqueue(context);
    }

    static List<File> items(Context context) {
        File[] directories = new File(context.getFilesDir(), ROOT).listFiles(item -> new File(item, META).isFile());
        if (directories == null) return new ArrayList<>();
        Arrays.sort(directories);
        return Arrays.asList(directories);
    }

    static JSONObject readMeta(File item) throws Exception {
        try (Scanner in = new Scanner(new File(item, META), "UTF-8")) {
            return new JSONObject(in.useDelimiter("\\A").next());
        }
    }

    /** Part file, sync, rename: a reader sees the previous descriptor or the whole new one. */
    static void writeMeta(File item, JSONObject meta) throws Exception {
        File part = new File(item, META + ".part");
        try (FileOutputStream out = new FileOutputStream(part)) {
            out.write(meta.toString().getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        if (!part.renameTo(new File(item, META))) throw new IOException("queue_commit");
    }

    /** The staged videos the report was made from go with it. */
    static void remove(File item) {
        try {
            NativeMediaStore.acknowledgedQueue(item, readMeta(item));
        } catch (Exception ignored) {
        }
        delete(item);
    }

    static JSONObject statsForUser(Context context, long userId) {
        int total = 0;
        for (File item : items(context)) {
            try {
                if (readMeta(item).optLong("userId", 0) == userId) total++;
            } catch (Exception ignored) {
            }
        }
        try {
            return new JSONObject().put("total", total);
        } catch (Exception impossible) {
            return new JSONObject();
        }
    }

    /** An https URL on the portal's host, the same rule the update check applies. */
    static boolean trusted(String url) {
        try {
            return url != null && AppUpdateManager.trustedHttpsHost(URI.create(url));
        } catch (Exception error) {
            return false;
        }
    }

    private static void delete(File item) {
        File[] children = item.listFiles();
        if (children != null) for (File child : children) child.delete();
        item.delete();
    }
}
