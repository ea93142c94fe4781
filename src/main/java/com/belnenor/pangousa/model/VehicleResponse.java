/*
 * Carries a vehicle status reply: a message, a status code, a list of CarStatus records and two
 * integer ticket counters, exposed both as public fields and through accessors. parse logs the raw
 * payload, wraps a lone JSON object in brackets and deserializes the result into a list under the
 * lock on the shared PangoApplication.gson, returning null when anything throws. Gson builds the
 * nested carStatus list from the JSON array under that key. As a Descriptable, the status code
 * serves as the short text and the message as the long text.
 */
package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable;
import com.belnenor.pangousa.utils.BelnenorLogCat;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class VehicleResponse implements Serializable,Parseable<VehicleResponse>,Descriptable {
    private static final long serialVersionUID = 1L;

    public String message;
    public int status;
    /**
     * Remains null when the JSON has no carStatus key, because Gson leaves absent fields at the
     * values the no-arg constructor gave them.
     */
    public List<CarStatus> carStatus;
    public int showPayingTickets;
    public int unpaidParkingTickets;

    public VehicleResponse() {
    }

    public VehicleResponse(String message, int status, List<CarStatus> carStatus, int showPayingTickets, int unpaidParkingTickets) {
        this.message = message;
        this.status = status;
        this.carStatus = carStatus;
        this.showPayingTickets = showPayingTickets;
        this.unpaidParkingTickets = unpaidParkingTickets;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public List<CarStatus> getCarStatus() {
        return carStatus;
    }

    public void setCarStatus(List<CarStatus> carStatus) {
        this.carStatus = carStatus;
    }

    public int getShowPayingTickets() {
        return showPayingTickets;
    }

    public void setShowPayingTickets(int showPayingTickets) {
        this.showPayingTickets = showPayingTickets;
    }

    public int getUnpaidParkingTickets() {
        return unpaidParkingTickets;
    }

    public void setUnpaidParkingTickets(int unpaidParkingTickets) {
        this.unpaidParkingTickets = unpaidParkingTickets;
    }

    @Override
    public String toString() {
        return "VehicleResponse{" +
                "message='" + message + '\'' +
                ", status=" + status +
                ", carStatus=" + carStatus +
                ", showPayingTickets=" + showPayingTickets +
                ", unpaidParkingTickets=" + unpaidParkingTickets +
                '}';
    }

    @Override
    public List<VehicleResponse> parse(String source) {
        List<VehicleResponse> vehicleResponses = null;
        synchronized (PangoApplication.gson)
        {
            try {
                // Logging happens before wrapping, so the log shows the payload exactly as it was
                // received. Because the call runs inside the lock, logging adds to the time that
                // other parses wait.
                BelnenorLogCat.v("Pango", source);
                // Wrapping example: {"status":1,"carStatus":[]} becomes
                // [{"status":1,"carStatus":[]}] and parses to one response whose carStatus is an
                // empty list.
                if (!source.startsWith("["))
                    source = "[" + source + "]";
                Type collectionType = new TypeToken<ArrayList<VehicleResponse>>(){}.getType();
                vehicleResponses = PangoApplication.gson.fromJson(source, collectionType);
            }catch (Exception excp)
            {
                excp.printStackTrace();
                return null;
            }
        }

        return vehicleResponses;
    }

    @Override
    public String getShortDescription() {
        // A status of 3 renders as "3". getLongDescription returns message, which is null when the
        // reply had no message key.
        return "" + status;
    }

    @Override
    public String getLongDescription() {
        return message;
    }

}
