/*
 * A chooser whose items are City objects. Every constructor delegates to the four-argument one,
 * which passes its arguments straight to PangoChooser without changing any setting.
 */
package com.belnenor.pangousa.ui.rows.choosers;

import android.content.Context;
import android.util.AttributeSet;

import com.belnenor.pangousa.model.City;

public class CityChooser extends PangoChooser<City> {

	public CityChooser(Context context) {
		this(context, null);
	}

	public CityChooser(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CityChooser(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	public CityChooser(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}
}
