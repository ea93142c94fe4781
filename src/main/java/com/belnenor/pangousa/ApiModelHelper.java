/*
 * Gathers two calls that only exist from API level 26: building a notification channel and
 * starting a foreground service. Each method passes its arguments straight to the platform and
 * returns its result, so callers must check Build.VERSION.SDK_INT before calling either one.
 */
package com.belnenor.pangousa;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;

/**
 * Holds calls to APIs of level 26 and above.
 */
@TargetApi(Build.VERSION_CODES.O)
public final class ApiModelHelper {

    public static NotificationChannel createNotificationChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    public static ComponentName startForegroundService(@NonNull MainActivity mainActivity, Intent intent) {
        return mainActivity.startForegroundService(intent);
    }

}
