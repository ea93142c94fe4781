/*
 * Reads one feature or an array of features from JSON into a list through the application's shared
 * Gson instance. A single object is wrapped in brackets first, so both forms give a list. Any
 * parse failure returns null instead of an empty list.
 */
package com.belnenor.pangousa.model.interfaces;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * One GeoJSON feature of a parknav line: its id, a line geometry whose coordinates are
 * [longitude, latitude] pairs, and properties holding the probability. Field names must match the
 * JSON keys.
 */
public class Feature implements Parseable<Feature> {

    private String type;
    private String id;
    private Geometry geometry;
    private Properties properties;

    public Feature() {
    }

    @Override
    public List<Feature> parse(String uglyJson) {
        // Every parse takes the lock on the shared Gson instance, so it never overlaps any other
        // code that locks the same instance.
        synchronized (PangoApplication.gson) {
            try {
                // Example: "{...}" becomes "[{...}]", which parses to a list of one feature.
                uglyJson = uglyJson.startsWith("[") ? uglyJson : "[" + uglyJson + "]";
                // The anonymous subclass keeps the generic element type, so Gson builds Feature
                // objects rather than maps.
                Type collectionType = new TypeToken<ArrayList<Feature>>(){}.getType();
                return PangoApplication.gson.fromJson(uglyJson, collectionType);
            } catch (Exception e) {
                e.printStackTrace();
                // Null input also ends here, because startsWith throws, so callers must check for
                // null.
                return null;
            }
        }
    }

    public String getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public Geometry getGeometry() {
        return geometry;
    }

    public Properties getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        return "Feature{" +
                "type='" + type + '\'' +
                ", id='" + id + '\'' +
                ", geometry=" + geometry +
                ", properties=" + properties +
                '}';
    }

    public static class Geometry {

        private String type;
        private ArrayList<ArrayList<Double>> coordinates;

        public String getType() {
            return type;
        }

        public ArrayList<ArrayList<Double>> getCoordinates() {
            return coordinates;
        }

        @Override
        public String toString() {
            return "Geometry{" +
                    "type='" + type + '\'' +
                    ", coordinates=" + coordinates +
                    '}';
        }
    }
}
