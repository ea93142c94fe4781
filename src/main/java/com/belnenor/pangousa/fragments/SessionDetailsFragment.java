/*
 * Shows the details of a parking session passed in the arguments as a parcelable CarStatus, built
 * into a view by AlertUtil. As a service listener it closes every fragment on the parent's stack
 * when a request succeeds, and on a status 540 maintenance error it shows a dialog whose OK
 * returns the user to the app's initial screen.
 */
package com.belnenor.pangousa.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;

import java.util.List;

public class SessionDetailsFragment extends PangoSimpleFragment implements PangoServices.PangoModelListener {

	public static final String ARG_SESSION = "carStatus";

	private CarStatus session;

	@Override
	protected View getChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View sessionDetails = inflater.inflate(R.layout.fragment_parking_details, container, false);
		session = (CarStatus) getArguments().getParcelable(ARG_SESSION);
		// With no session in the arguments, the empty layout is shown.
		if (session != null) {
			View detailsView = AlertUtil.getParkingDetailsView(getActivity(), session);
			ViewGroup container1 = (ViewGroup) sessionDetails.findViewById(R.id.parkingDetails);
			// Index 0 places the details view above any views the layout already defines in that
			// container.
			container1.addView(detailsView, 0);
		}

		return sessionDetails;
	}

	@Override
	public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> response) {
		parent.popAllFragments();

	}

	@Override
	public void onServiceError(PangoServices.Services service, PangoServiceError error) {
		// error.toString() runs before the null check below, so it expects a non-null error.
		Log.e("test", error.toString());
		if(error!=null && error.getStatus()== 540)
		{
			AlertUtil.getDecoratedDialogMaintenance(getActivity(), 1, R.string.app_name, error.getErrorMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					((MainActivity)getActivity()).goToInit();
				}
			}, null, null, false,false).show();
		}
	}

}
