package com.alnorel.serviceoperations;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The parts of the device the app runs on that tests and the start play: permissions, WorkManager, the page. */
final class AndroidHost {
    private AndroidHost() {
    }

    /** A fresh WorkManager that runs work on the calling thread once its constraints are met. */
    static Application prepare() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        try {
            // FileProvider keeps each authority's roots for the process; every test has new folders.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException error) {
            throw new AssertionError(error);
        }
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        return app;
    }

    /** Runs the enqueued work of one worker class, as the system would once a network is there. */
    static void runWork(Class<?> worker) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosByTag(worker.getName()).get()) {
            if (info.getState() != WorkInfo.State.ENQUEUED) continue;
            WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(info.getId());
        }
    }

    static final String DEVICE_UUID = "device-uuid-0001";
    static final String DEVICE_TOKEN = "device-token-0123456789abcdef0123456789";

    /** The session the page hands over at sign-in. */
    static void signIn(Context context, long userId) {
        context.getSharedPreferences("avj_mobile", Context.MODE_PRIVATE).edit().putLong("current_user_id", userId)
                .putString("device_uuid", DEVICE_UUID).putString("device_token", DEVICE_TOKEN).commit();
    }

    /** Lets the main looper and background threads go on until the condition holds, 15 s at most. */
    static void until(BooleanSupplier condition) throws Exception {
        for (int wait = 0; wait < 150 && !condition.getAsBoolean(); wait++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        if (!condition.getAsBoolean()) throw new AssertionError("timed out");
    }

    static MainActivity startMainActivity() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static WebView webView(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls the page's bridge method as the page's script would. */
    static Object page(MainActivity activity, String method, Object... args) throws Exception {
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("AVJNative");
        for (Method candidate : bridge.getClass().getDeclaredMethods()) {
            if (candidate.getName().equals(method)) {
                candidate.setAccessible(true);
                return candidate.invoke(bridge, args);
            }
        }
        throw new NoSuchMethodException(method);
    }
}
