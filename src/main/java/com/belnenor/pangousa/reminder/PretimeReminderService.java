/*
 * Handles a reminder intent whose data path ends in a car identifier and alerts the user about
 * that car's parking. When an activity is in front, it looks the car up in the cached PangoData
 * and asks that activity, on its UI thread, to offer an extension. Otherwise it logs in with the
 * stored device token, posts a system notification through showNotificationForIntent, and stores
 * the returned user. Each branch that ends normally calls the receiver's completeWakefulIntent,
 * and exceptions in either method are logged and passed to Util.rebootApp.
 */
package com.belnenor.pangousa.reminder;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.belnenor.pangousa.ChooseLoginActivity;
import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.PangoInitActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.PangoUser;
import com.belnenor.pangousa.model.Zone;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.Util;

import java.util.List;

public class PretimeReminderService extends IntentService {

	/**
	 * Fixed notification id, so a new reminder notification replaces the one already shown instead
	 * of adding a second one.
	 */
	public static final int IN_APP_NOTIFICATION = 1;
	private NotificationManager notificationManager;

	public PretimeReminderService() {
		super("PretimeReminderService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Cached here, but showNotificationForIntent fetches its own manager into a local
		// variable.
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		try {
			// isPangoSave is false when the extra is absent; a null extras bundle throws and lands
			// in the outer catch.
			final boolean isPangoSave = intent.getExtras().getBoolean("isPangoSave", false);
			final MainActivity mainActivity = PangoApplication.getFrontActivity();
			if (mainActivity != null) {
				// The last path segment of the intent data names the car; with an activity in
				// front, the cached car list is used and no login is made.
				final CarStatus car = PangoData.getCarByName(intent.getData().getLastPathSegment());
				if (car != null && car.parked) {
					// onHandleIntent runs on the IntentService worker thread, so the dialog call
					// has to be posted to the activity's UI thread.
					mainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mainActivity.alertExtendParking(car, isPangoSave);
						}
					});
				}
				// Called right after posting the Runnable; it does not wait for the dialog to
				// appear.
				PretimeReminder.PretimeReminderReceiver.completeWakefulIntent(intent);
			} else {
				// With no activity in front, a fresh login supplies the user and cars, sent with
				// the tokenDevice preference or an empty string if it was never stored.
				PangoServices.login(new PangoServices.PangoModelListener() {
					@Override
					public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> modelResults) {
						// A null result list is handled like an error with no details, which leads
						// to the generic notification in onServiceError.
						if (modelResults == null) {
							onServiceError(service, null);
							return;
						}
						// The first result is taken as the logged-in user; here the car is matched
						// by number through the user rather than by name through PangoData.
						PangoUser pangoUser = (PangoUser) modelResults.get(0);
						CarStatus car = pangoUser.findCarByNo(intent.getData().getLastPathSegment());
						if (car != null && car.parked) {
							// Only a parked car produces a notification; pangoUser and car are
							// both non-null on this call, which the isPangoSave branch of
							// showNotificationForIntent relies on.
							showNotificationForIntent(intent, pangoUser, isPangoSave, car);
						}

						// The user is stored and persisted whether or not a notification was
						// posted.
						PangoData.setPangoUser(pangoUser);
						PangoData.persistUserInfo();

						PretimeReminder.PretimeReminderReceiver.completeWakefulIntent(intent);
					}

					@Override
					public void onServiceError(PangoServices.Services service, PangoServiceError error) {
						// status 540: service is under maintenance
						if (error != null && error.getStatus() == 540) {
							// No notification is posted in this case; the wakeful intent is
							// completed before the dialog is attempted, so a failure in the dialog
							// cannot skip it.
							PretimeReminder.PretimeReminderReceiver.completeWakefulIntent(intent);
							try {
							// The dialog is built on the application context, and any exception
							// from building or showing it is only logged.
							AlertUtil.getDecoratedDialogMaintenance(getApplicationContext(),
									1, R.string.app_name,
									error.getErrorMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}, null, null, false, false).show();
							} catch(Exception e) { BelnenorLogCat.v("Pango", e.toString()); }
						} else {
							// Any other error, including the null-result case, still notifies;
							// pangoUser is null, so the generic minutes-based title is used.
							showNotificationForIntent(intent, null, isPangoSave, null);
							PretimeReminder.PretimeReminderReceiver.completeWakefulIntent(intent);
						}
					}
				}, PreferenceManager.getDefaultSharedPreferences(PretimeReminderService.this).getString("tokenDevice", ""));
			}
		} catch(Exception exc) {
			BelnenorLogCat.e("Pango", "PretimeReminderService onHandleIntent Exception: " + exc.toString());
			Util.rebootApp(getApplicationContext());
		}
	}

	/**
	 * Builds and posts the reminder notification. The tap target is PangoInitActivity when no
	 * activity is in front at this moment, otherwise ChooseLoginActivity, and the reminder's data
	 * URI is copied onto that start intent. The title starts as in_app_reminder_text with
	 * PretimeReminder.MINUTES_TO_ALERT, and a non-null pangoUser replaces it with a price text or
	 * a car-number text.
	 */
	private void showNotificationForIntent(Intent intent, PangoUser pangoUser, boolean isPangoSave, CarStatus car) {
		try {
			Context context = getApplicationContext();
			Intent startIntent = new Intent(context, PangoApplication.getFrontActivity() == null ? PangoInitActivity.class : ChooseLoginActivity.class);
			// Needed to start an activity from a non-activity context such as this service.
			startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startIntent.setData(intent.getData());

			RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.reminder_notification);
			String contentTitle = String.format(context.getString(R.string.in_app_reminder_text), PretimeReminder.MINUTES_TO_ALERT + "");
			if (pangoUser != null) {
				String carNo = ""; 
				if (isPangoSave) {
					// The price comes from the reminderTimePangoSaveValue preference, 0 when
					// unset, and replaces the _PRICE_ placeholder. The extend wording is used only
					// for a pretime zone with allow_extend equal to 1; for example, allow_extend 0
					// selects the no-extend text.
					int price = PreferenceManager.getDefaultSharedPreferences(this).getInt("reminderTimePangoSaveValue", 0);
					contentTitle = getString(
							Zone.isPretime(car.parkingType) && car.allow_extend == 1 ? R.string.pango_save_reminder_extend_text
									: R.string.pango_save_reminder_extend_text_no_extend).replace(
							"_PRICE_", String.valueOf(price));
				} else {
					List<CarStatus> carsParked = PangoData.getCarsParked();
					// The car number is taken from the passed car first, then from the first
					// cached parked car, and is otherwise an empty string.
					if (car != null) {
						carNo = car.car_no;
					} else if (carsParked != null && carsParked.size() > 0) {
						carNo = carsParked.get(0).car_no;
					}
					contentTitle = String.format(getString(R.string.in_app_reminder_choice), carNo, String.valueOf(7));
				}
			}
			contentView.setTextViewText(R.id.notification, contentTitle);
			
			// This channel id must match the channel created below for Android O and later.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "PangoChannel")
						.setSmallIcon(R.drawable.alert_icon)
						.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
						.setContent(contentView)
						.setContentIntent(PendingIntent.getActivity(context, 0, startIntent, Util.getPendingIntentFlags()))
						.setVibrate(new long[] { 0, 1500 });
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// From Android O, the channel's settings, including its vibration pattern, take
			// precedence over the builder's setVibrate. Creating a channel again with an existing
			// id does not replace those settings.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				NotificationChannel notificationChannel = new NotificationChannel("PangoChannel", "PangoChannel", NotificationManager.IMPORTANCE_HIGH);
				notificationChannel.enableLights(true);
				notificationChannel.enableVibration(true);
				notificationChannel.setVibrationPattern(new long[] { 0, 5000 });
				notificationManager.createNotificationChannel(notificationChannel);
			}
			notificationManager.notify(IN_APP_NOTIFICATION, builder.build());
		} catch (Exception exc) {
			BelnenorLogCat.e("Pango", "PretimeReminderService showNotificationForIntent Exception: " + exc.toString());
			Util.rebootApp(getApplicationContext());
		}
	}
}
