package com.belnenor.pangousa;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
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
import com.belnenor.pangousa.fragments.PayPermitFragment;
import com.belnenor.pangousa.fragments.PaymentInfoFragment;
import com.belnenor.pangousa.fragments.QRAccessFragment;
import com.belnenor.pangousa.model.CCInfo;
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.GenericResponse;
import com.belnenor.pangousa.model.MyReservation;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.PaymentMethod;
import com.belnenor.pangousa.model.ProcessPayment3DSResponse;
import com.belnenor.pangousa.model.Zone;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.ParknavLineManager;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.Util;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity
		implements View.OnClickListener,
		PangoFragmentActivity, LocationListener, PangoData.OnUserInfoChangedListener,
		PangoServices.PangoModelListener, PangoServices.PangoServiceListener,
		OnMapReadyCallback, OnAvatarChangedListener, ParkingManager,
		PangoData.onSummaryChangedListener, GoogleMap.OnCameraChangeListener, ParknavLineManager.onParknavLineCompleteListener, FavoriteCouponsManager.FavoriteListChangeListener {

	/**
	 * These are static, so they outlive this activity instance. qrAccessFragment is null-checked
	 * before use.
	 */
	public static QRAccessFragment qrAccessFragment;
	public static PayPermitFragment permitReservationFragment;

	private CCInfo ccInfo3DS;
	private float totalAmount3DS;
	private int paymentType3DS;
	private PaymentMethod paymentMethod3DS;
	private int tokenId3DS;
	private boolean autorenew3DS;
	private boolean monthly3DS;
	private String carNo3DS;
	private int permitId3DS;
	private int permitDefId3DS;
	private long startDate3DS;
	private long toDate3DS;
	private DialogInterface dialog3DS;
	private FragmentManager fragmentManager;
	private Zone zoneQR;
	private CarStatus carQR;
	private PaymentMethod paymentMethodQR;
	private boolean isExtend = false;

	/**
	 * Set per permit definition on each extension. It chooses the Red/Sys path in extendPermit.
	 */
	boolean isFlowRedSys = false;

	public void callWSProcessPaymentPermit(final DialogInterface dialogDetails, final int permitDefId, final int permitId,
										   final long startDate, final long endDate, final String licensePlates,
										   final String licensePlates2, final float totalAmount, final int paymentType,
										   final int tokenId, final int permitType, final boolean autoRenew,
										   HashMap hashMap, int simType, boolean isMonthly,
										   final String pindecCaptcha) {
		setLoading(true);
		PangoServices.processPaymentPermit(permitDefId,
				permitId,
				startDate,
				endDate,
				licensePlates,
				licensePlates2,
				totalAmount,
				paymentType,
				tokenId,
				permitType,
				autoRenew,
				hashMap,
				simType,
				isMonthly,
				cvv,
				new PangoServices.PangoModelListener() {
					@Override
					public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> models) {
						if (models == null) {
							setLoading(false);
							return;
						}
						setLoading(false);
						// Only the first model is read, and it is cast to
						// ProcessPayment3DSResponse. An empty list would throw here.
						final ProcessPayment3DSResponse permitResponse = (ProcessPayment3DSResponse) models.get(0);

						// A successful payment marks the permit QR as shown and refreshes the
						// summary before any dialog appears.
						if (permitResponse.getStatus() == 1) {
							PangoData.getPangoUser().setSettingValue("showPermitQR", "1");
							PangoData.updateSummary();
						}
						// The message is HTML, so the pool space number is appended with <br>
						// tags.
						if (permitResponse.getStatus() == 1 && !TextUtils.isEmpty(permitResponse.getPoolSpaceNumber())) {
							permitResponse.setMessage(permitResponse.getMessage() + "<br><br>" + MainActivity.this.getString(R.string.space_number) + ": " + permitResponse.getPoolSpaceNumber() + "<br>" + MainActivity.this.getString(R.string.park_designated_space));
						}
						// Only statuses -1 and 1 show a dialog and clear the stored CVV. Any other
						// status ends silently once loading is cleared.
						if (permitResponse.getStatus() == -1 || permitResponse.getStatus() == 1) {
							MainActivity.this.cvv = "";
							AlertUtil.getDecoratedDialog(MainActivity.this,
									1,
									R.string.permit_confirm,
									permitResponse.getMessage(), permitResponse.getStatus() == -2, permitResponse.getStatus() == -2 ? R.string.request : R.string.ok, permitResponse.getStatus() == -2 ? R.string.send_sessions_menu_close : null, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											// Order matters: the details dialog closes and the
											// back stack is emptied before My Reservations is
											// added, so it ends up alone on the stack. User info
											// is then reloaded.
											if (permitResponse.getStatus() == 1) {
												dialogDetails.dismiss();
												MainActivity.this.popAllFragments();
												MainActivity.this.addSimpleFragment(new MyReservationsFragment(), R.string.my_reservations, R.drawable.reservation_on);
												MainActivity.this.callWSGetUserInfo();
											}
										}
									},
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.cancel();
										}
									}, null, false, false,false).show();
						}
					}

					@Override
					public void onServiceError(PangoServices.Services service, PangoServiceError error) {
						BelnenorLogCat.d("Gilad", "onServiceError" + error);
						setLoading(false);

						// Only status 540 is shown to the user, as a maintenance dialog that
						// returns to init. Other errors are only logged.
						if (error != null && error.getStatus() == 540) {
							AlertUtil.getDecoratedDialogMaintenance(MainActivity.this,
									1,
									R.string.app_name,
									error.getErrorMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											MainActivity.this.goToInit();
										}
									}, null, null, false, false).show();
						}
					}
				});

	}

	@Override
	public void updatePermitApp(final int zoneId, String licensePlate,
								boolean autoRenew, final int sessionId, final int cellByPassCards) {
		setLoading(true);
		PangoServices.updatePermit(zoneId, licensePlate, autoRenew, sessionId, cellByPassCards, new PangoServices.PangoModelListener() {
			@Override
			public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> models) {
				// Loading is cleared before the null check, so a null result also ends the
				// spinner.
				setLoading(false);
				if (models == null) {
					return;
				}
				final GenericResponse permitResponse = (GenericResponse) models.get(0);

				// The static QR fragment is updated only when it exists.
				if (permitResponse.getStatus() == 1) {
					if (qrAccessFragment != null) {
						qrAccessFragment.updateExtendPlate(licensePlate);
					}
				}

				// Business users who are not admins and do not pay from the fund wallet get no feedback here
				if (!PangoData.getPangoUser().isBusiness ||
						PangoData.getPangoUser().businessInfo == null ||
						PangoData.getPangoUser().businessInfo.isAdmin ||
						PangoData.getPangoUser().businessInfo.paymentMethod == 1) {
					// Status 109 shows the server message and opens wallet settings asking for a
					// fund wallet.
					if (permitResponse.getStatus() == 109) {
						Toast.makeText(MainActivity.this, permitResponse.getMessage(), Toast.LENGTH_LONG).show();
						goToWalletSettings(true, getString(R.string.select_fund_wallet));
					} else {
						AlertUtil.getDecoratedDialog(MainActivity.this, 1, R.string.permit_update, permitResponse.getMessage(), false, R.string.ok, null,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										// Any exception from refreshing My Reservations is only
										// logged, so dismissing the dialog always completes.
										try {
											if (permitResponse.getStatus() == 1) {
												MyReservationsFragment.getInstance().refreshFragment();
											}
										} catch (Exception ex) {
											BelnenorLogCat.v("Pango", ex.toString());
										}
									}
								}, null, null, false).show();
					}
				}
			}

			@Override
			public void onServiceError(PangoServices.Services service, PangoServiceError error) {
				BelnenorLogCat.d("Gilad", "onServiceError" + error);

				// Only status 540 is shown; other errors are only logged.
				if (error != null && error.getStatus() == 540) {
					AlertUtil.getDecoratedDialogMaintenance(MainActivity.this,
							1,
							R.string.app_name,
							error.getErrorMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									MainActivity.this.goToInit();
								}
							}, null, null, false, false).show();
				}
			}
		});
	}

	/**
	 * This CVV is sent with processPaymentPermit and reset to empty after status -1 or 1.
	 */
	private String cvv = "";

	@Override
	public void extendPermit(final int permitDefId, final long startDate,
							 final long endDate,
							 final String licensePlates,
							 final String licensePlates2, final float totalAmount,
							 final PaymentMethod finalPaymentMethod, final boolean autoRenew,
							 final boolean isMonthly,
							 final int sessionId,
							 final boolean allowZeroAmount,
							 final DialogInterface dialogDetails) {

		// A negative amount closes the details dialog with no message.
		if (totalAmount < 0) {
			dialogDetails.dismiss();
			return;
		}

		// A zero amount only goes on when it is allowed
		if (totalAmount == 0 && !allowZeroAmount) {
			dialogDetails.dismiss();
			return;
		}

		// A user who cannot park is sent to payment info. The server message is shown unless it is
		// empty or canPark is -4.
		if (PangoData.getPangoUser().canPark != 1) {
			if (!TextUtils.isEmpty(PangoData.getPangoUser().cannotParkMessage) && PangoData.getPangoUser().canPark != -4) {
				AlertUtil.getDecoratedDialog(this, 1, R.string.app_name,
						PangoData.getPangoUser().cannotParkMessage, true, R.string.ok, null, null, null, null, false).show();
			}
			dialogDetails.dismiss();
			addSimpleFragment(new PaymentInfoFragment(), R.string.payment_info, R.drawable.pay_icon_head);
			return;
		}

		// Set only after the amount and parking checks pass.
		isExtend = true;
		this.isFlowRedSys = Util.isFlowRedSysPermits(permitDefId);
		// Monthly extensions use payment type 3; all others use 2.
		final int finalType = isMonthly ? 3 : 2;
		// A token is sent only for payment method type 0. Any other type sends token 0.
		final int tempSelectedToken = (finalPaymentMethod.getType() == 0) ? finalPaymentMethod.getTokenId() : 0;

		// The amount is formatted in the default locale with two decimals, so 12.5 becomes "12.50"
		// with the currency symbol and replaces _PRICE_.
		String replaceMessage = getString(R.string.permit_extend_confirm_msg).replace("_PRICE_", Util.addCurrencySymbol(String.format("%.2f", totalAmount)));
		AlertUtil.getDecoratedDialog(this, 1, getString(R.string.permit_confirm), replaceMessage, false, R.string.ok, null, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();

				setLoading(true);

				// getCCInfo3DS receives only the amount and token, so the rest of the request is
				// kept in these fields. The session id is stored as permitId3DS.
				dialog3DS = dialogDetails;
				permitDefId3DS = permitDefId;
				startDate3DS = startDate;
				toDate3DS = endDate;
				carNo3DS = licensePlates;
				totalAmount3DS = totalAmount;
				paymentType3DS = finalType;
				paymentMethod3DS = finalPaymentMethod;
				tokenId3DS = tempSelectedToken;
				ccInfo3DS = Util.getCCInfoByTokenId(tempSelectedToken);
				autorenew3DS = autoRenew;
				monthly3DS = isMonthly;
				permitId3DS = sessionId;

				// Red/Sys
				if (isFlowRedSys && finalPaymentMethod.getType() == 0) {
					callWSExtendPermit(dialogDetails, isFlowRedSys, permitDefId, startDate3DS, toDate3DS, licensePlates, licensePlates2, totalAmount, finalPaymentMethod.getType(), isMonthly, tempSelectedToken, sessionId, "");
					return;
				} else if (PangoData.getPangoUser().sysInformation.enable3DS == 1 && finalPaymentMethod.getType() == 0) {
					getCCInfo3DS(totalAmount, finalPaymentMethod.getTokenId());
					return;
				}

				callWSExtendPermit(dialogDetails, isFlowRedSys, permitDefId, startDate3DS, toDate3DS, licensePlates, licensePlates2, totalAmount, finalPaymentMethod.getType(), isMonthly, tempSelectedToken, sessionId, "");
			}
		}, null, false).show();
	}

	public void callWSExtendPermit(final DialogInterface dialogDetails, final boolean isFlowRedSys, final int permitDefId, final long startDate,
								   final long endDate,
								   final String licensePlates,
								   final String licensePlates2, final float totalAmount,
								   final int finalPaymentMethodType, final boolean isMonthly,
								   final int tokenId, final int sessionId, String cvv) {
		setLoading(true);
		PangoServices.extendPermitApp(permitDefId, startDate, endDate, licensePlates, licensePlates2, totalAmount, finalPaymentMethodType, tokenId, sessionId, cvv,
				new PangoServices.PangoModelListener() {
					@Override
					public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> models) {
						if (models == null) {
							setLoading(false);
							return;
						}

						setLoading(false);
						final ProcessPayment3DSResponse permitResponse = (ProcessPayment3DSResponse) models.get(0);

						// Business users who are not admins and do not pay from the fund wallet
						// get no feedback for any status. Loading has already been cleared above.
						if (PangoData.getPangoUser().isBusiness &&
								PangoData.getPangoUser().businessInfo != null &&
								!PangoData.getPangoUser().businessInfo.isAdmin &&
								PangoData.getPangoUser().businessInfo.paymentMethod != 1) {
							return;
						} else {

							// Status 109 shows the message and opens wallet settings asking for a
							// fund wallet.
							if (permitResponse.getStatus() == 109) {
								Toast.makeText(MainActivity.this, permitResponse.getMessage(), Toast.LENGTH_LONG).show();
								setLoading(false);
								goToWalletSettings(true, getString(R.string.select_fund_wallet));
							} else {
								if (permitResponse.getStatus() == 1) {
									PangoData.getPangoUser().setSettingValue("showPermitQR", "1");
									PangoData.updateSummary();
								}
								if (permitResponse.getStatus() == 1 && !TextUtils.isEmpty(permitResponse.getPoolSpaceNumber())) {
									permitResponse.setMessage(permitResponse.getMessage() + "<br><br>" + MainActivity.this.getString(R.string.space_number) + ": " + permitResponse.getPoolSpaceNumber() + "<br>" + MainActivity.this.getString(R.string.park_designated_space));
								}
								// In the Red/Sys flow, status 0 hands the response's
								// authentication data to performRedSysPayment under "PERMIT"
								// instead of showing the message.
								if (permitResponse.getStatus() == 0 && isFlowRedSys) {
									performRedSysPayment(permitResponse.getAuthentication_data(), "PERMIT");
								} else {
									// Every remaining status shows the message, but only status 1
									// navigates to My Reservations.
									AlertUtil.getDecoratedDialog(MainActivity.this,
											1,
											R.string.permit_confirm,
											permitResponse.getMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
													if (permitResponse.getStatus() == 1) {
														dialogDetails.dismiss();
														PangoData.updateSummary();
														MainActivity.this.popAllFragments();
														MainActivity.this.addSimpleFragment(new MyReservationsFragment(), R.string.my_reservations, R.drawable.reservation_on);
														MainActivity.this.callWSGetUserInfo();
													}
												}
											}, null, null, false, false,false).show();
								}
							}
						}
					}

					@Override
					public void onServiceError(PangoServices.Services service, PangoServiceError error) {
						BelnenorLogCat.d("Gilad", "onServiceError" + error);
						setLoading(false);

						if (error != null && error.getStatus() == 540) {
							AlertUtil.getDecoratedDialogMaintenance(MainActivity.this,
									1,
									R.string.app_name,
									error.getErrorMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											MainActivity.this.goToInit();
										}
									}, null, null, false, false).show();
						}
					}
				});
	}

	@Override
	public void editPermitToExtend(MyReservation permit) {

		// Nothing happens when the back stack is empty.
		if (fragmentManager.getBackStackEntryCount() > 0) {
			permitReservationFragment = new PayPermitFragment();
			Bundle bundle = new Bundle();
			bundle.putBoolean("isExtend", true);
			// The permit is passed as Gson JSON. Screen type 2 means a permit and 1 means a
			// reservation.
			bundle.putString("permitObject", new Gson().toJson(permit));
			bundle.putInt("permitScreenType", !permit.isReservation() ? 2 : 1);

			permitReservationFragment.setArguments(bundle);

			// The fragment is added only when the top fragment is My Reservations or QR access.
			// Otherwise the static field is set but nothing is shown.
			if (getTopFragment() instanceof MyReservationsFragment) {
				((MyReservationsFragment) getTopFragment()).getParent().addSimpleFragment(permitReservationFragment,
						!permit.isReservation() ? R.string.extend_permit : R.string.extend_reservation,
						R.drawable.pango_extras);
			} else if (getTopFragment() instanceof QRAccessFragment) {
				((QRAccessFragment) getTopFragment()).getParent().addSimpleFragment(permitReservationFragment,
						!permit.isReservation() ? R.string.extend_permit : R.string.extend_reservation,
						R.drawable.pango_extras);
			}
		}
	}

	@Override
	public void checkHectwinBarCode(String barCode, Zone zone, CarStatus car, PaymentMethod paymentMethod, PangoServices.PangoModelListener pangoModelListener) {
		// The service callback receives only the service and models, so the zone, car and payment
		// method are kept in fields. The result goes to this activity as listener.
		zoneQR = zone;
		carQR = car;
		paymentMethodQR = paymentMethod;

		PangoServices.checkHectwinBarCode(barCode, zone.code, car.car_id, paymentMethod.getType(), this);
	}

	@Override
	public void getPermitRequest(int permitRequestId) {
		// The result is delivered to this activity's listener methods.
		PangoServices.getPermitRequest(permitRequestId, this);

	}
}
