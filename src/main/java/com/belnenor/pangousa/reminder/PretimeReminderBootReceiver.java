/*
 * On receiving its broadcast, it clears persisted app data, reschedules reminders without checking
 * remaining time, and restarts the GeofenceManager service if the geofenceStarted preference is
 * true. Any exception is logged and swallowed. It depends on PretimeReminder.init having already
 * set that class's context.
 */
package com.belnenor.pangousa.reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.utils.GeofenceManager;
import com.belnenor.pangousa.utils.BelnenorLogCat;

public class PretimeReminderBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        try{
            PangoData.clearPersistedData(false);
            // Passing true re-arms alarms even for cars with little time left; alarms whose
            // trigger time has passed fire at once.
            PretimeReminder.updateReminders(true);

            if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("geofenceStarted",false)) {
                Intent geofenceWorker = new Intent(context, GeofenceManager.class);

                // From Android O on, a service started while the app is in the background must be
                // started as a foreground service.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    context.startForegroundService(geofenceWorker);
                else
                    context.startService(geofenceWorker);
            }

        }catch(Exception e){BelnenorLogCat.v("Pango", e.toString());}
    }
}
