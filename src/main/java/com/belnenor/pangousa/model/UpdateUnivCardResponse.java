/*
 * Holds a reply to a card update: a status, a message, a nested UnivCardInfo and a default payment
 * method number. All four are public, so Gson and callers can read or set them directly. parse
 * wraps a lone JSON object in brackets and deserializes the result into a list under the lock on
 * PangoApplication.gson, returning null on any exception. Gson builds the nested univCardInfo from
 * the JSON object found under that key.
 */
package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class UpdateUnivCardResponse implements Parseable<UpdateUnivCardResponse> {
    public int status;
    public String message;
    public UnivCardInfo univCardInfo;
    public int defaultPaymentMethod;

    public UpdateUnivCardResponse() {
    }

    public UpdateUnivCardResponse(int status, String message, UnivCardInfo univCardInfo, int defaultPaymentMethod) {
        this.status = status;
        this.message = message;
        this.univCardInfo = univCardInfo;
        this.defaultPaymentMethod = defaultPaymentMethod;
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

    public UnivCardInfo getUnivCardInfo() {
        return univCardInfo;
    }

    public void setUnivCardInfo(UnivCardInfo univCardInfo) {
        this.univCardInfo = univCardInfo;
    }

    /**
     * Returns whatever Gson, the four-argument constructor or a direct write to the public field
     * last stored.
     */
    public int getDefaultPaymentMethod() {
        return defaultPaymentMethod;
    }

    public void setDefaultPaymentMethod(int defaultPaymentMethod) {
    }

    @Override
    public String toString() {
        return "UpdateUnivCardResponse{" +
                "status=" + status +
                ", message='" + message + '\'' +
                ", univCardInfo=" + univCardInfo +
                ", defaultPaymentMethod=" + defaultPaymentMethod +
                '}';
    }

    @Override
    public List<UpdateUnivCardResponse> parse(String source) {
        List<UpdateUnivCardResponse> updateUnivCardResponses = null;
        synchronized (PangoApplication.gson)
        {
            try {
                // Bracket wrapping sends a single response object through the array path, so
                // {"status":1} becomes a list holding one response. A null source throws in
                // startsWith, and the catch returns null.
                if (!source.startsWith("["))
                    source = "[" + source + "]";
                // Without the TypeToken, erasure would leave Gson producing maps instead of
                // UpdateUnivCardResponse objects.
                Type collectionType = new TypeToken<ArrayList<UpdateUnivCardResponse>>(){}.getType();
                updateUnivCardResponses = PangoApplication.gson.fromJson(source, collectionType);
            }catch (Exception excp)
            {
                excp.printStackTrace();
                return null;
            }
        }

        return updateUnivCardResponses;
    }

}
