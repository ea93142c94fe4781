// Stand-in for Google Play services' FusedLocationProviderApi: hands on Android LocationManager fixes (GPS and network) to the app's listeners.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, android.location.LocationListener> forwarders = new HashMap<>();

    FusedLocationProviderApi() {
    }

    public Location getLastLocation(GoogleApiClient client) {
        checkConnected(client);
        return lastKnown(manager(client.getContext()));
    }

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        checkConnected(client);
        LocationManager manager = manager(client.getContext());
        removeLocationUpdates(client, listener);
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (client.isConnected()) listener.onLocationChanged(location);
                else synchronized (FusedLocationProviderApi.this) {
                    manager.removeUpdates(this);
                    forwarders.remove(listener, this);
                }
            }
        };
        forwarders.put(listener, forwarder);
        // Only the interval is used, and GPS and network are both asked whatever the priority.
        // Priority and fastest interval are ignored, unlike the fused provider.
        for (String provider : providers(manager))
            manager.requestLocationUpdates(provider, request.interval, 0, forwarder, Looper.getMainLooper());
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder = forwarders.remove(listener);
        if (forwarder != null) manager(client.getContext()).removeUpdates(forwarder);
    }

    static void checkConnected(GoogleApiClient client) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
    }

    static LocationManager manager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    static List<String> providers(LocationManager manager) {
        List<String> providers = new ArrayList<>();
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER})
            if (manager.getAllProviders().contains(provider)) providers.add(provider);
        return providers;
    }

    /**
     * Picks the newest fix by time from GPS and network, not a fused estimate.
     */
    static Location lastKnown(LocationManager manager) {
        Location best = null;
        for (String provider : providers(manager)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) best = location;
        }
        return best;
    }
}
