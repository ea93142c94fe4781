// Stand-in for Google Play services' GeofencingEvent: read from the intent GeofencingApi sends on a transition (extras below).
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no triggering location, unlike Google's GeofencingEvent, and the geofences it lists carry
 * only their ids.
 */
public final class GeofencingEvent {
    public static final String EXTRA_TRANSITION = "geofenceTransition";
    public static final String EXTRA_REQUEST_IDS = "geofenceRequestIds";
    public static final String EXTRA_ERROR_CODE = "geofenceErrorCode";

    private final int errorCode;
    private final int transition;
    private final List<Geofence> triggering = new ArrayList<>();

    private GeofencingEvent(Intent intent) {
        errorCode = intent.getIntExtra(EXTRA_ERROR_CODE, -1);
        transition = intent.getIntExtra(EXTRA_TRANSITION, -1);
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_REQUEST_IDS);
        if (ids != null) for (String id : ids) triggering.add(new Geofence(id, 0, 0, 0, Geofence.NEVER_EXPIRE, transition));
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return intent == null ? null : new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return errorCode != -1;
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggering;
    }
}
