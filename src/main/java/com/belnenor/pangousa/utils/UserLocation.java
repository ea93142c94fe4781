/*
 * A single shared tracker that connects a GoogleApiClient to the fused location provider while
 * listeners are registered. Adding a listener starts the connection. onConnected uses a recent
 * cached fix and requests periodic updates, and each update is stored in the static fields and
 * passed to every listener. One-time listeners are dropped after one delivery, and the client
 * disconnects once both lists are empty. init checks Play Services first and sends failures to an
 * activity that is held weakly.
 */
package com.belnenor.pangousa.utils;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.belnenor.pangousa.app.PangoApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserLocation implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    /**
     * Until a fix arrives these read latitude and longitude 0. mapLatLng is set only by the static
     * block in this class.
     */
    public static Location currentLocation;
    public static LatLng mapLatLng;
    public static LatLng currentLatLng;

    /**
     * The interval constants are compile-time constants, so they take effect here although
     * declared below: updates come every 60 s, or as often as every 5 s.
     */
    private static LocationRequest locationRequest = LocationRequest.create()
            .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
            .setInterval(UserLocation.UPDATE_INTERVAL_MILLIS).setFastestInterval(UserLocation.FASTEST_INTERVAL_MILLIS);

    public static synchronized boolean init(Activity resolver) {


        // An activity that does not implement the interface leaves any resolver from an earlier
        // call in place.
        if (resolver instanceof GooglePlayServiceResolver) {
            UserLocation.resolver = new WeakReference<>((GooglePlayServiceResolver) resolver);
        }
        int result = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(resolver);
        // With no live resolver this throws GooglePlayServiceException; otherwise the resolver
        // gets the code and the method returns false.
        if (result != ConnectionResult.SUCCESS) {
            // Google Play Service is not available
            if (UserLocation.resolver == null || UserLocation.resolver.get() == null) throw new GooglePlayServiceException(result);
            UserLocation.resolver.get().resolveCodeError(result);
            return false;
        }
        return true;
    }

    /* --------------------
	 * ATTRIBUTES
	 * ------------------ */
    private static final int MAX_ACCURACY_METERS = 100;
    private static final int MAX_LOCATION_FIX_MILLIS = 86400000;
    private static final int UPDATE_INTERVAL_MILLIS = 60000;
    private static final int FASTEST_INTERVAL_MILLIS = 5000;
    private static WeakReference<GooglePlayServiceResolver> resolver;
    private static UserLocation instance;
    private static boolean refusedLocationService = false;
    /**
     * These lists belong to the singleton and are changed only inside synchronized methods.
     */
    private List<LocationListener> listeners = new ArrayList<>();
    private List<LocationListener> oneTimeListeners = new ArrayList<>();
    private final static long LOCATION_TIMEOUT_MILLIS = 10 * 1000;
    /**
     * A null client means none is connecting or connected. It is reset to null on disconnect and
     * on failure, so connectIfNeeded can build a new one.
     */
    private static GoogleApiClient googleApiClient;

    static {
        currentLocation = new Location("dummy");
        currentLocation.setLongitude(0);
        currentLocation.setLatitude(0);
        currentLatLng = new LatLng(0, 0);
        mapLatLng = new LatLng(0, 0);
    }

    private UserLocation() {
    }

    public static synchronized UserLocation getInstance() {
        if (instance == null) {
            instance = new UserLocation();
        }
        return instance;
    }

    public void connectIfNeeded() {
        // When refused, no client is built. Listeners get the cached location at once, which is
        // 0,0 if no fix has arrived.
        if (refusedLocationService) {
            onLocationChanged(currentLocation);
            return;
        }
        // A client is built only while none exists, so repeated calls during connecting do
        // nothing. connect() returns at once, and the result arrives in onConnected or
        // onConnectionFailed.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(PangoApplication.application)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();

            googleApiClient.connect();

        }
    }

    public void disconnectIfNeeded() {
        // While the client is still connecting, nothing happens here. Updates are removed before
        // disconnecting.
        if (googleApiClient != null && googleApiClient.isConnected() && listeners.isEmpty() && oneTimeListeners.isEmpty()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
            googleApiClient = null;
        }
    }

    /* --------------------
	 * IMPLEMENTATION
	 * ------------------ */

    @Override
    public void onConnected(Bundle bundle) {
        try {
            Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            // A cached fix is used only if it is within 100 m accuracy and younger than 24 hours.
            // Either way, updates have already been requested.
            if (lastLocation != null && lastLocation.getAccuracy() < MAX_ACCURACY_METERS && ((new Date()).getTime() - lastLocation.getTime()) < MAX_LOCATION_FIX_MILLIS) {
                currentLocation = lastLocation;
                // onLocationChanged also sets both static fields and may disconnect here when only
                // one-time listeners were waiting.
                onLocationChanged(lastLocation);
                currentLatLng = new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude());
            }
        } catch (Exception e) {
            // Any exception, including a missing location permission, is only printed, and no
            // listener is notified.
            e.printStackTrace();
        }
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        if (location == null) return;
        currentLocation = location;
        currentLatLng = new LatLng(location.getLatitude(), location.getLongitude());
        // Walking backwards keeps remove(i) from skipping entries; null entries are pruned and the
        // others stay registered.
        for (int i = listeners.size() - 1; i >= 0; i--) {
            if (listeners.get(i) == null) listeners.remove(i);
            else listeners.get(i).onLocationChanged(location);
        }
        // Each one-time entry is removed after this pass, whether or not it was null.
        for (int i = oneTimeListeners.size() - 1; i >= 0; i--) {
            if (oneTimeListeners.get(i) != null)
                oneTimeListeners.get(i).onLocationChanged(location);
            oneTimeListeners.remove(i);
        }
        disconnectIfNeeded();
    }

    public interface GooglePlayServiceResolver {
        public void resolveConnectionError(ConnectionResult connectionResult);

        public void resolveCodeError(int result);
    }

    public synchronized void addLocationListener(LocationListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
        connectIfNeeded();
    }

    public synchronized void addOneTimeLocationListener(LocationListener oneTimeListener) {
        if (!oneTimeListeners.contains(oneTimeListener)) oneTimeListeners.add(oneTimeListener);
        connectIfNeeded();
    }

    public synchronized void removeLocationListener(LocationListener listener) {
        listeners.remove(listener);
        disconnectIfNeeded();
    }

    public synchronized void removeOneTimeLocationListener(LocationListener oneTimeListener) {
        oneTimeListeners.remove(oneTimeListener);
        disconnectIfNeeded();
    }

    public static boolean isRefusedLocationService() {
        return refusedLocationService;
    }

    /**
     * This does not disconnect an existing client; it only affects later connectIfNeeded calls.
     */
    public static void setRefusedLocationService(boolean refusedLocationService) {
        UserLocation.refusedLocationService = refusedLocationService;
    }

    @Override
    public void onConnectionSuspended(int i) {
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        try {
            googleApiClient = null;
            // The exception thrown here, and the one raised when init never stored a resolver, are
            // both caught below and only logged.
            if (resolver.get() == null)
                throw new GooglePlayServiceException(connectionResult.getErrorCode());
            resolver.get().resolveConnectionError(connectionResult);
        } catch (Exception e) {
            BelnenorLogCat.v("Pango", e.toString());
        }
    }

    /**
     * Carries the Play Services result code from init or from a failed connection.
     */
    public static class GooglePlayServiceException extends RuntimeException {
        int errorCode;

        public GooglePlayServiceException(int resultCode) {
            super("Google Play Service Connection Result: " + resultCode);
            this.errorCode = resultCode;
        }
    }
}
