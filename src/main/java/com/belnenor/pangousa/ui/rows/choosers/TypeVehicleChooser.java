/*
 * Chooser of TypesVehicle items that adds a way to preselect an entry by numeric id, searched in a
 * list the caller supplies.
 */
package com.belnenor.pangousa.ui.rows.choosers;

import android.content.Context;
import android.util.AttributeSet;

import com.belnenor.pangousa.model.TypesVehicle;

import java.util.List;

public class TypeVehicleChooser extends PangoChooser<TypesVehicle> {

	public TypeVehicleChooser(Context context){
		this(context, null);
	}

	public TypeVehicleChooser(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}

	public TypeVehicleChooser(Context context, AttributeSet attrs, int defStyleAttr){
		this(context, attrs, defStyleAttr, 0);
	}

	public TypeVehicleChooser(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Searches the given list, not the chooser's own items, and selects the first entry whose
	 * getId equals the id. A null list or no match keeps the previous selection.
	 */
	public void setTypeVehicle(int typeVehicleId, List<TypesVehicle> list){
		if(list == null) return;
		for(TypesVehicle s : list){
			if(typeVehicleId == s.getId()) {
				setItem(s);
				break;
			}
		}
	}

}
