/*
 * Represents the reply to a Venmo update: a status code, a message and a nested VenmoInfo that
 * Gson fills from the matching JSON object. parse turns a single object into a one-element array
 * and deserializes the result into a list while holding the lock on PangoApplication.gson. On any
 * exception it prints the trace and returns null.
 */
package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class UpdateVenmoResponse implements Parseable<UpdateVenmoResponse> {
    private int status;
    private String message;
    private VenmoInfo venmoInfo;

    public UpdateVenmoResponse() {
    }

    public UpdateVenmoResponse(int status, String message, VenmoInfo venmoInfo) {
        this.status = status;
        this.message = message;
        this.venmoInfo = venmoInfo;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public VenmoInfo getVenmoInfo() {
        return venmoInfo;
    }

    public void setVenmoInfo(VenmoInfo venmoInfo) {
        this.venmoInfo = venmoInfo;
    }

    @Override
    public String toString() {
        return "UpdateVenmoResponse{" +
                "status=" + status +
                ", message='" + message + '\'' +
                ", venmoInfo=" + venmoInfo +
                '}';
    }

    @Override
    public List<UpdateVenmoResponse> parse(String source) {
        List<UpdateVenmoResponse> updateVenmoResponses = null;
        synchronized (PangoApplication.gson)
        {
            try {
                // {"status":2,"venmoInfo":{}} is rewritten to [{"status":2,"venmoInfo":{}}],
                // giving one response whose venmoInfo has default field values. Input that already
                // starts with a bracket passes through unchanged.
                if (!source.startsWith("["))
                    source = "[" + source + "]";
                // The captured generic type tells Gson to create UpdateVenmoResponse elements,
                // together with their nested VenmoInfo objects.
                Type collectionType = new TypeToken<ArrayList<UpdateVenmoResponse>>(){}.getType();
                updateVenmoResponses = PangoApplication.gson.fromJson(source, collectionType);
            }catch (Exception excp)
            {
                excp.printStackTrace();
                return null;
            }
        }

        return updateVenmoResponses;
    }

}
