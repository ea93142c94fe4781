/*
 * A PangoQuestionChooser subclass that adds nothing. Each constructor funnels into the
 * four-argument one, which hands all arguments to the parent unchanged.
 */
package com.belnenor.pangousa.ui.rows.choosers;

import android.content.Context;
import android.util.AttributeSet;

public class FormChooser extends PangoQuestionChooser {

	public FormChooser(Context context) {
		this(context, null);
	}

	public FormChooser(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public FormChooser(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	public FormChooser(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs,defStyle, defStyleRes);
	}
}
