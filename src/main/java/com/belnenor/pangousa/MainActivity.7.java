package com.belnenor.pangousa;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.PolygonOptions;
import com.belnenor.pangousa.app.FavoriteCouponsManager;
import com.belnenor.pangousa.app.OnAvatarChangedListener;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.ParkingManager;
import com.belnenor.pangousa.app.RateUsManager;
import com.belnenor.pangousa.database.DBQuery;
import com.belnenor.pangousa.firebase.EventsFirebase;
import com.belnenor.pangousa.fragments.PangoFragmentActivity;
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.CheckBarCode;
import com.belnenor.pangousa.model.CitiesZonesXY;
import com.belnenor.pangousa.model.City;
import com.belnenor.pangousa.model.CouponSummary;
import com.belnenor.pangousa.model.GenericResponse;
import com.belnenor.pangousa.model.MasterData;
import com.belnenor.pangousa.model.MyReservation;
import com.belnenor.pangousa.model.PangoUser;
import com.belnenor.pangousa.model.PaymentMethod;
import com.belnenor.pangousa.model.Quadrant;
import com.belnenor.pangousa.model.WKFPermitRequestData;
import com.belnenor.pangousa.model.Zone;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.reminder.PretimeReminder;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.GeofenceManager;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.ParknavLineManager;
import com.belnenor.pangousa.utils.Util;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import org.json.JSONArray;

public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        PangoFragmentActivity, LocationListener, PangoData.OnUserInfoChangedListener,
        PangoServices.PangoModelListener, PangoServices.PangoServiceListener,
        OnMapReadyCallback, OnAvatarChangedListener,
        ParkingManager, PangoData.onSummaryChangedListener,
        GoogleMap.OnCameraChangeListener, ParknavLineManager.onParknavLineCompleteListener,
        FavoriteCouponsManager.FavoriteListChangeListener {

    /**
     * Read in the car status handling below to decide which parking results are applied.
     */
    boolean isFlowRedSys = false;

    private enum mapState {
        PARKING
    }

    private static int MAP_ZOOM_AVAILABILITY;
    private Zone zoneQR;
    private CarStatus carQR;
    private PaymentMethod paymentMethodQR;
    private GoogleMap map;
    private TextView payKopliButton;
    private static ArrayList<PolygonOptions> drawZonesXY;
    private boolean isFirstTime;
    private ViewGroup popupLayer;
    private Quadrant lastQuadrant;
    private CouponSummary currentCoupon;

    public static Context ctx;
    public static String nonce;

    private DBQuery dbQuery;
    public static MyReservation myReservationPopup;

    @Override
    public void onServiceSuccess(PangoServices.Services service, final List<? extends Parseable> models) {
        // The loading indicator is cleared here only while nonce is empty. When a nonce is set,
        // loading stays on unless a case below clears it, as PUT_LOGIN and
        // PUT_LOGIN_BETWEEN_ACCOUNTS do.
        if (TextUtils.isEmpty(nonce)) {
            setLoading(false);
        }

        // This check comes after the loading update, so a finishing activity still drops its
        // indicator but applies no results.
        if (isFinishing())
            return;

        if (models != null) {
            switch (service) {
                case GET_MY_RESERVATIONS:
                    refreshMyReservations((List<MyReservation>) models);
                    // Reads the reservations refreshed on the line above, so the order of these
                    // two calls matters.
                    myReservationPopup = getActiveMyReservation();
                    showAnnotationShowBanner2();
                    break;
                case PUT_LOGIN:
                    setLoading(false);
                    PangoData.setTempPhone(null);
                    PangoData.setPangoUser(((List<PangoUser>) models).get(0));

                    boolean isBusiness = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isBusiness", false);
                    // The personal account id is saved only for business sessions.
                    if (isBusiness) {
                        // update the account_id:
                        String field1 = "accountPersonalId";
                        String value1 = PangoData.getPangoUser().account_id;
                        PangoApplication.savePreference(field1, value1);
                    }

                    // Update the base url if is empty:
                    String baseURL = PreferenceManager.getDefaultSharedPreferences(this).getString("baseUrl", "");
                    // baseUrl is written only while the stored value is empty, so later logins
                    // never replace it.
                    if (baseURL == null || baseURL.isEmpty()) {
                        String field2 = "baseUrl";
                        String value2 = PangoData.getPangoUser().baseURL;
                        PangoApplication.savePreference(field2, value2);
                    }
                    // get master data + quadrants:
                    PangoServices.sendRequest(PangoServices.Services.GET_MASTER_DATA, null,
                            this, MasterData.class);
                    // get mandatory update:
                    PangoApplication.getRequestQueue().add(PangoServices.createVolleyRequest(
                            PangoServices.Services.GET_MANDATORY_UPDATE, null, this));
                    PangoServices.getCities(this, getResources().getString(R.string.appName));
                    PangoData.updateSummary();

                    // update the last time login:
                    Util.setForceLoginSilent(this, Util.getCurrentDate());

                    // firebase event, send data:
                    EventsFirebase.createEvent(EventsFirebase.LOGIN, "account_id",
                            PangoData.getPangoUser().account_id);
                    // Resume work runs only after the login requests above have been queued.
                    onResumeAction();
                    break;

                case PUT_LOGIN_BETWEEN_ACCOUNTS:
                    showMeMenu(false);
                    setLoading(false);

                    // Update account information:
                    PangoUser currentPangoUser = ((List<PangoUser>) models).get(0);
                    PangoData.setPangoUser(currentPangoUser);
                    PangoData.isRecreate = true;
                    PangoData.accountIdSelected = currentPangoUser.account_id;

                    // Set flags value, to business / private swap:
                    boolean isBusinessAccount = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isBusiness", false);
                    // The isBusiness flag is flipped on each account switch: business becomes
                    // private and private becomes business.
                    if (isBusinessAccount) {
                        PangoApplication.savePreference("isBusiness", false);
                    } else {
                        PangoApplication.savePreference("isBusiness", true);
                    }
                    // Update the FCM token:
                    PangoData.setToken((((((List<PangoUser>) models).get(0)).token)));
                    PangoApplication.savePreference("FMCtoken", (((((List<PangoUser>) models).get(0)).token)));
                    // update summary:
                    PangoData.updateSummary();

                    // Recreate the MainActivity:
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                    break;
                case PUT_CHECK_HECTWIN_BARCODE:
                    // zoneQR, paymentMethodQR and carQR must be set before this request
                    CheckBarCode checkBarCode = ((List<CheckBarCode>) models).get(0);
                    if (checkBarCode == null) {
                        return;
                    }
                    // An error is shown only when there is a message. A status other than 1 with
                    // an empty message still opens the pay fragment.
                    if (checkBarCode.getStatus() != 1 && !TextUtils.isEmpty(checkBarCode.getMessage())) {
                        AlertUtil.showPopupMessage(this, checkBarCode.getMessage());
                        return;
                    }

                    // Search for the cityName:
                    String cityNameX = "";
                    int showBanner = 0;
                    if (PangoData.cities != null) {
                        for (int j = 0; j < PangoData.cities.size(); j++) {
                            // Cities are matched by id. With no match, or with cities not yet
                            // loaded, the name stays "" and showBanner stays 0.
                            if (PangoData.cities.get(j).id == zoneQR.cityId) {
                                cityNameX = PangoData.cities.get(j).name;
                                showBanner = PangoData.cities.get(j).showBanner;
                                break;
                            }
                        }
                    }
                    addPayQRScanFragment(cityNameX, showBanner,
                            zoneQR.name,
                            zoneQR.code + "",
                            zoneQR.init_message,
                            zoneQR.message,
                            paymentMethodQR.getType(),
                            checkBarCode.getTicketId(),
                            checkBarCode.getInitDate(),
                            carQR.car_id,
                            carQR.car_no);
                    break;
                case GET_ZONE_COORDINATES_BY_QUADRANT:
                    // lastQuadrant must already point at the requested quadrant, because the new
                    // zones are stored under its id.
                    PangoData.citiesZonesXY = (List<CitiesZonesXY>) models;
                    // save, just the last quadrant...
                    lastQuadrant.setJson(PangoApplication.gson.toJson(PangoData.citiesZonesXY));
                    lastQuadrant.setVersion(Util.getQuadrantVersion(lastQuadrant.getId()));
                    // delete reference to old quadrant into the database
                    dbQuery.deleteQuadrant(lastQuadrant.Id);
                    // Insert a new Quadrant:
                    dbQuery.addQuadrant(lastQuadrant);

                    drawZonesXY(); // Draws all the zones of the Quadrant...
                    // The zones are drawn around the current camera target, so map must already be
                    // ready.
                    drawZonesSectionsSpaces(map.getCameraPosition().target.latitude, map.getCameraPosition().target.longitude);
                    break;
                case PARKING_AVAILABILITY:
                    parserParkingAvailability((List) models);
                    drawZoneSelected(map.getCameraPosition().target.latitude,
                            map.getCameraPosition().target.longitude, true);
                    // Lines are drawn only when zoom is strictly above MAP_ZOOM_AVAILABILITY. At
                    // equal zoom they are cleared.
                    if (map.getCameraPosition().zoom > MAP_ZOOM_AVAILABILITY)
                        drawLines();
                    else
                        clearLines();
                    break;
                case GET_COUPONS:
                    refreshCoupons((List<CouponSummary>) models);
                    break;
                case POST_SET_SETTINGS: // Get the result:
                    PangoData.setPangoUser((((List<PangoUser>) models).get(0)));
                    break;
                case GET_ZONE_DETAILS_BY_QR_CODE:
                    Zone zone = ((List<Zone>) models).get(0);

                    if (zone == null) {
                        return;
                    } else if (zone.resultStatus != null && zone.resultStatus.getStatus() != 1 && !TextUtils.isEmpty(zone.resultStatus.getMessage())) {
                        AlertUtil.showPopupMessage(this, zone.resultStatus.getMessage());
                        return;
                    } else if (zone.resultStatus != null && zone.canPark != 1 && !TextUtils.isEmpty(zone.message)) {
                        AlertUtil.showPopupMessage(this, zone.message);
                        return;
                    }

                    // Search for the cityName:
                    String cityName = "";
                    if (PangoData.cities != null)
                        for (int j = 0; j < PangoData.cities.size(); j++) {
                            if (PangoData.cities.get(j).id == zone.cityId) {
                                cityName = PangoData.cities.get(j).name;
                                break;
                            }
                        }
                    // showBanner is always 0 on this path, unlike the barcode path.
                    addPayQRScanFragment(cityName, 0, zone.name, zone.code + "", zone.init_message, zone.message,
                            zone.PaymentMethod, zone.TicketId, zone.TicketDateTime, zone.carId, zone.car_no);
                    break;
                case GET_CITIES_ONLY:
                    PangoData.cities = (List<City>) models;

                    // Set the default city
                    for (City cityPronto : PangoData.cities)
                        if (cityPronto.isDeafult == 1) {
                            PangoData.defaultCity = cityPronto;
                            break;
                        }

                    Util.calculateDefaultCityUsingCoordinates(); // for default city
                    break;
                case GET_PARKING:
                    // Here the first model is cast straight to PangoUser, not to a list of users.
                    PangoData.setPangoUser((PangoUser) models.get(0));
                    // Update the status into the UI (Parked vehicles)
                    getParkingInfoAction();
                    break;
                case GET_PARKING_DATA:
                    // The server list replaces all cars statuses. Listeners are told before the
                    // parking UI is refreshed.
                    PangoData.getPangoUser().carsStatus = (List<CarStatus>) models;
                    onUserInfoChanged(PangoData.getPangoUser());
                    // update the status into the UI (Parked vehicles)
                    getParkingInfoAction();
                    PangoData.updateSummary();
                    break;
                case PUT_EXTEND_PARKING:
                case PUT_STOP_PARKING_SPACE:
                    EventsFirebase.createEvent(EventsFirebase.STOP_PARKING, "account_id",
                            PangoData.getPangoUser().account_id);
                    payKopliButton.setText(getString(R.string.pay));
                    PangoData.updateSummary();
                    // falls through to the shared car status handling
                case PUT_PROCESS_PAYMENT_PARKING_WITH_3DS:
                case PUT_START_PARKING_WITH_TICKET:
                case PUT_PROCESS_PAYMENT_PARKING:
                case PUT_START_PARKING_SPACE:
                    CarStatus carStatusResult = ((List<CarStatus>) models).get(0); // new car
                    // With isFlowRedSys false every car status result below is applied. With it
                    // true, two result kinds are left untouched: status_code 0 with
                    // authentication_data on PUT_START_PARKING_SPACE or the 3DS call, and
                    // status_code -1 on start, 3DS or PUT_PROCESS_PAYMENT_PARKING. Any other
                    // result is applied.
                    if (!isFlowRedSys
                            || (!(carStatusResult.status_code == 0 && carStatusResult.authentication_data != null
                            && (service == PangoServices.Services.PUT_START_PARKING_SPACE || service == PangoServices.Services.PUT_PROCESS_PAYMENT_PARKING_WITH_3DS)) &&
                            !(carStatusResult.status_code == -1 && (service == PangoServices.Services.PUT_START_PARKING_SPACE
                                    || service == PangoServices.Services.PUT_PROCESS_PAYMENT_PARKING_WITH_3DS
                                    || service == PangoServices.Services.PUT_PROCESS_PAYMENT_PARKING)))
                            ) {
                        // Update the balance
                        PangoData.getPangoUser().balance = carStatusResult.balance;

                        // Save a new plate (just the last)
                        String plate = carStatusResult.car_no;
                        // commit writes synchronously. Only the plate from the latest result is
                        // kept. This uses the static ctx, not this activity.
                        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("lastPlateUsed", plate).commit();

                        boolean state = carStatusResult.is7MinLocalAlertEnabled();

                        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("SevenMinutesState", state).commit();
                        PangoData.putVehicle(carStatusResult);

                        //  Stop parking vehicle logic
                        if (service == PangoServices.Services.PUT_STOP_PARKING_SPACE) {
                            PretimeReminder.updateReminders();
                            // STOP becomes true exactly when no vehicle is left parked after
                            // putVehicle has stored this result.
                            GeofenceManager.STOP = PangoData.getNumParkedVehicles() == 0;
                            if (PangoData.getCarsParked().size() <= 0) {
                                payKopliButton.setText(R.string.pay);
                            }
                            AlertUtil.showParkingDetails(this, carStatusResult);
                            PangoData.updateSummary();
                            // This break leaves the whole switch, so a stop result never reaches
                            // the start-parking block below.
                            break;
                        }

                        // Start parking:
                        if (service == PangoServices.Services.PUT_START_PARKING_SPACE
                                || service == PangoServices.Services.PUT_PROCESS_PAYMENT_PARKING_WITH_3DS
                                || service == PangoServices.Services.PUT_PROCESS_PAYMENT_PARKING
                                || service == PangoServices.Services.PUT_START_PARKING_WITH_TICKET) {
                            // Remove all fragments on startedParkingSuccess case:
                            popAllFragments();

                            // Ask for the rating after parked successfully
                            if (RateUsManager.successParking()) {
                                RateUsManager.setPendingRating(true);
                            }

                            // Update the main frame...
                            setCurrentState(mapState.PARKING);
                            PangoData.updateSummary();

                            /* Show the Pango Save ad, just when it is the first time: */
                            if ((PangoData.getPangoUser().isFirstTime == 1)
                                    && PangoData.getPangoUser().isPangoSaveVisible()
                                    && PangoData.getPangoUser().getSettingValue("pango_save_opt_in").equals("0")) {
                                // send analytics data,  first time parked
                                EventsFirebase.createEvent(EventsFirebase.FIRST_TIME_PARKING,
                                        "account_id", PangoData.getPangoUser().account_id);
                                // disables the fisrtTime field!
                                PangoData.getPangoUser().isFirstTime = 0;
                                // if enableSave is active!
                                if (PangoData.getPangoUser().sysInformation.enableSave == 1) {
                                    showPangoSaveAdPopUp();
                                }
                            }
                            if (!areNotificationsEnabled() &&
                                    PangoData.getAskNotif().equals("0") &&
                                    (carStatusResult.parkingType == 4 ||
                                            carStatusResult.parkingType == 5)) {
                                // nextInt(3) returns 0, 1 or 2, so x is 1 in about one call of
                                // three. Only then is the ask flag set without a tap. The dialog
                                // itself is shown on every qualifying start.
                                Random r = new Random();
                                int Low = 0;
                                int High = 3;
                                int x = r.nextInt(High - Low) + Low;
                                if (x == 1) {
                                    PangoData.setAskNotif("1");
                                }
                                AlertUtil.getDecoratedDialog(this,
                                        1,
                                        Integer.valueOf(R.string.in_app_reminder_title),
                                        getString(R.string.enable_notifications),
                                        false,
                                        Integer.valueOf(R.string.go_settings),
                                        null,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                                // Tapping the button always sets the flag, so the
                                                // prompt is not offered again after the user opens
                                                // settings.
                                                PangoData.setAskNotif("1");
                                                showNotificationsSettingsAlert(MainActivity.this);
                                            }
                                        }, null, null, false).show();
                            }
                        }
                    }
                    break;
                case GET_PERMIT_REQUEST:
                    WKFPermitRequestData permitRequest = ((List<WKFPermitRequestData>) models).get(0);
                    goToRequestPermit(0, permitRequest.getCityId(), permitRequest);
                    break;
                case GET_MASTER_DATA:
                    MasterData masterData = ((List<MasterData>) models).get(0);
                    // With null master data the earlier PangoData values stay in place, but the
                    // quadrants are still requested.
                    if (masterData != null) {
                        PangoData.countriesMaster = masterData.getCountries();
                        PangoData.states = masterData.getStates();
                        PangoData.typesFuelVehicles = masterData.getTypesFuelVehicle();
                        PangoData.typesVehicle = masterData.getTypesVehicle();
                        PangoData.quadrantsMaster = masterData.getQuadrant();
                        PangoData.citiesCanPayTickets = masterData.getCitiesCanPayTickets();
                        PangoData.PSA = masterData.getPSA();
                        PangoData.messages = masterData.getMessages();
                        PangoData.permitsVersion = masterData.getPermitsVersion();
                        PangoData.parentQuadrantVersion = masterData.getParentQuadrantVersion();
                        PangoData.paymentFlow3DS = masterData.getPaymentFlow3DS();
                        PangoData.universityCards = masterData.getUniversityCards();
                    }
                    getQuadrantsDefinition();
                    break;
                case GET_USER_INFO:
                    PangoData.setPangoUser(((List<PangoUser>) models).get(0));  // Get the result
                    break;
            } // end switch
        } else {
            if (service == PangoServices.Services.PUT_STOP_PARKING_SPACE) {
                // Update the user information
                PangoServices.sendRequest(PangoServices.Services.GET_PARKING_DATA, null, this, CarStatus.class);
            }
        }
    }

    @Override
    public void onServiceSuccess(PangoServices.Services service, String result) {
        // Unlike the list overload, this one always clears loading, even before the isFinishing
        // check.
        setLoading(false);
        if (isFinishing())
            return;

        if (result != null) {
            switch (service) {
                case SEND_SESSIONS_TO_EMAIL:
                    if (!TextUtils.isEmpty(result)) {
                        // Every double quote is removed from the server text before it is shown.
                        result = result.replaceAll("\"", "");
                    }
                    AlertUtil.getDecoratedDialog(MainActivity.this,
                            1,
                            Integer.valueOf(R.string.app_name),
                            result,
                            true,
                            Integer.valueOf(R.string.ok),
                            null,
                            null,
                            null, false).show();
                    break;
                case SEND_TOP_UP_RECEIPT:
                case SEND_MAIL_CANCELED_VIOLATIONS:
                case SEND_MAIL_MY_RESERVATIONS:
                case SEND_MAIL_TICKET_PAID:
                    // Only the first parsed response is used for the message.
                    GenericResponse response = (GenericResponse) new GenericResponse().parse(result).get(0);
                    AlertUtil.getDecoratedDialog(MainActivity.this,
                            1,
                            Integer.valueOf(R.string.app_name),
                            response.getMessage(),
                            true,
                            Integer.valueOf(R.string.ok),
                            null,
                            null,
                            null, false).show();
                    break;
                case GET_FAVORITES_COUPONS:
                    // Malformed JSON is logged and the current favorites stay unchanged.
                    try {
                        JSONArray l = new JSONArray(result);
                        FavoriteCouponsManager.setFavorites(l);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case GET_VALIDATION_CODE:
                    if(result != null) {
                        // Quotes are removed first, then each pair of backslashes becomes one, so
                        // a\\b is shown as a\b.
                        result = result.replace("\"", "");
                        result = result.replace("\\\\", "\\");
                    }
                    // An empty code opens no dialog.
                    if (result == null || result.isEmpty())
                        break;
                    AlertUtil.getDecoratedDialog(MainActivity.this,
                            1,
                            Integer.valueOf(R.string.validation_title),
                            result,
                            true,
                            Integer.valueOf(R.string.ok),
                            null,
                            null, null, false).show();
                    break;
                case SCAN_COUPON:
                    // currentCoupon must be set before the scan request. Type 1 sends the code
                    // with the plate of the first parked vehicle. Type 2 closes the popup layer
                    // and shows the server text. Any other type gets no reaction.
                    if (currentCoupon.CouponTypeId == 1) {
                        // gets the first vehicle parked
                        CarStatus carStatus = PangoData.getFirstParkedVehicle();
                        // A type 1 coupon needs a parked vehicle. Without one the user is told and
                        // no request is sent.
                        if (carStatus == null) {
                            setLoading(false);
                            AlertUtil.getDecoratedDialog(MainActivity.this,
                                    1,
                                    Integer.valueOf(R.string.app_name),
                                    Integer.valueOf(R.string.must_be_parked_alert),
                                    true,
                                    Integer.valueOf(R.string.ok),
                                    null,
                                    null,
                                    null, false).show();
                            return;
                        }
                        PangoServices.sendValidationCode(carStatus.car_no, result, MainActivity.this);

                    } else if (currentCoupon.CouponTypeId == 2) {
                        setLoading(false);
                        popupLayer.removeAllViews();
                        popupLayer.setVisibility(View.GONE);
                        AlertUtil.getDecoratedDialog(MainActivity.this,
                                1,
                                Integer.valueOf(R.string.app_name),
                                result,
                                true,
                                Integer.valueOf(R.string.ok), null, null,
                                null, false).show();
                    }
                    break;

                case PUT_GET_PAYMENT_TOKEN:
                    // An empty token leaves the stored BTClientToken untouched.
                    if (TextUtils.isEmpty(result))
                        break;
                    // The token is stored without quotes. apply writes asynchronously.
                    PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                            .putString("BTClientToken", result.replaceAll("\"", ""))
                            .apply();
                    break;
            }
        }
    }
}
