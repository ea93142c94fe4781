/*
 * A row that works as a checkbox. It reads a checked and an unchecked drawable from the theme
 * attributes and shows the one matching the checked flag as its right image. A tap flips the flag
 * when the row is enabled. The row registers itself as the view's click listener, so a listener
 * passed to setOnClickListener is stored separately and is called only from setChecked.
 * setIconCheck changes the state and the image without calling that listener.
 */
package com.belnenor.pangousa.ui.rows;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import com.belnenor.pangousa.R;

public class PangoToggleableRow extends PangoRow implements Checkable ,View.OnClickListener {

	protected Drawable checkedDrawable;
	protected Drawable uncheckedDrawable;
	public boolean checked;

	private OnClickListener listener;

	public PangoToggleableRow(Context context) {
		this(context, null);
	}

	public PangoToggleableRow(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PangoToggleableRow(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	public PangoToggleableRow(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PangoCheckboxWidget, 0, 0);

		try {
			// Indexes 0 and 1 follow the attribute order in the PangoCheckboxWidget styleable.
			// Either drawable is null when its attribute is absent.
			checkedDrawable = a.getDrawable(0);
			uncheckedDrawable = a.getDrawable(1);
		} catch(Exception e){
			e.printStackTrace();
		} finally {
			a.recycle();
		}

		setEditable(false);
		setRowProportion(10, 1);
		setRightImage(uncheckedDrawable);
		// super is needed here because this class's own setOnClickListener only stores the
		// listener. Registering this row makes taps reach onClick.
		super.setOnClickListener(this);

		refresh();
	}

	protected void refresh(){
		setRightImage(checked ? checkedDrawable : uncheckedDrawable);
	}

	@Override
	public void setChecked(boolean checked) {
		setChecked(checked, true);
	}

	public void setChecked(boolean checked, boolean withListener){
		try{
			this.checked = checked;
			refresh();
			// The stored listener fires for every change made through setChecked, including
			// changes made in code. It does not fire for taps while the row is disabled, because
			// onClick skips toggle then.
			if(withListener && listener != null) listener.onClick(this);;
		} catch (Exception e){

		}
	}

	public void setIconCheck(boolean checked){
		this.checked = checked;
		refresh();
	}

	@Override
	public boolean isChecked() {
		return checked;
	}

	@Override
	public void toggle() {
		setChecked(!checked);
	}

	@Override
	public void onClick(View v) {
		if(isEnabled()) toggle();
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		// Callers never replace the view's real click listener. They only choose who gets notified
		// after a checked change.
		listener = l;
	}
}
