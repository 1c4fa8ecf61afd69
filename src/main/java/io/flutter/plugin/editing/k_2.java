package io.flutter.plugin.editing;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The service's notification code: one low-importance channel and builders on it.
 */
public final class k_2 {
    public static final String CHANNEL_ID = "yesgo_vpn";

    public static void B() {
    }

    public static NotificationChannel c(String name) {
        return new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
    }

    public static Notification.Builder b(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
