/*
 * Models a parking zone: location, boundary polygon, limits, rates, permit, ticket and car
 * details, and the cities and vehicle types it covers. parse accepts one JSON object or an array,
 * logs the raw text, converts it through the shared Gson instance and sorts each zone's rates into
 * their natural order. The int constants are parking-type codes. The instance checks convert the
 * string parkingType to a code with StringUtils.getIntParkingType, while the static checks take a
 * code directly.
 */
package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.StringUtils;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Zone implements Serializable, Parseable<Zone>, Descriptable {
	private static final long serialVersionUID = 1L;

	/**
	 * Parking-type codes compared with the output of StringUtils.getIntParkingType, or passed
	 * straight to the static checks.
	 */
	public static final int ON_STREET = 0;
	public static final int OFF_STREET = 1;
	public static final int VALET = 2;
	public static final int PERMIT = 3;
	public static final int PRETIME = 4;
	public static final int SPACE_PRETIME = 5;
	public static final int SPACE_ON_STREET = 6;
	public static final int XAC_PARKING = 7;

    public static final int PRETIME_NO_STOP = 9;

	public static final int XAC_PARKING_INFO = 11;
    public static final int RESERVATION = 12;

    public static final int PURCHASE_PERMIT = 13;

	public String alert_message;
	public ArrayList<Barrier> barriers;
	public int canPark;
	public int code;
	public int isDefault;
	/**
	 * Stored as an int flag. isNewParking() treats only 1 as true, so 0, 2 or -1 all read as
	 * false.
	 */
	public int isNewParking;
	public double latitude;
	public double longtitude;
	public String message;
	public String name;
	public int parkingLimit;
	public int parkingLimitMin;
	public int parkingLimitStep;
	/**
	 * Field initializers give parkingType and polygon non-null defaults for a Zone built without
	 * them, since this class has only the implicit no-argument constructor.
	 */
	public String parkingType = "";
	public ArrayList<Coordinates> polygon = new ArrayList<Coordinates>();
	public double price_per_hour;
	public ArrayList<Rate> rates;
	public PermitZone permit;
	public String zoneSpaceCode;

	public String init_message;
	public int PaymentMethod;
    public boolean multipleCity;
	public boolean allowUnivCard;

	public List<CitiesBasicInfo> cities;
	public int sectionId;
	public int TicketId;
	public long TicketDateTime;
	public int carId;
	public String car_no;


    public int leftStartChargeTime;
	public ArrayList<TypesVehicle> vehicleTypes;

	@Override
	public List<Zone> parse(String jsonString) {
	    // Logs before taking the lock. A null jsonString is logged as "Zone: null" and then fails
	    // inside the try.
	    BelnenorLogCat.v("Pango",  "Zone: "  + jsonString);
		// Serializes this parse with every other parser that locks the shared Gson instance.
		synchronized (PangoApplication.gson) {
			try {
				// A single object such as {"name":"A"} becomes [{"name":"A"}], so callers get a
				// one-element list.
				if (!jsonString.startsWith("[")) {
					jsonString = "[" + jsonString + "]";
				}
				Type listType = new TypeToken<ArrayList<Zone>>() {
				}.getType();
				List<Zone> result = PangoApplication.gson.fromJson(jsonString,
						listType);
				// Sorts each zone's rates in place by Rate's own ordering and skips null or empty
				// lists. If Gson returns null for the input, this loop throws and the catch
				// returns null.
				for (Zone zone : result) {
					if(zone.rates != null && !zone.rates.isEmpty()){
						Collections.sort(zone.rates);
					}

				}

				return result;
			} catch (Exception e) {
				// Every failure prints the stack trace and returns null rather than an empty list.
				e.printStackTrace();
				return null;
			}
		}
	}

    public int cityId;
    public GenericResponse resultStatus;

    public boolean isPretime() {
        // Checks only PRETIME, so a zone whose type maps to SPACE_PRETIME reads false here, while
        // the static isPretime(int) accepts both codes.
        return StringUtils.getIntParkingType(parkingType) == PRETIME;
    }

    public boolean isNewParking() {
        return isNewParking == 1;
    }

    public boolean isPermit() {
        return StringUtils.getIntParkingType(parkingType) == PERMIT;
    }

	/**
	 * The static forms work on an already converted code, for callers holding the int rather than
	 * a Zone.
	 */
	public static boolean isPermit(int parkingType) {
		return parkingType == PERMIT;
	}

	public static boolean isPretime(int parkingType) {
		return parkingType == PRETIME || parkingType == SPACE_PRETIME;
	}

	@Override
	public String getShortDescription() {
		return name;
	}

	@Override
	public String getLongDescription() {
		return name;
	}

	@Override
	public String toString() {
		return "Zone{" +
				"alert_message='" + alert_message + '\'' +
				", barriers=" + barriers +
				", canPark=" + canPark +
				", code=" + code +
				", isDefault=" + isDefault +
				", isNewParking=" + isNewParking +
				", latitude=" + latitude +
				", longtitude=" + longtitude +
				", message='" + message + '\'' +
				", name='" + name + '\'' +
				", parkingLimit=" + parkingLimit +
				", parkingLimitMin=" + parkingLimitMin +
				", parkingLimitStep=" + parkingLimitStep +
				", parkingType='" + parkingType + '\'' +
				", polygon=" + polygon +
				", price_per_hour=" + price_per_hour +
				", rates=" + rates +
				", permit=" + permit +
				", zoneSpaceCode='" + zoneSpaceCode + '\'' +
				", cityId=" + cityId +
				", resultStatus=" + resultStatus +
				", init_message='" + init_message + '\'' +
				", PaymentMethod=" + PaymentMethod +
				", multipleCity=" + multipleCity +
				", allowUnivCard=" + allowUnivCard +
				", cities=" + cities +
				", TicketId=" + TicketId +
				", TicketDateTime=" + TicketDateTime +
				", carId=" + carId +
				", car_no=" + car_no +
				", leftStartChargeTime=" + leftStartChargeTime +
				'}';
	}
}
