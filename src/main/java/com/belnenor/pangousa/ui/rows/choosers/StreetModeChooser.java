/*
 * Chooser row for StreetMode items, adding nothing to PangoChooser. The constructor chain only
 * supplies null attributes and zero style values until the four-argument form calls super.
 */
package com.belnenor.pangousa.ui.rows.choosers;

import android.content.Context;
import android.util.AttributeSet;

import com.belnenor.pangousa.model.StreetMode;

public class StreetModeChooser extends PangoChooser<StreetMode> {

	public StreetModeChooser(Context context) {
		this(context, null);
	}

	public StreetModeChooser(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public StreetModeChooser(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public StreetModeChooser(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

}
