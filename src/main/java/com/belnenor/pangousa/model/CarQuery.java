/*
 * Vehicle make, model, trim and year, used as a chooser item. The constructors fill different
 * subsets of the fields, and any field not passed keeps its default of 0 or null. parse reads a
 * JSON array of these records through the shared Gson instance.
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

public class CarQuery implements Serializable, Parseable<CarQuery>, Descriptable {

	private static final long serialVersionUID = 1L;
	/**
	id integer
	model_id integer
	make string
	model string
	model_trim string
	year integer
	 */
	public int id;
	public int model_id;
	public String make;
	public String model;
	public String model_trim;
	public int year;
	
	
	public CarQuery(int id, int model_id, String make, String model,
			String model_trim, int year) {
		super();
		this.id = id;
		this.model_id = model_id;
		this.make = make;
		this.model = model;
		this.model_trim = model_trim;
		this.year = year;
	}
	
	public CarQuery() {
		super();
	}
		
	/**
	 * Sets only make, so getLongDescription on this object gives "Ford null null" for make "Ford".
	 */
	public CarQuery(String make) {
		super();
		this.make = make;
	}

	public CarQuery(int id, int model_id, String make, String model) {
		super();
		this.id = id;
		this.model_id = model_id;
		this.make = make;
		this.model = model;
	}

	public CarQuery(int id, int model_id, String make, String model,
			String model_trim) {
		super();
		this.id = id;
		this.model_id = model_id;
		this.make = make;
		this.model = model;
		this.model_trim = model_trim;
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getModel_id() {
		return model_id;
	}
	public void setModel_id(int model_id) {
		this.model_id = model_id;
	}
	public String getMake() {
		return make;
	}
	public void setMake(String make) {
		this.make = make;
	}
	public String getModel() {
		return model;
	}
	public void setModel(String model) {
		this.model = model;
	}
	public String getModel_trim() {
		return model_trim;
	}
	public void setModel_trim(String model_trim) {
		this.model_trim = model_trim;
	}
	public int getYear() {
		return year;
	}
	public void setYear(int year) {
		this.year = year;
	}
	
	@Override
	public List<CarQuery> parse(String rParString) {
		// Unlike most parsers in this package, this one does not wrap the input in an array. A
		// single JSON object therefore makes Gson throw, and the method returns null.
		synchronized (PangoApplication.gson) {
			List<CarQuery> lst = null;
			
			try {
		        Type listType = new TypeToken<ArrayList<CarQuery>>(){}.getType();
		        lst = PangoApplication.gson.fromJson(rParString, listType);
				
			} catch (Exception e) {
				e.printStackTrace();
			}				

			// Null when the input is not a valid JSON array of these records.
			return lst;
		}
	}

	@Override
	public String toString() {
		return "CarQuery{" +
				"Id=" + id +
				", model_id=" + model_id +
				", make='" + make + '\'' +
				", model='" + model + '\'' +
				", model_trim='" + model_trim + '\'' +
				", year=" + year +
				'}';
	}

	@Override
	public String getShortDescription() {
		// For make "Ford" and model "Focus", this returns "Ford Focus".
		return make + " " + model;
	}

	@Override
	public String getLongDescription() {
		// The trim is added to the short form, so trim "SE" gives "Ford Focus SE".
		return make + " " + model + " " + model_trim;
	}

	public static long getSerialVersionUID() {
		return serialVersionUID;
	}
}
