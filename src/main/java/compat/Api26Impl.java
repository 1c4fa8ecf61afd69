/*
 * Wraps the Context call that starts a service in the foreground, which is available from API 26.
 */
package compat;

import android.content.Context;
import android.content.Intent;

public final class Api26Impl {
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
