/*
 * Represents a reply to a PayPal update: a status code, a message and a nested PaypalInfo record,
 * which Gson fills by field name. parse accepts either a single JSON object or an array,
 * normalizes the input to an array and deserializes it into a list while holding the lock on the
 * shared PangoApplication.gson. Any failure is printed and reported as null.
 */
package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class UpdatePaypalResponse implements Parseable<UpdatePaypalResponse> {
    private int status;
    private String message;
    private PaypalInfo paypalInfo;

    public UpdatePaypalResponse() {
    }

    public UpdatePaypalResponse(int status, String message, PaypalInfo paypalInfo) {
        this.status = status;
        this.message = message;
        this.paypalInfo = paypalInfo;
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

    public PaypalInfo getPaypalInfo() {
        return paypalInfo;
    }

    public void setPaypalInfo(PaypalInfo paypalInfo) {
        this.paypalInfo = paypalInfo;
    }

    @Override
    public String toString() {
        return "UpdatePaypalResponse{" +
                "status=" + status +
                ", message='" + message + '\'' +
                ", paypalInfo=" + paypalInfo +
                '}';
    }

    @Override
    public List<UpdatePaypalResponse> parse(String source) {
        List<UpdatePaypalResponse> updatePaypalResponses = null;
        synchronized (PangoApplication.gson)
        {
            try {
                // Only the first character is checked. Text that has whitespace before its opening
                // bracket is still wrapped, which produces a nested array that Gson cannot map to
                // this type, so the call returns null.
                if (!source.startsWith("["))
                    source = "[" + source + "]";
                // The TypeToken keeps ArrayList<UpdatePaypalResponse> as the target type. A
                // wrapped {"status":0,"message":"ok"} therefore comes back as a list of one object
                // holding those values.
                Type collectionType = new TypeToken<ArrayList<UpdatePaypalResponse>>(){}.getType();
                updatePaypalResponses = PangoApplication.gson.fromJson(source, collectionType);
            }catch (Exception excp)
            {
                excp.printStackTrace();
                return null;
            }
        }

        return updatePaypalResponses;
    }

}
