package com.belnenor.pangousa;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.gson.Gson;
import com.belnenor.pangousa.app.FavoriteCouponsManager;
import com.belnenor.pangousa.app.OnAvatarChangedListener;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.ParkingManager;
import com.belnenor.pangousa.fragments.MyReservationsFragment;
import com.belnenor.pangousa.fragments.PangoFragmentActivity;
import com.belnenor.pangousa.fragments.PaymentInfoFragment;
import com.belnenor.pangousa.model.CCInfo;
import com.belnenor.pangousa.model.GenericResponse;
import com.belnenor.pangousa.model.PSA;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.PaymentMethod;
import com.belnenor.pangousa.model.ProcessPayment3DSResponse;
import com.belnenor.pangousa.model.ZoneInfo;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.ParknavLineManager;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.Util;
import java.util.HashMap;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, PangoFragmentActivity, LocationListener,
		PangoData.OnUserInfoChangedListener, PangoServices.PangoModelListener, PangoServices.PangoServiceListener, OnMapReadyCallback, OnAvatarChangedListener, ParkingManager, PangoData.onSummaryChangedListener, GoogleMap.OnCameraChangeListener, ParknavLineManager.onParknavLineCompleteListener, FavoriteCouponsManager.FavoriteListChangeListener {

	private boolean isExtend = false;
	private double latPSA, lngPSA;
	private String zoneId;
	private Handler handler;
	private Runnable runnable;
	private double currentLat, currentLong;

	private GoogleMap map;
	private String cvv = "";
	boolean isFlowRedSys = false;

	/**
	 * Shows at most one PSA per check: the first location-based PSA with a matching zone in the
	 * current city.
	 */
	private void showMapPSA() {
		if (PangoData.lastCityMap != null && PangoData.lastCityMap.id != 0) {
			// Coordinates of 0,0 mean no check point has been recorded yet, so the current device
			// location is used instead.
			if(this.latPSA == 0 && this.lngPSA == 0){
				latPSA = currentLat;
				lngPSA = currentLong;
			}
			// Re-evaluates only after the camera has moved more than minPsaDistance from the last
			// check point. Each re-evaluation then moves the check point to the camera target.
			double distanceMeters = Util.distanceBetween(this.latPSA, this.lngPSA, map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
			if (distanceMeters > PangoData.getPangoUser().sysInformation.minPsaDistance) {
				if (PangoData.lastCityMap != null && PangoData.lastCityMap.id != 0) {
					this.latPSA = map.getCameraPosition().target.latitude;
					this.lngPSA = map.getCameraPosition().target.longitude;
					if (PangoData.PSA != null && PangoData.PSA.size() != 0) {
						for (PSA psa : PangoData.PSA) {
							if (psa.getLocationBased() == 1 &&
									psa.getZoneInfo() != null && psa.getZoneInfo().size() != 0) {
								for (ZoneInfo zoneInfo : psa.getZoneInfo()) {
									// Zones belonging to other cities are skipped.
									if (PangoData.lastCityMap.id != zoneInfo.getCityId()) {
										continue;
									}
									double distance = Util.distanceBetween(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude, zoneInfo.getLat(), zoneInfo.getLng());
									// A zone matches within the PSA's time ranges when the camera
									// target is inside its radius or the current zoneId is in its
									// list. shouldShowPsaAlert can still suppress it.
									if (Util.isInsideTimeRanges(psa.getTimeRanges(), Util.getNow(true, 0)) &&
											(distance <= zoneInfo.getRadius() ||
													(zoneInfo.getZoneIds() != null && zoneInfo.getZoneIds().contains(this.zoneId)))
										 && Util.shouldShowPsaAlert(MainActivity.this, psa)) {
										showPSA(psa);
										return;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	private void registerEvent(PSA psa) {
		// Coordinates of 0,0 mean no PSA check point has been recorded yet, so the event reports
		// the current device location.
		if(this.latPSA == 0 && this.lngPSA == 0){
			latPSA = currentLat;
			lngPSA = currentLong;
		}

		JSONObject object = new JSONObject();
		try {
			object.put("id", psa.getId());
			object.put("lat", this.latPSA);
			object.put("lng", this.lngPSA);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		PangoServices.registerEvent(1, new Gson().toJson(object), new PangoServices.PangoModelListener() {
			@Override
			public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> parsedObjects) {
				GenericResponse response = (GenericResponse) parsedObjects.get(0);
			}

			@Override
			public void onServiceError(PangoServices.Services service, PangoServiceError error) {
				BelnenorLogCat.v("MainActivity", error.toString());

				// Status 540 is the maintenance response. Dismissing it restarts through goToInit.
				if(error != null && error.getStatus() == 540){
					AlertUtil.getDecoratedDialogMaintenance(MainActivity.this, 1, R.string.app_name, error.getErrorMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							goToInit();
						}
					}, null, null, false, false).show();
				}
			}
		});
	}

	/**
	 * Schedules the PSA layer to hide after the given number of seconds, for example 5 becomes
	 * 5000 ms. Any hide that is still pending is cancelled first, so only the latest timer fires.
	 */
	private void setHandlerTimer(int second) {
		if (handler == null) {
			handler = new Handler();
		} else {
			handler.removeCallbacks(runnable);
		}

		runnable = new Runnable() {
			@Override
			public void run() {
				hidePSALayer();
				handler.removeCallbacks(this);
			}
		};
		handler.postDelayed(runnable, second * 1000);
	}

	@Override
	public void payPermit(final int permitDefId,
						  final long startDate,
						  final long toDate,
						  final String carNo,
						  final String carNo2,
						  final float totalAmount,
						  final PaymentMethod paymentMethod,
						  boolean autorenew,
						  boolean monthly,
						  HashMap valuesForm,
						  String urlRequest,
						  boolean isSendToGeofence,
						  final DialogInterface dialogDetails
	) {
		// A negative total always aborts. A zero total aborts too, unless the request is being
		// sent to the geofence.
		if (totalAmount < 0 || (totalAmount == 0 && !isSendToGeofence)) {
			dialogDetails.dismiss();

			return;
		}

		// Any canPark other than 1 blocks the purchase and sends the user to payment info. The
		// server message is shown only when it is non-empty and canPark is not -4.
		if (PangoData.getPangoUser().canPark != 1) {
			if (!TextUtils.isEmpty(PangoData.getPangoUser().cannotParkMessage)
					&& PangoData.getPangoUser().canPark != -4) {
				AlertUtil
						.getDecoratedDialog(
								this,
								1,
								R.string.app_name,
								PangoData.getPangoUser().cannotParkMessage,
								true, R.string.ok, null, null, null, null, false)
						.show();
			}

			dialogDetails.dismiss();
			addSimpleFragment(new PaymentInfoFragment(), R.string.payment_info, R.drawable.pay_icon_head);

			return;
		}

		isExtend = false;
		// Whether RedSys is used is decided per permit definition, not per user.
		isFlowRedSys = Util.isFlowRedSysPermits(permitDefId);
		String price = getString(R.string.permit_confirm_msg)
				.replace("_PRICE_", Util.addCurrencySymbol(String.format("%.2f", totalAmount)));

		AlertUtil.getDecoratedDialog(this, 1, getString(R.string.permit_confirm), price,
				false, R.string.ok, null, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						// Monthly permits use payment type 3, all others type 2.
						int paymentType = monthly ? 3 : 2;
						int tokenId = 0;

						// Only card payments (type 0) carry a token. Other methods send token 0,
						// and the card info is then looked up with 0.
						if (paymentMethod.getType() == 0) {
							tokenId = paymentMethod.getTokenId();
						}
						// The arguments are copied into fields because confirmPurchasePermit takes
						// no parameters. Any later step that calls it again will see these same
						// values.
						MainActivity.this.dialog3DS = dialogDetails;
						MainActivity.this.permitDefId3DS = permitDefId;
						MainActivity.this.startDate3DS = startDate;
						MainActivity.this.toDate3DS =  toDate;
						MainActivity.this.carNo3DS =  carNo;
						MainActivity.this.carNo23DS =  carNo2;
						MainActivity.this.totalAmount3DS =  totalAmount;
						MainActivity.this.paymentType3DS =  paymentType;
						MainActivity.this.paymentMethod3DS = paymentMethod;
						MainActivity.this.tokenId3DS =  tokenId;
						MainActivity.this.ccInfo3DS =  Util.getCCInfoByTokenId(tokenId);
						MainActivity.this.autorenew3DS =  autorenew;
						MainActivity.this.valuesForm3DS =  valuesForm;
						MainActivity.this.urlRequest3DS =  urlRequest;
						confirmPurchasePermit();
					}
				}, null, false).show();
	}
	private float totalAmount3DS;
	private PaymentMethod paymentMethod3DS;
	private int tokenId3DS;
	private String carNo3DS;
	private String carNo23DS;
	private HashMap valuesForm3DS;
	private String urlRequest3DS;
	private long toDate3DS;
	private DialogInterface dialog3DS;
	private int permitDefId3DS;
	private long startDate3DS;
	private int paymentType3DS;
	private boolean autorenew3DS;
	private CCInfo ccInfo3DS;
	/**
	 * Runs once the user confirms the price and reads only the ...3DS fields set just before it.
	 * It picks one of three flows. Card payments (type 0) on RedSys permits go to the RedSys flow.
	 * Other card payments go to the 3DS flow when enable3DS is 1. Everything else takes the
	 * default purchase call.
	 */
	private void confirmPurchasePermit() {
		// if redsys flow
		if(isFlowRedSys &&
				paymentMethod3DS.getType() == 0){
			// autorenew needs a CVV before the purchase
			if(autorenew3DS){
				// The CVV is held in the cvv field and sent with every purchase call. Once it is
				// filled, calling this again goes straight to the purchase. It is cleared again
				// after a final purchase result.
				if(TextUtils.isEmpty(cvv)){
					// Prompt for the CVV directly only when the stored card already has an expiry
					// date. Otherwise fetch the card info first.
					if(ccInfo3DS != null && !TextUtils.isEmpty(ccInfo3DS.expiry_date)){
						enterCVVPopup();
					} else {
						callWSGetCCInfoAndRequestCVV();
					}
				} else {
					callWSPurchasePermitAppNew(dialog3DS, isFlowRedSys, permitDefId3DS, startDate3DS, toDate3DS, carNo3DS, carNo23DS, totalAmount3DS, paymentType3DS, paymentMethod3DS.getType(), tokenId3DS, autorenew3DS, valuesForm3DS, "", urlRequest3DS);
				}
			} else {
				callWSPurchasePermitAppNew(dialog3DS, isFlowRedSys, permitDefId3DS, startDate3DS, toDate3DS, carNo3DS, carNo23DS, totalAmount3DS, paymentType3DS, paymentMethod3DS.getType(), tokenId3DS, autorenew3DS, valuesForm3DS, "", urlRequest3DS);
			}
		} else
		// 3DS flow
			if (PangoData.getPangoUser().sysInformation.enable3DS == 1 && paymentMethod3DS.getType() == 0) {
				getCCInfo3DS(totalAmount3DS, paymentMethod3DS.getTokenId());
			} else { // default flow

				callWSPurchasePermitAppNew(dialog3DS, isFlowRedSys, permitDefId3DS, startDate3DS, toDate3DS, carNo3DS, carNo23DS, totalAmount3DS, paymentType3DS, paymentMethod3DS.getType(), tokenId3DS, autorenew3DS, valuesForm3DS, "", urlRequest3DS);
			}
	}

	public void callWSPurchasePermitAppNew(final DialogInterface dialogDetails, boolean isFlowRedSys, int permitDefId, long fromDate, long toDate,
										   String carIdLookup, String carId2, float totalAmount, int paymentType, int paymentMethod, int cardTokenId, boolean autorenew,
										   HashMap valuesForm, String transactionId, final String requestURL) {
		setLoading(true);

		PangoServices.purchasePermitAppNew(permitDefId, fromDate, toDate, carIdLookup, carId2, totalAmount, paymentType, paymentMethod, cardTokenId, autorenew, valuesForm, cvv, transactionId, new PangoServices.PangoModelListener() {
			@Override
			public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> parsedObjects) {
				// A null result only stops the loader. Nothing is shown to the user.
				if (parsedObjects == null) {
					setLoading(false);
					return;
				}
				setLoading(false);
				final ProcessPayment3DSResponse permitResponse = (ProcessPayment3DSResponse) parsedObjects.get(0);

				// Non-admin business users whose business payment method is not 1 get no result
				// dialog. The loader has already been turned off above.
				if (PangoData.getPangoUser().isBusiness && PangoData.getPangoUser().businessInfo != null && !PangoData.getPangoUser().businessInfo.isAdmin && PangoData.getPangoUser().businessInfo.paymentMethod != 1) {
					return;
				}

				// Status 109 means the wallet must be funded. The user is sent to wallet settings
				// instead of seeing the result dialog.
				if (permitResponse.getStatus() == 109) {
					Toast.makeText(MainActivity.this, permitResponse.getMessage(), Toast.LENGTH_LONG).show();
					MainActivity.this.goToWalletSettings(true, getString(R.string.select_fund_wallet));

					setLoading(false);
					return;
				}

				if (permitResponse.getStatus() == 1) {
					// A successful purchase enables the permit QR setting, then refreshes the
					// summary.
					PangoData.getPangoUser().setSettingValue("showPermitQR", "1");
					PangoData.updateSummary();
				}

				if (permitResponse.getStatus() == 1 && !TextUtils.isEmpty(permitResponse.getPoolSpaceNumber())) {
					// The message is built with <br> tags, so it is shown as HTML. The pool space
					// number is appended only on success.
					permitResponse.setMessage(permitResponse.getMessage() + "<br><br>" + getString(R.string.space_number) + ": " + permitResponse.getPoolSpaceNumber() + "<br>" + getString(R.string.park_designated_space));
				}

				// The CVV is dropped after a final outcome (1 or -2), so the next purchase asks
				// for it again.
				if (permitResponse.getStatus() == -2 || permitResponse.getStatus() == -2 || permitResponse.getStatus() == 1) {
					cvv = "";
				}

				// Status 0 on the RedSys flow means the payment still needs RedSys authentication.
				// No result dialog is shown yet.
				if (permitResponse.getStatus() == 0 && isFlowRedSys) {
					performRedSysPayment(permitResponse.getAuthentication_data(), "PERMIT");

					return;
				}

				// With status -2 the dialog offers a request button and a close button. Otherwise
				// it shows a single OK.
				AlertUtil
						.getDecoratedDialog(
								MainActivity.this,
								1,
								R.string.permit_confirm,
								permitResponse.getMessage(),
								permitResponse.getStatus() == -2,

								permitResponse.getStatus() == -2 ? R.string.request
										: R.string.ok,

								permitResponse.getStatus() == -2 ? R.string.send_sessions_menu_close
										: null,

								new android.content.DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();

										// On success the details dialog is closed and the fragment
										// stack is reset to My Reservations. User info is reloaded
										// so the new permit appears.
										if (permitResponse.getStatus() == 1) {
											dialogDetails.dismiss();
											popAllFragments();
											addSimpleFragment(new MyReservationsFragment(),
													R.string.my_reservations, R.drawable.reservation_on);
											callWSGetUserInfo();

											return;
										}

										// With status -2 and a non-empty request URL, the request
										// is opened in an external viewer.
										if (permitResponse.getStatus() == -2 && !requestURL.isEmpty()) {

											Uri uri = Uri.parse(requestURL);
											Intent intent = new Intent(Intent.ACTION_VIEW, uri);
											startActivity(intent);
										}
									}
								},
								new android.content.DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.cancel();
									}
								}, null, false, false, false).show();

			}

			@Override
			public void onServiceError(PangoServices.Services service, PangoServiceError error) {
				BelnenorLogCat.d("Gilad", "onServiceError" + error.toString());
				setLoading(false);

				// Status 540 is the maintenance response. Dismissing it restarts through goToInit.
				if(error != null && error.getStatus() == 540){
					AlertUtil.getDecoratedDialogMaintenance(MainActivity.this, 1, R.string.app_name, error.getErrorMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							goToInit();
						}
					}, null, null, false, false).show();
				}
			}
		});
	}

	public void callWSProcessPaymentPermitWith3DSMethod(final DialogInterface dialogDetails, int permitDefId, String transId, int paymentMethod, long fromDate, long toDate,
														String carIdLookup, String carId2, float totalAmount, int paymentType, int autorenew, int cardTokenId, boolean sendBroadcastMsg,
														HashMap valuesForm, int currentPandaID, boolean isFromSwipe, String data) {
		setLoading(true);
		PangoServices.processPaymentPermitWith3DSMethod(permitDefId, transId, paymentMethod, fromDate, toDate, carIdLookup, carId2, totalAmount, paymentType, autorenew,
				cardTokenId, sendBroadcastMsg, valuesForm, currentPandaID, isFromSwipe, cvv, new PangoServices.PangoModelListener() {
					@Override
					public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> parsedObjects) {
						if (parsedObjects == null) {
							setLoading(false);
							return;
						}
						setLoading(false);

						final ProcessPayment3DSResponse permitResponse = (ProcessPayment3DSResponse) parsedObjects.get(0);

						if (permitResponse.getStatus() == 1) {
							PangoData.getPangoUser().setSettingValue("showPermitQR", "1");
							PangoData.updateSummary();
						}

						if (permitResponse.getStatus() == 1 && !TextUtils.isEmpty(permitResponse.getPoolSpaceNumber())) {
							permitResponse.setMessage(permitResponse.getMessage() + "<br><br>" + getString(R.string.space_number) + ": " + permitResponse.getPoolSpaceNumber() + "<br>" + getString(R.string.park_designated_space));
						}

						// In this path every status except -1 and 1 continues into RedSys
						// authentication. Only -1 and 1 reach the result dialog and clear the CVV.
						if (permitResponse.getStatus() != -1 && permitResponse.getStatus() != 1) {
							performRedSysPayment(permitResponse.getAuthentication_data(), "PERMIT");

							return;
						}

						cvv = "";

						AlertUtil
								.getDecoratedDialog(
										MainActivity.this,
										1,
										R.string.permit_confirm,
										permitResponse.getMessage(),
										permitResponse.getStatus() == -2,

										permitResponse.getStatus() == -2 ? R.string.request
												: R.string.ok,

										permitResponse.getStatus() == -2 ? R.string.send_sessions_menu_close
												: null,

										new android.content.DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog, int id) {
												dialog.dismiss();

												if (permitResponse.getStatus() == 1) {
													dialogDetails.dismiss();
													popAllFragments();
													addSimpleFragment(new MyReservationsFragment(),
															R.string.my_reservations, R.drawable.reservation_on);
													callWSGetUserInfo();

												}
											}
										},
										new android.content.DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.cancel();
											}
										}, null, false, false, false).show();

					}

					@Override
					public void onServiceError(PangoServices.Services service, PangoServiceError error) {
						BelnenorLogCat.d("Gilad", "onServiceError" + error.toString());
						setLoading(false);

						// Status 540 is the maintenance response. Dismissing it restarts through
						// goToInit.
						if(error != null && error.getStatus() == 540){
							AlertUtil.getDecoratedDialogMaintenance(MainActivity.this, 1, R.string.app_name, error.getErrorMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
									goToInit();
								}
							}, null, null, false, false).show();
						}
					}
				});
	}

}
