/*
 * Handles broadcasts from notification action buttons. It compares the intent action with two
 * fixed strings and writes a verbose log line for the one that matches; any other action produces
 * no effect.
 */
package com.belnenor.pangousa.reminder;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.belnenor.pangousa.utils.BelnenorLogCat;

/**
 * Receiver for the "ACTION_1" and "ACTION_2" notification actions
 *
 */
public class InteractiveNotificationActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context mContext, Intent intent) {

        NotificationManager notificationManager =
                (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        // Putting the constant first makes a null action fall through silently instead of
        // throwing.
        if ("ACTION_1".equals(intent.getAction())) {

            BelnenorLogCat.v("Pango", "ActionReceiver Opcion 1 seleccionada");

        } else if ("ACTION_2".equals(intent.getAction())) {

            BelnenorLogCat.v("Pango", "ActionReceiver Opcion 2 seleccionada");

        }

    }

}
