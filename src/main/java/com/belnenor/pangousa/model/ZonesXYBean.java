/*
 * Holds one zone as read from JSON: ids, name, a zone code, a list of Coordinates points, city
 * data, three color strings and a map PolygonOptions object. A distance value can be attached
 * afterwards. parse accepts a JSON object or array and returns a list of beans built through the
 * Gson instance shared in PangoApplication. The zone name serves as both short and long
 * description.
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

/**
 * XYBean Zone info.
 */

public class ZonesXYBean implements Serializable, Parseable<ZonesXYBean>, Descriptable {

    /**
     * Kept at 1 so already serialized zones stay readable; changing it breaks their
     * deserialization.
     */
    private static final long serialVersionUID = 1L;

    private String ZoneId;
    private String NameZone;
    private String ZoneCode;
    private ArrayList<Coordinates> Coordinates;
    /**
     * Google Maps polygon options object, filled only through the constructor or setZone; toString
     * includes it through its own toString.
     */
    private com.google.android.gms.maps.model.PolygonOptions Zone;
    private String CityId;
    private String NameCity;
    private String BorderColor;
    private String FilledColor;
    private String SelectedColor;

    /**
     * Neither constructor sets this, so it stays 0.0 until setDistance is called, and toString
     * leaves it out.
     */
    private double distance;

    public ZonesXYBean() {
    }

    /**
     * Parameter order differs from field order: coordinates come fourth and the PolygonOptions
     * zone seventh, after city id and name, so callers must pass them in that order.
     */
    public ZonesXYBean(String zoneId, String nameZone, String zoneCode, ArrayList<Coordinates> coordinates,
                       String cityId, String nameCity, com.google.android.gms.maps.model.PolygonOptions zone,
                       String borderColor, String filledColor, String selectedColor) {
        ZoneId = zoneId;
        NameZone = nameZone;
        ZoneCode = zoneCode;
        Coordinates = coordinates;
        Zone = zone;
        CityId = cityId;
        NameCity = nameCity;
        BorderColor = borderColor;
        FilledColor = filledColor;
        SelectedColor = selectedColor;
    }

    public String getZoneId() {
        return ZoneId;
    }

    public void setZoneId(String zoneId) {
        ZoneId = zoneId;
    }

    public ArrayList<Coordinates> getCoordinates() {
        return Coordinates;
    }

    public void setCoordinates(ArrayList<Coordinates> coordinates) {
        Coordinates = coordinates;
    }

    public String getNameZone() {
        return NameZone;
    }

    public void setNameZone(String nameZone) {
        NameZone = nameZone;
    }

    public String getZoneCode() {
        return ZoneCode;
    }

    public void setZoneCode(String zoneCode) {
        ZoneCode = zoneCode;
    }

    public com.google.android.gms.maps.model.PolygonOptions getZone() {
        return Zone;
    }

    public void setZone(com.google.android.gms.maps.model.PolygonOptions zone) {
        Zone = zone;
    }

    public String getCityId() {
        return CityId;
    }

    public void setCityId(String cityId) {
        CityId = cityId;
    }

    public String getNameCity() {
        return NameCity;
    }

    public void setNameCity(String nameCity) {
        NameCity = nameCity;
    }

    public String getBorderColor() {
        return BorderColor;
    }

    public void setBorderColor(String borderColor) {
        BorderColor = borderColor;
    }

    public String getFilledColor() {
        return FilledColor;
    }

    public void setFilledColor(String filledColor) {
        FilledColor = filledColor;
    }

    public String getSelectedColor() {
        return SelectedColor;
    }

    public void setSelectedColor(String selectedColor) {
        SelectedColor = selectedColor;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    @Override
    public String toString() {
        return "ZonesXYBean{" +
                "ZoneId='" + ZoneId + '\'' +
                ", NameZone='" + NameZone + '\'' +
                ", ZoneCode='" + ZoneCode + '\'' +
                ", Coordinates=" + Coordinates +
                ", Zone=" + Zone +
                ", CityId='" + CityId + '\'' +
                ", NameCity='" + NameCity + '\'' +
                ", BorderColor='" + BorderColor + '\'' +
                ", FilledColor='" + FilledColor + '\'' +
                ", SelectedColor='" + SelectedColor + '\'' +
                '}';
    }

    @Override
    public List<ZonesXYBean> parse(String data) {
        // All three bean parse methods lock this one Gson object, so one parse runs at a time.
        synchronized (PangoApplication.gson) {
            try {
                // Gson expects a list, so {"ZoneId":"2"} becomes [{"ZoneId":"2"}] and yields one
                // bean, while an empty string becomes [] and yields an empty list.
                if (!data.startsWith("["))
                    data = new StringBuilder("[").append(data).append("]").toString();
                final Type parseType = new TypeToken<ArrayList<ZonesXYBean>>() {
                }.getType();
                return PangoApplication.gson.fromJson(data, parseType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public String getShortDescription() {
        return NameZone;
    }

    @Override
    public String getLongDescription() {
        return NameZone;
    }
}
