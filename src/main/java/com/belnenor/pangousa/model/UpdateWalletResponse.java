/*
 * Reads the reply to a wallet add or update through the shared Gson instance, wrapping a lone
 * object so parse returns a list, or null on any failure. Callers read the status, the message and
 * the wallet id from the first element.
 */
package com.belnenor.pangousa.model;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Reply to a wallet add or update: status, message and the wallet id.
 */
public class UpdateWalletResponse implements Parseable<UpdateWalletResponse> {

    private int status;
    private String message;
    /**
     * Gson accepts either "id" or "Id" for this field, so both spellings from the service land
     * here; with neither present the id stays 0.
     */
    @SerializedName(value = "id", alternate = {"Id"})
    private int id;

    public UpdateWalletResponse() {
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return "UpdateWalletResponse{" +
                "status=" + status +
                ", message='" + message + '\'' +
                ", id=" + id +
                '}';
    }

    /**
     * A single object is wrapped into a one-element list. Any failure returns null.
     */
    @Override
    public List<UpdateWalletResponse> parse(String source) {
        synchronized (PangoApplication.gson) {
            try {
                // Checked on the raw source, so "{...}" becomes "[{...}]" while an array passes
                // through unchanged.
                if (!source.startsWith("["))
                    source = "[" + source + "]";
                Type collectionType = new TypeToken<ArrayList<UpdateWalletResponse>>(){}.getType();
                return PangoApplication.gson.fromJson(source, collectionType);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
