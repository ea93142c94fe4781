/*
 * A city with its zone, section and space polygon lists. parse reads it from JSON through the
 * shared Gson instance. The getters and setters hand the lists over directly, so the caller and
 * this object share the same list objects.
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

public class CitiesZonesXY implements Serializable,  Parseable<CitiesZonesXY>, Descriptable {

	private static final long serialVersionUID = 1L;

	/**
	 * With default Gson naming, JSON keys must match these capitalized names exactly.
	 */
	private String CityId;
	private String NameCity;
	private ArrayList<ZonePolygon> Zones;
	private ArrayList<SectionPolygon> Sections;
	private ArrayList<SpacePolygon> Spaces;


	public CitiesZonesXY() {
		super();
	}

	/**
	 * The given lists are stored without copying, so later changes to them by the caller show up
	 * here.
	 */
	public CitiesZonesXY(String cityId, String nameCity,ArrayList<ZonePolygon> zones, ArrayList<SectionPolygon> sections, ArrayList<SpacePolygon> spaces) {
		super();
		CityId = cityId;
		NameCity = nameCity;
		Zones = zones;
		Sections = sections;
		Spaces=spaces;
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

	/**
	 * Returns the stored list itself, so adding or removing zones through it changes this city.
	 */
	public ArrayList<ZonePolygon> getZones() {
		return Zones;
	}

	public void setZones(ArrayList<ZonePolygon> zones) {
		Zones = zones;
	}

	public ArrayList<SectionPolygon> getSections() {
		return Sections;
	}

	public void setSections(ArrayList<SectionPolygon> sections) {
		Sections = sections;
	}
	public ArrayList<SpacePolygon> getSpaces() {
		return Spaces;
	}

	public void setSpaces(ArrayList<SpacePolygon> spaces) {
		Spaces = spaces;
	}
	
	@Override
	public String toString() {
		return "CitiesZonesXY{" +
				"CityId='" + CityId + '\'' +
				", NameCity='" + NameCity + '\'' +
				", Zones=" + Zones +
				", Sections=" + Sections +
				", Spaces=" + Spaces +
				'}';
	}
	@Override
	public List<CitiesZonesXY> parse(String rParString) {
	
		synchronized (PangoApplication.gson) {
			List<CitiesZonesXY> list = null;
			
			try {
				// A single city object is wrapped into an array, giving a one-element list.
				// Returns null if parsing fails.
				String sResponse = rParString.startsWith("[") ? rParString : "["+rParString+"]";
		        Type listType = new TypeToken<ArrayList<CitiesZonesXY>>(){}.getType();
				list = PangoApplication.gson.fromJson(sResponse, listType);
				
			} catch (Exception e) {
				e.printStackTrace();
			}				

			return list;
		}
	}

	@Override
	public String getShortDescription() {
		// Both descriptions show NameCity, which is null until it is set.
		return NameCity;
	}

	@Override
	public String getLongDescription() {
		return NameCity;
	}
}
