/*
 * Pairs a permit id with a Flow number. parse reads these in bulk from a JSON array through the
 * shared Gson instance, and both Descriptable methods show the id.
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

public class Permits implements Serializable , Parseable<Permits> , Descriptable {

    private static final long serialVersionUID = 1L;

    private int Flow;
    private int PermitId;


    public Permits() {
    }

    public Permits(int Flow, int PermitId) {
        this.Flow = Flow;
        this.PermitId = PermitId;
    }

    public int getFlow() {
        return Flow;
    }

    public void setFlow(int flow) {
        Flow = flow;
    }

    public int getPermitId() {
        return PermitId;
    }

    public void setPermitId(int permitId) {
        PermitId = permitId;
    }

    /**
     * The output is labelled TypesVehicle and quotes the id: Flow=2 and PermitId=7 print as
     * TypesVehicle{Flow=2, PermitId='7'}.
     */
    @Override
    public String toString() {
        return "TypesVehicle{" +
                "Flow=" + Flow +
                ", PermitId='" + PermitId + '\'' +
                '}';
    }

    /**
     * A single object or malformed text makes Gson throw, and the catch prints the trace and
     * returns null instead of a list.
     */
    @Override
    public List<Permits> parse(String json) {
        synchronized (PangoApplication.gson) {
            try {
                Type collectionType = new TypeToken<ArrayList<Permits>>() {
                }.getType();
                return PangoApplication.gson.fromJson(json, collectionType);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Concatenating with an empty string turns the int into text, so a PermitId of 7 gives "7" in
     * both descriptions.
     */
    @Override
    public String getShortDescription() {
        return "" + PermitId;
    }

    @Override
    public String getLongDescription() {
        return "" + PermitId;
    }
}
