/*
 * A chooser of CountryMaster items with a 1:1 row proportion. It can preselect a country from the
 * shared PangoData.countriesMaster list, either by short or full name or by numeric id. Both
 * lookups walk the list in order and select the first match through setItem, which also notifies
 * the select listener. They do nothing when the list is null or nothing matches.
 */
package com.belnenor.pangousa.ui.rows.choosers;

import android.content.Context;
import android.util.AttributeSet;

import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.model.CountryMaster;

public class CountryChooser extends PangoChooser<CountryMaster> {

	public CountryChooser(Context context) {
		this(context, null);
	}

	public CountryChooser(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CountryChooser(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	public CountryChooser(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		setRowProportion(1, 1);
	}

	public void setCountry(String shortName){
		if(PangoData.countriesMaster != null){
			for(CountryMaster c : PangoData.countriesMaster){
				// The same string is compared with both the short and the full name, so passing
				// either one finds the country.
				if(c.getShortName().equals(shortName) || c.getName().equals(shortName)){
					setItem(c);
					return;
				}
			}
		}
	}

	public void setCountry(int id){
		if(PangoData.countriesMaster != null){
			for(CountryMaster c : PangoData.countriesMaster){
				if(id == c.getId()){
					setItem(c);
					return;
				}
			}
		}
	}
}
