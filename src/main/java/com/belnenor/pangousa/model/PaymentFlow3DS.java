/*
 * Holds three lists, General, Locations and Permits, deserialized by the shared Gson instance.
 * parse expects a top-level JSON array of such objects and returns null on any failure. Both
 * Descriptable methods return an empty string, so this type supplies no display text.
 */
package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PaymentFlow3DS implements Serializable, Parseable<PaymentFlow3DS>, Descriptable {

    private static final long serialVersionUID = 1L;

    /**
     * The capitalized field names are what the default Gson field naming matches against the JSON
     * keys.
     */
    private List<General> General;
    private List<Locations> Locations;
    private List<Permits> Permits;

    public PaymentFlow3DS() {
    }

    public PaymentFlow3DS(List<General> general, List<Locations> locations, List<Permits> permits) {
        General = general;
        Locations = locations;
        Permits = permits;
    }

    public List<General> getGeneral() {
        return General;
    }

    public void setGeneral(List<General> general) {
        General = general;
    }

    public List<Locations> getLocations() {
        return Locations;
    }

    public void setLocations(List<Locations> locations) {
        Locations = locations;
    }

    public List<Permits> getPermits() {
        return Permits;
    }

    public void setPermits(List<Permits> permits) {
        Permits = permits;
    }

    @Override
    public String toString() {
        return "PaymentFlow3DS{" +
                "General=" + General +
                ", Locations='" + Locations + '\'' +
                ", Permits='" + Permits + '\'' +
                '}';
    }

    /**
     * Unlike ParkingTicket.parse, a single top-level object is not wrapped, so Gson rejects it and
     * the method returns null.
     */
    @Override
    public List<PaymentFlow3DS> parse(String json) {
        synchronized (PangoApplication.gson) {
            try {
                Type listType = new TypeToken<ArrayList<PaymentFlow3DS>>() {
                }.getType();

                List<PaymentFlow3DS> paymentFlow3DSList = PangoApplication.gson.fromJson(json, listType);

                return paymentFlow3DSList;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Always returns "", whatever the lists contain.
     */
    @Override
    public String getShortDescription() {
        return "";
    }

    @Override
    public String getLongDescription() {
        return "";
    }
}
