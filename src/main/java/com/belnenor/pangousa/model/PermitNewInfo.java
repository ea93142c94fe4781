/*
 * Bundles city locations, permit definitions and permit zones, alongside an Id, a Version string
 * and raw json text. The three-argument constructor fills only Id, Version and json, leaving the
 * three lists null. parse accepts either one object or an array and returns a list of instances
 * built by the shared Gson instance, and toString prints only the three lists.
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

public class PermitNewInfo implements Serializable , Parseable<PermitNewInfo> , Descriptable {
    private static final long serialVersionUID = 1L;

    private List<PermitDefLocation> cities;
    private List<PermitDef> permitDef;
    private List<PermitDefZone> permitZone;
    /**
     * Defaults to 0 when neither the constructor, setId nor a matching JSON key sets it.
     */
    public int Id =0;
    public String Version;
    public String json;

    public PermitNewInfo() {
    }

    public PermitNewInfo(int Id, String Version , String json) {
        this.Id=Id;
        this.Version=Version;
        this.json=json;
    }

    public List<PermitDefLocation> getCities() {
        return cities;
    }

    public void setCities(List<PermitDefLocation> cities) {
        this.cities = cities;
    }

    public List<PermitDef> getPermitDef() {
        return permitDef;
    }

    public void setPermitDef(List<PermitDef> permitDef) {
        this.permitDef = permitDef;
    }

    public List<PermitDefZone> getPermitZone() {
        return permitZone;
    }

    public void setPermitZone(List<PermitDefZone> permitZone) {
        this.permitZone = permitZone;
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getVersion() {
        return Version;
    }

    public void setVersion(String version) {
        Version = version;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    @Override
    public String toString() {
        return "PermitNewInfo{" +
                "cities=" + cities +
                ", permitDef=" + permitDef +
                ", permitZone=" + permitZone +
                '}';
    }

    @Override
    public List<PermitNewInfo> parse(String json) {
        synchronized (PangoApplication.gson) {
            try {
                // Only the first character is checked, with no trimming: '{...}' becomes '[{...}]'
                // and yields a one-element list, so an array must begin with '[' exactly. A null
                // json throws at startsWith, and the catch turns that into a null result.
                String jsonToParse = json;
                // wrap a single object so it parses as a list
                if (!jsonToParse.startsWith("["))
                    jsonToParse = "[" + json + "]";
                Type collectionType = new TypeToken<ArrayList<PermitNewInfo>>() {
                }.getType();
                return PangoApplication.gson.fromJson(jsonToParse, collectionType);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Both descriptions are empty strings whatever the content.
     */
    @Override
    public String getShortDescription() {
        return "" ;
    }

    @Override
    public String getLongDescription() {
        return "" ;
    }
}
