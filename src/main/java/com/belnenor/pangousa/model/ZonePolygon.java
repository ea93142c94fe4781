/*
 * Holds one parking zone as decoded from JSON: ids, names, code, a coordinate list, colour strings
 * as text, a parking type number and a hide-on-pay flag. It can also carry a Google Maps
 * PolygonOptions and a distance value, which are filled through the constructor or setters. parse
 * turns a JSON object or array into a list of zones through the shared Gson. The zone name serves
 * as both the short and the long description.
 */
package com.belnenor.pangousa.model;

import com.google.android.gms.maps.model.PolygonOptions;
import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ZonePolygon implements Serializable, Parseable<ZonePolygon>, Descriptable {

    /**
     * A fixed serial version keeps objects serialized by earlier builds readable after fields are
     * added or removed.
     */
    private static final long serialVersionUID = 1L;
    private String ZoneId;
    private String NameZone;
    private String ZoneCode;
    private ArrayList<Coordinates> Coordinates;
    /**
     * Drawing options for the zone shape on a map; the constructor and setter store whatever
     * reference they are given.
     */
    private PolygonOptions Zone;
    private String CityId;
    private String NameCity;
    private String BorderColor;
    private String FilledColor;
    private String SelectedColor;
    private int ParkingType;
    private boolean HideOnPay;
    /**
     * Not set by the full constructor and not printed by toString; it stays 0.0 until setDistance
     * assigns it or the decoded JSON supplies it.
     */
    private double distance;

    /**
     * Constructs a ZonePolygon
     */
    public ZonePolygon(){

    }

    /**
     * Constructs a ZonePolygon
     * @param zoneId
     *              Id for the zone
     * @param nameZone
     *              String for zone name
     * @param zoneCode
     *              String that contains ZoneCode
     * @param Coordinates
     *              List that contains the set of coordinates
     * @param cityId
     *              String for city Id
     * @param nameCity
     *              String for City name
     * @param Zone
     *              PolygonOptions that draw the zone
     */
    public ZonePolygon(String zoneId, String nameZone, String zoneCode,
                       ArrayList<com.belnenor.pangousa.model.Coordinates> Coordinates,
                       String cityId, String nameCity, PolygonOptions Zone, String borderColor, String filledColor, String selectedColor, int parkingType, boolean hideOnPay) {
        ZoneId = zoneId;
        NameZone = nameZone;
        ZoneCode = zoneCode;
        this.Coordinates = Coordinates;
        this.Zone = Zone;
        CityId = cityId;
        NameCity = nameCity;
        BorderColor = borderColor;
        FilledColor = filledColor;
        SelectedColor = selectedColor;
        ParkingType = parkingType;
        HideOnPay = hideOnPay;
    }

    public String getZoneId() {
        return ZoneId;
    }
    public void setZoneId(String zoneId) {
        ZoneId = zoneId;
    }
    public ArrayList<com.belnenor.pangousa.model.Coordinates> getCoordinates() {
        return Coordinates;
    }
    public void setCoordinates(ArrayList<com.belnenor.pangousa.model.Coordinates> coordinates){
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
    public PolygonOptions getZone() {
        return Zone;
    }
    public void setZone(PolygonOptions zone) {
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

    public int getParkingType() {
        return ParkingType;
    }

    public void setParkingType(int parkingType) {
        ParkingType = parkingType;
    }

    public double getDistance() {
        return this.distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }

    public boolean isHideOnPay() {
        return HideOnPay;
    }

    public void setHideOnPay(boolean hideOnPay) {
        HideOnPay = hideOnPay;
    }

    /**
     * The text is labelled ZonesXYBean, not ZonePolygon, and it leaves out distance. ParkingType
     * and HideOnPay are printed inside quotes.
     */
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
                ", ParkingType='" + ParkingType + '\'' +
                ", HideOnPay='" + HideOnPay + '\'' +
                '}';
    }

    /**
     * Accepts either a JSON array or a single object and returns a list in both cases, or null
     * when parsing fails. A null input throws inside the try and also yields null.
     */
    @Override
    public List<ZonePolygon> parse(String uglyJson) {
        List<ZonePolygon> zonesXYBeans = null;
        synchronized (PangoApplication.gson) {
            try {
                // The check looks only at the first character. For example {"ZoneId":"5"} becomes
                // [{"ZoneId":"5"}] and gives a one-element list. Text that starts with a space
                // before its bracket gets wrapped again and does not decode as a list of zones.
                uglyJson = uglyJson.startsWith("[") ? uglyJson : "[" + uglyJson + "]";
                Type CollectionType = new TypeToken<ArrayList<ZonePolygon>>(){}.getType();
                zonesXYBeans = PangoApplication.gson.fromJson(uglyJson, CollectionType);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return zonesXYBeans;
        }
    }

    /**
     * Both descriptions return the zone name, which is null when the JSON had no NameZone.
     */
    @Override
    public String getShortDescription() {
        return NameZone;
    }

    @Override
    public String getLongDescription() {
        return NameZone;
    }
}
