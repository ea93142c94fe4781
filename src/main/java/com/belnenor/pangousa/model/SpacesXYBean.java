/*
 * Holds one space as read from JSON: ids, names, a space code, zone and city ids, three color
 * strings and a list of Coordinates points. parse accepts either a single JSON object or an array
 * and returns a list of beans built by the Gson instance shared in PangoApplication. The
 * Descriptable methods both report the space name.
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
 * XYBean Space info.
 */

public class SpacesXYBean implements Serializable, Parseable<SpacesXYBean>, Descriptable {

    /**
     * Kept at 1 so already serialized spaces remain readable; altering it makes them fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String SpaceId;
    private String NameSpace;
    private String SpaceCode;
    private String ZoneId;
    private String CityId;
    private String NameCity;
    private String BorderColor;
    private String FilledColor;
    private String SelectedColor;
    /**
     * The bean stores and hands out this list object itself, with no copy in the constructor,
     * getter or setter.
     */
    private ArrayList<Coordinates> Coordinates;

    public SpacesXYBean() {
    }

    /**
     * Arguments map to fields in order; FillColor fills FilledColor and slectedColor fills
     * SelectedColor.
     */
    public SpacesXYBean(String spaceId, String nameSpace, String spaceCode, String zoneId, String cityId, String nameCity,
                        String BorderColor, String FillColor,
                        String slectedColor, ArrayList<Coordinates> coordinates) {
        SpaceId = spaceId;
        NameSpace = nameSpace;
        SpaceCode = spaceCode;
        ZoneId = zoneId;
        CityId = cityId;
        NameCity = nameCity;

        this.BorderColor = BorderColor;
        this.FilledColor = FillColor;
        this.SelectedColor = slectedColor;

        Coordinates = coordinates;
    }

    public String getSpaceId() {
        return SpaceId;
    }

    public void setSpaceId(String spaceId) {
        SpaceId = spaceId;
    }

    public String getNameSpace() {
        return NameSpace;
    }

    public void setNameSpace(String nameSpace) {
        NameSpace = nameSpace;
    }

    public String getSpaceCode() {
        return SpaceCode;
    }

    public void setSpaceCode(String spaceCode) {
        SpaceCode = spaceCode;
    }

    public String getZoneId() {
        return ZoneId;
    }

    public void setZoneId(String zoneId) {
        ZoneId = zoneId;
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

    public ArrayList<Coordinates> getCoordinates() {
        return Coordinates;
    }

    public void setCoordinates(ArrayList<Coordinates> coordinates) {
        Coordinates = coordinates;
    }

    @Override
    public String toString() {
        return "SpacesXYBean{" +
                "SpaceId='" + SpaceId + '\'' +
                ", NameSpace='" + NameSpace + '\'' +
                ", SpaceCode='" + SpaceCode + '\'' +
                ", ZoneId='" + ZoneId + '\'' +
                ", CityId='" + CityId + '\'' +
                ", NameCity='" + NameCity + '\'' +
                ", BorderColor='" + BorderColor + '\'' +
                ", FilledColor='" + FilledColor + '\'' +
                ", SelectedColor='" + SelectedColor + '\'' +
                ", Coordinates=" + Coordinates +
                '}';
    }

    @Override
    public List<SpacesXYBean> parse(String data) {
        // Locking the shared Gson object makes this parse wait while any other bean's parse holds
        // it, and the lock is released on every exit.
        synchronized (PangoApplication.gson) {
            try {
                // A string not starting with a bracket is wrapped: {"SpaceId":"3"} becomes
                // [{"SpaceId":"3"}], giving a list of one. Text with whitespace before its bracket
                // is wrapped too, producing a nested array that fails and ends in the catch.
                if (!data.startsWith("["))
                    data = new StringBuilder("[").append(data).append("]").toString();
                final Type parseType = new TypeToken<ArrayList<SpacesXYBean>>() {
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
        return NameSpace;
    }

    @Override
    public String getLongDescription() {
        return NameSpace;
    }
}
