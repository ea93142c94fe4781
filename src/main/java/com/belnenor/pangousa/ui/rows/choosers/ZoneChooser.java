/*
 * Chooser row for Zone items with no behavior beyond PangoChooser. Each constructor fills in null
 * attributes or zero styles and hands off to the four-argument one.
 */
package com.belnenor.pangousa.ui.rows.choosers;

import android.content.Context;
import android.util.AttributeSet;

import com.belnenor.pangousa.model.Zone;

public class ZoneChooser extends PangoChooser<Zone> {

	public ZoneChooser(Context context) {
		this(context, null);
	}

	public ZoneChooser(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ZoneChooser(Context context, AttributeSet attrs,	int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public ZoneChooser(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

}
