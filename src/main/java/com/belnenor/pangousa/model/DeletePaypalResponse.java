/*
 * Holds a message, an int status and a WalletInfo decoded from JSON. parse runs Gson under a lock
 * on the shared instance and returns a list, or null on failure.
 */
package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class DeletePaypalResponse implements Parseable<DeletePaypalResponse> {
    public String message;
    public int status;
    public WalletInfo walletInfo;

    @Override
    public List<DeletePaypalResponse> parse(String data) {
        List<DeletePaypalResponse> ret = null;
        // Locks the application-wide Gson object, so any parses that lock the same object run one
        // at a time.
        synchronized (PangoApplication.gson) {
            try {
                // A bare object such as {"status":1} becomes [{"status":1}], so the array type
                // below yields a one-element list. Text already starting with [ is left as is.
                if (!data.startsWith("["))
                    data = "[" + data + "]";
                // The anonymous TypeToken subclass keeps the ArrayList element type that erasure
                // would otherwise drop.
                Type currentType = new TypeToken<ArrayList<DeletePaypalResponse>>() {
                }.getType();
                ret =  PangoApplication.gson.fromJson(data, currentType);
            } catch (Exception e) {
                // Any failure is printed and leaves ret null. This includes a NullPointerException
                // raised by startsWith on null data.
                e.printStackTrace();
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        return "DeletePaypalResponse{" +
                "message='" + message + '\'' +
                ", status=" + status +
                ", walletInfo=" + walletInfo +
                '}';
    }
}
