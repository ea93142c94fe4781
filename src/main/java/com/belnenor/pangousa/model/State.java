/*
 * Models a state or province with a country number, a full name and an abbreviation, which chooser
 * rows show as "Name (Abbr)". parse accepts a single JSON object or an array under the shared Gson
 * lock and returns null on any failure.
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

public class State implements Serializable, Parseable<State>, Descriptable {

    private static final long serialVersionUID = 1L;

    /**
     * Private with accessors, while the two name fields are also public, so direct field access
     * and the getters reach the same values.
     */
    private int CountryID;
    public String StateName;
    public String StateShortName;

    public State() {

    }

    public State(int CountryID, String StateName, String StateShortName) {
        this.CountryID = CountryID;
        this.StateName = StateName;
        this.StateShortName = StateShortName;
    }

    public int getCountryID() {
        return CountryID;
    }

    public void setCountryID(int CountryID) {
        this.CountryID = CountryID;
    }

    public String getStateName() {
        return StateName;
    }

    public void setStateName(String StateName) {
        this.StateName = StateName;
    }

    public String getStateShortName() {
        return StateShortName;
    }

    public void setStateShortName(String StateShortName) {
        this.StateShortName = StateShortName;
    }

    @Override
    public String toString() {
        return "State{" +
                "CountryID=" + CountryID +
                ", StateName='" + StateName + '\'' +
                ", StateShortName='" + StateShortName + '\'' +
                '}';
    }

    @Override
    public List<State> parse(String data) {
        synchronized (PangoApplication.gson) {
            try {
                List<State> response = null;
                // A single JSON object is wrapped in brackets, so Gson is always handed an array
                // and parse returns a list even for one state.
                if (!data.startsWith("[")) {
                    data = "[" + data + "]";
                }

                Type listType = new TypeToken<ArrayList<State>>() {
                }.getType();

                response = PangoApplication.gson.fromJson(data, listType);
                return response;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    @Override
    public String getShortDescription() {
        // Builds, for example, "Ohio (OH)" from StateName "Ohio" and StateShortName "OH"; string
        // concatenation turns a null part into the text null. The long description is identical.
        return StateName + " (" + StateShortName + ")";
    }

    @Override
    public String getLongDescription() {
        return StateName + " (" + StateShortName + ")";
    }
}
