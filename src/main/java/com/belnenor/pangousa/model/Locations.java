/*
 * Serializable pair of an int city id and an int flow value. The city id, as text, serves as both
 * descriptions. parse decodes a JSON array of such pairs through the shared Gson instance.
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

public class Locations implements Serializable, Parseable<Locations>, Descriptable {
    private static final long serialVersionUID = 1L;

    private int CityId;
    private int Flow;

    /**
     * Leaves both ints at 0. Gson can use this constructor before filling the fields from JSON.
     */
    public Locations() {
        super();
    }

    /**
     * The parameter order is city id first, then flow.
     */
    public Locations(int cityId, int flow) {
        super();
        CityId = cityId;
        Flow = flow;
    }

    /**
     * Concatenating with an empty string turns the int into decimal text. For example, CityId 42
     * gives "42", and an unset id gives "0".
     */
    @Override
    public String getShortDescription() {
        return CityId + "";
    }

    @Override
    public String getLongDescription() {
        return CityId + "";
    }

    public int getCityId() {
        return CityId;
    }

    public void setCityId(int cityId) {
        CityId = cityId;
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
                "CityId=" + CityId +
                ", Flow='" + Flow + '\'' +
                '}';
    }

    /**
     * Expects a JSON array. A bare object is not wrapped, so Gson throws, the error is printed and
     * null is returned.
     */
    @Override
    public List<Locations> parse(String data) {
        List<Locations> ret = null;
        // Locks the shared Gson object so parses that synchronise on it run one after another.
        synchronized (PangoApplication.gson) {
            try {
                // The anonymous TypeToken holds on to ArrayList<Locations>, which erasure would
                // otherwise drop.
                Type currentType = new TypeToken<ArrayList<Locations>>() {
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
