package com.belnenor.pangousa.utils;

import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;

import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.model.AddressGeocode;
import com.belnenor.pangousa.model.State;

import java.util.List;
import java.util.Locale;

/**
 * Looks up an address text (e.g. "zip,%20country") off the main thread and gives its city, state
 * and country. The result is never null; its fields stay empty when nothing is found.
 */
public class ReverseGeoCoding extends AsyncTask<String, Void, AddressGeocode> {

    @Override
    protected AddressGeocode doInBackground(String... params) {
        AddressGeocode result = new AddressGeocode();
        try {
            List<Address> addresses = new Geocoder(PangoApplication.application, Locale.getDefault())
                    .getFromLocationName(Uri.decode(params[0]), 1);
            if (addresses == null || addresses.isEmpty())
                return result;
            Address address = addresses.get(0);
            result.City = address.getLocality() != null ? address.getLocality() : "";
            result.Country = address.getCountryCode() != null ? address.getCountryCode() : "";
            result.State = address.getAdminArea() != null ? address.getAdminArea() : "";
            // States are sent by short name (e.g. "PA") where the master data knows the state.
            if (PangoData.states != null) {
                for (State state : PangoData.states) {
                    if (result.State.equalsIgnoreCase(state.StateName)) {
                        result.State = state.StateShortName;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            BelnenorLogCat.v("Pango", e.toString());
        }
        return result;
    }
}
