/*
 * Holds one parking space outline received as JSON: its identifiers, display names, three color
 * strings, a parking type, a hide-on-pay flag and the list of Coordinates that trace the polygon.
 * parse turns either a single JSON object or an array into a list of these objects, using the
 * shared Gson instance in PangoApplication. The Descriptable methods give chooser rows the space
 * name as both short and long text. The instance on which parse is called serves only as an entry
 * point, and its own fields are neither read nor changed.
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

public class SpacePolygon implements Serializable, Parseable<SpacePolygon>, Descriptable {

    /**
     * Fixed at 1 so Java serialization keeps accepting earlier streams of this class after
     * compatible field changes; without it the ID would be computed from the class shape and would
     * change with it.
     */
    private static final long serialVersionUID = 1L;
    /**
     * Polygon vertices in the order received; the getter and the setter hand out and store this
     * same list object, so a change made through either side is seen by the other.
     */
    private ArrayList<Coordinates> Coordinates;
    /**
     * All kept as strings exactly as supplied, including the colors; nothing in this class parses
     * or validates them.
     */
    private String SpaceId, NameSpace, SpaceCode, ZoneId, CityId, NameCity, BorderColor, FilledColor, SelectedColor;
    private int ParkingType;
    private boolean HideOnPay;

    public SpacePolygon() {
    }

    /**
     * Stores every argument as given, with no null checks or copies; the Coordinates list comes
     * last here even though it is the first field.
     */
    public SpacePolygon(String SpaceId, String NameSpace, String SpaceCode, String ZoneId, String CityId, String NameCity, String BorderColor, String FilledColor, String SelectedColor, int ParkingType, boolean HideOnPay, ArrayList<Coordinates> Coordinates) {
        this.SpaceId = SpaceId;
        this.NameSpace = NameSpace;
        this.SpaceCode = SpaceCode;
        this.ZoneId = ZoneId;
        this.CityId = CityId;
        this.NameCity = NameCity;
        this.BorderColor = BorderColor;
        this.FilledColor = FilledColor;
        this.SelectedColor = SelectedColor;
        this.ParkingType = ParkingType;
        this.HideOnPay = HideOnPay;
        this.Coordinates = Coordinates;
    }

    /**
     * @return The spaceId
     */
    public String getSpaceId() {
        return SpaceId;
    }

    /**
     * @param SpaceId The spaceId
     */
    public void setSpaceId(String SpaceId) {
        this.SpaceId = SpaceId;
    }

    /**
     * @return The nameSpace
     */
    public String getNameSpace() {
        return NameSpace;
    }

    /**
     * @param NameSpace The nameSpace
     */
    public void setNameSpace(String NameSpace) {
        this.NameSpace = NameSpace;
    }

    /**
     * @return The spaceCode
     */
    public String getSpaceCode() {
        return SpaceCode;
    }

    /**
     * @param SpaceCode The spaceCode
     */
    public void setSpaceCode(String SpaceCode) {
        this.SpaceCode = SpaceCode;
    }


    /**
     * @return The zoneId
     */
    public String getZoneId() {
        return ZoneId;
    }

    /**
     * @param ZoneId The zoneId
     */
    public void setZoneId(String ZoneId) {
        this.ZoneId = ZoneId;
    }

    /**
     * @return The cityId
     */
    public String getCityId() {
        return CityId;
    }

    /**
     * @param CityId The CityId
     */
    public void setCityId(String CityId) {
        this.CityId = CityId;
    }

    /**
     * @return The nameCity
     */
    public String getNameCity() {
        return NameCity;
    }

    /**
     * @param NameCity The NameCity
     */
    public void setNameCity(String NameCity) {
        this.NameCity = NameCity;
    }

    /**
     * @return The BorderColor
     */
    public String getBorderColor() {
        return BorderColor;
    }

    /**
     * @param BorderColor The borderColor
     */
    public void setBorderColor(String BorderColor) {
        this.BorderColor = BorderColor;
    }

    /**
     * @return The FilledColor
     */
    public String getFilledColor() {
        return FilledColor;
    }

    /**
     * @param FilledColor The filledColor
     */
    public void setFilledColor(String FilledColor) {
        this.FilledColor = FilledColor;
    }

    /**
     * @return The SelectedColor
     */
    public String getSelectedColor() {
        return SelectedColor;
    }

    /**
     * @param SelectedColor The SelectedColor
     */
    public void setSelectedColor(String SelectedColor) {
        this.SelectedColor = SelectedColor;
    }

    /**
     * @return The parkingType
     */
    public int getParkingType() {
        return ParkingType;
    }

    /**
     * @param ParkingType The parkingType
     */
    public void setParkingType(int ParkingType) {
        this.ParkingType = ParkingType;
    }

    /**
     * @return The hideOnPay
     */
    public boolean isHideOnPay() {
        return HideOnPay;
    }

    /**
     * @param HideOnPay The hideOnPay
     */
    public void setHideOnPay(boolean HideOnPay) {
        this.HideOnPay = HideOnPay;
    }

    /**
     * @return The coordinates
     */
    public ArrayList<Coordinates> getCoordinates() {
        return Coordinates;
    }

    public void setCoordinates(ArrayList<Coordinates> Coordinates) {
        this.Coordinates = Coordinates;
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
                ", ParkingType='" + ParkingType + '\'' +
                ", HideOnPay=" + HideOnPay + "'" +
                ", Coordinates=" + Coordinates +
                '}';
    }

    @Override
    public List<SpacePolygon> parse(String data) {
        // Locks on the shared Gson object, so parse calls in every class here that takes the same
        // lock run one at a time.
        synchronized (PangoApplication.gson) {
            try {
                List<SpacePolygon> response = null;
                // Wraps a lone object so that one list TypeToken handles both shapes:
                // {"SpaceId":"A"} becomes [{"SpaceId":"A"}] and yields a one-element list, while
                // an empty string becomes [] and yields an empty list.
                if (!data.startsWith("[")) {
                    data = "[" + data + "]";
                }

                // The anonymous TypeToken subclass keeps the generic argument
                // ArrayList<SpacePolygon> at runtime, which a plain class literal would lose to
                // erasure.
                Type listType = new TypeToken<ArrayList<SpacePolygon>>() {
                }.getType();

                response = PangoApplication.gson.fromJson(data, listType);
                return response;
            } catch (Exception ex) {
                // Any failure, including a NullPointerException from a null data argument or
                // malformed JSON, is printed and then ends in the null below, so callers must
                // check for null as well as for an empty list.
                ex.printStackTrace();
            }
            return null;
        }
    }

    @Override
    public String getShortDescription() {
        // Both descriptions return the same name, so a chooser shows identical short and long
        // text, and a missing name gives null.
        return NameSpace;
    }

    @Override
    public String getLongDescription() {
        return NameSpace;
    }
}
