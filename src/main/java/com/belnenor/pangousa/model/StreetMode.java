/*
 * Pairs a street mode number with display text for chooser rows; the two constants give the
 * numbers for the on-street and off-street modes.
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

public class StreetMode implements Serializable, Parseable<StreetMode>, Descriptable {

    public static final int ON_STREET_MODE = 0;
    public static final int OFF_STREET_MODE = 1;
    /**
     * Expected to hold ON_STREET_MODE or OFF_STREET_MODE, though the constructor stores any int it
     * is given.
     */
    public int currentMode;
    public String textDescription;

    public StreetMode(String description, int currentMode) {
        this.currentMode = currentMode;
        this.textDescription = description;
    }

    @Override
    public String getShortDescription() {
        return textDescription;
    }

    @Override
    public String getLongDescription() {
        return textDescription;
    }

    @Override
    public List<StreetMode> parse(String data) {
        synchronized (PangoApplication.gson) {
            try {
                List<StreetMode> response = null;
                // Unlike the classes that wrap a lone object, this parse needs data to already be
                // a JSON array. An object or malformed text throws, is printed and gives null, and
                // for an empty string Gson itself returns null.
                Type listType = new TypeToken<ArrayList<StreetMode>>() {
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
