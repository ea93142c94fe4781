// Stand-in for Google Play services' GeofencingApi: watches Android LocationManager fixes and sends the PendingIntent with GeofencingEvent extras on enter/exit.
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingApi {
    private static final class Watched {
        final Geofence fence;
        final PendingIntent intent;
        final long expiresAt;
        Boolean inside;

        Watched(Geofence fence, PendingIntent intent) {
            this.fence = fence;
            this.intent = intent;
            expiresAt = fence.expirationDuration < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + fence.expirationDuration;
        }
    }

    private final List<Watched> watched = new ArrayList<>();
    private final android.location.LocationListener monitor = this::check;
    private Context context;

    GeofencingApi() {
    }

    /**
     * Fences live only in this object and are checked on every LocationManager fix while the
     * process runs. Play services instead keeps them registered outside the app.
     */
    public synchronized PendingResult<Status> addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        FusedLocationProviderApi.checkConnected(client);
        LocationManager manager = FusedLocationProviderApi.manager(client.getContext());
        if (watched.isEmpty()) {
            context = client.getContext();
            for (String provider : FusedLocationProviderApi.providers(manager))
                manager.requestLocationUpdates(provider, 0, 0, monitor, Looper.getMainLooper());
        }
        for (Geofence fence : request.geofences) {
            watched.removeIf(w -> w.fence.getRequestId().equals(fence.getRequestId()));
            watched.add(new Watched(fence, pendingIntent));
        }
        Location now = FusedLocationProviderApi.lastKnown(manager);
        if (now != null) check(now);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    public synchronized PendingResult<Status> removeGeofences(GoogleApiClient client, List<String> requestIds) {
        FusedLocationProviderApi.checkConnected(client);
        watched.removeIf(w -> requestIds.contains(w.fence.getRequestId()));
        if (watched.isEmpty()) FusedLocationProviderApi.manager(client.getContext()).removeUpdates(monitor);
        return new PendingResult<>(Status.RESULT_SUCCESS);
    }

    private synchronized void check(Location location) {
        watched.removeIf(w -> w.expiresAt < SystemClock.elapsedRealtime());
        Map<PendingIntent, Map<Integer, ArrayList<String>>> events = new LinkedHashMap<>();
        for (Watched w : watched) {
            float[] distance = new float[1];
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), w.fence.latitude, w.fence.longitude, distance);
            boolean inside = distance[0] <= w.fence.radius;
            if (w.inside != null && w.inside == inside || w.inside == null && !inside) {
                w.inside = inside;
                continue;
            }
            w.inside = inside;
            int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if ((w.fence.transitionTypes & transition) != 0)
                events.computeIfAbsent(w.intent, k -> new LinkedHashMap<>()).computeIfAbsent(transition, k -> new ArrayList<>()).add(w.fence.getRequestId());
        }
        for (Map.Entry<PendingIntent, Map<Integer, ArrayList<String>>> byIntent : events.entrySet())
            for (Map.Entry<Integer, ArrayList<String>> event : byIntent.getValue().entrySet()) {
                Intent fillIn = new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, (int) event.getKey())
                        .putStringArrayListExtra(GeofencingEvent.EXTRA_REQUEST_IDS, event.getValue());
                try {
                    // The fill-in carries only the transition and the ids, with no triggering
                    // location.
                    byIntent.getKey().send(context, 0, fillIn);
                } catch (PendingIntent.CanceledException e) {
                    watched.removeIf(w -> w.intent.equals(byIntent.getKey()));
                }
            }
        if (watched.isEmpty()) FusedLocationProviderApi.manager(context).removeUpdates(monitor);
    }
}
