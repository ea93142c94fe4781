/*
 * Shows a parking ticket's image. newInstance stores the ticket id in the arguments, onCreate
 * reads it back, and getChildView requests the image with PangoServices.getTicketImage while
 * loading is shown. A response with status 1 and base64 data is decoded into a bitmap in the image
 * view. Any other response shows the server's message in a dialog whose OK finishes the activity.
 * ctx, set in onAttach, is the dialog's context.
 */
package com.belnenor.pangousa.fragments.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.fragments.PangoSimpleFragment;
import com.belnenor.pangousa.fragments.ParkingTicketsFragment;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.PreviewTicket;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.Base64;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.BelnenorLogCat;

import java.util.List;

public class PreviewTicketFragment extends PangoSimpleFragment implements View.OnClickListener {

	private ImageView mReportImage;
	private Context ctx;
	private static final String TICKET_ID = "ticketid";
	/**
	 * Stays empty when the fragment has no arguments; otherwise onCreate replaces it with the
	 * stored string.
	 */
	private String ticketid = "";

	public static PreviewTicketFragment newInstance(String ticketidString) {
		PreviewTicketFragment fragment = new PreviewTicketFragment();
		Bundle args = new Bundle();
		args.putString(TICKET_ID, ticketidString);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			ticketid = getArguments().getString(TICKET_ID);
		}
	}
	
	@Override
	protected View getChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View mView = inflater.inflate(R.layout.preview_ticket, container, false);
		// menuTop is a static menu on ParkingTicketsFragment. Its group 0 is hidden while the
		// preview shows, and only if that menu exists.
		if (ParkingTicketsFragment.menuTop != null) {
			ParkingTicketsFragment.menuTop.setGroupVisible(0, false);
		}
		
		mReportImage = (ImageView) mView.findViewById(R.id.report_image);	
		
		// Loading stays on until one of the two callbacks turns it off.
		setLoading(true);
		PangoServices.getTicketImage(ticketid, new PangoServices.PangoModelListener() {

			@Override
			public void onServiceSuccess(PangoServices.Services servicesResponse, List<? extends Parseable> results) {
				
				setLoading(false);
				if (results != null){
					
					PreviewTicket tempResponse = (PreviewTicket) results.get(0);
					if (tempResponse.getStatus() == 1 && !TextUtils.isEmpty(tempResponse.getImage64())) {
						
						try {
							
							// Exceptions from decoding are caught and only logged, so the image
							// view keeps whatever it showed before.
							byte[] encodeByte = Base64.decode(tempResponse.getImage64());
							mReportImage.setImageBitmap(BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length));
							mReportImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
							
						} catch (Exception e) {
							BelnenorLogCat.v("Pango", e.toString());
						}
					} else {
						// A status other than 1, or an empty image, shows the server message. OK
						// closes the whole activity, not just this fragment.
						Dialog dialog = AlertUtil.getDecoratedDialog(ctx, 1, R.string.preview_ticket,
								tempResponse.getMessage(),
								false, R.string.ok, null, new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										if (!getActivity().isFinishing()) {
											getActivity().finish();
										}
									}
								}, null, null, false);
						dialog.show();
					}

				}
				

			}

			@Override
			public void onServiceError(PangoServices.Services servicesResponse, PangoServiceError error) {
				setLoading(false);
				BelnenorLogCat.d("DevLog", String.valueOf(error));
				// Only status 540 gets a dialog. Other errors just end loading and are logged.
				if (error!=null && error.getStatus() == 540){
					AlertUtil.getDecoratedDialogMaintenance(getActivity(), 1, R.string.app_name, error.getErrorMessage() ,
							false, R.string.ok, null, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									((MainActivity)getActivity()).goToInit();
								}
							}, null, null, false,false).show();
				}
			}
		});
		
		return mView;

	}

	@Override
	public void onClick(View v) {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for the failure dialog, which is built with ctx rather than getActivity().
		ctx = activity;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Selecting sendSessions hides that item and consumes the event; every other item goes to
		// the superclass.
		if (item.getItemId() == R.id.sendSessions) {
			item.setVisible(false);
			item.setIcon(R.drawable.empty_star);
			return true;
		} else
			return super.onOptionsItemSelected(item);
	}

}
