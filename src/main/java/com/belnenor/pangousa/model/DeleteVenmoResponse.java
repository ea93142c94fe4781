/*
 * Holds a message, an int status and a WalletInfo decoded from JSON. parse locks the shared Gson
 * instance and returns a list, or null when decoding fails.
 */
package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DeleteVenmoResponse implements Parseable<DeleteVenmoResponse> {
    public String message;
    public int status;
    public WalletInfo walletInfo;

    @Override
    public List<DeleteVenmoResponse> parse(String data) {
        List<DeleteVenmoResponse> ret = null;
        // Serialises use of the single Gson object with every other parse that locks it.
        synchronized (PangoApplication.gson) {
            try {
                // Wrapping lets one JSON object and a JSON array share the same list decoding. For
                // example {"message":"ok"} becomes [{"message":"ok"}].
                if (!data.startsWith("["))
                    data = "[" + data + "]";
                // The TypeToken subclass carries the generic ArrayList type past erasure.
                Type currentType = new TypeToken<ArrayList<DeleteVenmoResponse>>() {
                }.getType();
                ret =  PangoApplication.gson.fromJson(data, currentType);
            } catch (Exception e) {
                // A null data string throws inside the try and ends up here, so the method returns
                // null.
                e.printStackTrace();
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        return "DeleteVenmoResponse{" +
                "message='" + message + '\'' +
                ", status=" + status +
                ", walletInfo=" + walletInfo +
                '}';
    }
}
