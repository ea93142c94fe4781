/*
 * Drives the screen where a user picks a vehicle, a zone or space code, an optional vehicle type
 * and a payment method, then starts, stops or hands off a parking payment. Row picks arrive
 * through the listener fields, update the selected* fields and send PangoServices requests
 * (getMinZones, getZoneDetails, getZoneDetailsByZoneCode, checkParkingLocation). The replies
 * return in onServiceSuccess or onServiceError, which repaint the rows through showParkButton and
 * showPaymentOption. State is shared with PangoData statics (defaultCity, selectedCityInitial,
 * cities and their isDeafult flags, the XY defaults) and with the static codeSpaceEnter and
 * cityIdEnter. getChildView must run first because it binds every view and calls reset, and the
 * pay buttons' onClick finally routes by parking type.
 */
package com.belnenor.pangousa.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.ParkingManager;
import com.belnenor.pangousa.model.CCInfo;
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.CitiesBasicInfo;
import com.belnenor.pangousa.model.City;
import com.belnenor.pangousa.model.MyReservation;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.PangoUser;
import com.belnenor.pangousa.model.PaymentMethod;
import com.belnenor.pangousa.model.StreetMode;
import com.belnenor.pangousa.model.TypesVehicle;
import com.belnenor.pangousa.model.Zone;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.buttons.PangoButton;
import com.belnenor.pangousa.ui.rows.PangoExpendableRow;
import com.belnenor.pangousa.ui.rows.PangoToggleableRow;
import com.belnenor.pangousa.ui.rows.choosers.CityChooser;
import com.belnenor.pangousa.ui.rows.choosers.PangoChooser;
import com.belnenor.pangousa.ui.rows.choosers.PaymentMethodChooser;
import com.belnenor.pangousa.ui.rows.choosers.SpaceChooser;
import com.belnenor.pangousa.ui.rows.choosers.TypeVehicleChooser;
import com.belnenor.pangousa.ui.rows.choosers.VehicleChooser;
import com.belnenor.pangousa.ui.rows.choosers.ZoneChooser;
import com.belnenor.pangousa.ui.rows.choosers.interfaces.OnItemEditListener;
import com.belnenor.pangousa.ui.rows.choosers.interfaces.OnItemSelectedListener;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.GeofenceManager;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.StringUtils;
import com.belnenor.pangousa.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements five callback interfaces so the space chooser, PangoServices, PangoData and the city
 * picker dialog can all call straight back into this fragment; per-row selection callbacks live in
 * the listener fields below.
 */
public class PayFragment extends PangoSimpleFragment implements SpaceChooser.OnSpaceSelectedListener, PangoServices.PangoModelListener, PangoData.OnUserInfoChangedListener, View.OnClickListener, AlertUtil.OnCityPickerSelectedListener {

    /**
     * Host activity, type-checked in onAttach; it is also cast to ParkingManager for start, stop
     * and barcode handling, so those casts only succeed when the host implements that interface
     * too.
     */
    private PangoFragmentActivity parent;

    private PangoButton parkButton;
    private Button btnOnPay;
    private RelativeLayout bottomPayKopli, lyBtnOnPay;
    private LinearLayout lyShowQR, lyTextQr, ly_pango_qr;
    private TypeVehicleChooser vehicleTypeChooser;
    private CityChooser cityChooser;
    private ZoneChooser zoneSpaceChooser;
    /**
     * The five expandable rows, kept together so onClick can collapse every row except the one
     * tapped.
     */
    private PangoExpendableRow[] choosers;
    private VehicleChooser vehicleChooser;
    private PaymentMethodChooser paymentMethodChooser;
    /**
     * Current picks. showParkButton enables parking only when city, zone, vehicle and payment
     * method are all set and the zone allows it.
     */
    private CarStatus selectedVehicle;
    private City selectedCity;
    private TypesVehicle selectedVehicleType;
    /**
     * Handed to startParkingWithMessage when parking starts directly.
     */
    private WebView webView;
    /**
     * Shows the zone's message or the default pay message as HTML with clickable links.
     */
    private TextView canParkMessage, tvPidTitle, tvPidDesc;
    private PaymentMethod selectedPaymentMethod;
    /**
     * The isDefault* flags mark values set by code rather than by the user; isDefaultCity lets
     * cityListenerItemSelected proceed even for an unchanged city. isStreetMode and isScanScreen
     * are read from the fragment arguments.
     */
    private boolean isDefaultVehicle, isDefaultCity, isDefaultZone, isStreetMode = true, isScanScreen = false;
    private String selectedSpace;
    private Zone selectedZone;
    /**
     * Static, so a typed zone or space code and its city id are shared by every instance of this
     * fragment; reset and each list pick clear them. A non-empty codeSpaceEnter makes
     * callWSGetZoneDetails send the code itself.
     */
    private static String codeSpaceEnter = "";
    private static String cityIdEnter = "";
    private MyReservation mr;
    /**
     * saveLastPlateAdded is set when the add-vehicle screen opens and is used once by the vehicle
     * listener. isZone is set when GET_MIN_ZONES takes its default from defaultZoneXY, and then
     * only the numeric zone id is sent.
     */
    private boolean saveLastPlateAdded = false, isZone = false;
    /**
     * Numeric zone code for getZoneDetails requests; 0 means no zone is known and suppresses those
     * requests in callWSGetZoneDetails.
     */
    private int zoneCodeIn = 0;
    /**
     * Set when GET_MIN_ZONES stops to ask for a vehicle; the next GET_MIN_ZONES run with a vehicle
     * clears loading once more and resets the flag.
     */
    private static boolean isShowLoad = false;

    /**
     * Fails fast with IllegalArgumentException for a host that is not a PangoFragmentActivity, so
     * later code uses parent without a type check.
     */
    @Override
    public void onAttach(Activity activity) {
        BelnenorLogCat.v("Pango", "PayFragment onAttach Start");
        super.onAttach(activity);

        if (!(activity instanceof PangoFragmentActivity)) {
            throw new IllegalArgumentException("Activity must implement PangoFragmentActivity");
        }

        parent = (PangoFragmentActivity) activity;
        BelnenorLogCat.v("Pango", "PayFragment onAttach End");
    }

    /**
     * Builds the view and puts the screen into its first state: reads the mode flags from the
     * arguments, which must be present, binds the rows and their listeners, resets every pick,
     * then applies PangoData.defaultCity, which loads that city's zones.
     */
    @Override
    protected View getChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BelnenorLogCat.v("Pango", "PayFragment getChildView Start");
        // Cleared so that the city applied by cityListenerItemSelected below becomes the initial
        // city of this visit.
        PangoData.selectedCityInitial = null;
        // Street mode is the default; it becomes the getMinZones street mode argument, true giving
        // "0" and false giving "1".
        isStreetMode = getArguments().getBoolean("onStreetMode", true);
        isScanScreen = getArguments().getBoolean("isScanScreen", false);
        View v = inflater.inflate(R.layout.fragment_pay, container, false);

        vehicleChooser = (VehicleChooser) v.findViewById(R.id.vehicleChooser);
        vehicleTypeChooser = (TypeVehicleChooser) v.findViewById(R.id.vehicleTypeChooser);
        cityChooser = (CityChooser) v.findViewById(R.id.cityChooser);
        zoneSpaceChooser = (ZoneChooser) v.findViewById(R.id.zoneSpaceChooser);
        paymentMethodChooser = (PaymentMethodChooser) v.findViewById(R.id.paymentMethodChooser);

        parkButton = (PangoButton) v.findViewById(R.id.parkButton);
        canParkMessage = (TextView) v.findViewById(R.id.canParkMessage);
        bottomPayKopli = (RelativeLayout) v.findViewById(R.id.bottomPayKopli);
        lyBtnOnPay = (RelativeLayout) v.findViewById(R.id.lyBtnOnPay);
        btnOnPay = (Button) v.findViewById(R.id.btnOnPay);
        lyShowQR = (LinearLayout) v.findViewById(R.id.lyShowQR);
        ly_pango_qr = (LinearLayout) v.findViewById(R.id.ly_pango_qr);
        lyTextQr = (LinearLayout) v.findViewById(R.id.lyTextQr);
        tvPidTitle = (TextView) v.findViewById(R.id.tvPidTitle);
        tvPidDesc = (TextView) v.findViewById(R.id.tvPidDesc);
        webView = (WebView) v.findViewById(R.id.webView);

        BelnenorLogCat.v("Pango", "PayFragment getChildView 1");

        // Only the value text is bold here; reset later makes every row's title bold.
        cityChooser.setEditTypeFaceBold();

        vehicleChooser.setOnSelectItemListener(vehicleListener);
        vehicleTypeChooser.setOnSelectItemListener(vehicleTypeListener);
        cityChooser.setOnSelectItemListener(cityListener);
        zoneSpaceChooser.setOnSelectItemListener(zoneListener);
        paymentMethodChooser.setOnSelectItemListener(paymentMethodListener);
        parkButton.setOnClickListener(this);
        bottomPayKopli.setOnClickListener(this);
        btnOnPay.setOnClickListener(this);
        ly_pango_qr.setOnClickListener(this);
        lyShowQR.setOnClickListener(this);
        lyTextQr.setOnClickListener(this);
        canParkMessage.setOnClickListener(this);

        // Filled from the shared PangoData list, which selectCity and selectNameCity also search
        // by id.
        cityChooser.setItems(PangoData.cities);

        BelnenorLogCat.v("Pango", "PayFragment getChildView 2");
        // Clears the statics, picks and row texts and disables the park button; it needs every
        // view bound above.
        reset();

        // Only the add action does anything: it opens the add-vehicle screen, subject to the car
        // limit checked in addVehiclePressed.
        vehicleChooser.setOnEditItemListener(new OnItemEditListener<CarStatus>() {

            @Override
            public void onItemEdited(PangoChooser<CarStatus> chooser, CarStatus item) {
            }

            @Override
            public void onItemDeleted(PangoChooser<CarStatus> chooser, CarStatus item) {
            }

            @Override
            public void AddItem() {
                addVehiclePressed();
            }

        });

        // The add action opens the payment info screen so the user can register a method.
        paymentMethodChooser.setOnEditItemListener(new OnItemEditListener<PaymentMethod>() {

            @Override
            public void onItemEdited(PangoChooser<PaymentMethod> chooser, PaymentMethod item) {
            }

            @Override
            public void onItemDeleted(PangoChooser<PaymentMethod> chooser, PaymentMethod item) {
            }

            @Override
            public void AddItem() {
                parent.addSimpleFragment(new PaymentInfoFragment(), R.string.payment_info, R.drawable.pay_icon_head);
            }

        });

        // Each row also gets this fragment's click handler, which collapses the other rows when
        // one is tapped.
        choosers = new PangoExpendableRow[]{vehicleChooser, vehicleTypeChooser, cityChooser, zoneSpaceChooser, paymentMethodChooser};
        for (PangoExpendableRow row : choosers) {
            row.setOnClickListener(this);
        }

        BelnenorLogCat.v("Pango", "PayFragment getChildView 3");
        // Run again after reset; whether the city row shows depends on whichever pay control is
        // visible and whether that control is enabled.
        disableCityChooser();
        // reset left selectedCity null, so a non-null default city passes the unchanged-city check
        // and starts getMinZones for it.
        cityListenerItemSelected(PangoData.defaultCity);

        BelnenorLogCat.v("Pango", "PayFragment getChildView 4");
        // Non-admin business users whose business payment method is not 1 pick no payment method
        // on this screen, so the row is hidden.
        if (PangoData.getPangoUser().isBusiness && PangoData.getPangoUser().businessInfo != null && !PangoData.getPangoUser().businessInfo.isAdmin &&
                PangoData.getPangoUser().businessInfo.paymentMethod != 1) {
            paymentMethodChooser.setVisibility(View.GONE);
        }

        BelnenorLogCat.v("Pango", "PayFragment getChildView 5");
        // The cast needs MainActivity as host. The QR access block shows only on the scan screen
        // when an active reservation exists.
        mr = ((MainActivity) mActivity).getActiveMyReservation();
        if (isScanScreen && mr != null) {
            tvPidDesc.setText(Util.getLocalizedMessages(mActivity, "PangoPermit_ShortDescription"));
            lyShowQR.setVisibility(View.VISIBLE);
        } else {
            lyShowQR.setVisibility(View.GONE);
        }
        BelnenorLogCat.v("Pango", "PayFragment getChildView End");
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed, so user-info changes reach this fragment between onResume
        // and onPause.
        PangoData.addUserInfoChangedListener(this);
        BelnenorLogCat.v("Pango", "PayFragment onResume End");
    }

    @Override
    public void onPause() {
        PangoData.removeUserInfoChangedListener(this);
        super.onPause();
        BelnenorLogCat.v("Pango", "PayFragment onPause End");
    }

    /**
     * Returns the screen to its empty state: statics and picks nulled, rows reset, prompt texts
     * set, payment options rebuilt and the park button disabled. Also run after a stop-parking
     * reply and when the selected car is no longer in the user's list.
     */
    private void reset() {
        BelnenorLogCat.v("Pango", "PayFragment reset Start");
        codeSpaceEnter = "";
        cityIdEnter = "";
        selectedVehicle = null;
        selectedVehicleType = null;
        selectedCity = null;
        selectedZone = null;
        selectedSpace = null;
        selectedPaymentMethod = null;

        vehicleChooser.reset(true);
        vehicleTypeChooser.reset(true);
        cityChooser.reset(true);
        zoneSpaceChooser.reset(false);
        paymentMethodChooser.reset(false);

        setChooserEnabled(vehicleChooser, true);
        setChooserEnabled(vehicleTypeChooser, true);
        // The city row stays disabled; its value is set from the zone, the car location or the
        // default city.
        setChooserEnabled(cityChooser, false);
        setChooserEnabled(zoneSpaceChooser, true);
        setChooserEnabled(paymentMethodChooser, true);

        // A car is auto-selected only when exactly one unparked car exists; with several, the
        // vehicle row keeps its prompt.
        if (PangoData.getCarsNotParked().size() == 1) {
            loadVehicles(PangoData.getCarsNotParked());
        }

        zoneSpaceChooser.setText(getString(R.string.choose_zone_or_space));
        paymentMethodChooser.setText(getString(R.string.choose_payment_method));
        if (vehicleChooser.getSelectedItem() == null) {
            vehicleChooser.setText(getString(R.string.choose_car));
        }
        checkChooseVehicles();
        if (vehicleTypeChooser.getSelectedItem() == null) {
            vehicleTypeChooser.setText(getString(R.string.choose_car_type));
        }
        checkChooseVehicleTypes();
        // Hidden until a zone that lists vehicle types arrives; openRowVehicleType shows it.
        vehicleTypeChooser.setVisibility(View.GONE);
        // selectedZone is null at this point, so the option comes from PangoData.getPaymentOption
        // or the user's restrictions.
        showPaymentOption(getPaymentOption());
        disableCityChooser();
        cityChooser.setTitleColor(getResources().getColor(R.color.gray_pango));
        cityChooser.setEditColor(getResources().getColor(R.color.gray_pango));
        cityChooser.setTitleTypeFaceBold();
        zoneSpaceChooser.setTitleTypeFaceBold();
        vehicleChooser.setTitleTypeFaceBold();
        vehicleTypeChooser.setTitleTypeFaceBold();
        paymentMethodChooser.setTitleTypeFaceBold();
        // Every pick is null here, so the park button ends disabled and the default pay message
        // shows.
        showParkButton(false, null);
        BelnenorLogCat.v("Pango", "PayFragment reset End");
    }

    /**
     * Picks a default vehicle by precedence: the only car; otherwise PangoData's first unparked
     * car; otherwise the car matching the saved lastPlateUsed plate, or index 0; then a saved
     * lastPlateAdded match overrides all of these. Null or empty lists leave the row alone.
     * Example: cars A and B, no first unparked car, lastPlateUsed "b" selects B by
     * case-insensitive match, unless lastPlateAdded names A.
     */
    public void loadVehicles(List<CarStatus> vehicles) {
        BelnenorLogCat.v("Pango", "PayFragment loadVehicles Start");
        if (vehicles != null) {
            if (vehicles.size() == 1) {
                isDefaultVehicle = true;
                vehicleChooser.setItem(vehicles.get(0));
            } else if (vehicles.size() > 0) {

                // setItem may run several times in one call, once per precedence step that finds a
                // car.
                CarStatus carDefault = PangoData.getFirstNotParkedVehicle();
                if (carDefault != null) {
                    isDefaultVehicle = true;
                    vehicleChooser.setItem(carDefault);
                }

                if (vehicleChooser.getSelectedItem() == null) {
                    isDefaultVehicle = true;
                    // The match is case-insensitive and stops at the first hit; with no saved
                    // plate or no match, index 0 is used.
                    String vehicleUsed = PreferenceManager.getDefaultSharedPreferences(mActivity).getString("lastPlateUsed", "");
                    int index = 0;
                    if (!TextUtils.isEmpty(vehicleUsed)) {
                        for (int i = 0; i < vehicles.size(); i++) {
                            if (vehicleUsed.equalsIgnoreCase(vehicles.get(i).car_no)) {
                                index = i;
                                break;
                            }
                        }
                    }
                    vehicleChooser.setItem(vehicles.get(index));
                }

                String vehicleAdded = PreferenceManager.getDefaultSharedPreferences(mActivity).getString("lastPlateAdded", "");
                if (!TextUtils.isEmpty(vehicleAdded)) {
                    // The preference may hold comma-separated values and only the first is
                    // compared, e.g. "ABC1,X" compares "ABC1"; with login type 1 the whole string
                    // is compared instead.
                    String[] arrVehicleAdded = vehicleAdded.split(",");
                    if (PangoData.getLoginType() == 1) {
                        arrVehicleAdded[0] = vehicleAdded;
                    }
                    for (int i = 0; i < vehicles.size(); i++) {
                        if (arrVehicleAdded[0].equalsIgnoreCase(vehicles.get(i).car_no)) {
                            vehicleChooser.setItem(vehicles.get(i));
                            break;
                        }
                    }
                }
            }
        }

        BelnenorLogCat.v("Pango", "PayFragment loadVehicles End");
    }

    /**
     * Shows the vehicle-type row only when a vehicle is chosen and the current zone lists types,
     * and pre-selects the type matching the car's own vehicleType. If none matched and isAutoOpen
     * is set, the row expands after 500 ms. Without zone types the row is emptied and hidden and
     * selectedVehicleType cleared, so getVehicleTypeId returns 0; with no vehicle nothing changes.
     */
    public void openRowVehicleType(final boolean isAutoOpen) {
        BelnenorLogCat.v("Pango", "PayFragment openRowVehicleType Start");
        if (selectedVehicle != null && selectedZone != null && selectedZone.vehicleTypes != null && selectedZone.vehicleTypes.size() > 0) {
            ArrayList<TypesVehicle> a = selectedZone.vehicleTypes;
            vehicleTypeChooser.setItems(a);
            vehicleTypeChooser.setVisibility(View.VISIBLE);

            loadDefaultVehicleType();

            if (selectedVehicleType == null && isAutoOpen) {
                // The runnable re-checks isChecked when it runs, so a row the user opened in the
                // meantime is left as it is.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!vehicleTypeChooser.isChecked()) {
                            vehicleTypeChooser.setChecked(true, true, true);
                        }
                    }
                }, 500);
                BelnenorLogCat.v("Pango", "PayFragment openRowVehicleType End");
            }
        } else if (selectedVehicle != null) {
            vehicleTypeChooser.setItems(new ArrayList<TypesVehicle>());
            vehicleTypeChooser.setVisibility(View.GONE);
            selectedVehicleType = null;
        }
    }

    /**
     * On a new vehicle, a parked car shows its current parking rather than starting a lookup; an
     * unparked car gets a city and zone set up, loses its old vehicle type and triggers a new zone
     * details request, which carries the car number.
     */
    private OnItemSelectedListener<CarStatus> vehicleListener = new OnItemSelectedListener<CarStatus>() {
        @Override
        public void onItemSelected(PangoChooser<CarStatus> chooser, CarStatus item) {
            checkChooseVehicles();
            // Reference comparison: picking the same object again does nothing, while an equal car
            // from a refreshed list counts as a new pick.
            if (item != selectedVehicle) {

                if (isDefaultVehicle) isDefaultVehicle = false;

                selectedVehicle = item;
                if (item.parked) {
                    showParkingForVehicle(item);
                } else if (!cityChooser.isEnabled() || !zoneSpaceChooser.isEnabled()) {
                    // Reached for an unparked car only when the city or zone row is disabled; the
                    // zone row is enabled first so the user can change the zone.
                    setChooserEnabled(zoneSpaceChooser, true);

                    if (cityChooser.getSelectedItem() == null) {
                        // isDefaultCity is set on both branches so the next
                        // cityListenerItemSelected call does not skip an unchanged city.
                        isDefaultCity = true;
                        cityChooser.setItem(PangoData.defaultCity);
                    } else {
                        isDefaultCity = true;
                    }

                    // Adopts the zone already shown in the zone row when no zone has been selected
                    // yet.
                    if (selectedZone == null && zoneSpaceChooser.getSelectedItem() != null) {
                        selectedZone = zoneSpaceChooser.getSelectedItem();
                    }
                    if (selectedZone == null && zoneSpaceChooser.getSelectedItem() != null && cityChooser.getSelectedItem() != null && saveLastPlateAdded) {
                        selectedZone = zoneSpaceChooser.getSelectedItem();
                        showParkButton(true, null);
                        saveLastPlateAdded = false;
                    }

                    // The old type may not apply to the new car; callWSGetZoneDetails first
                    // re-derives it from the car's vehicleType through openRowVehicleType, else
                    // type id 0 is sent.
                    selectedVehicleType = null;
                    vehicleTypeChooser.setText(getString(R.string.choose_car_type));
                    callWSGetZoneDetails();
                }
            }
        }

        @Override
        public void onTextSelected(PangoChooser<CarStatus> chooser, String text) {

        }

    };

    /**
     * A different type re-requests zone details, because getVehicleTypeId feeds every zone lookup.
     */
    private OnItemSelectedListener<TypesVehicle> vehicleTypeListener = new OnItemSelectedListener<TypesVehicle>() {
        @Override
        public void onItemSelected(PangoChooser<TypesVehicle> chooser, TypesVehicle item) {
            checkChooseVehicles();
            if (item == selectedVehicleType) {
                return;
            }

            selectedVehicleType = item;
            callWSGetZoneDetails();
        }

        @Override
        public void onTextSelected(PangoChooser<TypesVehicle> chooser, String text) {

        }
    };

    /**
     * Returns 0 unless the current zone lists vehicle types and one is selected; every lookup
     * sends 0 when no type applies.
     */
    private int getVehicleTypeId() {
        if (selectedZone == null || selectedZone.vehicleTypes == null || selectedZone.vehicleTypes.size() <= 0 || selectedVehicleType == null) {
            return 0;
        }
        return selectedVehicleType.getId();
    }

    /**
     * Keeps the first positive id from five sources in order: the zone's cityId, the selected
     * city, the typed cityIdEnter when all digits, PangoData.defaultCity, then
     * selectedCityInitial. Example: zone cityId 0, selectedCity null and cityIdEnter "42" give 42.
     * Returns 0 when none applies; a digit string too long for an int makes parseInt throw, which
     * the catch logs.
     */
    private int getCityId() {
        int cityId = 0;
        try {

            if (selectedZone != null && selectedZone.cityId > 0) {
                cityId = selectedZone.cityId;
            }

            if (cityId == 0 && selectedCity != null && selectedCity.id > 0) {
                cityId = selectedCity.id;
            }

            if (cityId == 0 && !TextUtils.isEmpty(cityIdEnter) && TextUtils.isDigitsOnly(cityIdEnter)) {
                cityId = Integer.parseInt(cityIdEnter);
            }

            if (cityId == 0 && PangoData.defaultCity != null && PangoData.defaultCity.id > 0) {
                cityId = PangoData.defaultCity.id;
            }

            if (cityId == 0 && PangoData.selectedCityInitial != null && PangoData.selectedCityInitial.id > 0) {
                cityId = PangoData.selectedCityInitial.id;
            }
        } catch (Exception e) {
            BelnenorLogCat.v("Pango", e.toString());
        }
        return cityId;
    }

    /**
     * Selects the first zone type whose id equals the car's vehicleType; it never replaces a type
     * already chosen and needs both zone and vehicle. Its only caller checks vehicleTypes for null
     * and empty before calling.
     */
    private void loadDefaultVehicleType() {
        if (selectedZone == null || selectedVehicle == null || selectedVehicleType != null) {
            return;
        }
        for (TypesVehicle type : selectedZone.vehicleTypes) {
            if (type.getId() == selectedVehicle.vehicleType) {
                selectedVehicleType = type;
                vehicleTypeChooser.setText(type.getVehType());
                checkChooseVehicleTypes();
                break;
            }
        }
    }

    /**
     * Makes the city in the city row the shared default, marks it as the isDeafult entry in
     * PangoData.cities and clears zone, type and space. cityType 0 disables the zone row and
     * fetches zones with getMinZones in mode "0"; cityType 1 enables the row for direct entry
     * without a fetch; other types leave the zone row as it was.
     */
    private OnItemSelectedListener<StreetMode> streetModeListener = new OnItemSelectedListener<StreetMode>() {

        @Override
        public void onItemSelected(PangoChooser<StreetMode> chooser, StreetMode item) {
            City cityItemSelected = cityChooser.getSelectedItem();
            if (cityItemSelected != null) {
                zoneSpaceChooser.setTitle(getString(R.string.choose_zone));
                isStreetMode = true;
                PangoData.defaultCity = cityItemSelected;
                if (PangoData.cities != null && cityItemSelected != null) {
                    for (int i = 0; i < PangoData.cities.size(); i++) {
                        PangoData.cities.get(i).isDeafult = 0;
                        if (PangoData.cities.get(i).id == cityItemSelected.id) {
                            PangoData.cities.get(i).isDeafult = 1;
                        }
                    }
                }
                selectedCity = cityItemSelected;
                selectedZone = null;
                selectedVehicleType = null;
                selectedSpace = null;
                showParkButton(false, null);

                if (selectedCity.cityType == 0) {
                    zoneSpaceChooser.setVisibility(hideOnMap() ? View.GONE : View.VISIBLE);
                    zoneSpaceChooser.reset(false);
                    setChooserEnabled(zoneSpaceChooser, false);
                    setLoading(true);
                    PangoServices.getMinZones(selectedCity.id + "", "0", PayFragment.this);
                } else if (selectedCity.cityType == 1) {
                    zoneSpaceChooser.setVisibility(hideOnMap() ? View.GONE : View.VISIBLE);
                    setChooserEnabled(zoneSpaceChooser, true);
                    zoneSpaceChooser.reset(true);
                }
            }
        }

        @Override
        public void onTextSelected(PangoChooser<StreetMode> chooser, String text) {

        }
    };

    /**
     * City row picks do nothing here; the city is set from code through cityListenerItemSelected,
     * selectCity and selectNameCity.
     */
    private OnItemSelectedListener<City> cityListener = new OnItemSelectedListener<City>() {
        @Override
        public void onItemSelected(PangoChooser<City> chooser, City item) {

        }

        @Override
        public void onTextSelected(PangoChooser<City> chooser, String text) {

        }
    };

    /**
     * A list pick clears any typed code. With a vehicle, a non-zero zone code and an initial city,
     * zone details are fetched for that zone in selectedCityInitial; otherwise a minimal Zone is
     * built from the pick and, with no vehicle chosen, the vehicle row opens after 500 ms.
     * Exceptions are logged and clear loading.
     */
    private OnItemSelectedListener<Zone> zoneListener = new OnItemSelectedListener<Zone>() {
        @Override
        public void onItemSelected(PangoChooser<Zone> chooser, Zone item) {
            try {
                codeSpaceEnter = "";
                cityIdEnter = "";
                selectedZone = item;
                zoneCodeIn = item.code;
                // List entries whose cityId is 0 take the initial city's id.
                if (selectedZone != null && selectedZone.cityId == 0)
                    selectedZone.cityId = PangoData.selectedCityInitial.id;
                checkChooseZones();
                if (selectedVehicle == null || item == null || item.code == 0 || (PangoData.selectedCityInitial == null)) {
                    // Only code, name, city id and payment option are copied into the new Zone;
                    // the city row then shows that city by name.
                    selectedZone = new Zone();
                    selectedZone.code = zoneCodeIn = item.code;
                    selectedZone.zoneSpaceCode = item.code + "";
                    selectedZone.name = item.name;
                    selectedZone.cityId = PangoData.selectedCityInitial.id;
                    selectedZone.PaymentMethod = PangoData.getPaymentOption();

                    selectNameCity(selectedZone.cityId);

                    if (vehicleChooser.getSelectedItem() == null) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                vehicleChooser.setChecked(true, true, true);
                            }
                        }, 500);
                    }
                } else {
                    // Recording the city as typed lets getCityId use it and lets a later zone-code
                    // reply skip the city picker.
                    cityIdEnter = PangoData.selectedCityInitial.id + "";
                    if (zoneCodeIn == 0) {
                        return;
                    }

                    selectNameCity(PangoData.selectedCityInitial.id);
                    setLoading(true);
                    // The request carries the vehicle row's car, the initial city, the zone code
                    // and the current type id; the reply is handled in onServiceSuccess.
                    PangoServices.getZoneDetails(vehicleChooser.getSelectedItem().car_no, PangoData.selectedCityInitial.id, zoneCodeIn, getVehicleTypeId(), PayFragment.this);
                }

                if (isDefaultZone) {
                    isDefaultZone = false;
                }

            } catch (Exception e) {
                BelnenorLogCat.v("Pango", e.toString());
                setLoading(false);
            }
        }

        @Override
        public void onTextSelected(PangoChooser<Zone> chooser, String text) {
            // Typed text is treated as a zone or space code: stored in codeSpaceEnter, shown in
            // the row and looked up with city id 0; replies that match several cities go through
            // the city picker dialog.
            if (!TextUtils.isEmpty(text)) {
                codeSpaceEnter = text;
                cityIdEnter = "";
                zoneSpaceChooser.setChecked(false);
                zoneSpaceChooser.setText(text);
                checkChooseZones();
                setLoading(true);
                CarStatus defaultCar = getCar(PangoData.getCarsNotParked());
                // The car number is the selected vehicle's, else getCar's default car, else the
                // literal "0000,AA".
                PangoServices.getZoneDetailsByZoneCode((selectedVehicle == null) ? (defaultCar == null ? "0000,AA" : defaultCar.car_no) : selectedVehicle.car_no, text, 0, getVehicleTypeId(), PayFragment.this);
            }
        }
    };

    /**
     * Only records the pick; the park button state changes on the next showParkButton call.
     */
    private OnItemSelectedListener<PaymentMethod> paymentMethodListener = new OnItemSelectedListener<PaymentMethod>() {
        @Override
        public void onItemSelected(PangoChooser<PaymentMethod> chooser, PaymentMethod item) {
            selectedPaymentMethod = item;
        }

        @Override
        public void onTextSelected(PangoChooser<PaymentMethod> chooser, String text) {

        }
    };

    /**
     * Non-admins at or above sysInformation.maxCarsInMenu get an alert instead of the add screen;
     * with a limit of 3, a user with 3 cars is blocked. Otherwise VehicleFragment opens with
     * saveLastPlateAdded set both in its arguments and in this fragment.
     */
    private void addVehiclePressed() {
        if (!Util.isBusinessAdmin() && PangoData.getCars().size() >= PangoData.getPangoUser().sysInformation.maxCarsInMenu) {
            AlertUtil.getDecoratedDialog(mActivity, 1, R.string.app_name,
                    String.format(getString(R.string.maximum_vehicles), PangoData.getPangoUser().sysInformation.maxCarsInMenu), true, (R.string.ok), null, null, null, null, false).show();
        } else {
            PangoSimpleFragment newCarFragment = new VehicleFragment();
            Bundle bundle = new Bundle();
            saveLastPlateAdded = true;
            bundle.putBoolean("saveLastPlateAdded", true);
            newCarFragment.setArguments(bundle);
            parent.addSimpleFragment(newCarFragment, R.string.add_vehicle, 0);
        }
    }

    /**
     * Rebuilds city and zone from the car's location so the screen shows where it is parked; a
     * non-empty space number replaces the zone name. An existing selectedZone is changed in place,
     * keeping its other fields. onClick then treats the pay button as stop parking for this car.
     */
    private void showParkingForVehicle(CarStatus car) {

        City city = new City();
        city.id = car.location.cityId;
        city.name = car.location.cityName;
        selectedCity = city;
        isDefaultCity = true;
        cityChooser.setItem(city, false);

        if (selectedZone == null)
            selectedZone = new Zone();
        selectedZone.code = car.location.zoneId;
        selectedZone.name = TextUtils.isEmpty(car.location.space_number) ? car.location.zoneName : car.location.space_number;

        isDefaultZone = true;
        zoneSpaceChooser.setItem(selectedZone, false);
        showParkButton(true, null);
    }

    private void setChooserEnabled(PangoToggleableRow row, boolean enabled) {
        row.setEnabledBlack(enabled);
    }

    private void disableChoosers() {
        cityChooser.setEnabledBlack(false);
    }

    /**
     * Enables the button only when city, zone, vehicle and payment method are set, the zone's
     * canPark is 1 and, when the zone lists vehicle types, a type with id above 0 is chosen. The
     * message, or the default pay message when empty, is shown as linked HTML, and the zone's
     * parking type picks the button icon and label.
     */
    private void showParkButton(boolean enable, String message) {
        BelnenorLogCat.v("Pango", "PayFragment showParkButton Start");
        try {
            boolean _enable = (selectedCity != null && selectedZone != null && selectedVehicle != null && selectedZone.canPark == 1 && selectedPaymentMethod != null);
            if (_enable && selectedZone.vehicleTypes != null && selectedZone.vehicleTypes.size() > 0 && (selectedVehicleType == null || selectedVehicleType.getId() <= 0)) {
                _enable = false;
            }

            canParkMessage.setVisibility(View.VISIBLE);
            canParkMessage.setText(Html.fromHtml(TextUtils.isEmpty(message) ? mActivity.getString(R.string.pay_message) : message));
            // Long messages get a smaller font: rendered text over 250 characters uses size 15,
            // otherwise 16.
            canParkMessage.setTextSize(canParkMessage.getText().toString().length() > 250 ? 15 : 16);
            canParkMessage.setMovementMethod(LinkMovementMethod.getInstance());

            // Both rows are re-enabled first, so the pass type (11) below is the only case that
            // leaves them locked.
            enableVehicleChooser(true);
            enablePaymentMethodChooser(true);

            // parking types: 7 barcode, 11 pass, 12 reserve, 13 permit
            if (selectedZone != null && StringUtils.getIntParkingType(selectedZone.parkingType) == 7) {
                // parkingType is a string; StringUtils.getIntParkingType maps it to the numbers
                // listed above.
                parkButton.setEnabledDrawable(getResources().getDrawable(R.drawable.start_parking_barcode));
                parkButton.setLegend(getString(R.string.scan_ticket));
            } else if (selectedZone != null && StringUtils.getIntParkingType(selectedZone.parkingType) == 11) {
                parkButton.setEnabledDrawable(getResources().getDrawable(R.drawable.start_parking_qr));
                parkButton.setLegend(getString(R.string.pango_pass));
                enableVehicleChooser(false);
                enablePaymentMethodChooser(false);
            } else if (selectedZone != null && StringUtils.getIntParkingType(selectedZone.parkingType) == 12) {
                parkButton.setEnabledDrawable(getResources().getDrawable(R.drawable.start_parking_button));
                // ES logins get one combined label for reserve and permit purchases; the permit
                // type below uses it as well.
                parkButton.setLegend(getString(
                        "ES".equals(PangoData.getLoginCountry()) ? R.string.purchase_reserves_permits : R.string.reserve_permit));
            } else if (selectedZone != null && StringUtils.getIntParkingType(selectedZone.parkingType) == 13) {
                parkButton.setEnabledDrawable(getResources().getDrawable(R.drawable.start_parking_button));
                parkButton.setLegend(getString(
                        "ES".equals(PangoData.getLoginCountry()) ? R.string.purchase_reserves_permits : R.string.purchase_a_permit));
            } else {
                parkButton.setEnabledDrawable(getResources().getDrawable(R.drawable.start_parking_button));
                parkButton.setLegend(getString(R.string.start));
            }
            parkButton.setEnable(_enable);
            bottomPayKopli.setEnabled(_enable);
        } catch (Exception e) {
            BelnenorLogCat.v("Pango", e.toString());
        }
        BelnenorLogCat.v("Pango", "PayFragment showParkButton End");
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> model) {
        try {
            BelnenorLogCat.v("Pango", "PayFragment onServiceSuccess " + service.name() + ", " + model);
            // Loading and, except for a city list reload, both pay controls are reset before the
            // result is read. Each branch below then sets the final button state.
            parent.setLoading(false);
            // A city list reload does not touch the pay controls, since it can arrive in the
            // middle of a zone lookup.
            if (service != PangoServices.Services.GET_CITIES_ONLY) {
                parkButton.setEnabled(true);
                bottomPayKopli.setEnabled(true);
            }

            // With no activity attached, only the parent's loading state is cleared and the reply
            // is otherwise dropped.
            if (mActivity != null) {

                setLoading(false);

                // A null model stops here after loading is cleared, and selectedSpace keeps its
                // value.
                if (model == null)
                    return;

                // Each handled reply starts with no space; only BY_SPACE zones set it again.
                selectedSpace = null;
                // A zone-code reply is handled here first and then relabelled, so it also runs
                // through the matching switch case below.
                if (service == PangoServices.Services.GET_ZONE_DETAILS_BY_ZONE_CODE) {
                    selectedZone = (Zone) model.get(0);
                    // BY_SPACE zones are routed to the CHECK_PARKING_LOCATION case and keep their
                    // space code; other types go to GET_ZONE_DETAILS.
                    service = "BY_SPACE".equalsIgnoreCase(selectedZone.parkingType) ? PangoServices.Services.CHECK_PARKING_LOCATION : PangoServices.Services.GET_ZONE_DETAILS;
                    selectedSpace = "BY_SPACE".equalsIgnoreCase(selectedZone.parkingType) ? selectedZone.zoneSpaceCode : null;

                    // Whether a type was chosen before this reply; if openRowVehicleType picks one
                    // now, zone details are fetched again with that type.
                    boolean autoLoadVehicleType = selectedVehicleType != null;

                    // A code shared by several cities with no city yet chosen stops here and asks
                    // the user; onCityPickerSelected repeats the lookup with the picked city id.
                    if (selectedZone.multipleCity && TextUtils.isEmpty(cityIdEnter)) {
                        cityChooser.setVisibility(View.GONE);
                        vehicleTypeChooser.setVisibility(View.GONE);
                        showParkButton(false, getString(R.string.pay_message));
                        AlertUtil.showCityPickerDialog(mActivity, getString(R.string.choose_location_space), R.string.ok, selectedZone.cities, PayFragment.this);
                        return;
                    } else {
                        // For ES logins the zone code comes from the geofencing lookup on the zone
                        // space code, keeping the previous zoneCodeIn when that gives 0; elsewhere
                        // the reply's code is used.
                        if ("ES".equals(PangoData.getLoginCountry())) {
                            int code = Util.getZoneCodeFromGeofencing(selectedZone.zoneSpaceCode);
                            zoneCodeIn = code != 0 ? code : zoneCodeIn;
                        } else {
                            zoneCodeIn = selectedZone.code;
                        }

                        // An unrecognised city id triggers a reload of the city list; its reply
                        // only replaces PangoData.cities.
                        if (selectedZone != null && !Util.isCityIdOK(selectedZone.cityId)) {
                            PangoServices.getCities(PayFragment.this, getResources().getString(R.string.appName));
                        }

                        // The city row shows only for a reply status of 1.
                        cityChooser.setVisibility(selectedZone.resultStatus != null && selectedZone.resultStatus.getStatus() == 1 ? View.VISIBLE : View.GONE);
                        selectNameCity(selectedZone.cityId);
                        // A status other than 1 with a message means the code was refused: the row
                        // returns to its prompt, the typed code and city are dropped, both pay
                        // controls are disabled and the message is shown; the switch below still
                        // runs for this reply.
                        if (selectedZone.resultStatus != null && selectedZone.resultStatus.getStatus() != 1 && !TextUtils.isEmpty(selectedZone.resultStatus.getMessage())) {

                            zoneSpaceChooser.setText(getString(R.string.choose_zone_or_space));
                            checkChooseZones();

                            codeSpaceEnter = "";
                            cityIdEnter = "";
                            parkButton.setEnable(false);
                            bottomPayKopli.setEnabled(false);
                            AlertUtil.getDecoratedDialog(mActivity, 1, R.string.app_name,
                                    selectedZone.resultStatus.getMessage(), true, (R.string.ok), null, null, null, null, false).show();
                        } else {
                            zoneSpaceChooser.setText(selectedZone.name);
                            // Keeping the city id makes later lookups skip the city picker and
                            // gives getCityId a fallback.
                            cityIdEnter = selectedZone.cityId + "";
                            openRowVehicleType(true);
                            showParkButton(true, selectedZone.canPark == 0 ? selectedZone.message : selectedZone.init_message);

                            // With no vehicle yet, the vehicle row opens after 500 ms so the user
                            // can choose one.
                            if (selectedVehicle == null) {
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        vehicleChooser.setChecked(true, true, true);
                                    }
                                }, 500);
                            }

                            if (!autoLoadVehicleType && selectedVehicleType != null) {
                                callWSGetZoneDetails();
                            } else {
                                openRowVehicleType(true);
                            }
                        }
                    }
                }
                switch (service) {
                    case GET_ZONE_DETAILS: {
                        // The local shadows the field, so this.selectedZone still holds the
                        // previous zone until it is replaced two lines below.
                        Zone selectedZone = (Zone) model.get(0);
                        // If the reply is for the same zone but carries no section, the section
                        // already known is kept; old code 5 section 3 plus new code 5 section 0
                        // keeps section 3.
                        if (selectedZone != null && this.selectedZone != null && selectedZone.code == this.selectedZone.code && selectedZone.sectionId == 0 && this.selectedZone.sectionId > 0) {
                            selectedZone.sectionId = this.selectedZone.sectionId;
                        }
                        this.selectedZone = selectedZone;
                        selectedSpace = "BY_SPACE".equalsIgnoreCase(this.selectedZone.parkingType) ? this.selectedZone.name : null;

                        cityChooser.setVisibility(selectedZone.resultStatus != null && selectedZone.resultStatus.getStatus() == 1 ? View.VISIBLE : View.GONE);
                        selectNameCity(this.selectedZone.cityId);

                        zoneSpaceChooser.setText(selectedZone.name);

                        if (this.selectedZone != null && !Util.isCityIdOK(this.selectedZone.cityId)) {
                            PangoServices.getCities(PayFragment.this, getResources().getString(R.string.appName));
                        }

                        boolean autoLoadVehicleType = selectedVehicleType != null;

                        // Payment options are rebuilt only for status 1; getPaymentOption now
                        // reads the new zone's PaymentMethod.
                        if (this.selectedZone.resultStatus.getStatus() == 1) {
                            showPaymentOption(getPaymentOption());
                        }
                        // Refreshes the type row without auto-opening it, so a type matching the
                        // car can be found before the park button is updated.
                        openRowVehicleType(false);

                        if (selectedZone.canPark == 0) {
                            showParkButton(false, selectedZone.message);
                        } else {
                            showParkButton(true, selectedZone.init_message);
                        }

                        // A type found for the car in this reply triggers one more lookup with
                        // that type id; otherwise the type row may auto-open.
                        if (!autoLoadVehicleType && selectedVehicleType != null) {
                            callWSGetZoneDetails();
                        } else {
                            openRowVehicleType(true);
                        }

                        break;
                    }
                    // Fills the zone list, then looks for a location default in PangoData's XY
                    // values: zone, then section, then space, each later one overriding the
                    // earlier, so a space beats a zone. With such a default and a vehicle, zone
                    // details are fetched for it; without a vehicle the vehicle row opens; with no
                    // default the zone row opens with its search field focused and the keyboard
                    // shown.
                    case GET_MIN_ZONES:

                        zoneSpaceChooser.setItems((List<Zone>) model);
                        // May empty the list again; see checkIfClearZones.
                        checkIfClearZones();

                        setChooserEnabled(zoneSpaceChooser, true);

                        String xy_code = "", xy_name = "", xy_city_id = "", xy_zone_id = "";

                        if (PangoData.defaultZoneXY != null && !TextUtils.isEmpty(PangoData.defaultZoneXY.getZoneCode())) {
                            xy_code = PangoData.defaultZoneXY.getZoneCode();
                            xy_name = PangoData.defaultZoneXY.getNameZone();
                            xy_city_id = PangoData.defaultZoneXY.getCityId();
                            xy_zone_id = PangoData.defaultZoneXY.getZoneId();
                            // isZone is only set at this point; once true, the code string is
                            // dropped at the getZoneDetails call below.
                            isZone = true;
                        }
                        if (PangoData.defaultSectionXY != null && !TextUtils.isEmpty(PangoData.defaultSectionXY.getSectionCode())) {
                            xy_code = PangoData.defaultSectionXY.getSectionCode();
                            xy_name = PangoData.defaultSectionXY.getNameSection();
                            xy_city_id = PangoData.defaultSectionXY.getCityId();
                            xy_zone_id = PangoData.defaultSectionXY.getZoneId();
                        }
                        if (PangoData.defaultSpaceXY != null && !TextUtils.isEmpty(PangoData.defaultSpaceXY.getSpaceCode())) {
                            xy_code = PangoData.defaultSpaceXY.getSpaceCode();
                            xy_name = PangoData.defaultSpaceXY.getNameSpace();
                            xy_city_id = PangoData.defaultSpaceXY.getCityId();
                            xy_zone_id = PangoData.defaultSpaceXY.getZoneId();
                        }

                        // A non-numeric zone id leaves zoneCodeIn as it was.
                        if (Util.isNumber(xy_zone_id)) {
                            zoneCodeIn = Integer.parseInt(xy_zone_id);
                        }

                        if (!TextUtils.isEmpty(xy_code)) {
                            codeSpaceEnter = xy_code;
                            cityIdEnter = xy_city_id;
                            isDefaultZone = true;
                            zoneSpaceChooser.setChecked(false);
                            setLoading(true);
                            zoneSpaceChooser.setText(xy_name);
                            checkChooseZones();
                            // Without a vehicle the flow stops here and asks for one; loading is
                            // cleared and the static flag remembers this.
                            if (selectedVehicle == null) {
                                isShowLoad = true;
                                setLoading(false);
                                vehicleChooser.setChecked(true, true, true);
                                return;
                            }
                            if (isShowLoad) {
                                isShowLoad = false;
                                setLoading(false);
                            }

                            // When isZone is set only the numeric zone id is sent; otherwise the
                            // code string goes too.
                            xy_code = isZone ? "" : xy_code;

                            zoneCodeIn = Util.isNumber(xy_zone_id) ? Integer.parseInt(xy_zone_id) : 0;

                            openRowVehicleType(false);


                            // No request is sent when there is neither a code nor a zone id; an
                            // empty city id is sent as 0.
                            if (!TextUtils.isEmpty(xy_code) || zoneCodeIn != 0)
                                PangoServices.getZoneDetails(selectedVehicle.car_no, TextUtils.isEmpty(xy_city_id) ? 0 : Integer.parseInt(xy_city_id), xy_code, zoneCodeIn, getVehicleTypeId(), PayFragment.this);

                            break;
                        } else if (TextUtils.isEmpty(xy_code)) {
                            zoneSpaceChooser.setChecked(true);
                            // search is the chooser's own input field; it is focused before
                            // showSoftInput so the keyboard attaches to it.
                            zoneSpaceChooser.search.requestFocus();
                            InputMethodManager imgr = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imgr.showSoftInput(zoneSpaceChooser.search, InputMethodManager.SHOW_IMPLICIT);
                        }

                        break;

                    case GET_CITIES_ONLY:

                        // Replaces the shared list that selectCity and selectNameCity search by
                        // id.
                        PangoData.cities = (List<City>) model;
                        break;

                    // Handles space checks and BY_SPACE zone codes. The city row is set through
                    // selectCity, which selects the city item. A new parking shows init_message
                    // when canPark is 1 and message otherwise; an existing parking shows the
                    // default pay message.
                    case CHECK_PARKING_LOCATION:

                        selectedZone = (Zone) model.get(0);
                        if (selectedZone != null && !Util.isCityIdOK(selectedZone.cityId)) {
                            PangoServices.getCities(PayFragment.this, getResources().getString(R.string.appName));
                        }
                        cityChooser.setVisibility(this.selectedZone.resultStatus != null && this.selectedZone.resultStatus.getStatus() == 1 ? View.VISIBLE : View.GONE);
                        selectCity(this.selectedZone.cityId);
                        if (this.selectedZone.resultStatus.getStatus() == 1) {
                            showPaymentOption(getPaymentOption());
                        }
                        if (!selectedZone.isNewParking()) {
                            showParkButton(false, null);
                        } else {
                            showParkButton(selectedZone.canPark != 0, selectedZone.canPark == 1 ? this.selectedZone.init_message : selectedZone.message);
                        }

                        break;

                    // A started space parking refreshes the button and restores the default
                    // message.
                    case PUT_START_PARKING_SPACE:
                        showParkButton(true, null);
                        break;

                    // A stop clears the vehicle, raises GeofenceManager.STOP and resets the whole
                    // screen.
                    case PUT_STOP_PARKING_SPACE:
                        selectedVehicle = null;
                        GeofenceManager.STOP = true;
                        reset();
                        break;
                    default:
                        break;

                }


            }

        } catch (Exception e) {
            BelnenorLogCat.v("Pango", "Exception e: " + e.toString());
        }


    }

    /**
     * Disables both pay controls and clears loading before reporting. Status 540 shows the
     * maintenance dialog whose OK returns to the init screen; other errors except TimeoutError are
     * shown in an alert.
     */
    @Override
    public void onServiceError(PangoServices.Services service, PangoServiceError error) {
        if (mActivity != null) {
            parkButton.setEnable(false);
            bottomPayKopli.setEnabled(false);
            setLoading(false);

            if (error != null && error.getStatus() == 540) {
                AlertUtil.getDecoratedDialogMaintenance(mActivity, 1, R.string.app_name,
                        error.getErrorMessage(), false, (R.string.ok), null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                ((MainActivity) mActivity).goToInit();
                            }
                        }, null, null, false, false).show();
                return;
            }

            if (!error.getErrorType().equals("TimeoutError")) {

                String msg = error.toString();
                // One server text is replaced by a localized prompt to choose the zone or space
                // again.
                if (error.getErrorMessage().contains("Object reference not set to an instance of an object")) {
                    msg = mActivity.getString(R.string.choose_again_zone_or_space);
                }

                AlertUtil.getDecoratedDialog(mActivity, 1, R.string.app_name, msg, true,
                        (R.string.ok), null, null, null, null, false).show();
                // Error code 109 also opens wallet settings, except for non-admin business users
                // whose business payment method is not 1.
                if (!(PangoData.getPangoUser().isBusiness && PangoData.getPangoUser().businessInfo != null
                        && !PangoData.getPangoUser().businessInfo.isAdmin && PangoData.getPangoUser().businessInfo.paymentMethod != 1)
                        && error.getErrorCode() == 109) {
                    ((MainActivity) mActivity).goToWalletSettings(true, getString(R.string.select_fund_wallet));
                }
            }
        }
    }

    /**
     * Styles the zone row by comparing its text to the prompt: the prompt in bold italic at 17, a
     * real value in bold at 15, both blue. A zone name equal to the prompt text would get the
     * prompt style.
     */
    private void checkChooseZones() {
        if (getString(R.string.choose_zone_or_space).equals(zoneSpaceChooser.getText())) {
            zoneSpaceChooser.setEditColor(getResources().getColor(R.color.blue_text));
            zoneSpaceChooser.setEditTypeFaceBoldItalic();
            zoneSpaceChooser.setEditFontSize(17);
        } else {
            zoneSpaceChooser.setEditColor(getResources().getColor(R.color.blue_text));
            zoneSpaceChooser.setEditTypeFaceBold();
            zoneSpaceChooser.setEditFontSize(15);
        }
        checkShowUpButton();
    }

    /**
     * Same styling rule as checkChooseZones for the vehicle row, using the choose-car prompt.
     */
    private void checkChooseVehicles() {
        vehicleChooser.setEditColor(getResources().getColor(R.color.blue_text));
        if (getString(R.string.choose_car).equals(vehicleChooser.getText())) {
            vehicleChooser.setEditTypeFaceBoldItalic();
            vehicleChooser.setEditFontSize(17);
        } else {
            vehicleChooser.setEditTypeFaceBold();
            vehicleChooser.setEditFontSize(15);
        }
        checkShowUpButton();
    }

    /**
     * Same styling rule for the vehicle-type row, using the choose-car-type prompt.
     */
    private void checkChooseVehicleTypes() {
        vehicleTypeChooser.setEditColor(getResources().getColor(R.color.blue_text));
        if (mActivity.getResources().getString(R.string.choose_car_type).equals(vehicleTypeChooser.getText())) {
            vehicleTypeChooser.setEditTypeFaceBoldItalic();
            vehicleTypeChooser.setEditFontSize(17);
        } else {
            vehicleTypeChooser.setEditTypeFaceBold();
            vehicleTypeChooser.setEditFontSize(15);
        }
        checkShowUpButton();
    }

    /**
     * Same styling rule for the payment row; unlike the other three it leaves the pay bar alone.
     */
    private void checkChoosePaymentMethod() {
        paymentMethodChooser.setEditColor(getResources().getColor(R.color.blue_text));
        if (getString(R.string.choose_payment_method).equals(paymentMethodChooser.getText())) {
            paymentMethodChooser.setEditTypeFaceBoldItalic();
            paymentMethodChooser.setEditFontSize(17);
        } else {
            paymentMethodChooser.setEditTypeFaceBold();
            paymentMethodChooser.setEditFontSize(15);
        }
    }

    /**
     * Shows the bottom pay bar; the zone, vehicle and vehicle-type styling calls end here.
     */
    private void checkShowUpButton() {
        lyBtnOnPay.setVisibility(View.VISIBLE);
    }

    /**
     * Makes a city the shared default and loads its zones. An unchanged city is skipped unless
     * isDefaultCity is set, which is consumed here. The first city applied since getChildView also
     * becomes selectedCityInitial, the city used for list picks in the zone listener.
     */
    private void cityListenerItemSelected(City cityItemSelected) {
        try {
            checkChooseZones();
            // Example: isStreetMode true sends "0" to getMinZones and false sends "1".
            String streetModeValue = (isStreetMode) ? "0" : "1";
            if (isDefaultCity) {
                isDefaultCity = false;
            } else if (cityItemSelected == selectedCity) {
                return;
            }
            PangoData.defaultCity = cityItemSelected;

            if (PangoData.selectedCityInitial == null) {
                PangoData.selectedCityInitial = cityItemSelected;
            }

            // Every entry's isDeafult is reset and only the matching id is set to 1.
            if (PangoData.cities != null && cityItemSelected != null) {
                for (int i = 0; i < PangoData.cities.size(); i++) {
                    PangoData.cities.get(i).isDeafult = 0;
                    if (PangoData.cities.get(i).id == cityItemSelected.id) {
                        PangoData.cities.get(i).isDeafult = 1;
                    }
                }
            }
            selectedCity = cityItemSelected;

            // The zone row is hidden when the current XY default asks to be hidden on this screen.
            zoneSpaceChooser.setVisibility(hideOnMap() ? View.GONE : View.VISIBLE);
            setChooserEnabled(zoneSpaceChooser, true);
            if (cityItemSelected != null) {
                setLoading(true);
                PangoServices.getMinZones(cityItemSelected.id + "", streetModeValue, PayFragment.this);
            }
        } catch (Exception e) {
            BelnenorLogCat.v("Pango", e.toString());
        }
    }

    /**
     * Called by the space chooser: the space replaces any zone and is checked with
     * checkParkingLocation for the selected vehicle and city, both of which must be set. The park
     * button stays disabled until the reply.
     */
    @Override
    public void onSpaceSelected(String space) {
        selectedSpace = space;
        selectedZone = null;
        setLoading(true);
        showParkButton(false, null);
        PangoServices.checkParkingLocation(selectedVehicle.car_no, space, selectedCity.id, PayFragment.this);
    }

    /**
     * Re-syncs with refreshed user data: a single unparked car is auto-selected; the selected car
     * is swapped for its fresh copy found by indexOf, showing its parking when the copy reports
     * parked, or the screen resets when it is gone. Payment options are rebuilt in every case.
     */
    @Override
    public void onUserInfoChanged(PangoUser pangoUser) {
        List<CarStatus> cars = PangoData.getCarsNotParked();
        if (cars != null) {
            if (cars.size() == 1) {
                isDefaultVehicle = true;
                vehicleChooser.setItem(cars.get(0));
            }
            if (selectedVehicle != null) {
                int index = cars.indexOf(selectedVehicle);
                if (index != -1) {
                    selectedVehicle = cars.get(index);
                    if (selectedVehicle.parked) {
                        showParkingForVehicle(selectedVehicle);
                    }
                } else {
                    selectedVehicle = null;
                    reset();
                }

            }
        }
        showPaymentOption(getPaymentOption());

    }

    /**
     * The three pay controls check in order: zone or typed code, vehicle, payment method, each
     * with its own alert; the vehicle and payment alerts offer to add one. Only with a visible,
     * enabled control and a city is an action chosen: stop parking, the payment info screen, or a
     * flow chosen by parking type.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.bottomPayKopli:
            case R.id.parkButton:
            case R.id.btnOnPay:
                // Example: with no zone, no typed code and no vehicle, one combined alert replaces
                // the two separate ones.
                if (zoneSpaceChooser.getSelectedItem() == null && TextUtils.isEmpty(codeSpaceEnter) && selectedVehicle == null) {
                    AlertUtil.getDecoratedDialog(mActivity, 1, R.string.app_name,
                            getString(R.string.choose_zone_car_pay), true, R.string.ok, null, null, null, null, false).show();
                } else if (zoneSpaceChooser.getSelectedItem() == null && TextUtils.isEmpty(codeSpaceEnter)) {
                    AlertUtil.getDecoratedDialog(mActivity, 1, R.string.app_name,
                            getString(R.string.choose_zone_pay), true, R.string.ok, null, null, null, null, false).show();
                } else if (selectedVehicle == null) {
                    AlertUtil.getDecoratedDialog(mActivity, 1, R.string.app_name,
                            getString(R.string.choose_car_pay), true, R.string.ok, null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    addVehiclePressed();

                                }
                            }
                            , null, null, false).show();
                } else if (selectedPaymentMethod == null) {
                    AlertUtil.getDecoratedDialog(mActivity, 1, R.string.app_name,
                            getString(R.string.choose_payment_method), true, R.string.ok, null,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    parent.addSimpleFragment(new PaymentInfoFragment(), R.string.payment_info, R.drawable.pay_icon_head);
                                }

                            }, null, null, false).show();
                } else if (((parkButton.isEnable() && parkButton.getVisibility() == View.VISIBLE) || (bottomPayKopli.isEnabled() && bottomPayKopli.getVisibility() == View.VISIBLE)) && selectedCity != null) {

                    // A parked car turns the pay button into stop parking, with this fragment
                    // receiving the reply.
                    if (selectedVehicle.parked) {
                        ((ParkingManager) parent).stopParking(selectedVehicle, this);
                    } else if (PangoData.getPangoUser() != null && PangoData.getPangoUser().canPark != 1) {
                        // The user's cannot-park message is skipped for canPark -4, but the
                        // payment info screen opens for any canPark other than 1.
                        if (!TextUtils.isEmpty(PangoData.getPangoUser().cannotParkMessage) && PangoData.getPangoUser().canPark != -4) {
                            AlertUtil.getDecoratedDialog(mActivity, 1, R.string.app_name,
                                    PangoData.getPangoUser().cannotParkMessage, true, (R.string.ok), null, null, null, null, false).show();
                        }
                        parent.addSimpleFragment(new PaymentInfoFragment(), R.string.payment_info, R.drawable.pay_icon_head);

                    } else if (selectedZone.parkingType != null && (StringUtils.getIntParkingType(selectedZone.parkingType) == 4 || StringUtils.getIntParkingType(selectedZone.parkingType) == 3)) {


                        // Types 3 and 4 go through SelectTimeFragment, which receives everything
                        // needed to start parking in its arguments; types 11, 12 and 13 go to the
                        // pass, reserve and permit screens, and any type not listed starts parking
                        // directly.
                        SelectTimeFragment parktimeFragment = new SelectTimeFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("carNo", selectedVehicle.car_no);
                        bundle.putInt("vehicleTypeId", getVehicleTypeId());
                        bundle.putInt("cityId", getCityId());
                        bundle.putString("zoneSpace", selectedSpace);
                        bundle.putInt("zoneId", selectedZone.code);
                        bundle.putInt("sectionId", selectedZone.sectionId);
                        bundle.putInt("payment_method", selectedPaymentMethod.getType());
                        bundle.putInt("token_id", selectedPaymentMethod.getTokenId());
                        parktimeFragment.setArguments(bundle);
                        parent.addSimpleFragment(parktimeFragment, R.string.select_time_title, R.drawable.pay_icon_off);
                    } else if (StringUtils.getIntParkingType(selectedZone.parkingType) == 11) {
                        ((MainActivity) mActivity).goToPid();
                    } else if (StringUtils.getIntParkingType(selectedZone.parkingType) == 12) {
                        ((MainActivity) mActivity).goToPayReserve(getCityId(), selectedZone.code,
                                selectedVehicle.car_no, selectedPaymentMethod.getType(), selectedPaymentMethod.getTokenId());
                    } else if (StringUtils.getIntParkingType(selectedZone.parkingType) == 13) {
                        ((MainActivity) mActivity).goToPayPermit(getCityId(), selectedZone.code,
                                selectedVehicle.car_no, selectedPaymentMethod.getType(), selectedPaymentMethod.getTokenId());
                    } else if (StringUtils.getIntParkingType(selectedZone.parkingType) == 7) {
                        // Type 7 opens the ZXing scanner for every code format; the result returns
                        // to onActivityResult under request code 104.
                        IntentIntegrator scanIntegrator = new IntentIntegrator(mActivity);
                        scanIntegrator.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
                        scanIntegrator.setPrompt(getString(R.string.scan));
                        scanIntegrator.setOrientationLocked(false);
                        scanIntegrator.setBeepEnabled(true);
                        startActivityForResult(scanIntegrator.createScanIntent(), 104);
                    } else {
                        ((ParkingManager) parent).startParkingWithMessage(selectedVehicle, getCityId(), selectedZone, selectedSpace, selectedSpace != null ? selectedSpace : selectedZone.name, 0, selectedPaymentMethod.getType(), selectedPaymentMethod.getTokenId(), selectedZone != null ? selectedZone.sectionId : 0, getVehicleTypeId(), false, webView, null);
                    }
                }
                break;
            case R.id.vehicleChooser:
            case R.id.vehicleTypeChooser:
            case R.id.cityChooser:
            case R.id.zoneSpaceChooser:
            case R.id.paymentMethodChooser:
                // Collapses every row except the one tapped.
                for (PangoExpendableRow row : choosers) {
                    if (row != v) {
                        row.setChecked(false, false, false);
                    }
                }
                break;
            case R.id.canParkMessage:
                lblMessageClick();
                break;
            // All three QR views open QR access for the reservation read in getChildView.
            case R.id.lyShowQR:
            case R.id.lyTextQr:
            case R.id.ly_pango_qr:
                ((MainActivity) mActivity).goToQRAccess(mr);
                break;
            default:
                break;
        }
    }

    /**
     * Finds the city by id in PangoData.cities, marks it isDeafult and selects it in the row; with
     * no match selectedCity falls back to PangoData.defaultCity.
     */
    private void selectCity(int cityId) {
        City defaultCity = PangoData.defaultCity;
        if (PangoData.cities != null) {
            for (int i = 0; i < PangoData.cities.size(); i++) {
                PangoData.cities.get(i).isDeafult = 0;
                if (PangoData.cities.get(i).id == cityId) {
                    defaultCity = PangoData.cities.get(i);
                    PangoData.cities.get(i).isDeafult = 1;
                    break;
                }
            }
        }
        selectedCity = defaultCity;
        cityChooser.setItem(defaultCity);
    }

    /**
     * Same lookup as selectCity, but also writes the city name into the row text; when no id
     * matches, PangoData.defaultCity must be non-null.
     */
    private void selectNameCity(int cityId) {
        City defaultCity = PangoData.defaultCity;
        if (PangoData.cities != null) {
            for (int i = 0; i < PangoData.cities.size(); i++) {
                PangoData.cities.get(i).isDeafult = 0;
                if (PangoData.cities.get(i).id == cityId) {
                    defaultCity = PangoData.cities.get(i);
                    PangoData.cities.get(i).isDeafult = 1;
                    break;
                }
            }
        }
        selectedCity = defaultCity;
        cityChooser.setText(defaultCity.name);
        cityChooser.setItem(selectedCity);
    }

    /**
     * Empties the zone list when the user has no last_parked_city setting and
     * PangoData.distanceCity is above 20000; 25000 clears it, 20000 keeps it.
     */
    private void checkIfClearZones() {

        if (TextUtils.isEmpty(PangoData.getPangoUser().getSettingValue("last_parked_city")) && PangoData.distanceCity > 20000) {
            zoneSpaceChooser.setItems(new ArrayList<Zone>());
        }

    }

    /**
     * Locks the city row and removes its arrow; the row shows only when the visible pay control,
     * the bottom bar first and else the park button, is enabled.
     */
    private void disableCityChooser() {
        cityChooser.setEnabledBlack(false);
        cityChooser.setRightImage(null);
        cityChooser.rightIcon.setVisibility(View.GONE);
        if (bottomPayKopli.getVisibility() == View.VISIBLE) {
            cityChooser.setVisibility(bottomPayKopli.isEnabled() ? View.VISIBLE : View.GONE);
        } else {
            cityChooser.setVisibility(parkButton.isEnable() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Toggles the row and its arrow together; only the pass type in showParkButton passes false.
     */
    private void enableVehicleChooser(boolean enable) {
        vehicleChooser.setEnabledBlack(enable);
        vehicleChooser.setRightImage(enable ? getResources().getDrawable(R.drawable.next_arrow) : null);
        vehicleChooser.rightIcon.setVisibility(enable ? View.VISIBLE : View.GONE);

    }

    private void enablePaymentMethodChooser(boolean enable) {
        paymentMethodChooser.setEnabledBlack(enable);
        paymentMethodChooser.setRightImage(enable ? getResources().getDrawable(R.drawable.next_arrow) : null);
        paymentMethodChooser.rightIcon.setVisibility(enable ? View.VISIBLE : View.GONE);

    }

    /**
     * Builds the payment list from the setting: 0 lists one card, 1 the wallet, 2 one card plus
     * wallet, 3 all cards plus wallet, 4 all cards; other values list no card or wallet.
     * University cards are added when enabled, the user has one and the zone allows it.
     */
    private void showPaymentOption(int setting) {
        List<PaymentMethod> listPaymentMethod = new ArrayList<>();
        switch (setting) {
            case 0:
                listPaymentMethod.addAll(showPaymentCC(true));
                break;
            case 1:
                listPaymentMethod.addAll(showPaymentWallet());
                break;
            case 2:
                listPaymentMethod.addAll(showPaymentCC(true));
                listPaymentMethod.addAll(showPaymentWallet());
                break;
            case 3:
                listPaymentMethod.addAll(showPaymentCC(false));
                listPaymentMethod.addAll(showPaymentWallet());
                break;
            case 4:
                listPaymentMethod.addAll(showPaymentCC(false));
                break;
            default:
                break;
        }

        if (PangoData.getPangoUser().sysInformation.enableUnivCards == 1 &&
                PangoData.getPangoUser().univCardInfo.Id != 0 && selectedZone != null && selectedZone.allowUnivCard) {
            listPaymentMethod.addAll(Util.showPaymentUni());
        }

        // An empty list clears the selection and restores the prompt text.
        paymentMethodChooser.setItems(listPaymentMethod);
        if (listPaymentMethod.size() == 0) {
            selectedPaymentMethod = null;
        }
        // A null selection takes the item flagged default; with several flagged, the last one wins
        // because the loop does not stop.
        if (selectedPaymentMethod == null) {
            if (listPaymentMethod.size() == 0)
                paymentMethodChooser.setText(getString(R.string.choose_payment_method));
            for (PaymentMethod paymentMethod : listPaymentMethod) {
                if (paymentMethod.isDefault()) {
                    selectedPaymentMethod = paymentMethod;
                    paymentMethodChooser.setText(paymentMethod.getText());
                }
            }
        }
        // Falls back to the first item when nothing is flagged default.
        if (selectedPaymentMethod == null && listPaymentMethod.size() > 0) {
            selectedPaymentMethod = listPaymentMethod.get(0);
            paymentMethodChooser.setText(selectedPaymentMethod.getText());
        }

        // A kept selection is matched against the new list by token id and type; when absent it is
        // replaced by the first item.
        boolean exist = false;
        for (int i = 0; i < listPaymentMethod.size(); i++) {
            PaymentMethod p = listPaymentMethod.get(i);
            if (p.getTokenId() == selectedPaymentMethod.getTokenId() && p.getType() == selectedPaymentMethod.getType()) {
                exist = true;
            }
        }

        if (!exist && listPaymentMethod.size() > 0) {
            selectedPaymentMethod = listPaymentMethod.get(0);
            paymentMethodChooser.setText(selectedPaymentMethod.getText());
        }
        checkChoosePaymentMethod();
    }

    /**
     * Turns the user's cards with non-empty last_4_digits into type 0 entries, labelled with the
     * nickname or the card prefix plus last four digits. A card is flagged default only when the
     * user's defaultPaymentMethod is 0 and the card is marked default.
     */
    private ArrayList<PaymentMethod> showPaymentCC(boolean isDefault) {

        String text = "";
        int type = 0;
        ArrayList<PaymentMethod> listPaymentMethod = new ArrayList<>();
        String logo = "";
        CCInfo temp = null, temp2 = null;
        int ccInfoSize = 0;
        if (PangoData.getPangoUser() != null && PangoData.getPangoUser().ccInfo != null) {
            ccInfoSize = PangoData.getPangoUser().ccInfo.size();
        }

        // with isDefault only the first card is listed
        ccInfoSize = (isDefault && ccInfoSize > 1) ? 1 : ccInfoSize;

        for (int i = 0; i < ccInfoSize; i++) {
            temp = PangoData.getPangoUser().ccInfo.get(i);
            if (temp != null && !TextUtils.isEmpty(temp.last_4_digits)) {
                text = TextUtils.isEmpty(temp.nickname) ? getString(R.string.cc_prefix) + " " + temp.last_4_digits : temp.nickname;
                if (!TextUtils.isEmpty(temp.last_4_digits)) {
                    listPaymentMethod.add(new PaymentMethod(type, text, PangoData.getPangoUser().defaultPaymentMethod == 0 && temp.isDefault, temp.tokenId, logo));
                    if (temp.isDefault) {
                        temp2 = temp;
                    }
                }
            }
        }

        temp2 = (temp2 == null) ? temp : temp2;

        // With isDefault set and several cards, the list is rebuilt after the loop from the first
        // card, the only one the capped loop visited.
        if (isDefault && PangoData.getPangoUser() != null && PangoData.getPangoUser().ccInfo != null && PangoData.getPangoUser().ccInfo.size() > 1) {
            listPaymentMethod.clear();
            text = temp != null ? (TextUtils.isEmpty(temp.nickname) ? getString(R.string.cc_prefix) + " " + temp2.last_4_digits : temp.nickname) : "";
            listPaymentMethod.add(new PaymentMethod(type, text, PangoData.getPangoUser().defaultPaymentMethod == 0 && temp2.isDefault, temp2.tokenId, logo));

        }

        return listPaymentMethod;
    }

    /**
     * Yields one type 1 entry with token id 0 when the wallet has an AccountId, and an empty list
     * otherwise.
     */
    private ArrayList<PaymentMethod> showPaymentWallet() {
        String logo = "";
        String text = "";
        int type = 1;
        int tokenId = 0;
        ArrayList<PaymentMethod> listPaymentMethod = new ArrayList<>();
        // The description is the funding card's nickname, else the short prefix plus last four
        // digits, else empty when the card is not found.
        if (PangoData.getPangoUser().walletInfo.AccountId != 0) {
            CCInfo ccInfo = Util.getCCInfoByTokenId(PangoData.getPangoUser().walletInfo.TokenId);
            String description = (ccInfo != null && ccInfo.nickname != null && !ccInfo.nickname
                    .isEmpty()) ? ccInfo.nickname : ccInfo != null ? getString(R.string.cc_prefix_mini) + " " + ccInfo.last_4_digits : "";
            // Wallet payment methods 2 and 3 replace the card description with the PayPal or Venmo
            // label.
            if (PangoData.getPangoUser().walletInfo.PaymentMethod == 2) {
                description = getString(R.string.paypal);
            } else if (PangoData.getPangoUser().walletInfo.PaymentMethod == 3) {
                description = getString(R.string.venmo);
            }
            // A non-empty description is put in parentheses after the wallet label; an empty one
            // leaves the bare label.
            description = !TextUtils.isEmpty(description) ? " (" + description + ")" : description;
            text = getString(R.string.wallet) + description;

            // The wallet entry is flagged default only when the user's defaultPaymentMethod is 1.
            boolean isDefault = !(PangoData.getPangoUser().defaultPaymentMethod == 1);
            listPaymentMethod.add(new PaymentMethod(type, text, !isDefault, tokenId, logo));
        }

        return listPaymentMethod;
    }

    /**
     * Repeats the zone-code lookup with the picked city id, using the zone row's text as the code
     * and getCar's default car, or the literal "0000,AA".
     */
    @Override
    public void onCityPickerSelected(CitiesBasicInfo citiesBasicInfo) {
        CarStatus defaultCar = getCar(PangoData.getCarsNotParked());
        PangoServices.getZoneDetailsByZoneCode(defaultCar == null ? "0000,AA" : defaultCar.car_no, zoneSpaceChooser.getText(), citiesBasicInfo.id, getVehicleTypeId(), PayFragment.this);
    }

    /**
     * Handles the scan started for type 7 parking; a cancelled scan does nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 104) {
            if (resultCode == Activity.RESULT_OK) {
                String scanContent = intent.getStringExtra("SCAN_RESULT");
                // With the selected city's showBanner at 1 the scanned text is resolved as a QR
                // zone code; otherwise it is checked as a barcode against the current zone,
                // vehicle and payment method.
                if (selectedCity.showBanner == 1) {
                    ((ParkingManager) parent).getZoneDetailsByQRCode(scanContent, null);
                } else {
                    ((ParkingManager) parent).checkHectwinBarCode(scanContent, selectedZone, selectedVehicle, selectedPaymentMethod, null);
                }
            }
        }
    }

    /**
     * Same precedence as loadVehicles but returns the car instead of selecting it, for lookups
     * that need a car number before one is chosen; it still sets isDefaultVehicle when PangoData's
     * first unparked car is used. Returns null for a null or empty list.
     */
    public CarStatus getCar(List<CarStatus> vehicles) {
        CarStatus car = null;
        if (vehicles != null) {
            if (vehicles.size() == 1) {
                car = vehicles.get(0);
            } else if (vehicles.size() > 0) {

                CarStatus carDefault = PangoData.getFirstNotParkedVehicle();
                if (carDefault != null) {
                    isDefaultVehicle = true;
                    car = carDefault;
                }

                if (car == null) {
                    String vehicleUsed = PreferenceManager.getDefaultSharedPreferences(mActivity).getString("lastPlateUsed", "");
                    int index = 0;
                    if (!TextUtils.isEmpty(vehicleUsed)) {
                        for (int i = 0; i < vehicles.size(); i++) {
                            if (vehicleUsed.equalsIgnoreCase(vehicles.get(i).car_no)) {
                                index = i;
                                break;
                            }
                        }
                    }
                    car = vehicles.get(index);
                }

                // Same comma and login-type rule as loadVehicles; a match here overrides the
                // earlier choice.
                String vehicleAdded = PreferenceManager.getDefaultSharedPreferences(mActivity).getString("lastPlateAdded", "");
                if (!TextUtils.isEmpty(vehicleAdded)) {
                    String[] arrVehicleAdded = vehicleAdded.split(",");
                    if (PangoData.getLoginType() == 1) {
                        arrVehicleAdded[0] = vehicleAdded;
                    }
                    for (int i = 0; i < vehicles.size(); i++) {
                        if (arrVehicleAdded[0].equalsIgnoreCase(vehicles.get(i).car_no)) {
                            car = vehicles.get(i);
                            break;
                        }
                    }
                }


            }
        }
        return car;
    }

    private void lblMessageClick() {
        canParkMessage.getText().toString();
    }

    /**
     * Refreshes zone details after a vehicle or type change. With a typed code and zoneCodeIn 0 it
     * looks up by code; with no typed code it takes the selected zone's code and calls
     * getZoneDetails only when that is non-zero; with both it sends code and zone id together.
     * Example: code "A12" and zoneCodeIn 0 send getZoneDetailsByZoneCode(car, "A12", 0, type).
     */
    private void callWSGetZoneDetails() {
        try {
            // Runs first so a type matching the car is selected before getVehicleTypeId is read
            // for the request.
            openRowVehicleType(false);
            checkChooseVehicleTypes();
            CarStatus defaultCar = getCar(PangoData.getCarsNotParked());
            // Uses the selected car, else getCar's default car, else the literal "0000,AA".
            String car_no = (selectedVehicle == null) ? (defaultCar == null ? "0000,AA" : defaultCar.car_no) : selectedVehicle.car_no;
            if (zoneCodeIn == 0 || TextUtils.isEmpty(codeSpaceEnter)) {
                if (!TextUtils.isEmpty(codeSpaceEnter)) {
                    setLoading(true);
                    PangoServices.getZoneDetailsByZoneCode(car_no, codeSpaceEnter, 0, getVehicleTypeId(), PayFragment.this);
                    return;
                }

                if (selectedZone != null) {
                    zoneCodeIn = selectedZone.code;
                }

                if (zoneCodeIn != 0) {
                    setLoading(true);
                    PangoServices.getZoneDetails(car_no, getCityId(), zoneCodeIn, getVehicleTypeId(), PayFragment.this);
                }
            } else {
                if (TextUtils.isEmpty(codeSpaceEnter) && zoneCodeIn == 0) {
                    return;
                }
                setLoading(true);
                PangoServices.getZoneDetails(car_no, getCityId(), TextUtils.isEmpty(codeSpaceEnter) ? "" : codeSpaceEnter, zoneCodeIn, getVehicleTypeId(), PayFragment.this);
            }
        } catch (Exception e) {
            BelnenorLogCat.v("Pango", e.toString());
        }
    }

    /**
     * Starts from the zone's PaymentMethod, or PangoData's option with no zone, and replaces it
     * with the user's restriction value 2 whenever the user has any restrictions;
     * showPaymentOption maps the result to a list.
     */
    private int getPaymentOption() {
        int payment = (selectedZone != null) ? selectedZone.PaymentMethod : PangoData.getPaymentOption();
        try {
            if (PangoData.getPangoUser() != null && PangoData.getPangoUser().restrictions != null
                    && PangoData.getPangoUser().restrictions.size() > 0) {
                payment = PangoData.getPangoUser().getRestrictionValue(2);
            }
        } catch (Exception e) {
            BelnenorLogCat.v("Pango", e.toString());
        }
        return payment;
    }

    /**
     * Takes isHideOnPay from the first XY default that has a code, checking zone, then section,
     * then space, and returns false when none has one; GET_MIN_ZONES uses the reverse order, where
     * a space overrides a zone.
     */
    private boolean hideOnMap() {

        boolean hide = false;
        if (PangoData.defaultZoneXY != null && !TextUtils.isEmpty(PangoData.defaultZoneXY.getZoneCode())) {
            hide = PangoData.defaultZoneXY.isHideOnPay();
        } else if (PangoData.defaultSectionXY != null && !TextUtils.isEmpty(PangoData.defaultSectionXY.getSectionCode())) {
            hide = PangoData.defaultSectionXY.isHideOnPay();
        } else if (PangoData.defaultSpaceXY != null && !TextUtils.isEmpty(PangoData.defaultSpaceXY.getSpaceCode())) {
            hide = PangoData.defaultSpaceXY.isHideOnPay();
        }
        return hide;
    }
}
