/*
 * Matches the status extra of broadcasts against the activity's pending callbacks. started
 * completes the connect callback, stopped completes the stop callback, and error is passed to
 * resolveConnect. On both success paths the callback is taken out of the activity and its timeout
 * task is removed from mainHandler before the reply is sent.
 */
package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.channel.ChannelResult;

import com.belsarix.vipxxqq.MainActivity;

/**
 * Answers the activity's pending start or stop from the service's VPN_STATUS broadcasts.
 */
public final class VpnStatusReceiver extends BroadcastReceiver {
    public final MainActivity activity;

    public VpnStatusReceiver(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String status = intent.getStringExtra("status");
        if ("started".equals(status)) {
            ChannelResult callback = activity.connectCallback;
            // The field is cleared before the reply, so a repeated started broadcast finds no
            // callback and sends nothing.
            activity.connectCallback = null;
            // The timeout task is removed even when no callback is waiting.
            activity.mainHandler.removeCallbacks(activity.connectTimeoutTask);
            if (callback != null) {
                callback.sendSuccess(Boolean.TRUE);
            }
        } else if ("stopped".equals(status)) {
            ChannelResult callback = activity.stopCallback;
            activity.stopCallback = null;
            activity.mainHandler.removeCallbacks(activity.stopTimeoutTask);
            if (callback != null) {
                callback.sendSuccess(Boolean.TRUE);
            }
        } else if ("error".equals(status)) {
            // The error text comes from the intent's error extra. Status values other than these
            // three are ignored.
            activity.resolveConnect("VPN_START_FAILED", intent.getStringExtra("error"));
        }
    }
}
