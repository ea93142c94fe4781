/*
 * Holds a server message together with a list of TopUpTransaction records. parse turns JSON for
 * one response, or for an array of them, into a list of these wrappers under the shared Gson lock.
 */
package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class TopUpTransactionResponse implements Serializable, Parseable<TopUpTransactionResponse> {

    private static final long serialVersionUID = 1L;
    public String Message;
    /**
     * Null until set or parsed; its elements are full TopUpTransaction objects, so their Id-based
     * equals applies to them.
     */
    public ArrayList<TopUpTransaction> TopUpList;

    @Override
    public String toString() {
        return "TopUpTransactionResponse{" +
                "Message='" + Message + '\'' +
                ", TopUpList=" + TopUpList +
                '}';
    }

    @Override
    public List<TopUpTransactionResponse> parse(String data) {
        synchronized (PangoApplication.gson) {
            try {
                List<TopUpTransactionResponse> response = null;
                // One response object becomes a one-element list, so a single response sits at
                // index 0 of the result; on any failure the result is null.
                if (!data.startsWith("[")) {
                    data = "[" + data + "]";
                }

                Type listType = new TypeToken<ArrayList<TopUpTransactionResponse>>() {
                }.getType();

                response = PangoApplication.gson.fromJson(data, listType);
                return response;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }
}
