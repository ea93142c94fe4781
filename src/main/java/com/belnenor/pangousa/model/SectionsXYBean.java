/*
 * Holds one section as read from JSON: ids, names, a section code, three color strings and a list
 * of Coordinates points. parse turns a JSON object or array into a list of these beans through the
 * Gson instance shared in PangoApplication. Both Descriptable methods return the section name.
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
 * XYBean Section info.
 */

public class SectionsXYBean implements Serializable, Parseable<SectionsXYBean>, Descriptable {

    /**
     * Kept at 1 so already serialized sections stay readable; changing it makes them fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String SectionId;
    private String NameSection;
    private String SectionCode;
    private String ZoneId;
    private String CityId;
    private String NameCity;
    private String BorderColor;
    private String FilledColor;
    private String SelectedColor;
    /**
     * The constructor, getter and setter pass this same list object along without copying, so
     * edits made through any reference change the bean.
     */
    private ArrayList<Coordinates> Coordinates;

    public SectionsXYBean() {
    }

    /**
     * Each argument goes straight into its field, with the FillColor parameter filling
     * FilledColor; the no-argument constructor above leaves every field null.
     */
    public SectionsXYBean(String sectionId, String nameSection, String sectionCode, String zoneId, String cityId, String nameCity,
                          String BorderColor, String FillColor,
                          String SelectedColor, ArrayList<Coordinates> coordinates) {
        SectionId = sectionId;
        NameSection = nameSection;
        SectionCode = sectionCode;
        ZoneId = zoneId;
        CityId = cityId;
        NameCity = nameCity;

        this.BorderColor = BorderColor;
        this.FilledColor = FillColor;
        this.SelectedColor = SelectedColor;

        Coordinates = coordinates;
    }

    public String getSectionId() {
        return SectionId;
    }

    public void setSectionId(String sectionId) {
        SectionId = sectionId;
    }

    public String getNameSection() {
        return NameSection;
    }

    public void setNameSection(String nameSection) {
        NameSection = nameSection;
    }

    public String getSectionCode() {
        return SectionCode;
    }

    public void setSectionCode(String sectionCode) {
        SectionCode = sectionCode;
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
        return "SectionsXYBean{" +
                "SectionId='" + SectionId + '\'' +
                ", NameSection='" + NameSection + '\'' +
                ", SectionCode='" + SectionCode + '\'' +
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
    public List<SectionsXYBean> parse(String data) {
        // The Section, Space and Zone parse methods all lock the same shared Gson object, so only
        // one of them runs a parse at a time.
        synchronized (PangoApplication.gson) {
            try {
                // Gson is asked for a list, so a lone object is wrapped: {"SectionId":"7"} becomes
                // [{"SectionId":"7"}] and yields a one-element list, and an empty string becomes
                // [] and yields an empty list.
                if (!data.startsWith("["))
                    data = new StringBuilder("[").append(data).append("]").toString();
                // The anonymous TypeToken subclass keeps the element type at runtime, so Gson
                // builds SectionsXYBean objects.
                final Type parseType = new TypeToken<ArrayList<SectionsXYBean>>() {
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
        return NameSection;
    }

    @Override
    public String getLongDescription() {
        return NameSection;
    }
}
