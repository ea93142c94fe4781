package com.belnenor.pangousa.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belnenor.pangousa.PangoInitActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.Util;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives push messages and token refreshes. A message goes to the screens listening for
 * "<package>_FOREGROUND_NOTIFICATION" (extras title, body, notification_action, notification_id);
 * when none listens, it is posted as a notification whose tap opens PangoInitActivity with the
 * launch extras action, id and message.
 */
public class PangoMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        BelnenorLogCat.v("Pango", "Firebase Token: " + token);
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("tokenDevice", token).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        // The notification part, when sent, gives title and body; a data-only push carries them
        // as "title" and "message".
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        String title = notification != null ? notification.getTitle() : data.get("title");
        String message = notification != null ? notification.getBody() : data.get("message");
        BelnenorLogCat.v("Pango", "onMessageReceived: " + data);

        Intent foreground = new Intent(getPackageName() + "_FOREGROUND_NOTIFICATION");
        foreground.putExtra("title", title);
        foreground.putExtra("body", message);
        foreground.putExtra("notification_action", data.get("action"));
        foreground.putExtra("notification_id", data.get("id"));
        if (LocalBroadcastManager.getInstance(this).sendBroadcast(foreground))
            return;

        Intent launch = new Intent(this, PangoInitActivity.class);
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launch.putExtra("action", data.get("action"));
        launch.putExtra("id", data.get("id"));
        launch.putExtra("message", message);
        // Each push gets its own request code and id, so earlier ones keep their extras.
        int requestCode = (int) System.currentTimeMillis();

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            notificationManager.createNotificationChannel(new NotificationChannel("PangoChannel", "PangoChannel", NotificationManager.IMPORTANCE_HIGH));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "PangoChannel")
                .setSmallIcon(R.drawable.app_logo)
                .setContentTitle(title != null ? title : getString(R.string.app_name))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, requestCode, launch, Util.getPendingIntentFlags()));
        notificationManager.notify(requestCode, builder.build());
    }
}
