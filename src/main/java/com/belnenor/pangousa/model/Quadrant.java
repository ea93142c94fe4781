/*
 * A serializable record holding an integer Id, a Version string, a list of Coordinates and a json
 * string, which parse builds from a JSON array with the shared Gson instance.
 */
package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class Quadrant implements Serializable, Parseable<Quadrant> {

	private static final long serialVersionUID = 1L;
	public int Id;
	public String Version;
	public ArrayList <Coordinates> Coordinates; 
	public String json;

	public Quadrant() {
		// Gson uses this no-argument constructor, so a JSON object without a Version key leaves
		// Version as an empty string rather than null.
		Version = "";
	}

	public Quadrant(int id, String version, ArrayList<Coordinates> coordinates,
			String json) {
		Id = id;
		Version = version;
		Coordinates = coordinates;
		this.json = json;
	}

	public int getId() {
		return Id;
	}

	public void setId(int id) {
		Id = id;
	}

	public String getVersion() {
		return Version;
	}

	public void setVersion(String version) {
		Version = version;
	}

	public ArrayList<Coordinates> getCoordinates() {
		return Coordinates;
	}

	public void setCoordinates(ArrayList<Coordinates> coordinates) {
		Coordinates = coordinates;
	}

	public String getJson() {
		return json;
	}

	public void setJson(String json) {
		this.json = json;
	}

	@Override
	public List<Quadrant> parse(String json) {		
		synchronized (PangoApplication.gson) {
            try {
				List<Quadrant> data = null;
            	Type type = new TypeToken<ArrayList<Quadrant>>(){}.getType();
        		data = PangoApplication.gson.fromJson(json, type);

            	return data;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
	}
	

	@Override
	public String toString() {
		return "Quadrant{Id=" + Id + ", Version='" + Version
				+ "', Coordinates=" + Coordinates + ", json='" + json + "'}";
	}

}
