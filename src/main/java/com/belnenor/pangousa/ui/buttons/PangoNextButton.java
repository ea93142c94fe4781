/*
 * PangoButton variant whose main text is bold, upper-cased and sized 17. Its refresh repeats the
 * parent's loading, legend, title, drawable and color logic but leaves out the isShow branch.
 */
package com.belnenor.pangousa.ui.buttons;

import android.content.Context;
import android.graphics.Typeface;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class PangoNextButton extends PangoButton {

	private boolean selectable;
	private boolean isParking;

	private ImageView topBar;

	public PangoNextButton(Context context) {
		this(context, null);
	}

	public PangoNextButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PangoNextButton(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	public PangoNextButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		// setTextSize with a single float takes scaled pixels.
		textTextview.setTextSize(17);
		// The AllCaps filter upper-cases text assigned afterwards through setText, including the
		// text set on each refresh.
		textTextview.setFilters(new InputFilter[] { new InputFilter.AllCaps() });
		// A null typeface with a style keeps the default family in bold.
		textTextview.setTypeface(null, Typeface.BOLD);
	}

	/**
	 * Unlike the parent, this always shows the text view outside loading, so isShow has
	 * no effect here.
	 */
	@Override
	protected void refresh() {
		if (isLoading()) {
			progressBar.setVisibility(View.VISIBLE);
			imageButton.setVisibility(View.GONE);
			textTextview.setVisibility(View.GONE);
			legendTextview.setVisibility(View.GONE);
			titleTextView.setVisibility(View.GONE);
		} else {
			progressBar.setVisibility(View.GONE);
			imageButton.setVisibility(View.VISIBLE);
			textTextview.setVisibility(View.VISIBLE);

			// Legend and title are still hidden when empty.
			legendTextview.setVisibility(TextUtils.isEmpty(legend) ? View.GONE : View.VISIBLE);
			titleTextView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
			textTextview.setText(text);
			legendTextview.setText(legend);
			titleTextView.setText(title);

			// Drawables and colors follow the same rules as PangoButton.refresh, including the
			// checked XOR pressed preview while a finger is down.
			if (!isEnabled()) {
				imageButton.setImageDrawable(disabledDrawable);
			} else {
				if (checkable) {
					imageButton.setImageDrawable(checked ^ pressed ? checkedDrawable : uncheckedDrawable);
					legendTextview.setTextColor(checked ^ pressed ? enabledColor : disabledColor);
					titleTextView.setTextColor(checked ^ pressed ? enabledColor : disabledColor);
				} else {
					if (pressed) {
						if (pressedDrawable != null) {
							imageButton.setImageDrawable(pressedDrawable);
						}
						legendTextview.setTextColor(enabledColor);
						textTextview.setTextColor(pressedTextColor);
						titleTextView.setTextColor(pressedTextColor);
					} else {
						imageButton.setImageDrawable(enabledDrawable);
						legendTextview.setTextColor(defaultColor);
						textTextview.setTextColor(defaultTextColor);
						titleTextView.setTextColor(defaultTextColor);
					}
				}
			}
		}
	}
}
