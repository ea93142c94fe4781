/*
 * Holds a top-level object made of a type string and a list of Feature entries, decoded from JSON
 * through the shared Gson. parse accepts either a single object or an array and always returns a
 * list, or null on failure.
 */
package com.belnenor.pangousa.model.interfaces;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ParknavLine implements Parseable<ParknavLine> {

    private String type;
    /**
     * Stays null when the JSON has no features key, so callers must check it before iterating.
     */
    private ArrayList<Feature> features = null;

    public ParknavLine(){

    }

    public ParknavLine(String type, ArrayList<Feature> features) {
        this.type = type;
        this.features = features;
    }

    /**
     * A single object such as {"type":"X"} is wrapped into [{"type":"X"}] before decoding. The
     * shared Gson is locked during the call, and any exception, including one from a null input,
     * yields null.
     */
    @Override
    public List<ParknavLine> parse(String uglyJson) {
        List<ParknavLine> parknavLines = null;
        synchronized (PangoApplication.gson) {
            try {
                uglyJson = uglyJson.startsWith("[") ? uglyJson : "[" + uglyJson + "]";
                Type CollectionType = new TypeToken<ArrayList<ParknavLine>>(){}.getType();
                parknavLines = PangoApplication.gson.fromJson(uglyJson, CollectionType);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return parknavLines;
        }
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ArrayList<Feature> getFeatures() {
        return features;
    }

    public void setFeatures(ArrayList<Feature> features) {
        this.features = features;
    }

    @Override
    public String toString() {
        return "ParknavLine{" +
                "type='" + type + '\'' +
                ", features=" + features +
                '}';
    }
}
