/*
 * Chooser of the user's cars, backed by PangoData. A tag of "PAY" limits it to cars not currently
 * parked, and any other tag lists all cars. The list is filled in the constructor and refilled on
 * each user-info change while the view is attached. canEdit and the append row depend on whether
 * the user is a business, a business admin, and the business vehicles flag.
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
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.PangoUser;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.Util;

public class VehicleChooser extends PangoChooser<CarStatus> implements PangoData.OnUserInfoChangedListener{

	public VehicleChooser(Context context){
		this(context, null);
	}

	public VehicleChooser(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}

	public VehicleChooser(Context context, AttributeSet attrs, int defStyleAttr){
		this(context, attrs, defStyleAttr, 0);
	}

	public VehicleChooser(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
		super(context, attrs, defStyleAttr, defStyleRes);

		try{
			// getTag here reflects an android:tag set in the layout XML, because View's
			// constructor reads it from attrs. The comparison ignores case. A failure while
			// loading cars is only logged, leaving the chooser with whatever items it had.
			if(getTag()!=null && getTag().toString().equalsIgnoreCase("PAY")){
				setItems(PangoData.getCarsNotParked());
			}
			else{
				setItems(PangoData.getAllCars());
			}
		}
		catch(Exception e){
			BelnenorLogCat.v("Pango", e.toString());
		}

	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registration is paired with the removal on detach, so PangoData stops calling back once
		// the row leaves the window.
		PangoData.addUserInfoChangedListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		PangoData.removeUserInfoChangedListener(this);
	}

	@Override
	public void onUserInfoChanged(PangoUser user) {
		// Same tag rule as the constructor, but without the try/catch around it.
		if(getTag()!=null && getTag().toString().equalsIgnoreCase("PAY")){
			setItems(PangoData.getCarsNotParked());
		}
		else{
			setItems(PangoData.getAllCars());
		}
	}

	@Override
	protected boolean canEdit() {
		// Non-business users can always edit. Business users can edit if they are a business
		// admin, or if businessInfo.vehicles is exactly 1.
		if(PangoData.getPangoUser().isBusiness){
			if(Util.isBusinessAdmin())
				return true;
			if(PangoData.getPangoUser().businessInfo.vehicles == 1){
				return true;
			}else
				return false;
		}else{
			return true;
		}
	}
	
	@Override
	protected void getAppendableView(ViewGroup appendPlaceHolder){
		// With a non-null root, the inflater attaches the layout and returns the placeholder
		// itself, so the click listener and GONE below act on the whole placeholder.
		View appendRow = View.inflate(getContext(), R.layout.ui_chooser_append_row, appendPlaceHolder);
		TextView text = (TextView) appendRow.findViewById(R.id.text);
		ImageView add = (ImageView) appendRow.findViewById(R.id.add);

		// Non-admin business users get the add action only when vehicles is 1 and below the menu
		// limit, e.g. 2 cars with maxCarsInMenu 3; otherwise the row is hidden. Other users always
		// get it, with the limit shown in the text.
		if(PangoData.getPangoUser().isBusiness && PangoData.getPangoUser().businessInfo!=null){
			if( Util.isBusinessAdmin()){
				text.setText(R.string.add_vehicle);
				appendRow.setOnClickListener(addListener);
			}else if(PangoData.getPangoUser().businessInfo.vehicles == 1 && PangoData.getCars().size()<PangoData.getPangoUser().sysInformation.maxCarsInMenu){
				text.setText(R.string.add_vehicle);
				appendRow.setOnClickListener(addListener);
			}else{
				text.setText("");
				text.setGravity(Gravity.CENTER);
				add.setVisibility(View.GONE);
				appendRow.setVisibility(View.GONE);
			}
		}else{		
			text.setText(String.format(getContext().getString(R.string.add_vehicle_up_to), PangoData.getPangoUser().sysInformation.maxCarsInMenu));
			appendRow.setOnClickListener(addListener);
		}
		
	}
}
