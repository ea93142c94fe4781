/*
 * Chooser row for Year items laid out at a 1:1 row proportion. Otherwise it relies entirely on
 * PangoChooser, and shorter constructors forward null attributes and zero styles.
 */
package com.belnenor.pangousa.ui.rows.choosers;

import android.content.Context;
import android.util.AttributeSet;

import com.belnenor.pangousa.model.Year;

public class YearChooser extends PangoChooser<Year> {

	public YearChooser(Context context) {
		this(context, null);
	}

	public YearChooser(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public YearChooser(Context context, AttributeSet attrs,	int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public YearChooser(Context context, AttributeSet attrs,	int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		setRowProportion(1, 1);
	}

}
