/*
 * Pairs a parameter name with its value and parses a JSON array of such pairs through the shared
 * Gson instance. It offers the name as both of its descriptions.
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

public class PParamDef implements Serializable, Parseable<PParamDef>, Descriptable {
    private static final long serialVersionUID = 1L;

    private String param;
    private String value;

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Expects a JSON array. A single object makes Gson throw; the error is printed and the method
     * returns null, as it does for any malformed input. An empty or null string gives null without
     * an error.
     */
    @Override
    public List<PParamDef> parse(String string) {
        synchronized (PangoApplication.gson) {
            try {
                Type type = new TypeToken<ArrayList<PParamDef>>() {
                }.getType();
                List<PParamDef> results = PangoApplication.gson.fromJson(string, type);
                return results;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
    
    // Descriptable implementation
    @Override
    public String getShortDescription() {
        // Both descriptions return the parameter name, so value never appears in them.
        return param;
    }

    @Override
    public String getLongDescription() {
        return param;
    }
}
