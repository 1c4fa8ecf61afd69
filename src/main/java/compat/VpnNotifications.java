/*
 * Builds the notification channel and notification builders, which share CHANNEL_ID. Notifications
 * made with builder appear under the channel from createChannel once that channel is registered.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * The service's notification code: one low-importance channel and builders on it.
 */
public final class VpnNotifications {
    public static final String CHANNEL_ID = "yesgo_vpn";

    public static NotificationChannel createChannel(String name) {
        // Low importance shows the channel's notifications without sound.
        return new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
    }

    public static Notification.Builder builder(Context context) {
        return new Notification.Builder(context, CHANNEL_ID);
    }
}
