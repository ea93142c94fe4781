/*
 * Holds one zone lookup record (city id, position, quadrant, radius and a list of zone id strings)
 * and decodes a JSON array of such records into a list through the app-wide Gson instance. Both
 * Descriptable methods return empty strings, so a ZoneInfo shown through that interface has no
 * text.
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

public class ZoneInfo implements Serializable, Parseable<ZoneInfo>, Descriptable {

    private int CityId;
    private double Lat;
    private double Lng;
    private int QuadrantId;
    private int Radius;
    private List<String> ZoneIds;

    /**
     * Construct a ZoneInfo
     */
    public ZoneInfo(){

    }

    /**
     * Construct a ZoneInfo
     */
    public ZoneInfo(int cityId, double lat, double lng, int quadrantId, int radius,
                    List<String> ZoneIds){
        this.CityId = cityId;
        this.Lat = lat;
        this.Lng = lng;
        this.QuadrantId = quadrantId;
        this.Radius = radius;
        this.ZoneIds = ZoneIds;
    }

    /**
     * Decodes a JSON array into ZoneInfo objects and ignores this instance's own fields, so it can
     * be called on an empty ZoneInfo. Unlike the other parsers here, it does not wrap a lone
     * object in brackets, so input must already be an array. Any parse failure is printed and
     * turns into a null result, never an empty list. The shared Gson is locked so callers on
     * different threads take turns with it.
     */
    @Override
    public List<ZoneInfo> parse(String uglyJson) {
        List<ZoneInfo> zoneInfos = null;
        synchronized (PangoApplication.gson) {
            try {
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // ZoneInfo objects instead of untyped maps.
                Type CollectionType = new TypeToken<ArrayList<ZoneInfo>>() {
                }.getType();
                zoneInfos = PangoApplication.gson.fromJson(uglyJson, CollectionType);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return zoneInfos;
        }
    }

    public int getCityId() {
        return CityId;
    }

    public void setCityId(int cityId) {
        CityId = cityId;
    }

    public double getLat() {
        return Lat;
    }

    public void setLat(double lat) {
        Lat = lat;
    }

    public double getLng() {
        return Lng;
    }

    public void setLng(double lng) {
        Lng = lng;
    }

    public int getQuadrantId() {
        return QuadrantId;
    }

    public void setQuadrantId(int quadrantId) {
        QuadrantId = quadrantId;
    }

    public int getRadius() {
        return Radius;
    }

    public void setRadius(int radius) {
        Radius = radius;
    }

    public List<String> getZoneIds() {
        return ZoneIds;
    }

    public void setZoneIds(List<String> ZoneIds) {
        this.ZoneIds = ZoneIds;
    }

    @Override
    public String toString() {
        return "ZoneInfo{" +
                "CityId=" + CityId +
                ", Lat=" + Lat +
                ", Lng=" + Lng +
                ", QuadrantId=" + QuadrantId +
                ", Radius=" + Radius +
                ", ZoneIds=" + ZoneIds +
                '}';
    }

    /**
     * Both descriptions are empty strings whatever the field values are.
     */
    @Override
    public String getShortDescription() {
        return "";
    }

    @Override
    public String getLongDescription() {
        return "";
    }
}
