/*
 * A chooser for GenericModel items. It differs from PangoChooser only by setting the row
 * proportion to 1:1 after the base constructor runs. That replaces the 1:2 proportion the base
 * applies to selectable choosers.
 */
package com.belnenor.pangousa.ui.rows.choosers;

import android.content.Context;
import android.util.AttributeSet;

import com.belnenor.pangousa.model.GenericModel;

public class GenericChooser extends PangoChooser<GenericModel> {

	public GenericChooser(Context context) {
		this(context, null);
	}
	
	public GenericChooser(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GenericChooser(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	public GenericChooser(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs,defStyle, defStyleRes);
		setRowProportion(1, 1);
	}
}
