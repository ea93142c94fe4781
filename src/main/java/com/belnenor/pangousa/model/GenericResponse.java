/*
 * Turns a service reply into GenericResponse objects through the app-wide Gson instance. parse
 * always hands back a list, so callers treat a single object and an array alike, and it returns
 * null instead of throwing when parsing fails.
 */
package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Plain service reply carrying only a status and a message.
 */
public class GenericResponse implements Serializable, Parseable<GenericResponse> {
    /**
     * Fixed, so Java serialization does not derive an id from the class shape.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Filled by Gson from the reply; stays 0 when the key is absent, and message stays null.
     */
    private int status;
    private String message;

    public GenericResponse() {
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "GenericResponse{" +
                "status=" + status +
                ", message='" + message + '\'' +
                '}';
    }

    /**
     * A single object is wrapped into a one-element list. Any failure returns null.
     */
    @Override
    public List<GenericResponse> parse(String source) {
        synchronized (PangoApplication.gson) {
            try {
                // The source is not trimmed, so only a first character of "[" counts as an array;
                // an empty source becomes "[]" and gives an empty list.
                if (!source.startsWith("["))
                    source = "[" + source + "]";
                Type collectionType = new TypeToken<ArrayList<GenericResponse>>(){}.getType();
                return PangoApplication.gson.fromJson(source, collectionType);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
