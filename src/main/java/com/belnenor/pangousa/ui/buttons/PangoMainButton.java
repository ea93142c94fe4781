/*
 * Main-menu variant of PangoButton that adds a full-width image bar above the inflated content and
 * updates it in every refresh. The bar shows menu_selected or menu_unselected according to the
 * checked state and is made invisible while isParking is set.
 */
package com.belnenor.pangousa.ui.buttons;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belnenor.pangousa.R;

public class PangoMainButton extends PangoButton {

	private boolean selectable;
	private boolean isParking;

	private ImageView topBar;

	public PangoMainButton(Context context) {
		this(context, null);
	}

	public PangoMainButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PangoMainButton(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	public PangoMainButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		// The gray disabled color becomes the unpressed legend color, replacing the value read
		// from attributes.
		defaultColor = disabledColor;
		topBar = new ImageView(getContext());
		topBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		topBar.setScaleType(ImageView.ScaleType.FIT_XY);
		// Index 0 places the bar before the inflated content in the vertical layout.
		addView(topBar, 0);
	}
	
	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
		refresh();
	}
	
	public boolean isParking() {
		return isParking;
	}

	public void setParking(boolean isParking) {
		this.isParking = isParking;
		refresh();
	}

	@Override
	protected void refresh() {
		super.refresh();
		// INVISIBLE keeps the bar's space, so the layout does not shift when the parking state
		// changes.
		topBar.setVisibility(isParking ? View.INVISIBLE : View.VISIBLE);
		topBar.setImageDrawable(getResources().getDrawable(isChecked() ? R.drawable.menu_selected : R.drawable.menu_unselected));
	}
}
