package com.belnenor.pangousa.utils;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.belnenor.pangousa.app.PangoApplication;

import java.util.List;
import java.util.Locale;

/**
 * Finds the street address of a map position off the main thread. The result is the address
 * lines joined by ", ", or null when none is found.
 */
public class AddressFetcher extends AsyncTask<LatLng, Void, String> {

    @Override
    protected String doInBackground(LatLng... positions) {
        try {
            List<Address> addresses = new Geocoder(PangoApplication.application, Locale.getDefault())
                    .getFromLocation(positions[0].latitude, positions[0].longitude, 1);
            if (addresses == null || addresses.isEmpty())
                return null;
            Address address = addresses.get(0);
            StringBuilder text = new StringBuilder();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (i > 0)
                    text.append(", ");
                text.append(address.getAddressLine(i));
            }
            return text.length() > 0 ? text.toString() : null;
        } catch (Exception e) {
            BelnenorLogCat.v("Pango", e.toString());
            return null;
        }
    }
}
