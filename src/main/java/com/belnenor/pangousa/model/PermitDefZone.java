/*
 * Represents one zone that a permit can cover, tying a zone's id, code and name to a city and to a
 * permit-zone id. parse reads a JSON array into a list of these through the shared, locked Gson
 * instance, and both Descriptable methods show the zone code.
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

public class PermitDefZone implements Serializable , Parseable<PermitDefZone>, Descriptable{
    private static final long serialVersionUID = 1L;

    public PermitDefZone() {}

    /**
     * Three of the five arguments are ints, so passing cityId, permitZoneId and zoneId in the
     * wrong order still compiles; only the order shown sets each field correctly.
     */
    public PermitDefZone(int cityId, int permitZoneId, String zoneCode, int zoneId, String zoneName) {
        this.cityId = cityId;
        this.permitZoneId = permitZoneId;
        this.zoneCode = zoneCode;
        this.zoneId = zoneId;
        this.zoneName = zoneName;
    }

    private int cityId;
    private int permitZoneId;
    private String zoneCode;
    private int zoneId;
    private String zoneName;


    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public int getPermitZoneId() {
        return permitZoneId;
    }

    public void setPermitZoneId(int permitZoneId) {
        this.permitZoneId = permitZoneId;
    }

    public String getZoneCode() {
        return zoneCode;
    }

    public void setZoneCode(String zoneCode) {
        this.zoneCode = zoneCode;
    }

    public int getZoneId() {
        return zoneId;
    }

    public void setZoneId(int zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    @Override
    public String toString() {
        return "PermitDefZone{" +
                "cityId=" + cityId +
                ", permitZoneId=" + permitZoneId +
                ", zoneCode='" + zoneCode + '\'' +
                ", zoneId=" + zoneId +
                ", zoneName='" + zoneName + '\'' +
                '}';
    }

    /**
     * Expects a JSON array; a single object or malformed input makes Gson throw, and the catch
     * prints the trace and returns null, so callers must handle a null list.
     */
    @Override
    public List<PermitDefZone> parse(String json) {
        synchronized (PangoApplication.gson) {
            try {
                Type collectionType = new TypeToken<ArrayList<PermitDefZone>>() {
                }.getType();
                return PangoApplication.gson.fromJson(json, collectionType);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Returns zoneCode rather than zoneName, so a zone built without a code shows as null in both
     * descriptions.
     */
    @Override
    public String getShortDescription() {
        return zoneCode;
    }

    @Override
    public String getLongDescription() {
        return zoneCode;
    }
}
