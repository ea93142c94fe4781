package com.belnenor.pangousa;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.PolygonOptions;
import com.belnenor.pangousa.adapters.MapSessionListAdapter;
import com.belnenor.pangousa.app.FavoriteCouponsManager;
import com.belnenor.pangousa.app.OnAvatarChangedListener;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.ParkingManager;
import com.belnenor.pangousa.database.DBQuery;
import com.belnenor.pangousa.fragments.MyReservationsFragment;
import com.belnenor.pangousa.fragments.PangoFragmentActivity;
import com.belnenor.pangousa.fragments.ParkingSessionsFragment;
import com.belnenor.pangousa.fragments.PaymentInfoFragment;
import com.belnenor.pangousa.fragments.settings.AlertsFragment;
import com.belnenor.pangousa.model.AvCity;
import com.belnenor.pangousa.model.AvLine;
import com.belnenor.pangousa.model.AvSection;
import com.belnenor.pangousa.model.AvSpace;
import com.belnenor.pangousa.model.AvZone;
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.CitiesZonesXY;
import com.belnenor.pangousa.model.City;
import com.belnenor.pangousa.model.Coordinates;
import com.belnenor.pangousa.model.PaymentMethod;
import com.belnenor.pangousa.model.Quadrant;
import com.belnenor.pangousa.model.ViolationActive;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.ParknavLineManager;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.StringUtils;
import com.belnenor.pangousa.utils.UserLocation;
import com.belnenor.pangousa.utils.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("deprecation")
public class MainActivity extends AppCompatActivity implements
		View.OnClickListener, PangoFragmentActivity, LocationListener,
		PangoData.OnUserInfoChangedListener, PangoServices.PangoModelListener, PangoServices.PangoServiceListener,
		OnMapReadyCallback, OnAvatarChangedListener, ParkingManager,
		PangoData.onSummaryChangedListener, GoogleMap.OnCameraChangeListener,
		ParknavLineManager.onParknavLineCompleteListener, FavoriteCouponsManager.FavoriteListChangeListener {
	private GoogleMap map;
	private String notification_message;
	boolean isFlowRedSys = false;
	private TextView payKopliButton;
	public static Context ctx;
	private TextView tvNumberSessions, tvShowSessions;
	private ViewGroup popupLayerSessions;
	private MapSessionListAdapter adapterSessions;
	public ParkingSessionsFragment parkingSessionFragment;
	public PaymentInfoFragment paymentInfoFragment;

	/**
	 * Rebuilds every lookup map and the line list from scratch, so a null list leaves them all
	 * empty. Keys are ids as strings, and a repeated id keeps the last object put.
	 */
	private void parserParkingAvailability(List<AvCity> listCities) {
		hashCity.clear();
		hashZone.clear();
		hashSection.clear();
		hashSpace.clear();
		arrayLine.clear();
		if (listCities != null) {
			for (AvCity avCity : listCities) {
				hashCity.put(avCity.getId() + "", avCity);
				// "Lot" controls colouring of zones, sections and spaces; "Street" only decides
				// whether lines are collected at all.
				boolean showColorsOnLot = avCity.getAvailTypes().contains("Lot");
				boolean showColorsOnStreet = avCity.getAvailTypes().contains(
						"Street");
				// Must run before the lines below, which fall back to the city stroke, so a line
				// with no stroke of its own ends up with at least 1.
				if (avCity.getStroke() == 0) {
					avCity.setStroke(1);
				}
				if (avCity.getZones() != null) {
					for (AvZone avZone : avCity.getZones()) {
						avZone.setShowColors(showColorsOnLot);
						hashZone.put(avZone.getId() + "", avZone);
						if (avZone.getSections() != null) {
							for (AvSection avSection : avZone.getSections()) {
								avSection.setShowColors(showColorsOnLot);
								hashSection.put(avSection.getId() + "",
										avSection);
								if (avSection.getSpaces() != null) {
									for (AvSpace avSpace : avSection
											.getSpaces()) {
										avSpace.setShowColors(showColorsOnLot);
										hashSpace
												.put(avSpace.getId() + "", avSpace);
									}
								}
								if (avSection.getLines() != null&&showColorsOnStreet) {
									for(AvLine avline:avSection.getLines()){
										if(avline.getStroke()==0)
											avline.setStroke(avCity.getStroke());
										// Lines carry no occupancy of their own; they take it from
										// the section or zone that contains them.
										avline.setOccupancy(avSection.getOccupancy());
										arrayLine.add(avline);
									}
								}
							}
						}
						// Spaces hung directly on a zone share hashSpace with section spaces, so
						// the two kinds must not reuse an id.
						if (avZone.getSpaces() != null) {
							for (AvSpace avSpace : avZone.getSpaces()) {
								avSpace.setShowColors(showColorsOnLot);
								hashSpace.put(avSpace.getId() + "", avSpace);
							}
						}
						if (avZone.getLines() != null&&showColorsOnStreet) {
							for(AvLine avline:avZone.getLines()){
								if(avline.getStroke()==0)
									avline.setStroke(avCity.getStroke());
								avline.setOccupancy(avZone.getOccupancy());
								arrayLine.add(avline);
							}
						}
					}
				}
			}
		}
	}

	private void displayAlert(String title, String message, final String action, final String id) {
		try {
			BelnenorLogCat.v("Pango", "displayAlert title: " + title + ", action: " + action + ", id: " + id);
			// A null action throws here and ends in the catch below, so no dialog is shown and
			// only a log line is written.
			if (action.equals("7")) {
				displayAlertPush(title, message, action, id);
				return;
			}
			Dialog dlg = AlertUtil.getDecoratedDialog(
						this, 1, title, message, false,
						R.string.ok, null, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								actionPushNotification(action);
							}
						}, null, null, false, false, false);
			dlg.show();

		} catch (Exception e) {
			BelnenorLogCat.e("Pango", "displayAlert: " + e.toString());
		}

	}

	private void displayAlertPush(String title, String message, String action, final String id) {
		// Each way out reports a different answer for this id: "1" for OK, "2" for cancelling
		// reminders, "0" for closing.
		AlertUtil.getDecoratedDialog(this, 1, title, message, false, R.string.ok_understand, R.string.cancel_real_time_reminders, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				BelnenorLogCat.v("Pango", "displayAlert Ok, I understand");
				callWSRegisterPushNotificationResponse(id, "1");
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				BelnenorLogCat.v("Pango", "displayAlert Cancel Reminders");
				// The setting is changed locally and also sent to the server, so both agree before
				// the alerts screen opens.
				PangoData.getPangoUser().setSettingValue("StopRealTimeReminder", "0");
				HashMap<String, String> settings = new HashMap<String, String>();
				settings.put("StopRealTimeReminder", 0 + "");
				PangoServices.setSetting(settings, MainActivity.this, MainActivity.this);
				callWSRegisterPushNotificationResponse(id, "2");
				goToSettingsAlerts();
			}

		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
				BelnenorLogCat.v("Pango", "displayAlert Close");
				callWSRegisterPushNotificationResponse(id, "0");
			}
		}, false, true, true).show();
	}

	/**
	 * Codes with no branch, and "7", which displayAlert handles itself, do nothing here.
	 */
	private void actionPushNotification(String action) {
		BelnenorLogCat.v("Pango", "actionPushNotification action: " + action);
		if (action.equals("1")) {
			this.goToPaymentInfo();
		} else if (action.equals("2")) {
			this.goToParkingSessions();
		} else if (action.equals("3")) {
			this.popAllFragments();
		} else if (action.equals("4")) {
			// Funding goes to the wallet only when a wallet account exists; otherwise the user is
			// sent to payment info.
			if(PangoData.getPangoUser().walletInfo != null && PangoData.getPangoUser().walletInfo.AccountId != 0){
				goToWalletSettings(true,getString(R.string.select_fund_wallet));
			}else{
				goToPaymentInfo();
			}
		} else if(action.equals("5")){
			// Permit purchase opens only if the menu is enabled and the user either has no
			// business info, is an admin, or has purchaseReservation set.
			if(PangoData.getPangoUser().sysInformation.showMenuPermitApp != 0 &&
					(PangoData.getPangoUser().businessInfo == null ||
							PangoData.getPangoUser().businessInfo.isAdmin ||
							PangoData.getPangoUser().businessInfo.purchaseReservation != 0)){
				goToPayPermit(0,0,"",0,0);
			}
		} else if(action.equals("6")){
			if(PangoData.getPangoUser().sysInformation.showMenuReservationApp != 0 &&
					(PangoData.getPangoUser().businessInfo == null ||
							PangoData.getPangoUser().businessInfo.isAdmin||
							PangoData.getPangoUser().businessInfo.purchaseReservation != 0)){
				goToPayReserve(0,0,"",0,0);
			}
		} else if(action.equals("8")){
			goToMyReservations();
		} else if(action.equals("9")){
			goToSelectFundingSource(false);
		} else if(action.equals("10")){
			goToSelectFundingSource(true);
		}
	}

	private void goToPaymentInfo() {
		paymentInfoFragment = new PaymentInfoFragment();
		// The pushed message is passed on only when it has text; the fragment otherwise gets no
		// arguments.
		if (!TextUtils.isEmpty(this.notification_message)) {
			Bundle args = new Bundle();
			args.putString("notification_message", this.notification_message);
			paymentInfoFragment.setArguments(args);
		}
		addSimpleFragment(paymentInfoFragment, R.string.payment_info,
				R.drawable.pay_icon_head);
	}

	private void goToParkingSessions() {
		parkingSessionFragment = new ParkingSessionsFragment();
		if (!TextUtils.isEmpty(this.notification_message)) {
			Bundle args = new Bundle();
			args.putString("notification_message", this.notification_message);
			parkingSessionFragment.setArguments(args);
		}
		addSimpleFragment(parkingSessionFragment,
				R.string.parking_sessions_title,
				R.drawable.car_location_icon_v2);
	}

	private void goToMyReservations() {
		MyReservationsFragment fragment = new MyReservationsFragment();
		if (!TextUtils.isEmpty(this.notification_message)) {
			Bundle args = new Bundle();
			args.putString("notification_message", this.notification_message);
			fragment.setArguments(args);
		}
		addSimpleFragment(fragment,
				R.string.my_reservations,
				R.drawable.reservation_on);
	}

	private void goToSettingsAlerts() {
		addSimpleFragment(new AlertsFragment(), R.string.settings_alerts, 0);
	}

	/**
	 * With no parked cars only the button label changes; the sessions popup is not hidden here.
	 */
	private void showCurrentSessions() {
		List<CarStatus> carsParked = PangoData.getCarsParked();
		if (carsParked.size() <= 0) {
			payKopliButton.setText(R.string.pay);
			return;
		}
		payKopliButton.setText(R.string.new_session);
		popupLayerSessions.removeAllViews();
		popupLayerSessions.setVisibility(View.VISIBLE);
		tvShowSessions.setVisibility(View.VISIBLE);
		tvNumberSessions.setText(carsParked.size() + "");
		// Matching is by car number, ignoring case. Cars not shown before keep their own
		// showSmallSession value.
		if (adapterSessions != null) {
			// Keep the expanded/collapsed state of sessions already shown
			List<CarStatus> carsAdapter = adapterSessions.getVehicles();
			for (CarStatus carStatusSelector : carsParked) {
				for (CarStatus carStatus2 : carsAdapter) {
					if (carStatusSelector.car_no
							.equalsIgnoreCase(carStatus2.car_no)) {
						carStatusSelector.showSmallSession = carStatus2.showSmallSession;
					}
				}
			}
		}
		View layoutSessions = View.inflate(this, R.layout.popup_map_sessions,
				popupLayerSessions);
		adapterSessions = new MapSessionListAdapter(ctx, this, carsParked);
		final ListView sessionsList = (ListView) layoutSessions
				.findViewById(R.id.sessionsList);
		sessionsList.setAdapter(adapterSessions);
		// A new listener is set on every call and replaces the old one, so it always points at the
		// current list.
		tvShowSessions.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (getString(R.string.show_sessions).equalsIgnoreCase(
						tvShowSessions.getText().toString())) {
					sessionsList.setVisibility(View.VISIBLE);
					tvShowSessions
							.setText(getString(R.string.hide_sessions));
					tvNumberSessions.setVisibility(View.GONE);
					tvNumberSessions.setVisibility(View.GONE);
				} else {
					sessionsList.setVisibility(View.GONE);
					tvShowSessions
							.setText(getString(R.string.show_sessions));
					tvNumberSessions.setVisibility(View.VISIBLE);
				}
			}
		});
		// The label doubles as the open/closed state: the list is hidden while it reads "show
		// sessions".
		sessionsList.setVisibility(getString(R.string.show_sessions)
				.equalsIgnoreCase(tvShowSessions.getText().toString()) ? View.GONE
				: View.VISIBLE);

	}

	private DBQuery dbQuery;
	private Quadrant lastQuadrant;
	private static ArrayList<PolygonOptions> drawZonesXY;

	/**
	 * One DBQuery is kept in PangoData and shared, so later activities reuse it instead of opening
	 * another.
	 */
	private void initializeDB() {
		if (PangoData.dbQuery == null) {
			PangoData.dbQuery = new DBQuery(this);
		}
		this.dbQuery = PangoData.dbQuery;
	}

	private Map<String, AvCity> hashCity;
	private Map<String, AvZone> hashZone;
	private Map<String, AvSection> hashSection;
	private Map<String, AvSpace> hashSpace;
	private List<AvLine> arrayLine;

	// =====================================regionQuadrant==================================================

	private void checkQuadrant() {
		Quadrant quadrant = getCurrentQuadrant();
		// Acts only when the camera has moved into a different, non-zero quadrant. lastQuadrant
		// must never be null here.
		if (quadrant.Id != 0 && quadrant.Id != lastQuadrant.Id) {
			// Use the locally stored quadrant data if present, otherwise request it
			Quadrant quadrantDB = dbQuery.getQuadrant(quadrant.Id,
							Util.getQuadrantVersion(quadrant.getId()));
			// Stored JSON of 10 characters or fewer counts as missing, and the quadrant is
			// requested from the server instead.
			if (	 quadrantDB != null
					&& quadrantDB.Id != 0
					&& !TextUtils.isEmpty(quadrantDB.json)
					&& quadrantDB.json.length() > 10) {
				lastQuadrant = quadrantDB;
				PangoData.citiesZonesXY = new CitiesZonesXY().parse(quadrantDB
							.getJson());
				drawZonesXY();
					drawZonesSectionsSpaces(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
			} else {
				// Set before the request returns, so further camera moves inside this quadrant do
				// not send it again.
				lastQuadrant = quadrant;
				PangoServices.getZoneCoordinatesByQuadrant(quadrant.Id, this);
			}
		}
	}

	
	/**
	 * Never returns null; when no definitions are loaded or none contains the camera target, a new
	 * Quadrant is returned. The first definition that matches wins.
	 */
	private Quadrant getCurrentQuadrant() {
		Quadrant quadrant = null;
		if (PangoData.quadrantsMaster == null) {
			return new Quadrant();
		}
		double latitude = map.getCameraPosition().target.latitude;
		double longitude = map.getCameraPosition().target.longitude;
		Coordinates coordinates = new Coordinates(latitude, longitude);
		if (PangoData.arrQuadrantsDefinition == null
				|| PangoData.arrQuadrantsDefinition.isEmpty()) {
			return new Quadrant();
		}
		for (Quadrant quadrantSelected : PangoData.arrQuadrantsDefinition) {
			if (isInsideCoordinatesXY(quadrantSelected.Coordinates,
					coordinates)) {
				quadrant = quadrantSelected;
				break;
			}
		}
		if (quadrant == null) {
			quadrant = new Quadrant();
		}
		return quadrant;
	}

	private boolean isInCancelFinesCity(){
		double latitude = map.getCameraPosition().target.latitude;
		double longitude = map.getCameraPosition().target.longitude;
		// A camera target of exactly 0,0 is treated as unset, and the device location is used when
		// known.
		if(latitude == 0 && longitude == 0 && UserLocation.currentLocation != null){
			latitude = UserLocation.currentLocation.getLatitude();
			longitude = UserLocation.currentLocation.getLongitude();
		}
		for(City city : PangoData.cities){
			double dist = Util.distanceBetween(latitude,longitude,city.Latitude,city.Longitude);
			if(dist < city.radius && city.geofencing){
				// Cities placed at 0,0 are skipped, as is any point still at 0,0. The first city
				// that passes is stored in PangoData.cityCancelFines, which cancelViolation uses
				// for its amounts.
				if((latitude != 0 || longitude != 0) && (city.Latitude != 0 || city.Longitude != 0)) {
					if (dist < city.radius && city.cancelViolation) {
						PangoData.cityCancelFines = city;
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void sendMailCanceledViolations(final Integer... violationsId){
		String emailUser = "";
		if(!TextUtils.isEmpty(PangoData.getPangoUser().email)){
			emailUser = PangoData.getPangoUser().email;
		}

		View vPopView = View.inflate(this,R.layout.dialog_send_sessions_mail,null);
		final EditText mail = (EditText) vPopView.findViewById(R.id.mail);
		final Dialog getMail;
		Button send = (Button) vPopView.findViewById(R.id.send);

		mail.setText(emailUser);
		mail.setSelection(mail.getText().length());

		// The title is singular for one violation and plural for more.
		getMail = AlertUtil
				.getDecoratedDialog(
						this,
						(violationsId.length == 1 ? R.string.send_ticket_to_email
								: R.string.send_tickets_to_email), vPopView,
						true, null, null);

		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An invalid address only shows a warning; the mail dialog stays open so it can be
				// corrected.
				if (!android.util.Patterns.EMAIL_ADDRESS.matcher(
						mail.getText().toString()).matches()) {
					AlertUtil.getDecoratedDialog(
							MainActivity.this,
							1,
							R.string.app_name,
							R.string.invalid_mail_warning,
							true,
							R.string.ok,
							null,
							null,
							null,
							null,
							false).show();
				} else {
					getMail.dismiss();
					setLoading(true);
					PangoServices.sendCanceledViolations(mail.getText().toString(),violationsId,MainActivity.this);
				}
			}
		});

		getMail.show();

	}

	private ViolationActive violationActive3DS;
	private PaymentMethod paymentMethod3DS;
	private DialogInterface dialog3DS;
	private boolean autorenew3DS;

	@Override
	public void cancelViolation(final ViolationActive violationActive,final PaymentMethod paymentMethod,final DialogInterface dialogDetails,PangoServices.PangoModelListener pangoModelListener){
		// Users who may not park are sent to payment info instead. The message is shown only when
		// it has text and canPark is not -4.
		if(PangoData.getPangoUser().canPark!=1) {
			if (!TextUtils.isEmpty(PangoData.getPangoUser().cannotParkMessage)&&PangoData.getPangoUser().canPark!=-4) {
				AlertUtil.getDecoratedDialog(MainActivity.this,
						1, R.string.app_name,
						PangoData.getPangoUser().cannotParkMessage,
						true, R.string.ok, null, null, null, null, false).show();
			}
			dialogDetails.dismiss();
			addSimpleFragment(new PaymentInfoFragment(), R.string.payment_info,
					R.drawable.pay_icon_head);
			return;
		}
		Integer ok = R.string.ok;
		isFlowRedSys = Util.isFlowRedSysGeneral("PAYTICKET");
		String paymentInfo = "";
		String textToPay = "";
		try {

			if(PangoData.getPangoUser() != null && PangoData.getPangoUser().payingTickets!=null){
				paymentInfo = Util.getLocalizedMessages(this,"PayingTickets_msgPayingCancelViolation");
			}
			// Placeholders are filled in one at a time. If any step throws, for example while
			// cityCancelFines is null, the dialog shows paymentInfo as it stood at that point.
			textToPay = StringUtils.stripQuotes(paymentInfo);
			textToPay = textToPay.replace("<TicketId>", violationActive.getCodigo()+"");	
			// String.format uses the default locale, so the decimal separator can be a comma.
			textToPay = textToPay.replace("<Conv_fee>", Util.addCurrencySymbol(String.format("%.2f", (float)PangoData.cityCancelFines.ConvFeeViolation)));
			paymentInfo = textToPay.replace("<Amount>", Util.addCurrencySymbol(String.format("%.2f",  (float)PangoData.cityCancelFines.AmountViolation)));
		} catch (Exception e) {
			BelnenorLogCat.e("Pango",e.toString());
		}
		AlertUtil.getDecoratedDialog(MainActivity.this,
				1,
				getString(R.string.ticket_payment), paymentInfo,
				false, ok, R.string.cancel,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						setLoading(true);
						// The request is kept in fields so it is still reachable after both
						// dialogs have been dismissed.
						violationActive3DS = violationActive;
						paymentMethod3DS = paymentMethod;
						dialog3DS = dialogDetails;
						autorenew3DS = false;
						// For the RedSys flow, type 0 goes straight to the cancel call and skips
						// the 3DS step.
						if (isFlowRedSys && paymentMethod.getType() == 0) {
							callWSCancelViolation(violationActive,paymentMethod,dialogDetails,"");
						} else {
							if(PangoData.getPangoUser().sysInformation.enable3DS == 1 && paymentMethod.getType() == 0){
								// The amount checked is the fee plus the fine, e.g. 2.50 + 30.00 =
								// 32.50.
								getCCInfo3DS(PangoData.cityCancelFines.ConvFeeViolation + PangoData.cityCancelFines.AmountViolation, paymentMethod.getTokenId());
							}else{
								callWSCancelViolation(violationActive,paymentMethod,dialogDetails,"");
							}
						}
					}
				}, null, false).show();
	}
}
