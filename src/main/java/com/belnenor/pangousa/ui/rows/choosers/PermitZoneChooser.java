/*
 * Chooser row for PermitDefZone items, with all behavior inherited from PangoChooser. Shorter
 * constructors pass null attributes and zero style values down to the four-argument constructor,
 * which only calls super.
 */
package com.belnenor.pangousa.ui.rows.choosers;

import android.content.Context;
import android.util.AttributeSet;

import com.belnenor.pangousa.model.PermitDefZone;

public class PermitZoneChooser extends PangoChooser<PermitDefZone> {

	public PermitZoneChooser(Context context) {
		this(context, null);
	}

	public PermitZoneChooser(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PermitZoneChooser(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}
	
	public PermitZoneChooser(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
}
