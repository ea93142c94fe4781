/*
 * Reads a JSON array of permit cities into PermitDefLocation objects through the shared Gson
 * instance, and lets choosers label each one through Descriptable. Unlike the reply models, parse
 * does not wrap a lone object, so a single object fails to parse and yields null. Each item
 * carries a city id, a city name and a position.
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

/**
 * City offering permits, with its position. It is shown in choosers by its name.
 */
public class PermitDefLocation implements Serializable, Parseable<PermitDefLocation>, Descriptable {
    private static final long serialVersionUID = 1L;

    /**
     * Filled by Gson reflection; a key missing from the reply leaves 0 for the id and null for the
     * name.
     */
    private int cityId;
    private String city;
    /**
     * Public as well as behind getters; Gson fills them either way.
     */
    public double latitude;
    public double longitude;

    public PermitDefLocation() {
    }

    public int getCityId() {
        return cityId;
    }

    public String getCity() {
        return city;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return "PermitDefLocation{" +
                "cityId=" + cityId +
                ", city='" + city + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }

    /**
     * Expects a JSON array. Any parse failure or null input returns null.
     */
    @Override
    public List<PermitDefLocation> parse(String json) {
        // The lock on the shared Gson is held for the whole parse, so parse calls on models that
        // lock the same instance run one at a time.
        synchronized (PangoApplication.gson) {
            try {
                Type collectionType = new TypeToken<ArrayList<PermitDefLocation>>() {
                }.getType();
                return PangoApplication.gson.fromJson(json, collectionType);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Both descriptions are the city name, so a chooser shows the same text in its short and long
     * forms.
     */
    @Override
    public String getShortDescription() {
        return city;
    }

    @Override
    public String getLongDescription() {
        return city;
    }
}
