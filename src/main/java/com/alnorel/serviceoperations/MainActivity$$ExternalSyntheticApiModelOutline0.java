/*
 * Builds a NotificationChannel from an id, a display name and an importance level.
 */
package com.alnorel.serviceoperations;

import android.app.NotificationChannel;

public final class MainActivity$$ExternalSyntheticApiModelOutline0 {
    public static NotificationChannel newNotificationChannel(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }
}
