/*
 * Serializable pair of an action text and an int flow value. The action text serves as both
 * descriptions. parse decodes a JSON array of such pairs with the shared Gson instance, returning
 * null when decoding fails.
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

public class General implements Serializable, Parseable<General>, Descriptable {
    private static final long serialVersionUID = 1L;

    private String Action;
    private int Flow;

    /**
     * Leaves Action null and Flow 0. Gson can start from this no-argument constructor before
     * filling the fields.
     */
    public General() {
        super();
    }

    public General(String action, int flow) {
        super();
        Action = action;
        Flow = flow;
    }

    /**
     * Both descriptions return the action text unchanged, so they are null when no action was set.
     */
    @Override
    public String getShortDescription() {
        return Action;
    }

    @Override
    public String getLongDescription() {
        return Action;
    }

    public String getAction() {
        return Action;
    }

    public void setAction(String action) {
        Action = action;
    }

    public int getFlow() {
        return Flow;
    }

    public void setFlow(int flow) {
        Flow = flow;
    }

    @Override
    public String toString() {
        return "TypesVehicle{" +
                "Action=" + Action +
                ", Flow='" + Flow + '\'' +
                '}';
    }

    /**
     * Expects text that is already a JSON array such as [{...}]. A lone object is not wrapped
     * here, so Gson rejects it, the error is printed and null is returned.
     */
    @Override
    public List<General> parse(String data) {
        List<General> ret = null;
        // Shares the lock on the single Gson object with the other parse methods that synchronise
        // on it.
        synchronized (PangoApplication.gson) {
            try {
                // The anonymous TypeToken keeps the ArrayList<General> type that erasure would
                // drop.
                Type currentType = new TypeToken<ArrayList<General>>() {
                }.getType();
                // A null data string makes Gson return null rather than throw.
                ret = PangoApplication.gson.fromJson(data, currentType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }
}
