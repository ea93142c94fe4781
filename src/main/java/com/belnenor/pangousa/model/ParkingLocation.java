/*
 * Value object for a parking spot, made of a city, a zone, an optional space number and a section.
 * It can be built from explicit values, a JSON object, a Parcel or another instance. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them. Both descriptions
 * are the city name followed by the space number, or by the zone name when there is no space
 * number.
 */
package com.belnenor.pangousa.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *         <p>
 *         This class represents a parking location
 *         </p>
 *
 */
public class ParkingLocation implements Parcelable, Serializable, Descriptable {


    private static final long serialVersionUID = 1L;
    public int cityId;
    public String cityName = "";
    public int zoneId;
    public String zoneName = "";
    public String space_number;
    public int sectionId;

    public ParkingLocation() {
    }

    public ParkingLocation(int cityId, String cityName, int zoneId,
                           String zoneName, String space_number, int sectionId) {
        super();
        this.cityId = cityId;
        this.cityName = cityName;
        this.zoneId = zoneId;
        this.zoneName = zoneName;
        this.space_number = space_number;
        this.sectionId = sectionId;

    }

    /**
     * Reads five keys and never reads space_number, which stays null. A missing or mistyped key
     * throws JSONException, which is caught. Fields read before the failure keep their values and
     * the rest keep their defaults. For example, without "zoneName", cityId, cityName and zoneId
     * are set, zoneName stays "" and sectionId stays 0.
     */
    public ParkingLocation(JSONObject jsonObject) {
        try {
            this.cityId = jsonObject.getInt("cityId");
            this.cityName = jsonObject.getString("cityName");
            this.zoneId = jsonObject.getInt("zoneId");
            this.zoneName = jsonObject.getString("zoneName");
            this.sectionId = jsonObject.getInt("sectionId");
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads in the same order writeToParcel writes, with the three ints and three strings
     * interleaved identically; changing one side without the other corrupts every field after it.
     */
    public ParkingLocation(android.os.Parcel in) {
        this.cityId = in.readInt();
        this.cityName = in.readString();
        this.zoneId = in.readInt();
        this.zoneName = in.readString();
        this.space_number = in.readString();
        this.sectionId = in.readInt();
    }

    /**
     * Field-by-field copy. The String fields are shared, which is harmless because Strings are
     * immutable, and a null pl throws NullPointerException.
     */
    public ParkingLocation(ParkingLocation pl) {
        this.cityId = pl.cityId;
        this.cityName = pl.cityName;
        this.zoneId = pl.zoneId;
        this.zoneName = pl.zoneName;
        this.space_number = pl.space_number;
        this.sectionId = pl.sectionId;
    }

    @Override
    public String toString() {
        return "ParkingLocation [cityId=" + cityId + ", cityName=" + cityName
                + ", zoneId=" + zoneId + ", zoneName=" + zoneName
                + ", space_number=" + space_number
                + ", sectionId=" + sectionId
                + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Write order is the contract with the Parcel constructor.
     */
    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeInt(this.cityId);
        dest.writeString(this.cityName);
        dest.writeInt(this.zoneId);
        dest.writeString(this.zoneName);
        dest.writeString(this.space_number);
        dest.writeInt(this.sectionId);
    }

    public static final Parcelable.Creator<ParkingLocation> CREATOR = new Parcelable.Creator<ParkingLocation>() {
        public ParkingLocation createFromParcel(Parcel in) {
            return new ParkingLocation(in);
        }

        public ParkingLocation[] newArray(int size) {
            return new ParkingLocation[size];
        }
    };

    /**
     * TextUtils.isEmpty treats both null and "" as empty, and in that case the zone name is used.
     * For example, city "Springfield", zone "Zone A" and an empty space number give "Springfield
     * Zone A", while space number "12" gives "Springfield 12". A null city name is appended as
     * "null".
     */
    @Override
    public String getShortDescription() {
        StringBuilder location = new StringBuilder();
        location.append(this.cityName);
        location.append(" ");

        String construct = TextUtils.isEmpty(this.space_number) ? this.zoneName : this.space_number;

        location.append(construct);

        return location.toString();
    }

    @Override
    public String getLongDescription() {
        return this.getShortDescription();
    }


}
