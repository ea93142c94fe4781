/*
 * Sets up process-wide state when the app starts and exposes it through static fields and helpers.
 * onCreate stores the instance, reads version info, builds the Volley queue and default
 * preferences, starts Firebase and fetches the messaging token, loads the avatar on a background
 * thread, clears the stored log, records the first install time and tracks the started
 * MainActivity. The static helpers read prefs, application and startLogTime, which are only
 * assigned in onCreate, so calling them earlier dereferences null. Avatar listeners and the cached
 * avatar bitmap are static and shared between callers and the loader thread.
 */
package com.belnenor.pangousa.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.firebase.EventsFirebase;
import com.belnenor.pangousa.reminder.PretimeReminder;
import com.belnenor.pangousa.utils.ImageUtils;
import com.belnenor.pangousa.utils.BelnenorLogCat;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PangoApplication extends Application implements InstallReferrerStateListener {
	private static final String LOG_TAG = "Pango-Log";
	/**
	 * Filled from string resources in onCreate and null until then.
	 */
	public static String URL_MOBYDOM_BASE;
	public static String URL_BASE_AVAILABILITY;
	public static final Gson gson = new Gson();
    public static PangoApplication application;
    public static float scaleDensity;
    public static boolean LOG_ENABLED;
	public static String appVersion;
	public static int appVersionCode;
	public static final String USER_INFO_FILE = "userInfo.dat";
	public static final String AVATAR_FILE = "avatar.jpg";
	public static final String INSTALL_TIME_PREF = "installTime";
	public static FirebaseAnalytics mFirebaseAnalytics;
	public static FirebaseCrashlytics firebaseCrashlytics;

	private static final String TAG = "PangoApplication";
	/**
	 * Read and modified by the avatar loader thread started in onCreate as well as by callers of
	 * the add and remove methods.
	 */
	private static List<OnAvatarChangedListener> avatarListeners = new ArrayList<>();
	private InstallReferrerClient mReferrerClient;
	/**
	 * Baseline for the relative timestamps written by addLog, set once per process in onCreate.
	 */
	private static long startLogTime;
	private static SharedPreferences prefs;
	private static Bitmap avatarBitmap;
	/**
	 * Holds a MainActivity between its onActivityStarted and onActivityStopped callbacks, and null
	 * otherwise.
	 */
	private static MainActivity frontActivity;
	private static RequestQueue requestQueue;
	/**
	 * Counts reconnect tries after the referrer service disconnects.
	 */
	private int attemps = 0;

	@Override
	public void onCreate() {
		super.onCreate();

		mReferrerClient = InstallReferrerClient.newBuilder(this).build();
		// The connection result arrives asynchronously in onInstallReferrerSetupFinished, because
		// this object is passed as the listener.
		mReferrerClient.startConnection(this);

		PangoApplication.application = this;

		try {
			// If the package lookup fails, appVersion stays null and appVersionCode stays 0.
			PangoApplication.appVersion = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
			PangoApplication.appVersionCode = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		scaleDensity = getResources().getDisplayMetrics().density;
		requestQueue = Volley.newRequestQueue(PangoApplication.this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		try {
			firebaseCrashlytics = FirebaseCrashlytics.getInstance();
			firebaseCrashlytics.setCrashlyticsCollectionEnabled(true);

			FirebaseApp.initializeApp(this);
			// Obtain the FirebaseAnalytics instance.
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
			// The token arrives asynchronously; on success it is stored under "tokenDevice", while
			// a failure is only logged and nothing is stored.
			FirebaseMessaging.getInstance().getToken()
					.addOnCompleteListener(new OnCompleteListener<String>() {
						@Override
						public void onComplete(Task<String> task) {
							if (!task.isSuccessful()) {
								Log.w(TAG, "Fetching FCM registration token failed", task.getException());
								return;
							}

							// Get new FCM registration token
							String token = task.getResult();
							BelnenorLogCat.v("Pango", "Firebase Token: " + token);
							prefs.edit().putString("tokenDevice", token).apply();
						}
					});
		} catch (Exception e) {
			BelnenorLogCat.v("Pango", e.toString());
		}


		//Avatar loader thread
		new Thread(){
			@Override
			public void run() {
				// Runs off the main thread; application and scaleDensity are assigned above,
				// before the thread starts, so loadAvatar can use them.
				loadAvatar();
			}
		}.start();
		
		URL_MOBYDOM_BASE = getResources().getString(R.string.base_url);
		URL_BASE_AVAILABILITY = getResources().getString(R.string.base_url_availability);
		LOG_ENABLED = getResources().getBoolean(R.bool.log_request);
		startLogTime = new Date().getTime();
		// Clearing here means the stored log holds entries from the current process only, timed
		// from startLogTime.
		eraseLog();

		//Installation record:
		if(prefs.getLong(INSTALL_TIME_PREF, 0) == 0){//Not recorded
			prefs.edit().putLong(INSTALL_TIME_PREF, System.currentTimeMillis()).apply();
			EventsFirebase.createEvent(EventsFirebase.INSTALL);
		}

		PretimeReminder.init(this);

		RateUsManager.init(this);

		try {
			// A load failure is logged and startup continues.
			PangoData.loadPersistedData();
		} catch (Exception e) {
			BelnenorLogCat.v("Pango", e.toString());
		}

		try {
			registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
				@Override
				public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

				}

				@Override
				public void onActivityStarted(Activity activity) {
					if (activity instanceof MainActivity) {
						frontActivity = (MainActivity) activity;
					}
				}

				@Override
				public void onActivityResumed(Activity activity) {

				}

				@Override
				public void onActivityPaused(Activity activity) {

				}

				@Override
				public void onActivityStopped(Activity activity) {
					if (activity instanceof MainActivity) {
						frontActivity = null;
					}
				}

				@Override
				public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

				}

				@Override
				public void onActivityDestroyed(Activity activity) {

				}
			});
		} catch (Exception e) {
			Log.v("Pango", e.toString());
		}
	}

	@Override
	public void onInstallReferrerSetupFinished(int responseCode) {
		try {
			switch (responseCode) {
				case InstallReferrerClient.InstallReferrerResponse.OK:
					try {
						if (mReferrerClient.getInstallReferrer() != null) {
							ReferrerDetails response = null;
							response = mReferrerClient.getInstallReferrer();

							String referrerUrl = response.getInstallReferrer();
							long referrerClickTime = response.getReferrerClickTimestampSeconds();
							long appInstallTime = response.getInstallBeginTimestampSeconds();
							boolean instantExperienceLaunched = response.getGooglePlayInstantParam();
						}
					} catch (RemoteException e) {
						e.printStackTrace();
					}
					break;
				case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
					break;
				case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
					break;
			}

			// Reached after any response code, including ones without a case, so the connection is
			// closed once setup finishes.
			mReferrerClient.endConnection();
		} catch (Exception e) {
			Log.v("Pango", e.toString());
		}
	}

	@Override
	public void onInstallReferrerServiceDisconnected() {
		// With the counter at 0, 1 and 2 the client reconnects; the fourth disconnect finds 3 and
		// closes the connection instead.
		if(attemps < 3) {
			attemps++;
			mReferrerClient.startConnection(this);
		} else {
			mReferrerClient.endConnection();
		}

	}

	public static MainActivity getFrontActivity() {
		return frontActivity;
	}

	public static RequestQueue getRequestQueue() {
		return requestQueue;
	}

	public static void eraseLog() {
    	// The whole log is one string preference under "Pango-Log".
    	prefs.edit().putString(LOG_TAG, "").apply();
	}
	
	public static String getLog() {
    	return prefs.getString(LOG_TAG, "");
	}
	
	public static void addLog(String log) {
		addLog(TAG, log);
	}
	
	public static void addLog(String tag, String log) {
		// Example: 12345 ms elapsed gives seconds 12.345 and milli 345, so the appended line reads
		// "12,345: " followed by the message. Each call reads the full string and writes it back
		// with one more line.
		double curTime = new Date().getTime() - startLogTime;
		double seconds = curTime / 1000.0;
		double milli = curTime % 1000.0;
		prefs.edit().putString(LOG_TAG, prefs.getString(LOG_TAG, "") + "\n" + ((int)seconds) + "," + ((int)milli) + ": " + log).apply();
	}

	
	/**
	 * Chooses the editor method from the runtime type. Any other type, such as Double, is stored
	 * as its toString text, and null is stored as a null string.
	 */
	public static void savePreference(String key, Object value) {
		if(value instanceof Boolean) {
			prefs.edit().putBoolean(key, (Boolean)value).apply();
		} else if(value instanceof Integer) {
			prefs.edit().putInt(key, (Integer)value).apply();
		} else if(value instanceof Float) {
			prefs.edit().putFloat(key, (Float)value).apply();
		} else if(value instanceof Long) {
			prefs.edit().putLong(key, (Long)value).apply();
		} else {
			prefs.edit().putString(key, value == null ? null : value.toString()).apply();
		}
	}

	/**
	 * The typed getters return defValue for a missing key; SharedPreferences throws
	 * ClassCastException if the key holds another type.
	 */
	public static int getIntPref(String key, int defValue){
		return prefs.getInt(key, defValue);
	}

	public static long getLongPref(String key, long defValue){
		return prefs.getLong(key, defValue);
	}

	public static String getStringPref(String key, String defValue){
		return prefs.getString(key, defValue);
	}

	public static boolean getBooleanPref(String key, boolean defValue){
		return prefs.getBoolean(key, defValue);
	}

	public static float getFloatPref(String key, float defValue){
		return prefs.getFloat(key, defValue);
	}

	public static void clearAvatar() {
		// Deletes the file and drops the cached bitmap, but listeners are not notified.
		File avatar = new File(application.getFilesDir(), AVATAR_FILE);
		if(avatar.exists())
			avatar.delete();
		avatarBitmap = null;
	}

	public static void addAvatarChangedListener(OnAvatarChangedListener listener) {
		// Null and already-registered listeners are ignored; a new listener gets the current
		// bitmap at once if one is loaded.
		if(listener != null && !avatarListeners.contains(listener)) {
			avatarListeners.add(listener);
			if (avatarBitmap != null)
				listener.onAvatarChanged(avatarBitmap);
		}
	}

	public static void removeAvatarChangedListener(OnAvatarChangedListener listener) {
		avatarListeners.remove(listener);
	}

	public static void loadAvatar() {
		try {
			File avatar = new File(application.getFilesDir(), AVATAR_FILE);
			if(avatar.exists()) {
				// Converts 100 dp to pixels; at a density of 2.0 the avatar is resized to 200 by
				// 200 before rounding.
				int imageSize = (int)(100 * scaleDensity);
				Bitmap tmp = ImageUtils.getResizedBitmap(avatar.getAbsolutePath(), (int)imageSize, (int)imageSize);
				avatarBitmap = ImageUtils.createRoundedImage(tmp);
				// Walks backwards so that removing a listener that threw does not shift the
				// indexes still to be visited.
				for(int i = avatarListeners.size() - 1; i >= 0; i--) {
					try {
						avatarListeners.get(i).onAvatarChanged(avatarBitmap);
					} catch(Exception ex) {
						avatarListeners.remove(i);
					}
				}
				// The resized intermediate bitmap is recycled only after the rounded version has
				// been built and handed to the listeners.
				tmp.recycle();
			}
		} catch(Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void sendShareIntent(Context context){
		// Text comes from the application's resources; the passed context is used only to start
		// the chooser intent.
		Resources res = application.getResources();

		String title = res.getString(R.string.share_subject);
		String body = res.getString(R.string.share_body);
		String url = res.getString(R.string.share_link);
		Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		// NEW_TASK lets a non-Activity context start the send intent.
		sharingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, body + "\n" + url);
		context.startActivity(sharingIntent);
	}
}
