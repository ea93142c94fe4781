/*
 * Implements Parseable and Descriptable with no fields of its own. Both descriptions return null.
 * parse reads the text with a string-to-string HashMap type through the shared Gson instance.
 */
package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

public class Messages implements Serializable, Parseable<Messages>, Descriptable {

    /**
     * The decoded value is assigned to the list result inside the try, so any exception raised
     * while decoding or assigning is printed and null is returned.
     */
    @Override
    public List<Messages> parse(String data) {
        List<Messages> ret = null;
        // Locks the shared Gson object so parses that synchronise on it do not overlap.
        synchronized (PangoApplication.gson) {
            try {
                // The TypeToken captures HashMap<String, String>, so Gson reads a JSON object
                // whose values are strings.
                Type currentType = new TypeToken<HashMap<String, String>>() {
                }.getType();
                ret = PangoApplication.gson.fromJson(data, currentType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }


    /**
     * Returns null for both descriptions, so callers must handle a null label.
     */
    @Override
    public String getLongDescription() {
        return null;
    }

    @Override
    public String getShortDescription() {
        return null;
    }
}
