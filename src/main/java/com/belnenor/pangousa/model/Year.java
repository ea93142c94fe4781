/*
 * Wraps a single int year value and reads lists of them from a JSON array through the shared Gson
 * instance. Both descriptions show the number as text.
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

public class Year implements Serializable, Parseable<Year>, Descriptable {
	private static final long serialVersionUID = 1L;

	private int year;

	public Year() {
	}

	public Year(int year) {
		this.year = year;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	@Override
	public String toString() {
		return "Year{" +
				"year=" + year +
				'}';
	}

	@Override
	public List<Year> parse(String jsonString) {
		// No bracket wrapping is done, so a single object or null input makes the conversion fail
		// and the method returns null after printing the trace.
		synchronized (PangoApplication.gson) {
			try {
				Type listType = new TypeToken<ArrayList<Year>>() {
				}.getType();
				List<Year> result = PangoApplication.gson.fromJson(jsonString,
						listType);
				return result;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}

	@Override
	public String getShortDescription() {
		// Decimal text of the int, produced by string concatenation. The long description is the
		// same.
		return year + "";
	}

	@Override
	public String getLongDescription() {
		return year +  "";
	}
}
