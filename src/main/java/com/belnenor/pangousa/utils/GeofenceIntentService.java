/*
 * Handles geofence transition intents: an exit in which exactly one geofence fired, its request id
 * is "first" and the saved preference statusOfPangoSave is 1 triggers a parking-data request. For
 * each parked car in the reply it shows an alert on the front MainActivity's UI thread, or posts a
 * high-priority notification when no such activity exists. The static exit flags are shared with
 * GeofenceManager, which reads them when locations arrive and resets them in stopService.
 */
package com.belnenor.pangousa.utils;

import android.app.Activity;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.belnenor.pangousa.ChooseLoginActivity;
import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.PangoInitActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.util.List;

/**
 * Listener for geofence transition changes.
 * <p>
 * Receives geofence transition events from Location Services in the form of an Intent containing
 * the transition type and geofence id(s) that triggered the transition. Creates a notification
 * as the output.
 */
public class GeofenceIntentService extends IntentService
{

	/**
	 * Set after a qualifying first-geofence exit; GeofenceManager.stopService clears it.
	 */
	public static boolean IS_FIRST_GEOFENCE_EXITED = false;
	/**
	 * Only read and cleared in this code: GeofenceManager.onLocationChanged stops tracking when it
	 * is true.
	 */
	public static boolean IS_SECOND_GEOFENCE_EXITED = false;
	private final String TAG = getClass().getCanonicalName();

	/**
	 * Body of the fallback notification used when no MainActivity is in front.
	 */
	public static String notificationText = "You left your parking area. Would you like to stop parking?\n(Choose keep tracking to get notify in the next time you will enter and exit your parking area)";

	public static String popUpText = "Would you like to stop your parking session?";

	/**
	 * Must equal the request id GeofenceManager gives its geofence, or every exit is ignored.
	 */
	private String FIRST_GEO_FENCE_DESCRIPTOR = "first";

	private double KMH_THRESHOLD = 15;

	public GeofenceIntentService()
	{
		super("GeofenceIntentService");
		BelnenorLogCat.v(TAG, "Constructor");
	}

	public void onCreate()
	{
		super.onCreate();
		BelnenorLogCat.v(TAG, "onCreate");
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		BelnenorLogCat.v(TAG, "onDestroy");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);

		BelnenorLogCat.v(TAG, "onHandleIntent");

		// Events carrying an error are dropped without logging.
		if (!geofencingEvent.hasError())
		{
			int geoFenceTransitionType = geofencingEvent.getGeofenceTransition();

			// Get the geofence that were triggered. A single event can trigger multiple geofences.
			List<Geofence> triggeringGeofences = getTriggeringGeofences(intent);

			// Handle transitions.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

			if (geoFenceTransitionType == Geofence.GEOFENCE_TRANSITION_EXIT)
			{
				// Enter transitions, events naming two or more geofences, and users whose saved
				// status is not 1 are all ignored.
				if (triggeringGeofences.size() == 1 && triggeringGeofences.get(0).getRequestId().equals(FIRST_GEO_FENCE_DESCRIPTOR) && prefs.getInt("statusOfPangoSave", 0) == 1)
				{
					//Car exited from first geofence

					GeofenceDetected(this);
					// Set whatever the parking request later reports, even if no car turns out to
					// be parked.
					IS_FIRST_GEOFENCE_EXITED = true;
				}
			}
		}
	}

	/**
	 * Reacts once per parked car: with two parked cars and no front activity, two notifications
	 * are posted under the same id, so the second replaces the first.
	 */
	public static void GeofenceDetected(final Context context)
	{
		PangoServices.sendRequest(PangoServices.Services.GET_PARKING_DATA, null, new PangoServices.PangoModelListener()
		{
			@Override
			public void onServiceSuccess(PangoServices.Services baseService, final List<? extends Parseable> parseables)
			{
				if (parseables != null && parseables.size() != 0)
				{
					// The unchecked cast depends on CarStatus.class being passed as the model type
					// below.
					for (final CarStatus cars : (List<CarStatus>) parseables)
					{
						if (cars.parked)
						{
							final MainActivity mainActivity = PangoApplication.getFrontActivity();
							if (mainActivity != null)
							{
								mainActivity.runOnUiThread(new Runnable()
								{
									public void run()
									{
										// In the foreground branch, business users who are not
										// admins get no alert; users without businessInfo always
										// do.
										if (PangoData.getPangoUser().businessInfo != null && !PangoData.getPangoUser().businessInfo.isAdmin)
											return;
										mainActivity.alertGeoFenceDetected(cars, String.format(context.getString(R.string.geo_stop_parking), cars.car_no));
									}
								});
							}
							else
							{
								// In the background branch, business users whose save value is not
								// 1 get no notification.
								if (PangoData.getPangoUser().businessInfo != null && PangoData.getPangoUser().businessInfo.save != 1)
									return;

								showNotificationOfGeofence(context);
							}
						}
					}
				}
			}

			@Override
			public void onServiceError(PangoServices.Services baseService, PangoServiceError pangoServiceError)
			{
				BelnenorLogCat.v("Pango", String.valueOf(pangoServiceError));
				// A dialog needs an Activity context, so when called from onHandleIntent, which
				// passes the service, errors are only logged.
				if (pangoServiceError != null)
					if (pangoServiceError.getStatus() == 540 && context instanceof Activity)
					{
						AlertUtil.getDecoratedDialogMaintenance(context, 1, R.string.app_name, pangoServiceError.getErrorMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();
							}
						}, null, null, false, false).show();
					}
			}
		}, CarStatus.class);
	}

	private static void showNotificationOfGeofence(Context context)
	{
		sendNotification(context, notificationText, context.getString(R.string.pango_save_alert));
	}

	// Create a notification about the transition and send it.
	private static void sendNotification(Context context, String text, String title)
	{
		// Get an instance of the Power manager
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

		// Wake up the device to fire the notification
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Pango");
		// A partial wake lock keeps the CPU running while the notification is built and posted; it
		// is released at the end of this method.
		wl.acquire();

		// No front MainActivity opens PangoInitActivity; otherwise ChooseLoginActivity opens.
		boolean shouldGoToNotLoggedMenu = PangoApplication.getFrontActivity() == null;

		// Build the notification
		Intent notificationIntent = new Intent(context, shouldGoToNotLoggedMenu ? PangoInitActivity.class : ChooseLoginActivity.class);
		// Marks the launched screen as opened from a geofence notification.
		notificationIntent.putExtra("FromGeofence", true);

		// Uses the PangoChannel channel that GeofenceManager.onCreate creates on Android O and
		// later.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
				.setSmallIcon(R.drawable.app_logo) // notification icon
				.setChannelId("PangoChannel")
				.setContentTitle(title) // title for notification
				.setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, Util.getPendingIntentFlags()))
				.setContentText(text)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setDefaults(Notification.DEFAULT_ALL).setAutoCancel(false)
				.setVibrate(new long[]{0, 1500})
				.setPriority(Notification.PRIORITY_HIGH)
				.setStyle(new NotificationCompat.BigTextStyle()
						.bigText(text));
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The fixed id 0 makes each new geofence notification replace the previous one.
		mNotificationManager.notify(0, mBuilder.build());
		// Release the CPU
		wl.release();
	}

	// Gets the geofence object(s) that were triggered
	private List<Geofence> getTriggeringGeofences(Intent intent)
	{
		// Parses the intent a second time instead of reusing the event built in onHandleIntent;
		// both read the same data.
		GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
		return geofencingEvent.getTriggeringGeofences();
	}
}
