package com.belnenor.pangousa.utils;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.belnenor.pangousa.R;

import java.util.ArrayList;

/**
 * Foreground service that, once Play services connects, places one geofence around the last known
 * location. It routes that geofence's transitions to GeofenceIntentService. Location updates are
 * used only to check whether to stop.
 */
public class GeofenceManager extends Service implements GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener,
		LocationListener
{
	/* The distance in wich the geofence is set, in meters*/
	private String FIRST_GEOFENCE_RADIUS = "500";
	/* The descriptor of the first geofence */
	private String FIRST_GEO_FENCE_DESCRIPTOR = "first";

	private final String TAG = this.getClass().getSimpleName();

	//the GoogleApiClient is the main entry point for interacting with GooglePlay services,
	private GoogleApiClient mGoogleApiClient;
	private Context mContext;
	private Location mLastLocation;
	private ArrayList<Geofence> mGeofences;

	//main function used to register/unregister for geofence transition events.
	private GeofencingRequest mGeofencingRequest;

	// A pending intent that will be fired when the status of the geofence changes.
	// The Intent is passed to IntentService.
	private PendingIntent mPendingIntent;

	//The location request contains the parameters of the needed service like the update interval and accuracy by using setPriority()
	private LocationRequest mLocationRequest;

	private SharedPreferences prefs;

	public static double MAX_SPEED_DETECTED = 0;

	/**
	 * When true, the next location update triggers stopService, which resets it.
	 */
	public static boolean STOP = false;

	public void onCreate()
	{
		super.onCreate();
		try
		{
			// On API 26 and later the channel must exist before startForeground.
			// GeofenceIntentService notifications reuse it. A failure is only logged, and setup
			// continues without foreground status.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				int importance = NotificationManager.IMPORTANCE_DEFAULT;
				NotificationChannel mChannel = new NotificationChannel("PangoChannel", "Pango", importance);
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.createNotificationChannel(mChannel);
				Notification notification = new NotificationCompat.Builder(this, "PangoChannel")
						.setContentTitle("")
						.setContentText("").build();
				startForeground(1, notification);
			}
			else
			{
				startForeground(1, new Notification());
			}
		}
		catch (Exception e)
		{
			BelnenorLogCat.e("Pango", e.toString());
		}
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Marks the geofence as running until stopService writes false. commit writes
		// synchronously.
		prefs.edit().putBoolean("geofenceStarted", true).commit();

		mContext = this;

		// start with an empty list of geofences
		mGeofences = new ArrayList<Geofence>();

		// initially, the PendingIntent used in addGeofence() and removeGeofence() is null
		mPendingIntent = null;

		mGoogleApiClient = new GoogleApiClient.Builder(mContext)
				.addApi(LocationServices.API)
				.addConnectionCallbacks(this)
				.addOnConnectionFailedListener(this)
				.build();

		// create the LocationRequest object
		mLocationRequest = new LocationRequest();

		//interval setting
		mLocationRequest.setInterval(4000);

		/*
		PRIORITY_BALANCED_POWER_ACCURACY: Use this setting to request a location precision of about 100 meters accuracy.
											It's likely to consume less power than other settings. Note that this is considered a coarse location setting.
		PRIORITY_HIGH_ACCURACY: Use this setting to request the most precise location possible.
											Combined with setFastestInterval(long), this setting is appropriate if you intend to display real-time location information.
											This uses the GPS to locate the device with the most possible precision, so it consumes the most power.
		PRIORITY_LOW_POWER: Use this setting to request city level precision, about a 10 kilometer accuracy.
											Choose this for a coarse precision request because this consumes less power.
		PRIORITY_NO_POWER			: Use this option to receive locations with virtually no impact on battery drain.
											Choose this option if your app isn't actively requesting locations.
		 */

		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		//fastest update interval setting
		mLocationRequest.setFastestInterval(2000);

		mGoogleApiClient.connect();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		BelnenorLogCat.v(TAG, "Connection failed.");
	}

	@Override
	public void onConnected(Bundle bundle)
	{
		// Without fine-location permission, or with no cached fix, no geofence is registered and
		// the service stays idle.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
		if (mLastLocation == null)
		{
			BelnenorLogCat.v(TAG, "Connection failed.");
			return;
		}

		mGeofenceCoordinates = new ArrayList<LatLng>();
		mGeofenceRadius = new ArrayList<Integer>();

		if (mLastLocation != null)
		{
			mGeofenceCoordinates.add(new LatLng(mLastLocation.getLatitude(), mLastLocation.getLongitude()));
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);


		//Build the first geo-fence
		Integer i = Integer.valueOf(prefs.getString(getString(R.string.FIRST_REGION_VALUE), FIRST_GEOFENCE_RADIUS));
		mGeofenceRadius.add(Integer.valueOf(i));
		mGeofences.add(new Geofence.Builder()
				// Set the request ID of the geofence. This is a string to identify this geofence.
				.setRequestId(FIRST_GEO_FENCE_DESCRIPTOR)

				.setCircularRegion(
						mGeofenceCoordinates.get(0).latitude,
						mGeofenceCoordinates.get(0).longitude,
						mGeofenceRadius.get(0)
				)
				.setExpirationDuration(Geofence.NEVER_EXPIRE)
				.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER |
						Geofence.GEOFENCE_TRANSITION_EXIT)
				.build());

		mGeofencingRequest = new GeofencingRequest.Builder().addGeofences(mGeofences).build();
		mPendingIntent = createRequestPendingIntent();

		// request location updates
		LocationServices.FusedLocationApi.requestLocationUpdates(
				mGoogleApiClient, mLocationRequest, this);


		// request geofence
		LocationServices.GeofencingApi.addGeofences(
				mGoogleApiClient,
				mGeofencingRequest,
				mPendingIntent);
	}


	@Override
	public void onConnectionSuspended(int cause)
	{
		BelnenorLogCat.v(TAG, "Connection suspended.");
	}

	/**
	 * Built once and reused so addGeofences and later removal refer to the same PendingIntent.
	 */
	private PendingIntent createRequestPendingIntent()
	{
		if (null == mPendingIntent)
		{
			Intent intent = new Intent(mContext, GeofenceIntentService.class);
			mPendingIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
		}
		return mPendingIntent;
	}

	ArrayList<LatLng> mGeofenceCoordinates;
	ArrayList<Integer> mGeofenceRadius;


	@Override
	public void onLocationChanged(Location location)
	{
		// Stop requests are noticed only when a location update arrives, so stopping can lag by
		// one update interval.
		if (GeofenceIntentService.IS_SECOND_GEOFENCE_EXITED ||
				STOP)
		{
			stopService();
		}
	}

	private final IBinder myBinder = new MyLocalBinder();

	public class MyLocalBinder extends Binder
	{
		GeofenceManager getService()
		{
			return GeofenceManager.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return myBinder;
	}

	/**
	 * Flags and preferences are reset immediately. Disconnect and stopSelf happen only when
	 * removal succeeds; on failure the service stays up.
	 */
	public void stopService()
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putBoolean("geofenceStarted", false).commit();

		MAX_SPEED_DETECTED = 0;
		STOP = false;
		GeofenceIntentService.IS_FIRST_GEOFENCE_EXITED = false;
		GeofenceIntentService.IS_SECOND_GEOFENCE_EXITED = false;


		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < mGeofences.size(); i++)
		{
			list.add(mGeofences.get(i).getRequestId());
		}
		LocationServices.GeofencingApi.removeGeofences(mGoogleApiClient, list).setResultCallback(new ResultCallback<Status>()
		{
			@Override
			public void onResult(Status status)
			{
				if (status.isSuccess())
				{
					mGoogleApiClient.disconnect();
					stopSelf();
				}
			}
		});
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// If the process is killed, the system restarts the service and redelivers the last
		// intent. onCreate then registers a new geofence at the current location.
		return START_REDELIVER_INTENT;
	}

}
