package com.belnenor.pangousa.utils;

import android.location.Location;

import com.android.volley.Request;
import com.google.android.gms.maps.model.LatLng;
import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.interfaces.ParknavLine;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Asks parknav for the lines around the map position (GET_LINE_TO_DRAW) and hands them to the
 * front MainActivity. A new request is sent only once the position moved away from the last one.
 */
public class ParknavLineManager implements PangoServices.PangoModelListener {

    public interface onParknavLineCompleteListener {
        void onParknavLineComplete(List<ParknavLine> lines);
    }

    /**
     * Half the 300 m radius the request asks for.
     */
    private static final float MIN_MOVE_METERS = 150;

    private LatLng lastLocation;
    private Request<String> request;

    public void setLocation(LatLng location) {
        if (lastLocation != null) {
            float[] distance = new float[1];
            Location.distanceBetween(lastLocation.latitude, lastLocation.longitude,
                    location.latitude, location.longitude, distance);
            if (distance[0] < MIN_MOVE_METERS)
                return;
        }
        lastLocation = location;
        if (request != null)
            request.cancel();

        Map<String, String> headers = new HashMap<>();
        headers.put("destination", location.latitude + "," + location.longitude);
        request = PangoServices.sendRequest(PangoServices.Services.GET_LINE_TO_DRAW, null, headers,
                ParknavLine.class, this);
    }

    /**
     * Drops the pending request and the last position, so the next setLocation asks again.
     */
    public void reset() {
        if (request != null)
            request.cancel();
        request = null;
        lastLocation = null;
    }

    @Override
    public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> data) {
        request = null;
        MainActivity activity = PangoApplication.getFrontActivity();
        if (activity != null && data != null && !data.isEmpty())
            activity.onParknavLineComplete((List<ParknavLine>) data);
    }

    @Override
    public void onServiceError(PangoServices.Services service, PangoServiceError error) {
        request = null;
        lastLocation = null;
        BelnenorLogCat.v("Pango", "GET_LINE_TO_DRAW failed " + error);
    }
}
