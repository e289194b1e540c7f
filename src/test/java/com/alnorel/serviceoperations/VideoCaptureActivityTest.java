/*
 * Robolectric tests of how VideoCaptureActivity starts. Each test builds the activity through its
 * full lifecycle with an "owner" long extra. It then checks whether the activity finishes, which
 * permissions it asks for, and what its screen shows when no camera can be bound. The refusal test
 * feeds the recorded request code and a mixed grant result back into the activity. The camera test
 * grants both permissions on the application shadow first, so the activity gets past the request.
 */
package com.alnorel.serviceoperations;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VideoCaptureActivityTest {
    /**
     * Both permissions in the order the activity is expected to ask for them; assertArrayEquals
     * also compares order, and the same array is passed back as the permission result.
     */
    private static final String[] CAMERA_AND_MICROPHONE = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    private Application app;

    @Before
    public void host() {
        app = AndroidHost.prepare();
    }

    /**
     * setup() runs create, start, resume and makes the activity visible, so the start-up checks
     * have already run when the activity is returned for inspection.
     */
    private VideoCaptureActivity start(long owner) {
        return Robolectric.buildActivity(VideoCaptureActivity.class,
                new Intent(app, VideoCaptureActivity.class).putExtra("owner", owner)).setup().get();
    }

    @Test
    public void closesWithoutAnOwner() {
        // With owner 0 the activity is expected to be finishing as soon as setup returns.
        assertTrue(start(0).isFinishing());
    }

    @Test
    public void asksForCameraAndMicrophoneAndClosesWhenRefused() {
        VideoCaptureActivity activity = start(7);
        assertFalse(activity.isFinishing());
        assertArrayEquals(CAMERA_AND_MICROPHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Camera granted but microphone denied: a single refusal out of the two is expected to
        // close the activity.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                CAMERA_AND_MICROPHONE, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    /** Robolectric has no camera, so binding fails and the screen says so; recording stays off. */
    @Test
    public void showsItsOwnMessageWhenNoCameraCanBeBound() throws Exception {
        shadowOf(app).grantPermissions(CAMERA_AND_MICROPHONE);
        VideoCaptureActivity activity = start(7);
        // The title, status and record button are taken by position (0, 2, 4) from the first child
        // of the content frame, so reordering the activity's layout breaks these casts.
        ViewGroup screen = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        TextView title = (TextView) screen.getChildAt(0);
        TextView status = (TextView) screen.getChildAt(2);
        Button record = (Button) screen.getChildAt(4);
        assertNotNull(title.getTypeface());
        // The status is checked through AndroidHost.until rather than read once; the expected
        // prefix is the activity's own failure text, not a system message.
        AndroidHost.until(() -> status.getText().toString().startsWith("دوربین آماده نشد"));
        assertFalse(record.isEnabled());
    }
}
