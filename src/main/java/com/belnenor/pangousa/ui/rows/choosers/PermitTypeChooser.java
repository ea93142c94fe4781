/*
 * Chooser row whose items are PermitDef values, with all listing and selection behavior inherited
 * from PangoChooser. Each shorter constructor fills in null attributes or zero styles and
 * delegates to the four-argument one.
 */
package com.belnenor.pangousa.ui.rows.choosers;

import android.content.Context;
import android.util.AttributeSet;

import com.belnenor.pangousa.model.PermitDef;

public class PermitTypeChooser extends PangoChooser<PermitDef> {

	public PermitTypeChooser(Context context) {
		this(context, null);
	}

	public PermitTypeChooser(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PermitTypeChooser(Context context, AttributeSet attrs,
			int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public PermitTypeChooser(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

	}

}
