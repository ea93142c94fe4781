/*
 * Describes one form question, with its title, type, display order and option list; both
 * Descriptable methods return null.
 */
package com.belnenor.pangousa.model;

import com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable;

import java.util.ArrayList;
import java.util.List;

public class QuestionForm implements Descriptable {
	
	public String Title;
	public String Id;
	public int QuestionType;
	public boolean Optional;
	public int DisplayOrder;
	public ArrayList<String> lstValues;
	public List<OptionsForm> Options;
	
	// Option values, with the title as the first entry
	public ArrayList<String> getLstValues()
	{
		// Rebuilds lstValues on every call, overwriting the field: with Title "Color" and options
		// A and B it returns [Color, A, B], and null Options gives just [Color].
		this.lstValues = new ArrayList<String>();
		if (Options!=null)
			for (OptionsForm opt:Options)
				lstValues.add(opt.Value);
		lstValues.add(0, Title);
		return lstValues;
	}
	
	@Override
	public String getShortDescription() {
		return null;
	}

	@Override
	public String getLongDescription() {
		return null;
	}
}
