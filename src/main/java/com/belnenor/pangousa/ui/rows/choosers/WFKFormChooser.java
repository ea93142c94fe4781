/*
 * Subtype of PangoWFKQuestionChooser that adds no behavior. Its constructors collapse to the
 * four-argument one, passing null attributes and zero style values when omitted.
 */
package com.belnenor.pangousa.ui.rows.choosers;

import android.content.Context;
import android.util.AttributeSet;

public class WFKFormChooser extends PangoWFKQuestionChooser {

	public WFKFormChooser(Context context) {
		this(context, null);
	}

	public WFKFormChooser(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WFKFormChooser(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, 0);
	}

	public WFKFormChooser(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
}
