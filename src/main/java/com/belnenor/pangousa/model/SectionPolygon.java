/*
 * A serializable section record made of ids, names, a code, three colour strings, a parking type,
 * a hide-on-pay flag and a list of Coordinates. parse builds a list of them from a JSON object or
 * array with the shared Gson instance. Both Descriptable methods return NameSection as the display
 * text. Instances are filled either by Gson through the no-argument constructor or by the full
 * constructor, and are read back through getters.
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

public class SectionPolygon implements Serializable, Parseable <SectionPolygon>, Descriptable{

	/**
	 * Fixed at 1L, so instances serialized before a compatible field change still deserialize;
	 * Java serialization also needs each Coordinates element to be Serializable.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Under Gson's default naming the capitalised field names are the JSON keys, so renaming a
	 * field stops it from being filled. The ids are strings, so comparisons must use equals.
	 */
	private String SectionId;
	private String NameSection;
	private String SectionCode;
	private String ZoneId;
	private String CityId;
	private String NameCity;
	/**
	 * The three colours are kept as raw strings; nothing here checks or converts them.
	 */
	private String BorderColor;
	private String FilledColor;
	private String SelectedColor;
	private int ParkingType;
	private boolean HideOnPay;
	/**
	 * This is null when the JSON lacks a Coordinates key; getCoordinates returns this same list,
	 * so changes made through it alter this section.
	 */
	private ArrayList<Coordinates> Coordinates;

	public SectionPolygon() {}

	public SectionPolygon(String sectionId, String nameSection,
			String sectionCode, String zoneId, String cityId, String nameCity,
			String borderColor, String filledColor, String selectedColor, int parkingType, boolean hideOnPay,
			ArrayList<Coordinates> coordinates) {
		SectionId = sectionId;
		NameSection = nameSection;
		SectionCode = sectionCode;
		ZoneId = zoneId;
		CityId = cityId;
		NameCity = nameCity;
		BorderColor = borderColor;
		FilledColor = filledColor;
		SelectedColor = selectedColor;
		this.ParkingType = parkingType;
		HideOnPay = hideOnPay;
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

	public int getParkingType() {
		return ParkingType;
	}

	public void setParkingType(int parkingType) {
		ParkingType = parkingType;
	}

	public boolean isHideOnPay() {
		return HideOnPay;
	}

	public void setHideOnPay(boolean hideOnPay) {
		this.HideOnPay = hideOnPay;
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
				", HideOnPay='" + HideOnPay + '\'' +
				", ParkingType='" + ParkingType + '\'' +
				", Coordinates=" + Coordinates +
				'}';
	}

	@Override
	public List<SectionPolygon> parse(String json) {

		synchronized (PangoApplication.gson) {
			try {
				// A single object is wrapped as [ ... ] so one ArrayList type handles both shapes;
				// parse failures and null input return null, not an empty list.
				if(!json.startsWith("[")) {
					json = "[" + json + "]";
				}
				Type type = new TypeToken<ArrayList<SectionPolygon>>(){}.getType();
				List<SectionPolygon> data = PangoApplication.gson.fromJson(json, type);
				return data;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}


	@Override
	public String getShortDescription() {
		// Short and long descriptions are the same NameSection text, and both are null if the name
		// was never set.
		return NameSection;
	}

	@Override
	public String getLongDescription() {
		return NameSection;
	}
}
