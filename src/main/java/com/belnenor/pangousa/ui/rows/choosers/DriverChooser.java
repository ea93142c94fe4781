/*
 * A chooser listing the current user's DriverInformation entries. It is filled from PangoData at
 * construction and refilled whenever PangoData reports a user change while the view is attached.
 * canEdit and getAppendableView are overridden so that, for a business user, the edit/delete row
 * layout and the add-driver entry are offered only to a business admin or when
 * businessInfo.additionalDrivers equals 1. PangoChooser's constructor additionally overrides the
 * editable, removable and appendable flags for this class.
 */
package com.belnenor.pangousa.ui.rows.choosers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.model.DriverInformation;
import com.belnenor.pangousa.model.PangoUser;
import com.belnenor.pangousa.utils.Util;

public class DriverChooser extends PangoChooser<DriverInformation> implements PangoData.OnUserInfoChangedListener{

	public DriverChooser(Context context) {
		this(context, null);
	}
	
	public DriverChooser(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public DriverChooser(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, 0);
	}

	public DriverChooser(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);

		if (PangoData.getPangoUser() != null && PangoData.getPangoUser().driverInformation != null)
			setItems(PangoData.getPangoUser().driverInformation);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registration follows attach and detach, so PangoData's listener set refers to this view
		// only while it is attached. Each add is paired with the removal in onDetachedFromWindow.
		PangoData.addUserInfoChangedListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		PangoData.removeUserInfoChangedListener(this);
	}

	@Override
	public void onUserInfoChanged(PangoUser user) {
		// If driverInformation is null, setItems just empties the list.
		setItems(user.driverInformation);
	}

	@Override
	protected boolean canEdit() {
		if(PangoData.getPangoUser().isBusiness) {
			if (Util.isBusinessAdmin()) return true;
			// A non-admin business user gets the editable row layout only when additionalDrivers
			// is exactly 1. Any other value makes setItems fall back to plain text rows.
			return PangoData.getPangoUser().businessInfo.additionalDrivers == 1;
		}
		else return true;
	}

	@Override
	protected void getAppendableView(ViewGroup append) {
		// View.inflate with a non-null root attaches the layout to that root and returns the root.
		// So v is the append group itself, and the click listener and visibility set below apply
		// to the whole append row.
		View v = View.inflate(getContext(), R.layout.ui_chooser_append_row, append);
		TextView text = (TextView)v.findViewById(R.id.text);
		ImageView add = (ImageView)v.findViewById(R.id.add);
		if(PangoData.getPangoUser().isBusiness && PangoData.getPangoUser().businessInfo != null){
			if(Util.isBusinessAdmin()) {
				text.setText(R.string.add_driver);
				v.setOnClickListener(addListener);
			} else {
				if (PangoData.getPangoUser().businessInfo.additionalDrivers == 1) {
					text.setText(R.string.add_driver);
					v.setOnClickListener(addListener);
				} else {
					// A business non-admin without the additional-drivers value of 1 gets an
					// emptied text, a hidden add icon and a hidden append row, so no add entry is
					// visible.
					text.setText("");
					text.setGravity(Gravity.CENTER);
					add.setVisibility(GONE);
					v.setVisibility(GONE);
				}
			}
		} else {
			text.setText(R.string.add_driver);
			v.setOnClickListener(addListener);
		}
	}
}
