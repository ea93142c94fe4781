/*
 * A city's id and name, used as a chooser item. parse reads a JSON array of cities through the
 * shared Gson instance.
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

public class CitiesBasicInfo implements Serializable,  Parseable<CitiesBasicInfo>, Descriptable {

	private static final long serialVersionUID = 1L;

	public int id;
	public String name;

	@Override
	public List<CitiesBasicInfo> parse(String rParString) {
	
		synchronized (PangoApplication.gson) {
			List<CitiesBasicInfo> list = null;
			
			try {
		        // The input is not wrapped here, so it must already be a JSON array. A single
		        // object makes Gson throw, and the method returns null.
		        Type listType = new TypeToken<ArrayList<CitiesBasicInfo>>(){}.getType();
				list = PangoApplication.gson.fromJson(rParString, listType);
				
			} catch (Exception e) {
				e.printStackTrace();
			}				

			return list;
		}
	}
	
	@Override
	public String toString() {
		return "CitiesBasicInfo{" +
				"Id=" + id +
				", name='" + name + '\'' +
				'}';
	}

	@Override
	public String getShortDescription() {
		// Both descriptions show only the city name.
		return name;
	}

	@Override
	public String getLongDescription() {
		return name;
	}
}
