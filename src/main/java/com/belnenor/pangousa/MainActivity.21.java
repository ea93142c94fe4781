package com.belnenor.pangousa;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.gson.Gson;
import com.belnenor.pangousa.app.FavoriteCouponsManager;
import com.belnenor.pangousa.app.OnAvatarChangedListener;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.ParkingManager;
import com.belnenor.pangousa.firebase.EventsFirebase;
import com.belnenor.pangousa.fragments.PangoFragmentActivity;
import com.belnenor.pangousa.fragments.PaymentInfoFragment;
import com.belnenor.pangousa.fragments.QRAccessFragment;
import com.belnenor.pangousa.fragments.VehicleFragment;
import com.belnenor.pangousa.model.AuthenticationData;
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.CouponSummary;
import com.belnenor.pangousa.model.MyReservation;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.PaymentMethod;
import com.belnenor.pangousa.model.Zone;
import com.belnenor.pangousa.model.ZonePolygon;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.GeofenceManager;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.ParknavLineManager;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.Util;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class MainActivity extends AppCompatActivity implements View.OnClickListener,PangoFragmentActivity, LocationListener, PangoData.OnUserInfoChangedListener, PangoServices.PangoModelListener, PangoServices.PangoServiceListener, OnMapReadyCallback, OnAvatarChangedListener, ParkingManager, PangoData.onSummaryChangedListener, GoogleMap.OnCameraChangeListener, ParknavLineManager.onParknavLineCompleteListener, FavoriteCouponsManager.FavoriteListChangeListener{

    public static WebView webViewRedSys;
    public static boolean resetBrightness;
    private static List<MyReservation> qrSummaries;

    /**
     * Applies the stored PangoData.brightness to this window and clears the static flag, so the
     * reset runs once per time the flag is raised.
     */
    private void resetBrightness() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.screenBrightness = PangoData.brightness;
        getWindow().setAttributes(lp);
        getWindow().addFlags(4);
        resetBrightness = false;
    }

    public PaymentInfoFragment paymentInfoFragment;



    private List<CouponSummary> couponSummaries = new ArrayList<>();
    private Date dateEnd;
    private Date dateStart;

    public static Button positiveTextAlert;

    private GoogleMap map;
    private View saveParking;
    private boolean shouldShowPlatinumPopup;

    private LinearLayout lyCameraPopup;
    private ImageView ivCameraLeft, ivCameraRight;
    private TextView tvCamera;

    /**
     * The child views are toggled together with their container, so each keeps the same visibility
     * as lyCameraPopup.
     */
    private void showCameraPopup(boolean show)
    {
        if(show)
        {
            lyCameraPopup.setVisibility(View.VISIBLE);
            tvCamera.setVisibility(View.VISIBLE);
            ivCameraLeft.setVisibility(View.VISIBLE);
            ivCameraRight.setVisibility(View.VISIBLE);
        }
        else
        {
            lyCameraPopup.setVisibility(View.GONE);
            tvCamera.setVisibility(View.GONE);
            ivCameraLeft.setVisibility(View.GONE);
            ivCameraRight.setVisibility(View.GONE);
        }
    }




    private void showAnnotationShowBanner2() {
        // The banner is only considered while the camera popup is visible. Any other state hides
        // the transient QR layer.
        if(lyCameraPopup.getVisibility()== View.VISIBLE && PangoData.lastCityMap!=null && (PangoData.lastCityMap.showBanner==1 || PangoData.lastCityMap.showBanner==2)) {
            if (PangoData.lastCityMap.showBanner == 2) {
                // In mode 2, only the first zone returned by checkZonesClose decides, by its
                // parking type.
                ArrayList<ZonePolygon> zonesClose = checkZonesClose(true);
                if (zonesClose.size() >= 1)
                    if (zonesClose.get(0).getParkingType() == 7 || zonesClose.get(0).getParkingType() == 11) {
                        showSmallTransientQRItem(myReservationPopup);
                    } else {
                        hideTransientQRLayer();
                    }
                else
                    hideTransientQRLayer();
            } else if (PangoData.lastCityMap.showBanner == 1 && myReservationPopup!=null) {
                // In mode 1 with no reservation, the QR layer is left as it is, not hidden.
                showSmallTransientQRItem(myReservationPopup);
            }
        }
        else hideTransientQRLayer();
    }




    private void performRedSysPayment(AuthenticationData authenticationData, String requestType) {
        BelnenorLogCat.v("Pango",authenticationData.toString());
        if(authenticationData!=null && webViewRedSys!=null)
        {
            webViewRedSys.clearCache(true);
            webViewRedSys.clearHistory();
            webViewRedSys.getSettings().setJavaScriptEnabled(true);
            webViewRedSys.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webViewRedSys.getSettings().setDomStorageEnabled(true);
            webViewRedSys.setInitialScale(1);
            webViewRedSys.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
            webViewRedSys.getSettings().setLoadWithOverviewMode(true);
            webViewRedSys.getSettings().setUseWideViewPort(true);
            webViewRedSys.setBackgroundColor(getResources().getColor(R.color.white));


            // Replaces any client set by an earlier payment. The callbacks capture this call's
            // authenticationData and requestType.
            webViewRedSys.setWebViewClient(new WebViewClient()
            {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Success check. "status=-1" does not contain the text "status=1", so the
                    // failure URL never enters this branch.
                    if (url.contains("status=1")) {
                        // dateEnd is paired with the dateStart set just before postUrl. The span
                        // between them decides the amountOnly flag sent on a 3DS retry.
                        dateEnd =new Date();
                        webViewRedSys.setVisibility(View.GONE);
                                if(positiveTextAlert!=null)
                                    positiveTextAlert.setVisibility(View.VISIBLE);
                        webViewRedSys.loadUrl("about:blank");

                        // Assumes the success URL carries a query string. Without a "?" the [1]
                        // index throws.
                        String[] myquery = url.split("\\?")[1].split("&");
                        boolean is3DSmethod = Boolean.parseBoolean(Util.getFieldFromArray(myquery, "is3DSmethod="));
                        // paymentId is parsed before the 3DS branch, so every success URL must
                        // carry a numeric paymentId, even when is3DSmethod is true. Otherwise
                        // parseInt throws.
                        int paymentId =  Integer.parseInt(Util.getFieldFromArray(myquery, "paymentId="));
                        // Each case reads fields captured earlier: the *RedSys fields for PARKING,
                        // and dialog3DS and the *3DS fields for PAYTICKET and PERMIT. An unknown
                        // requestType does nothing but still consumes the URL.
                        switch (requestType) {

                            case "PARKING":
                                if(is3DSmethod) {
                                    // amountOnly is "Y" when the page finished in under 10 seconds
                                    // and "N" otherwise. For example, 7 seconds gives "Y" and 12
                                    // seconds gives "N".
                                    callWSProcessPaymentParkingWith3DSMethod(authenticationData.getId(),Util.secondsDiff(dateStart, dateEnd)>=10?"N":"Y", vehicleRedSys, cityIdRedSys, zoneRedSys, zoneSpaceRedSys, durationRedSys, payment_methodRedSys, token_idRedSys, sectionIdRedSys, vehicleTypeIdRedSys, isExtendRedSys, null);
                                }
                                else
                                {
                                    callWSProcessPaymentParking(paymentId,vehicleRedSys, cityIdRedSys, zoneRedSys, zoneSpaceRedSys, durationRedSys, payment_methodRedSys, token_idRedSys, sectionIdRedSys,vehicleTypeIdRedSys, isExtendRedSys, null);
                                }
                                break;

                            case "PAYTICKET":
                                if(is3DSmethod) {
                                    callWSProcessPaymentCancelViolationWith3DSMethod(dialog3DS, authenticationData.getId(),Util.secondsDiff(dateStart, dateEnd)>=10?"N":"Y");
                                }
                                else
                                {
                                    callWSProcessPaymentCancelViolation(dialog3DS, paymentId);
                                }
                                break;

                            case "PERMIT":
                                if(is3DSmethod) {
                                    // PERMIT reads paymentMethod3DS.getType(), so that field must
                                    // be non-null before a PERMIT payment starts. This call uses
                                    // isExtend, not isExtendRedSys.
                                    callWSProcessPaymentPermitWith3DSMethod(dialog3DS, authenticationData.getId(),Util.secondsDiff(dateStart, dateEnd)>=10?"N":"Y", permitDefId3DS, startDate3DS, toDate3DS, carNo3DS, carNo23DS, totalAmount3DS, paymentType3DS, paymentMethod3DS.getType(), tokenId3DS, autorenew3DS, valuesForm3DS, permitId3DS, isExtend, urlRequest3DS);
                                }
                                else
                                {
                                    callWSProcessPaymentPermit(dialog3DS, paymentId, permitDefId3DS, startDate3DS, toDate3DS, carNo3DS, carNo23DS, totalAmount3DS, paymentType3DS,paymentMethod3DS.getType(), tokenId3DS, autorenew3DS, valuesForm3DS, permitId3DS, isExtend, urlRequest3DS);
                                }
                                break;
                        }

                        return true;
                    } else if (url.contains("status=-1")) {
                        webViewRedSys.setVisibility(View.GONE);
                                if(positiveTextAlert!=null)
                                    positiveTextAlert.setVisibility(View.VISIBLE);
                        AlertUtil.showPopupMessage(MainActivity.this, getString(R.string.network_error_msg));
                        return true;
                    }
                    // URLs without a status marker load normally inside the WebView.
                    return super.shouldOverrideUrlLoading(view, url);
                }
            });

            String parameters2 = authenticationData.getParameters2();

            dateStart = new Date();
            // The WebView is shown only when the POST body contains "req=", in any case.
            // positiveTextAlert always gets the opposite visibility.
            webViewRedSys.setVisibility(parameters2.toLowerCase().contains("req=") ? View.VISIBLE : View.GONE);
            if(positiveTextAlert!=null)
                positiveTextAlert.setVisibility(webViewRedSys.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);

            // The body is sent as the bytes of parameters2 in the platform default charset, posted
            // to the URL from the authentication data.
            webViewRedSys.postUrl(authenticationData.getURL(), parameters2.getBytes());
        }
    }



    /**
     * Parking arguments are kept here so the WebView callback can repeat the parking request after
     * RedSys returns.
     */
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


    public void callWSProcessPaymentParkingWith3DSMethod(final int authenticationId,final String amountOnly, final CarStatus vehicle, final int cityId, final Zone zone, final String zoneSpace, final int duration, final int paymentMethodType, final int tokenId, final int sectionId, final int vehicleTypeId, final boolean isExtend, PangoServices.PangoModelListener moreListener) {
        setLoading(true);
        // The RedSys flow applies only to a RedSys city paid with method type 0. The result is
        // stored in a field that the success callback reads later.
        isFlowRedSys = Util.isFlowRedSysLocations(cityId) && paymentMethodType == 0;
        // Extensions send -1 as the payment method type in place of paymentMethodType.
        PangoServices.processPaymentParkingWith3DSMethod(authenticationId, amountOnly, getResources().getString(R.string.appName), vehicle.car_no, zoneSpace, zone.code, cityId, duration, isExtend ? -1 : paymentMethodType, tokenId, sectionId, vehicleTypeId, this, moreListener, new PangoServices.PangoModelListener() {
            @Override
            public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> objects) {
                setLoading(false);
                // A null result only clears loading. A non-null list is expected to hold at least
                // one CarStatus at index 0.
                if (objects == null) return;
                EventsFirebase.createEvent(EventsFirebase.REDSYS_PROCESS_PAYMENT_PARKING_WITH_3DS, "account_id", PangoData.getPangoUser().account_id);
                CarStatus parkingTransaction = (CarStatus) objects.get(0);
                // Status 0 with authentication data starts another RedSys page for the same
                // parking, and that page calls this method again on success.
                if (isFlowRedSys && parkingTransaction.status_code == 0 && parkingTransaction.authentication_data != null) {
                    performRedSysPayment(parkingTransaction.authentication_data, "PARKING");
                    return;
                } else if (parkingTransaction.status_code == -1) {
                    AlertUtil.showPopupMessage(MainActivity.this, getString(R.string.network_error_msg));
                    return;
                }


                // The car-moved geofence service starts only when Pango Save is visible and both
                // settings equal "1".
                if (PangoData.getPangoUser().isPangoSaveVisible() && PangoData.getPangoUser().getSettingValue("pango_save_opt_in").equals("1") && PangoData.getPangoUser().getSettingValue("pango_save_alert_car_moved").equals("1")) {
                    Intent serviceIntent = new Intent(MainActivity.this, GeofenceManager.class);
                    // From Android O, a service started from the background must be started as a
                    // foreground service.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        MainActivity.this.startForegroundService(serviceIntent);
                    } else {
                        MainActivity.this.startService(serviceIntent);
                    }
                }

                // The balance is updated even when the vehicle did not end up parked.
                PangoData.getPangoUser().balance = parkingTransaction.balance;
                if(parkingTransaction.parked)
                {
                    saveParking(parkingTransaction);
                    dismissSaveParkingLayer();
                    shouldShowPlatinumPopup =true;
                }
                // Called on every success. shouldShowPlatinumPopup is raised only after a real
                // park.
                showPlatinumPopup();
                PangoData.getPangoUser().payingTickets.lastTimeParkingCityId = "" + cityId;
            }

            @Override
            public void onServiceError(PangoServices.Services service, PangoServiceError msg) {
                // Errors other than 540 only clear loading and show nothing to the user.
                setLoading(false);
                BelnenorLogCat.d("Dana", "onServiceError: " + msg.toString());
                // 540: service is in maintenance
                if(msg!=null && msg.getStatus()==540)
                {
                    AlertUtil.getDecoratedDialogMaintenance(MainActivity.this, 1, R.string.app_name, msg.getErrorMessage(),false, R.string.ok, null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            goToInit();
                        }
                    }, null, null, false,false).show();
                }
            }
        });
    }



    private boolean isExtend = false;

    private DialogInterface dialog3DS;
    private int permitDefId3DS;
    private long startDate3DS;
    private long toDate3DS;
    private String carNo3DS;
    private String carNo23DS;
    private float totalAmount3DS;
    private int paymentType3DS;
    private PaymentMethod paymentMethod3DS;
    private int tokenId3DS;
    private boolean autorenew3DS;
    private HashMap valuesForm3DS;

    private int permitId3DS;
    private String urlRequest3DS;



    /**
     * canPark == 1 leads to the QR pass, or to adding a vehicle when none exists. Every other
     * value leads to payment setup.
     */
    public void goToPid() {
        if (PangoData.getPangoUser().canPark == 1) {
            if (PangoData.getPangoUser().carsStatus.isEmpty()) {//need to add car
                VehicleFragment qrSetup = new VehicleFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("payWizard", true);
                bundle.putBoolean("saveLastPlateAdded", false);
                qrSetup.setArguments(bundle);
                addSimpleFragment(qrSetup, R.string.add_vehicle, 0);
            } else {
                qrAccessFragment = new QRAccessFragment();
                Bundle bundle = new Bundle();
                bundle.putBoolean("qrAccount", true);
                bundle.putString("qrZoneName", "");
                bundle.putString("qrTitle", getString(R.string.pango_pass));
                bundle.putString("qrDescription", Util.getLocalizedMessages(this, "PangoPass_LongDescription"));
                bundle.putString("qrReservation", "");
                // The pass code is generated on each call, not reused.
                bundle.putString("qrCode", Util.generatePid());
                bundle.putInt("qrPermitId", 0);
                bundle.putBoolean("allowExtension", false);
                bundle.putBoolean("allowModifyRequest", false);
                bundle.putInt("qrType", 1);
                qrAccessFragment.setArguments(bundle);
                addSimpleFragment(qrAccessFragment, R.string.pango_pass, R.drawable.qr_text_head);
            }
        } else {
            // The message is skipped when it is empty or when canPark is -4. The payment fragment
            // opens either way.
            if (!TextUtils.isEmpty(PangoData.getPangoUser().cannotParkMessage) && PangoData.getPangoUser().canPark != -4) {
                AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, PangoData.getPangoUser().cannotParkMessage, true, R.string.ok, null, null, null, null, false).show();
            }
            paymentInfoFragment = new PaymentInfoFragment();
            Bundle bundle = new Bundle();

            paymentInfoFragment.setArguments(bundle);
            addSimpleFragment(paymentInfoFragment, R.string.add_payment_title, R.drawable.pay_icon_head);
        }

    }

    public static QRAccessFragment qrAccessFragment;

    public void goToQRAccess(MyReservation myReservation) {
        SimpleDateFormat sdf = new SimpleDateFormat(Util.getFormatDateTime(), Util.getLocaleDate());
        // Reservation start and end are formatted in UTC, whatever the device time zone.
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        qrAccessFragment = new QRAccessFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean("qrAccount", false);
        bundle.putString("qrZoneName", myReservation.ZoneName);
        bundle.putString("qrTitle", getString(R.string.pango_permit));
        bundle.putString("qrDescription", TextUtils.isEmpty(myReservation.Description) ? Util.getLocalizedMessages(MainActivity.this, "PangoPermit_ShortDescription") : myReservation.Description);
        bundle.putString("qrReservation", getString(R.string.from) + ": " + sdf.format(new Date(myReservation.getStart())).toUpperCase() + "\n" +
                getString(R.string.end) + ": " + sdf.format(new Date(myReservation.getEnd())).toUpperCase());
        bundle.putString("qrCode", myReservation.QRCode);
        bundle.putInt("qrPermitId", myReservation.PermitId);
        bundle.putBoolean("allowExtension", myReservation.isAllowExtension());
        bundle.putBoolean("allowModifyRequest", myReservation.isAllowModifyRequest());
        // The whole reservation travels as JSON so the fragment can rebuild it. qrType is not set
        // on this path.
        bundle.putString("permitObject", new Gson().toJson(myReservation));
        qrAccessFragment.setArguments(bundle);
        addSimpleFragment(qrAccessFragment, R.string.pango_permit, R.drawable.qr_text_head);
    }

    public static MyReservation myReservationPopup;


    /**
     * Returns the first parked reservation of type 2 or 4, so list order decides between several
     * matches. Returns null when the list is null or empty.
     */
    public MyReservation getActiveMyReservation() {
        if (qrSummaries != null && qrSummaries.size() > 0)
            for (MyReservation qrSummary : qrSummaries) {
                if (qrSummary.isParked() && (qrSummary.getType() == 2 || qrSummary.getType() == 4)) {
                    return qrSummary;
                }
            }
        return null;
    }

    /**
     * Requests coupons only while none are held. The response arrives through this activity's
     * PangoModelListener callbacks.
     */
    private void getCouponList() {
        if (couponSummaries == null || couponSummaries.size() <= 0) {
            Map<String, String> params = new HashMap<>();
            params.put("saveImpressions", "0");
            PangoServices.sendRequest(PangoServices.Services.GET_COUPONS, null, params, CouponSummary.class, this);
        }
    }
}
