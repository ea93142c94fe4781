package com.belnenor.pangousa;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.belnenor.pangousa.app.FavoriteCouponsManager;
import com.belnenor.pangousa.app.OnAvatarChangedListener;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.ParkingManager;
import com.belnenor.pangousa.firebase.EventsFirebase;
import com.belnenor.pangousa.fragments.CouponsFragment;
import com.belnenor.pangousa.fragments.PangoFragmentActivity;
import com.belnenor.pangousa.fragments.PaymentInfoFragment;
import com.belnenor.pangousa.fragments.SelectTimeFragment;
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.Rate;
import com.belnenor.pangousa.model.Zone;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.GeofenceManager;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.ParknavLineManager;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.StringUtils;
import com.belnenor.pangousa.utils.Util;
import java.util.List;

public class MainActivity extends AppCompatActivity
		implements View.OnClickListener, PangoFragmentActivity,
		LocationListener, PangoData.OnUserInfoChangedListener, PangoServices.PangoModelListener,
		PangoServices.PangoServiceListener, OnMapReadyCallback, OnAvatarChangedListener, ParkingManager,
		PangoData.onSummaryChangedListener, GoogleMap.OnCameraChangeListener,
		ParknavLineManager.onParknavLineCompleteListener, FavoriteCouponsManager.FavoriteListChangeListener {

	private View saveParking;

	private boolean shouldShowPlatinumPopup;

	public static Context ctx;

	public static WebView webViewRedSys;
	private CarStatus vehicleRedSys;
	private int cityIdRedSys;
	private Zone zoneRedSys;
	private String zoneSpaceRedSys;
	private int durationRedSys;
	private int payment_methodRedSys;
	private int token_idRedSys;
	private int sectionIdRedSys;
	private int vehicleTypeIdRedSys;
	private boolean isExtendRedSys;
	boolean isFlowRedSys = false;

	private String zoneId;

	private FragmentManager fragmentManager;


	// __________________________________________________________________________
	// PangoFragmentActivity Implementation ///////
	@Override
	public Fragment getTopFragment() {
		// The top fragment is found by using the newest back stack entry's name as a fragment tag.
		// This returns null on an empty stack or when no fragment was added under that tag.
		int count = fragmentManager.getBackStackEntryCount();
		if (count == 0)
			return null;
		return fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(count-1).getName());
	}


	public PaymentInfoFragment paymentInfoFragment;



	public void alertGeoFenceDetected(final CarStatus vehicle, String msg) {
		AlertUtil.getDecoratedDialog(this, false,
				getString(R.string.pango_save_alert),
				msg,
				getString(R.string.stop_parking_text),
				getString(R.string.stop_tracking_text),
				getString(R.string.keep_tracking_text),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// If vehicle is null, this button only closes the dialog and no parking is
						// stopped.
						if (vehicle != null){
							stopParking(vehicle, null);
						}
						dialog.dismiss();

					}
				},
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						GeofenceManager.STOP = true;
					}
				},
				new DialogInterface.OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface dialog) {
						dialog.dismiss();
					}
				}).show();
	}

	public void alertExtendParking(final CarStatus vehicle, boolean isReminder) {

		// Close 'me' menu
		showMeMenu(false);

		int id = R.string.in_app_reminder_choice;
		String messageText = "";

		String msg;
		if (isReminder) {
			// The stored reminder value, default 0, replaces the _PRICE_ placeholder in the text.
			int price = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).getInt("reminderTimePangoSaveValue", 0);
			// The same pretime and allow_extend == 1 test chooses both the text and, below,
			// whether a Yes/No extend dialog or a plain popup is shown, so the wording always
			// matches the buttons.
			if (Zone.isPretime(vehicle.parkingType) && vehicle.allow_extend == 1)
				msg = getString(R.string.pango_save_reminder_extend_text);
			else
				msg = getString(R.string.pango_save_reminder_extend_text_no_extend);
			messageText = msg.replace("_PRICE_", String.valueOf(price));

		} else {
			if (Zone.isPretime(vehicle.parkingType) && vehicle.allow_extend == 1)
				id = R.string.in_app_reminder_choice;
			else
				id = R.string.in_app_reminder_choice_no_extend;

			messageText = String.format(getString(id), vehicle.car_no, "7");
		}

		String title = getResources().getString(R.string.appName);

		if (Zone.isPretime(vehicle.parkingType) && vehicle.allow_extend == 1)
		{

			AlertUtil.getDecoratedDialog(MainActivity.this, 1, title, messageText, false,
					R.string.reminder_answer_yes,
					R.string.reminder_answer_no,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							extendParking(vehicle, null);
						}
					}, null,
					false).show();
		}else
		{
			AlertUtil.showPopupMessage(MainActivity.this, messageText);
		}
	}

	@Override
	public void extendParking(CarStatus vehicle, PangoServices.PangoModelListener listener) {
		// This shorthand always extends with tokenId 0 and takes the location from the vehicle's
		// current parking.
		extendParking(vehicle, vehicle.location.space_number, vehicle.location.zoneId, vehicle.location.cityId, vehicle.paymentMethod, 0, vehicle.location.sectionId, listener);
	}

	@Override
	public void extendParking(CarStatus vehicle, String zoneSpaceNumber, int zoneId, int cityId, int paymentMethod, int tokenId, int sectionId, PangoServices.PangoModelListener listener) {

		// Any canPark value other than 1 blocks parking and opens the payment info screen instead.
		// The server message is shown first unless it is empty or canPark is -4.
		if (PangoData.getPangoUser() != null && PangoData.getPangoUser().canPark != 1) {
			if (!TextUtils.isEmpty(PangoData.getPangoUser().cannotParkMessage) && PangoData.getPangoUser().canPark != -4) {
				AlertUtil.getDecoratedDialog(this, 1
						, R.string.app_name
						, PangoData.getPangoUser().cannotParkMessage
						, true
						, R.string.ok, null, null, null, null, false).show();
			}

			addSimpleFragment( paymentInfoFragment = new PaymentInfoFragment(), R.string.payment_info,R.drawable.pay_icon_head);
			return;
		}
		SelectTimeFragment fragment = new SelectTimeFragment();
		Bundle args = new Bundle();
		args.putString("carNo", vehicle.car_no);
		args.putInt("vehicleTypeId", vehicle.vehicleType);
		args.putInt("cityId", cityId);
		args.putInt("zoneId", zoneId);
		args.putString("zoneSpace", zoneSpaceNumber);
		args.putInt("payment_method", paymentMethod);
		args.putInt("token_id", tokenId);
		args.putInt("sectionId", sectionId);
		args.putLong("end_time", vehicle.getParkingEndTime());
		args.putBoolean("ext_meter", vehicle.extMeter);
		args.putInt("meter_id", vehicle.meterId);
		args.putBoolean("is_extend", true);
		fragment.setArguments(args);

		addSimpleFragment(fragment, R.string.select_time_title, R.drawable.pay_icon_off);
	}

	@Override
	public void stopParking(final CarStatus vehicle, final PangoServices.PangoModelListener listener) {
		DialogInterface.OnClickListener stopListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				setLoading(true);
				PangoServices.stopParking(vehicle.car_no, MainActivity.this, listener);
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		};

		// A server-supplied stop_message replaces the composed confirmation text entirely.
		if (TextUtils.isEmpty(vehicle.stop_message)) {

			if (Zone.isPretime(vehicle.parkingType)) {

				int strId = R.string.pretime_stop_confirm_space;
				String space = "";

				if (TextUtils.isEmpty(vehicle.location.space_number)) {
					space = "" + vehicle.location.zoneName;
					strId = R.string.pretime_stop_confirm;
				} else {
					space = vehicle.location.space_number;
				}

				// CBD zones always show the zone name and the CBD text, even when a space number
				// is present. This check overrides the choice made just above.
				if (PangoData.CBDzones.contains(vehicle.location.zoneId)) {
					space = "" + vehicle.location.zoneName;
					strId = R.string.pretime_stop_confirm_CBD;
				}

				String message = String.format(getString(strId), vehicle.car_no, space, vehicle.location.cityName);
				AlertUtil.getDecoratedDialog(MainActivity.this, 1, R.string.pretime_stop_popup_title, message, true, R.string.stop_button, R.string.cancel, stopListener, null, cancelListener, false).show();
			} else {

				String space = TextUtils.isEmpty(vehicle.location.space_number) ? vehicle.location.zoneName : vehicle.location.space_number;

				// Regular message:
				String message = String.format(getResources().getString(R.string.stop_parking_confirmation_message),
						vehicle.getLongDescription(), space, vehicle.location.cityName);

				AlertUtil.getDecoratedDialog(MainActivity.this, 1, R.string.stop_parking_confirmation_title, message, true, R.string.stop_button, R.string.cancel, stopListener, null, cancelListener, false).show();
			}
		} else
			AlertUtil.getDecoratedDialog(MainActivity.this, 1, R.string.pretime_stop_popup_title, vehicle.stop_message, true, R.string.stop_button, R.string.cancel, stopListener, null, cancelListener, false).show();
	}

	@Override
	public void validateParking(final CarStatus vehicle) {
		View layout = View.inflate(this, R.layout.dialog_validation, null);
		final EditText code = (EditText) layout.findViewById(R.id.validationCode);
		final Dialog dialog = AlertUtil.getDecoratedDialog(this, R.string.validation_title, layout, false);
		layout.findViewById(R.id.validationSearch).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The validation dialog closes before the validations list opens.
				dialog.dismiss();

				CouponsFragment c = new CouponsFragment();
				Bundle b = new Bundle();
				b.putString("couponType", "1");
				c.setArguments(b);

				addSimpleFragment(c, R.string.validations, R.drawable.coupon_icon_on);
			}
		});

		layout.findViewById(R.id.validateButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty code keeps the dialog open and shows a toast; nothing is sent.
				if (code.getText().length() == 0)
					Toast.makeText(MainActivity.this, R.string.validation_cannot_be_empty, Toast.LENGTH_SHORT).show();
				else {
					dialog.dismiss();
					setLoading(true);
					PangoServices.sendValidationCode(vehicle.car_no, code.getText().toString(), MainActivity.this);

				}
			}
		});

		dialog.show();
	}

	@Override
	public void startParkingWithMessage(final CarStatus vehicle, final int cityId,
											final Zone zoned, final String zoneSpaceNumber, final String message, final int duration,
											final int payment_method, final int token_id, final int sectionId, final int vehicleTypeId, final boolean isExtend,
											final WebView webView, final PangoServices.PangoModelListener listener) {

		// Loading is cleared while the confirmation is shown and set again only when the user
		// confirms.
		setLoading(false);

		final Zone zone;
		zone = zoned;

		// Set default city
		Util.changeDefaultCity(cityId);

		// A zero duration is shown to the user as the longest rate duration. For example, rates of
		// 30, 60 and 120 display 120. The service call still receives 0.
		int timer_duration = duration;
		if (duration == 0 && zone.rates != null) {
			//find the max duration

			if (zone.rates.size() >= 1) {
				for (Rate rate : zone.rates) {

					if (rate.duration > timer_duration) {
						timer_duration = rate.duration;
					}
				}
			}
		}

		String alertMessage = "";
		// Any exception while building the text is only logged. The dialog then shows whatever
		// alertMessage held at that point, which may be partly substituted or still empty.
		try {
			if (zone != null)
				if (zone.alert_message != null)
					alertMessage = zone.alert_message;

			alertMessage = (StringUtils.stripQuotes(alertMessage)).replace("<zone>", message).replace("<vehicle>", vehicle.getLongDescription());
			alertMessage = alertMessage.replace("<duration>", Util.format(ctx, timer_duration));
		} catch (Exception e) {
			BelnenorLogCat.e("Pango", e.toString());
		}
		String yesButton = getString(R.string.start_button);
		String title = getString(R.string.start_parking_confirmation);
		if (isExtend) {
			yesButton = getString(R.string.extend);
			title = getString(R.string.extend_title);
		}

		AlertUtil.getDecoratedDialogHtml(MainActivity.this, 1, title, alertMessage,
				true, yesButton, R.string.cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						setLoading(true);

						// These fields are written only here, after the user confirms. That keeps
						// the request values available beyond this dialog callback.
						vehicleRedSys = vehicle;
						cityIdRedSys = cityId;
						zoneRedSys = zone;
						zoneSpaceRedSys = zoneSpaceNumber;
						// The original duration is stored here, not the timer_duration computed
						// for the message, so a zero duration is still passed on as zero.
						durationRedSys = duration;
						payment_methodRedSys = payment_method;
						token_idRedSys = token_id;
						sectionIdRedSys = sectionId;
						vehicleTypeIdRedSys = vehicleTypeId;
						isExtendRedSys = isExtend;
						webViewRedSys = webView;

						startParking(vehicle, cityId, zone, zoneSpaceNumber, duration, payment_method, token_id, sectionId, vehicleTypeId, isExtend, null);
					}
				},
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}, false).show();
	}

	@Override
	public void startParking(CarStatus vehicle, final int cityId, Zone zoned, String zoneSpaceNumber, int duration,
							 int payment_method, int token_id, int sectionId, int vehicleTypeId, boolean isExtend, PangoServices.PangoModelListener listener) {

		final Zone zone = zoned;

		String zonecode = zone.code;
		int pmethod = payment_method;
		// The success callback below reads this field when the response arrives, not the value at
		// call time, so it always reflects the most recent startParking call. It is computed from
		// the caller's payment_method even when an extend replaces the sent method with -1.
		isFlowRedSys = (Util.isFlowRedSysLocations(cityId) && payment_method == 0) ? true : false;
		//on extend, pass negative payment method
		if (isExtend){
			pmethod = -1;
		}

		PangoServices.startParking(getResources().getString(R.string.appName), vehicle.car_no, zoneSpaceNumber, zonecode, cityId, duration,
				pmethod, token_id, sectionId, vehicleTypeId, MainActivity.this, listener,
				new PangoServices.PangoModelListener() {
					@Override
					public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> items) {

						// With no items, nothing else happens on success. The loading state set at
						// confirmation is not cleared on this path.
						if (items == null)
							return;

						EventsFirebase.createEvent(EventsFirebase.START_PARKING, "account_id", PangoData.getPangoUser().account_id);
						// Only the first returned item is used as the new car status.
						CarStatus cs = (CarStatus) items.get(0);
						// This path returns early, so the geofence start, balance update,
						// saveParking and platinum popup below do not run in this callback for it.
						if (isFlowRedSys && cs.status_code == 0 && cs.authentication_data != null) {
							performRedSysPayment(cs.authentication_data, "PARKING");
							return;
						}
						// The geofence service starts only when Pango Save is visible and both the
						// opt-in and car-moved settings are "1". From Android O on it has to be
						// started as a foreground service.
						if (PangoData.getPangoUser().isPangoSaveVisible() && PangoData.getPangoUser().getSettingValue("pango_save_opt_in").equals("1") && PangoData.getPangoUser().getSettingValue("pango_save_alert_car_moved").equals("1")) {
							Intent intent = new Intent(MainActivity.this, GeofenceManager.class);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
								startForegroundService(intent);
							else
								startService(intent);
						}
						PangoData.getPangoUser().balance = cs.balance;

						if (cs.parked) {
							saveParking(cs);
							dismissSaveParkingLayer();
							// The popup flag is set only when the car is reported parked, but
							// showPlatinumPopup is called either way.
							shouldShowPlatinumPopup = true;
						}

						showPlatinumPopup();

						//add last parking cityId
						PangoData.getPangoUser().payingTickets.lastTimeParkingCityId = cityId+"";
					}

					@Override
					public void onServiceError(PangoServices.Services service, PangoServiceError error) {
						setLoading(false);
						BelnenorLogCat.d("Gilad", "onServiceError: " + error);
						// Only status 540 gets a dialog here; its OK button returns to the init
						// flow. Other errors just clear the loading state.
						if (error != null && error.getStatus() == 540){
							AlertUtil.getDecoratedDialogMaintenance(MainActivity.this, 1, R.string.app_name, error.getErrorMessage(), false, R.string.ok, null,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											goToInit();
										}
									},null, null,false,false).show();
						}
					}
				});
	}

	@Override
	public void startParkingWithTicket(String ticket_uuid, String zone_code, int duration, int payment_method, int meterId, long earliestExpirationDate, PangoServices.PangoModelListener listener) {
		setLoading(true);

		PangoServices.startParkingWithTicket(ticket_uuid, zone_code, duration, payment_method, meterId, earliestExpirationDate, this, listener,
				new PangoServices.PangoModelListener() {
					@Override
					public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> items) {
						setLoading(false);
						// Loading is cleared before the null check, so it ends even when no items
						// arrive.
						if (items == null)
							return;

						EventsFirebase.createEvent(EventsFirebase.START_PARKING_QR_CODE, "account_id", PangoData.getPangoUser().account_id);
						if (PangoData.getPangoUser().isPangoSaveVisible() && PangoData.getPangoUser().getSettingValue("pango_save_opt_in").equals("1") && PangoData.getPangoUser().getSettingValue("pango_save_alert_car_moved").equals("1")) {
							Intent intent = new Intent(MainActivity.this, GeofenceManager.class);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
								startForegroundService(intent);
							else
								startService(intent);
						}
						CarStatus cs = (CarStatus) items.get(0);
						PangoData.getPangoUser().balance = cs.balance;
						if (cs.parked) {
							saveParking(cs);
							dismissSaveParkingLayer();
							shouldShowPlatinumPopup = true;
						}
						showPlatinumPopup();

						//add last parking cityId
						PangoData.getPangoUser().payingTickets.lastTimeParkingCityId = cs.location.cityId+"";
						// After a ticket parking succeeds, the flow always moves on by calling
						// goToPid.
						goToPid();
					}

					@Override
					public void onServiceError(PangoServices.Services service, PangoServiceError error) {
						BelnenorLogCat.d("Gilad", "onServiceError: " + error.toString());
						setLoading(false);
						if (error != null && error.getStatus() == 540){
							AlertUtil.getDecoratedDialogMaintenance(MainActivity.this, 1, R.string.app_name, error.getErrorMessage(), false, R.string.ok, null,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											goToInit();
										}
									},null, null,false,false).show();
						}else {
							AlertUtil.getDecoratedDialog(MainActivity.this, 1, R.string.app_name, error.toString(), true, R.string.ok, null, null, null, null, false).show();
						}
					}
				});
	}




	@Override
	public void getZoneDetailsByQRCode(String qrCode, PangoServices.PangoModelListener listener) {
		PangoServices.getZoneDetailsByQRCode(qrCode, this);
	}


}
