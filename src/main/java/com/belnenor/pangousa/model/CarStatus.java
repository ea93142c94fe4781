/*
 * Vehicle and parking-session status for one car. It is built from JSON by parse and passed
 * between Android components as a Parcelable, using a fixed field order shared by the parcel
 * constructor and writeToParcel. Session times are held in seconds and returned in milliseconds.
 * Equality, hashCode and ordering all depend only on car_no.
 */
package com.belnenor.pangousa.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CarStatus implements Parcelable, Serializable, Parseable<CarStatus>, Comparable<CarStatus>, Descriptable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Android recreates instances through this creator, which hands the parcel to the
	 * CarStatus(Parcel) constructor.
	 */
	public static final Parcelable.Creator<CarStatus> CREATOR = new Parcelable.Creator<CarStatus>() {
			
	    public CarStatus createFromParcel(Parcel in) {
	        return new CarStatus(in); 
	    }
	
	    public CarStatus[] newArray(int size) {
	        return new CarStatus[size];
	    }
	};

	/**
	 * charge_validated, sessionsId, showSmallSession, extMeter, meterId and permit are not written
	 * to the parcel, so they hold their defaults after a parcel round trip.
	 */
	public float actual_charge, balance, charge_validated;
	public int car_id, enable7MinLocalAlert, hasReminderService, parkingType, sessionsId, allow_extend, allow_stop, 
			   countryId, vehicleType, vehicleFuelType, paymentMethod, status_code;
	public long lastModifiedTime;
	/**
	 * Several strings start as "" so string operations on them work before any data arrives.
	 * stop_message and paymentMethodDesc start as null.
	 */
	public String car_no = "", currencySymbol = "", nickName = "", parkingTime = "", stop_message, paymentMethodDesc; 
	public ParkingLocation location = new ParkingLocation();
	public boolean showSmallSession = false, parked, get_my_car_request_sent, validation_enabled, extMeter; 
	public double convenienceFee;
	public AuthenticationData authentication_data;
	public int meterId;

	/**
	 * Only Gson sets this in the shown code. It is read back as a flag by isAlertEnbled, where
	 * only the value 1 means enabled.
	 */
	private int enableAlert;	
	
	/**
	 * Stored in seconds. getParkingEndTime returns it in milliseconds.
	 */
	private long end_time;	
	
	private long start_time;

	/**
	 * Use getPermit to read this, because it treats a permit with id 0 as absent.
	 */
	private Permit permit;

	public CarStatus() {
		super();
	}
	
	/**
	 * The read order must match writeToParcel exactly. Reading one field out of order shifts every
	 * later field. Booleans travel as ints, with 1 meaning true.
	 */
	public CarStatus(Parcel in) {
		
		actual_charge = in.readFloat();
		balance = in.readFloat();
		car_id = in.readInt();
		car_no = in.readString();
		convenienceFee = in.readDouble();
		currencySymbol = in.readString();
		enableAlert = in.readInt();
		enable7MinLocalAlert = in.readInt(); 
		end_time = in.readLong();
		get_my_car_request_sent = in.readInt() == 1 ? true : false;
		hasReminderService = in.readInt();
		lastModifiedTime = in.readLong();
		// Uses ParkingLocation's class loader so the nested Parcelable can be rebuilt.
		location = in.readParcelable(ParkingLocation.class.getClassLoader());
		nickName = in.readString();
		parked = in.readInt() == 1 ? true : false;
		parkingTime = in.readString();
		parkingType = in.readInt();
		start_time = in.readLong(); 
		validation_enabled = in.readInt() == 1 ? true : false;	
		allow_extend = in.readInt();
		stop_message = in.readString();
		allow_stop = in.readInt();
		countryId = in.readInt();
		vehicleType = in.readInt();
		vehicleFuelType = in.readInt();
		paymentMethod = in.readInt();
		paymentMethodDesc = in.readString();
		// authentication_data travels as a Serializable, so AuthenticationData must implement
		// Serializable.
		authentication_data = (AuthenticationData) in.readSerializable();
		status_code = in.readInt();

	}
	
	/**
	 * For example, start_time 1200 gives 1,200,000 ms.
	 */
	public long getParkingStartTime(){
		//multiplying with 1000 for mapping to milisec time
		return start_time*1000;
	}
	
	public long getParkingEndTime(){
		//multiplying with 1000 for mapping to milisec time
		return end_time*1000;
	}
	
	public Permit getPermit(){
		// Returns null both when no permit is set and when permit_id is 0.
		return  permit != null && permit.permit_id != 0? permit : null;
	}
	
	public void setPermit(Permit permit){
		this.permit = permit;
	}
	
	public boolean isReminderServiceOn(){
		// Only exactly 1 counts as on. For example, 2 gives false.
		return  hasReminderService == 1? true : false;
	}
	
	public boolean isAlertEnbled(){
		return  enableAlert == 1 ? true : false;
	}
	
	public boolean is7MinLocalAlertEnabled(){
		return  enable7MinLocalAlert == 1 ? true : false;
	}

	@Override
	public String toString() {
		return "CarStatus{" +
				"actual_charge=" + actual_charge +
				", balance=" + balance +
				", car_id='" + car_id + '\'' +
				", car_no='" + car_no + '\'' +
				", charge_validated=" + charge_validated +
				", convenienceFee=" + convenienceFee +
				", currencySymbol='" + currencySymbol + '\'' +
				", enableAlert=" + enableAlert +
				", end_time=" + end_time +
				", get_my_car_request_sent=" + get_my_car_request_sent +
				", enable7MinLocalAlert=" + enable7MinLocalAlert +
				", hasReminderService=" + hasReminderService +
				", lastModifiedTime=" + lastModifiedTime +
				", location=" + location +
				", nickName='" + nickName + '\'' +
				", Parked=" + parked +
				", parkingTime='" + parkingTime + '\'' +
				", parkingType=" + parkingType +
				", permit=" + permit +
				", sessionsId=" + sessionsId +
				", start_time=" + start_time +
				", validation_enabled=" + validation_enabled +
				", allow_extend=" + allow_extend +
				", stop_message=" + stop_message +
				", allow_stop=" + allow_stop +
				", countryId=" + countryId +
				", vehicleType=" + vehicleType +
				", vehicleFuelType=" + vehicleFuelType +
				", paymentMethod=" + paymentMethod +
				", paymentMethodDesc=" + paymentMethodDesc +
				", authentication_data=" + authentication_data +
				", status_code=" + status_code +
				'}';
	}

	@Override
	public List<CarStatus> parse(String rParString) {
	
		synchronized (PangoApplication.gson) {
			List<CarStatus> list = null;
			
			try {
				// A bare object is wrapped into an array, so a single status still parses to a
				// one-element list. Returns null on any parse error.
				String sResponse = rParString.startsWith("[") ? rParString : "["+rParString+"]";
		        Type listType = new TypeToken<ArrayList<CarStatus>>(){}.getType();
				list = PangoApplication.gson.fromJson(sResponse, listType);
				
			} catch (Exception e) {
				e.printStackTrace();
			}				

			return list;
		}
	} 

	@Override
	public boolean equals(Object o) {
		// Equality comes from compareTo, so two statuses with the same car_no are equal whatever
		// their other fields hold.
		if(o instanceof CarStatus){
			CarStatus ma = (CarStatus) o;
			return this.compareTo(ma) == 0;

		} else {
			return super.equals(o);
		}
	}
	
	@Override
	public int hashCode() {
		// A null car_no hashes to 0, while equal car_no values give equal hashes, matching equals.
		return car_no == null ? 0 : car_no.hashCode();
	}

	@Override
	public int compareTo(CarStatus another) {
		// Orders by car_no text, using String's case-sensitive ordering.
		return car_no.compareTo(another.car_no);
	}

	@Override
	public String getShortDescription() {
		// For nickName "Work" and car_no "ABC123", this returns "Work (ABC123)". With an empty
		// nickname it returns just "ABC123".
		return TextUtils.isEmpty(nickName) ? car_no : nickName + " (" + car_no +")";
	}

	@Override
	public String getLongDescription() {
		return TextUtils.isEmpty(nickName) ? car_no : nickName + " (" + car_no +")";
	}

	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		// The write order must mirror the parcel constructor one for one. Adding a field means
		// adding it at the same position in both methods.
		dest.writeFloat(actual_charge);
		dest.writeFloat(balance);
		dest.writeInt(car_id);
		dest.writeString(car_no);
		dest.writeDouble(convenienceFee);
		dest.writeString(currencySymbol);
		dest.writeInt(enableAlert);
		dest.writeInt(enable7MinLocalAlert);
		dest.writeLong(end_time);
		dest.writeInt(get_my_car_request_sent ? 1 : 0);
		dest.writeInt(hasReminderService);
		dest.writeLong(lastModifiedTime);
		dest.writeParcelable(location, 0);
		dest.writeString(nickName);
		dest.writeInt(parked ? 1 : 0);
		dest.writeString(parkingTime);
		dest.writeInt(parkingType);
		dest.writeLong(start_time);
		dest.writeInt(validation_enabled ? 1 : 0);
		dest.writeInt(allow_extend);
		dest.writeString(stop_message);
		dest.writeInt(allow_stop);
		dest.writeInt(countryId);
		dest.writeInt(vehicleType);
		dest.writeInt(vehicleFuelType);
		dest.writeInt(paymentMethod);
		dest.writeString(paymentMethodDesc);
		dest.writeSerializable(authentication_data);
		dest.writeInt(status_code);
	}
}
