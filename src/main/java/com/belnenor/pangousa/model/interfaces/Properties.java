/*
 * Holds a single nullable prob number decoded from JSON through the shared Gson. parse accepts
 * either one object or an array and returns null on failure.
 */
package com.belnenor.pangousa.model.interfaces;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Properties implements Parseable<Properties> {

    /**
     * A boxed Double, so a missing prob key stays null and is not read as 0.0.
     */
    private Double prob;

    public Properties(){

    }

    public Properties(Double prob) {
        this.prob = prob;
    }

    /**
     * Input not starting with [ is wrapped, so {"prob":0.5} gives a one-element list. Exceptions,
     * including a null input, are printed and return null.
     */
    @Override
    public List<Properties> parse(String uglyJson) {
        List<Properties> properties = null;
        synchronized (PangoApplication.gson) {
            try {
                uglyJson = uglyJson.startsWith("[") ? uglyJson : "[" + uglyJson + "]";
                Type CollectionType = new TypeToken<ArrayList<Properties>>(){}.getType();
                properties = PangoApplication.gson.fromJson(uglyJson, CollectionType);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return properties;
        }
    }

    public Double getProb() {
        return prob;
    }

    public void setProb(Double prob) {
        this.prob = prob;
    }

    @Override
    public String toString() {
        return "Properties{" +
                "prob=" + prob +
                '}';
    }
}
