/*
 * Chooser of State items laid out at a 1:1 row proportion, with all data coming from the shared
 * PangoData.states list. setState picks an entry by short name. filterStatesByCountry narrows the
 * items to one country and drops a selection that no longer belongs.
 */
package com.belnenor.pangousa.ui.rows.choosers;

import android.content.Context;
import android.util.AttributeSet;

import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.model.State;

import java.util.ArrayList;
import java.util.List;

public class StateChooser extends PangoChooser<State> {

	public StateChooser(Context context) {
		this(context, null);
	}

	public StateChooser(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StateChooser(Context context, AttributeSet attrs,
			int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public StateChooser(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		setRowProportion(1, 1);
	}

	/**
	 * Exact, case-sensitive match on StateShortName, and the first hit wins. A null list or no
	 * match leaves the current selection untouched.
	 */
	public void setState(String stateName){
		if(PangoData.states==null)
			return;
		for(State s : PangoData.states){
			if(s.StateShortName.equals(stateName)){
				setItem(s);
				break;
			}
		}
	}
	
	public void filterStatesByCountry(int countryID){
		List<State> filteredStates = new ArrayList<State>();
		
		if(PangoData.states!=null){
			for(State s : PangoData.states){
				if(countryID == s.getCountryID()){
					filteredStates.add(s);
				}
			}
			
			setItems(filteredStates);
			
			// For example, with a selected state from country 2, filtering to country 1 resets the
			// row and notifies listeners. When states is null, neither the items nor the selection
			// change.
			if(getSelectedItem()!=null){
				if(countryID!=getSelectedItem().getCountryID()){
					reset(true);
				}
			}
		}
	}
}
