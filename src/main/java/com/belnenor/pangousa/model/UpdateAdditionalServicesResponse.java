/*
 * Reads a status and message reply, which may arrive as a lone JSON object or as an array, into a
 * list through the shared Gson instance while holding its lock. Gson maps JSON keys to the four
 * private fields by their names.
 */
package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class UpdateAdditionalServicesResponse implements Serializable,Parseable<UpdateAdditionalServicesResponse> {
    private int status;
    private String message;
    private String startDate;
    private String endDate;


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

    @Override
    public List<UpdateAdditionalServicesResponse> parse(String source) {
        List<UpdateAdditionalServicesResponse> updateAdditionalServicesResponses = null;
        synchronized (PangoApplication.gson)
        {
            try {
                // A lone object is wrapped in brackets so the same array type can read it:
                // {"status":1} becomes [{"status":1}] and yields a one-element list. A null source
                // throws on startsWith and ends in the catch, which returns null.
                if (!source.startsWith("["))
                    source = "[" + source + "]";
                Type collectionType = new TypeToken<ArrayList<UpdateAdditionalServicesResponse>>(){}.getType();
                updateAdditionalServicesResponses = PangoApplication.gson.fromJson(source, collectionType);
            }catch (Exception excp)
            {
                excp.printStackTrace();
                return null;
            }
        }

        return updateAdditionalServicesResponses;
    }

}
