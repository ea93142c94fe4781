/*
 * Drives buying a permit or reservation, or extending an existing reservation, through expandable
 * rows whose choices cascade: a city rebuilds the zones, a zone rebuilds the types, and a type may
 * wait for a server approval check before selectTypeOk and loadPermitTypeData set up the period
 * row. The catalogue comes from a static copy, the local database or a GET_PERMIT_DEF_LIST
 * request. createDataPicker and setSelectedDate turn picker input into dateFrom and dateTo under
 * the type's rules, and most changes end in enableButtonStartParking. OK optionally checks active
 * permits, prices the period on the server or in calculatePermitRate, and opens the ticket dialog.
 */
package com.belnenor.pangousa.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.database.DBQuery;
import com.belnenor.pangousa.model.CCInfo;
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.CitiesBasicInfo;
import com.belnenor.pangousa.model.GenericResponse;
import com.belnenor.pangousa.model.MyReservation;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.PangoUser;
import com.belnenor.pangousa.model.PaymentMethod;
import com.belnenor.pangousa.model.PermitDef;
import com.belnenor.pangousa.model.PermitDefLocation;
import com.belnenor.pangousa.model.PermitDefZone;
import com.belnenor.pangousa.model.PermitNewInfo;
import com.belnenor.pangousa.model.PermitRateCalculate;
import com.belnenor.pangousa.model.QuestionForm;
import com.belnenor.pangousa.model.ResultRequestPermitStatus;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.buttons.PangoButton;
import com.belnenor.pangousa.ui.buttons.PangoNextButton;
import com.belnenor.pangousa.ui.rows.PangoExpendableRow;
import com.belnenor.pangousa.ui.rows.PangoToggleableRow;
import com.belnenor.pangousa.ui.rows.choosers.FormChooser;
import com.belnenor.pangousa.ui.rows.choosers.PangoChooser;
import com.belnenor.pangousa.ui.rows.choosers.PangoQuestionChooser;
import com.belnenor.pangousa.ui.rows.choosers.PaymentMethodChooser;
import com.belnenor.pangousa.ui.rows.choosers.PermitChooser;
import com.belnenor.pangousa.ui.rows.choosers.PermitCityChooser;
import com.belnenor.pangousa.ui.rows.choosers.PermitTypeChooser;
import com.belnenor.pangousa.ui.rows.choosers.PermitZoneChooser;
import com.belnenor.pangousa.ui.rows.choosers.VehicleChooser;
import com.belnenor.pangousa.ui.rows.choosers.interfaces.OnItemEditListener;
import com.belnenor.pangousa.ui.rows.choosers.interfaces.OnItemSelectedListener;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.UserLocation;
import com.belnenor.pangousa.utils.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * One instance receives service replies, user-info changes, row and button clicks and city-picker
 * callbacks, so every callback reads and writes the same selection fields below. Nothing here
 * locks those fields, so all callbacks are expected on the main thread.
 */
public class PayPermitFragment extends PangoSimpleFragment implements
        PangoServices.PangoModelListener, PangoData.OnUserInfoChangedListener,
        View.OnClickListener, AlertUtil.OnCityPickerSelectedListener {
    /**
     * Period-unit codes compared with PermitDef.getPeriod_units(). "N" and "M" are month-based,
     * with ends computed by Util.addMonthsToDate, and "M" also snaps From to the first day and To
     * to the last day of a month. "D" covers whole days with fixed start and end times, and "T"
     * adds a time of day picked in the dialog.
     */
    public static final String CALENDAR_NONTHLY = "N";
    public static final String CALENDAR_MONTHLY = "M";
    /**
     * Argument key for a JSON-serialized MyReservation. When present, getChildView parses it with
     * Gson and it becomes the reservation being extended.
     */
    final public static String ARG_PERMIT_OBJECT = "permitObject";
    public static final String CALENDAR_DATE = "D";
    public static final String CALENDAR_DATE_TIME = "T";
    /**
     * Argument keys read once in getChildView. City, zone, plate, payment type and token preselect
     * the form only when both the city and zone ids are non-zero. A screen type of 1 switches the
     * texts and the city filter to reservations.
     */
    public static final String ARG_PERMIT_SCREEN_TYPE = "permitScreenType";
    public static final String ARG_PERMIT_CITY_ID = "permitCityId";
    public static final String ARG_PERMIT_ZONE_ID = "permitZoneId";
    public static final String ARG_PERMIT_PLATE = "permitPlate";
    public static final String ARG_PERMIT_PAY_TYPE = "permitPayType";
    public static final String ARG_PERMIT_PAY_TOKEN = "permitPayToken";
    /**
     * Boolean argument for extension mode. The vehicle, city, zone and type rows are hidden, From
     * is locked to the reservation start, and only To can be chosen.
     */
    public static final String ARG_PERMIT_IS_EXTEND = "isExtend";
    private Context ctx;
    private PangoFragmentActivity parent;
    private VehicleChooser vehicleChooser;
    private VehicleChooser vehicle2Chooser;
    private PermitCityChooser cityChooser;
    private PermitZoneChooser zoneSpaceChooser;
    private PermitTypeChooser permitTypeChooser;
    private PaymentMethodChooser paymentMethodChooser;
    private FormChooser formChooser;
    private PermitChooser periodChooser;
    private PangoNextButton okButton;
    private TextView permitMessage;
    /**
     * Month, Year, Hour, Day and Minute are overwritten from the current calendar each time
     * createDataPicker runs. They hold "now" for the picker, not the chosen dates.
     */
    int Month;
    /**
     * Set to true just before VehicleFragment is opened, and passed to it under the same key in
     * its arguments.
     */
    private boolean saveLastPlateAdded = false;
    private DBQuery dbQuery = null;
    /**
     * Every chooser row in screen order. onClick walks this array to collapse all rows except the
     * one tapped.
     */
    private PangoExpendableRow[] choosers;
    private Button btnOnPay;
    private boolean isDefaultVehicle;
    /**
     * dtFormatter prints and parses "date time", and dFormatter prints only the date, both in UTC.
     * Dates are re-timed by formatting the day, appending a time and parsing back, and the shared
     * zone keeps the calendar day unchanged.
     */
    private SimpleDateFormat dtFormatter;
    private SimpleDateFormat dFormatter;
    /**
     * Labels for the From and To buttons, kept as "DATE\nTIME" in upper case. The period summary
     * is built from them by replacing the first newline with a space.
     */
    String formatedToDate = "";
    String formatedFromDate = "";
    /**
     * True when the picker was opened from the From button and false for To. createDataPicker and
     * setSelectedDate use it to decide which end of the period they write.
     */
    private boolean isFrom;
    /**
     * Chosen period bounds. Under auto renew dateTo must stay null, and enableButtonStartParking
     * accepts only that state then. In extension mode dateFrom is the reservation start.
     */
    private Date dateFrom;
    private Date dateTo;
    int Year;
    int Hour;
    int Day;
    Calendar calendar;
    int Minute;
    /**
     * Options toggled by the period row's checkboxes. loadPermitTypeData may force monthlyPay on
     * or off from the type's payment_type parameter. Both flags go to the ticket dialog, and
     * monthlyPay also selects 3 instead of 2 in the server rate call.
     */
    private boolean monthlyPay = false;
    private boolean autoRenew = false;
    private String monthFormat = "MM/yyyy";
    private SimpleDateFormat monthFormater;
    /**
     * Two-step state of the date-time dialog. It is false while the date picker shows, becomes
     * true after the first OK swaps in the time picker, and returns to false when the second OK is
     * handled.
     */
    public boolean openTime = false;
    /**
     * Answers to the type's question form, keyed by QuestionForm.Id. A key exists only while its
     * answer is filled and valid, which is what checkFormOk tests. Null until createForm runs.
     */
    private HashMap valuesForm = null;
    private boolean isExtend = false;
    /**
     * Becomes true once a To date is picked. In extension mode OK stays disabled until then.
     */
    private boolean dateToExtendChosen = false;
    private MyReservation myReservationExtend = null;
    /**
     * True when the type's allowExtensionUnit equals its original period unit. setSelectedDate
     * then puts the old reservation's end time on the new To date instead of dateFrom's time.
     */
    private boolean keepEndTimeExtend = false;
    /**
     * 1 selects reservation texts and reservation definitions. Any other value shows permit texts
     * and non-reservation definitions.
     */
    private int permitScreenType = 0;
    private int cityIdParam = 0;
    private int zoneIdParam = 0;
    private String plateParam = "";
    private int payTypeParam = 0;
    private int payTokenParam = 0;
    /**
     * Last admin-approval reply. When the type shows a plate list, a non-empty RequestPlates list
     * from this reply stands in for the chosen vehicle.
     */
    private ResultRequestPermitStatus checkApproval;
    /**
     * Records whether the pending approval request came from choosing a type (true) or from
     * changing the vehicle (false). The reply then runs selectTypeOk in the first case and only
     * reopens the period row in the second.
     */
    private boolean isFromPermitType = false;

    /**
     * Keeps the activity both as a Context and as the PangoFragmentActivity used to push other
     * fragments. Any other kind of host is rejected at attach time with IllegalArgumentException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.ctx = activity;
        if (activity instanceof PangoFragmentActivity) {
            parent = (PangoFragmentActivity) activity;
        } else {
            throw new IllegalArgumentException(
                    "Activity must implement PangoFragmentActivity");
        }
    }

    /**
     * Catalogue of cities, zones and permit definitions. It is static, so it outlives this
     * fragment. Once it is set, later screens rebuild it from the database instead of the network.
     * Lists built from it share its PermitDef objects.
     */
    public static PermitNewInfo permitInfo;
    private PermitDefLocation permitSelectedCity;
    /**
     * Builds the view, wires the listeners, reads the arguments and starts loading the catalogue.
     * reset() must run after every chooser field is assigned, because it touches them all.
     * loadDataPermit can run synchronously before this method returns, so the extension message at
     * the end may already see selectedType.
     */
    @Override
    protected View getChildView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        initializeDB();
        TimeZone tz = TimeZone.getTimeZone("UTC");
        dtFormatter = new SimpleDateFormat(Util.getFormatDateTime(), Util.getLocaleDate());
        dtFormatter.setTimeZone(tz);

        dFormatter = new SimpleDateFormat(Util.getFormatDate(), Util.getLocaleDate());
        dFormatter.setTimeZone(tz);
        monthFormater = new SimpleDateFormat(monthFormat, Util.getLocaleDate());
        dFormatter.setTimeZone(tz);

        View view = inflater.inflate(R.layout.fragment_pay_permit, container,
                false);

        vehicleChooser = (VehicleChooser) view.findViewById(R.id.vehicleChooser);
        vehicle2Chooser = (VehicleChooser) view.findViewById(R.id.vehicle2Chooser);
        cityChooser = (PermitCityChooser) view.findViewById(R.id.cityChooser);
        zoneSpaceChooser = (PermitZoneChooser) view.findViewById(R.id.zoneSpaceChooser);
        permitTypeChooser = (PermitTypeChooser) view.findViewById(R.id.permitTypeChooser);
        paymentMethodChooser = (PaymentMethodChooser) view.findViewById(R.id.paymentMethodChooser);

        periodChooser = (PermitChooser) view.findViewById(R.id.permitChooser);
        okButton = (PangoNextButton) view.findViewById(R.id.okButton);
        permitMessage = (TextView) view.findViewById(R.id.permitMessage);
        formChooser = (FormChooser) view.findViewById(R.id.formChooser);
        btnOnPay = (Button) view.findViewById(R.id.btnOnPay);
        btnOnPay.setOnClickListener(this);

        vehicleChooser.setOnSelectItemListener(vehicleListener);
        vehicle2Chooser.setOnSelectItemListener(vehicle2Listener);
        cityChooser.setOnSelectItemListener(cityListener);
        zoneSpaceChooser.setOnSelectItemListener(zoneListener);
        permitTypeChooser.setOnSelectItemListener(permitListener);
        paymentMethodChooser.setOnSelectItemListener(paymentMethodListener);

        okButton.setOnClickListener(this);
        periodChooser.fromBtn.setOnClickListener(this);
        periodChooser.toBtn.setOnClickListener(this);
        periodChooser.checkAutoRenew.setOnClickListener(this);

        periodChooser.checkMonthlyPayment.setOnClickListener(this);


        // Requires non-null arguments. A missing int key reads as 0 and a missing plate as null. A
        // city or zone of 0 leaves the form to auto-select.
        permitScreenType = getArguments().getInt(ARG_PERMIT_SCREEN_TYPE);
        cityIdParam = getArguments().getInt(ARG_PERMIT_CITY_ID);
        zoneIdParam = getArguments().getInt(ARG_PERMIT_ZONE_ID);
        plateParam = getArguments().getString(ARG_PERMIT_PLATE);
        payTypeParam = getArguments().getInt(ARG_PERMIT_PAY_TYPE);
        payTokenParam = getArguments().getInt(ARG_PERMIT_PAY_TOKEN);
        // reset() runs before isExtend is read below, so it works with the field's initial false
        // value.
        reset();
        isExtend = getArguments().getBoolean(ARG_PERMIT_IS_EXTEND);

        vehicleChooser.setVisibility(isExtend ? View.GONE : View.VISIBLE);
        vehicle2Chooser.setVisibility(View.GONE);
        cityChooser.setVisibility(isExtend ? View.GONE : View.VISIBLE);
        zoneSpaceChooser.setVisibility(isExtend ? View.GONE : View.VISIBLE);
        permitTypeChooser.setVisibility(isExtend ? View.GONE : View.VISIBLE);

        // Parsed whenever the argument is present, whatever the mode. The ticket dialog later
        // receives the permit id of this object whenever it is non-null.
        if (getArguments().getString(ARG_PERMIT_OBJECT) != null) {
            Gson gson = new Gson();
            myReservationExtend = gson.fromJson(getArguments().getString(ARG_PERMIT_OBJECT), MyReservation.class);
        }
        // In extension mode the start comes from the reservation's getStart() milliseconds and
        // cannot change. Only the To button is enabled.
        if (isExtend) {
            if (myReservationExtend != null) {
                dateFrom = new Date(myReservationExtend.getStart());
            }

            periodChooser.enableButtonFrom(false);
            periodChooser.enableButtonTo(true);
        } else {
            periodChooser.enableButtonFrom(true);
        }

        // Editing and deleting are not handled on this screen; only the add entry does something.
        vehicleChooser.setOnEditItemListener(new OnItemEditListener<CarStatus>() {
            @Override
            public void onItemEdited(PangoChooser chooser, CarStatus item) {
            }

            @Override
            public void onItemDeleted(PangoChooser chooser, CarStatus item) {
            }

            @Override
            public void AddItem() {
                addVehiclePressed();
            }
        });

        vehicle2Chooser.setOnEditItemListener(new OnItemEditListener<CarStatus>() {
            @Override
            public void onItemEdited(PangoChooser chooser, CarStatus item) {
            }

            @Override
            public void onItemDeleted(PangoChooser chooser, CarStatus item) {
            }

            @Override
            public void AddItem() {
                // Same limit as addVehiclePressed. Unless the user is a business admin, reaching
                // maxCarsInMenu cars shows the limit dialog instead of opening VehicleFragment.
                // With a limit of 3 and 3 cars stored, the dialog appears.
                if (!Util.isBusinessAdmin() && PangoData.getCars().size() >= PangoData.getPangoUser().sysInformation.maxCarsInMenu) {
                    AppCompatActivity activity = mActivity;
                    AlertUtil.getDecoratedDialog(activity, 1,
                            R.string.app_name, String.format(getString(R.string.maximum_vehicles), PangoData.getPangoUser().sysInformation.maxCarsInMenu), true,
                            R.string.ok, null, null, null, null, false).show();
                } else {
                    PangoSimpleFragment fragment = new VehicleFragment();
                    Bundle bundle = new Bundle();
                    saveLastPlateAdded = true;
                    bundle.putBoolean("saveLastPlateAdded", saveLastPlateAdded);
                    fragment.setArguments(bundle);
                    parent.addSimpleFragment(fragment,
                            R.string.add_vehicle, 0);
                }
            }
        });

        paymentMethodChooser.setOnEditItemListener(new OnItemEditListener<PaymentMethod>() {
            @Override
            public void onItemEdited(PangoChooser chooser, PaymentMethod item) {
            }

            @Override
            public void onItemDeleted(PangoChooser chooser, PaymentMethod item) {
            }

            @Override
            public void AddItem() {
                addPaymentMethodPressed();
            }
        });

        choosers = new PangoExpendableRow[]{vehicleChooser, vehicle2Chooser, cityChooser,
                zoneSpaceChooser, paymentMethodChooser, permitTypeChooser, periodChooser,
                formChooser};

        // Rows report taps to onClick, which keeps one row expanded at a time. It also refuses
        // rows whose earlier rows are still empty.
        for (PangoExpendableRow chooser : choosers) {
            chooser.setOnClickListener(this);
        }

        // No catalogue in memory yet, so it is requested and the loading state is shown.
        // onServiceSuccess stores the reply and calls loadDataPermit.
        if (permitInfo == null) {
            PangoServices.sendRequest(
                    PangoServices.Services.GET_PERMIT_DEF_LIST, null,
                    this, PermitNewInfo.class);
            setLoading(true);
        } else {
            // The catalogue has been loaded before. Its cached row is read for the stored version
            // ("1.0" when no version was saved), its JSON is reparsed, and the first element is
            // taken. Any exception, such as no cached row, falls back to the network request.
            String storedVersion = PreferenceManager
                    .getDefaultSharedPreferences(mActivity).getString(
                            "permitsVersion", "");
            if (TextUtils.isEmpty(storedVersion)) {
                storedVersion = "1.0";
            }
            try {
                PermitNewInfo permits = dbQuery.getPermits(0, storedVersion);
                permitInfo = (PermitNewInfo) (new PermitNewInfo().parse(permits.getJson()))
                        .get(0);
                loadDataPermit();
            } catch (Exception e) {
                BelnenorLogCat.v("Pango", e.toString());
                PangoServices.sendRequest(
                        PangoServices.Services.GET_PERMIT_DEF_LIST, null,
                        this, PermitNewInfo.class);
                setLoading(true);
            }
        }

        // On the database path loadDataPermit has already selected the reservation's type, so its
        // extendMessage HTML is shown with clickable links. On the network path selectedType is
        // still null here, so the generic message stays until the type arrives.
        if (isExtend) {
            if (selectedType != null && !TextUtils.isEmpty(Util.getValueParamDef(selectedType, "extendMessage"))) {
                permitMessage.setText(Html.fromHtml(Util.getValueParamDef(selectedType, "extendMessage")));
                permitMessage.setMovementMethod(LinkMovementMethod
                        .getInstance());
            } else {
                permitMessage.setText(ctx.getString(R.string.permit_message));
            }
        } else {
            permitMessage.setText(ctx.getString(R.string.permit_message));
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens for user-info changes only between onResume and onPause.
        PangoData.addUserInfoChangedListener(this);
    }

    @Override
    public void onPause() {
        PangoData.removeUserInfoChangedListener(this);
        super.onPause();
    }

    /**
     * Creates the shared DBQuery in PangoData on first use and keeps a local reference, so all
     * screens work on the same instance.
     */
    private void initializeDB() {
        if (PangoData.dbQuery == null) {
            PangoData.dbQuery = new DBQuery(ctx);
        }
        dbQuery = PangoData.dbQuery;
    }

    /**
     * Opens VehicleFragment unless the user is not a business admin and already has maxCarsInMenu
     * cars, in which case a dialog states the limit. Called from the vehicle row's add entry, from
     * the OK dialog, and from the approval reply when the user has no cars.
     */
    private void addVehiclePressed() {
        if (!Util.isBusinessAdmin() && PangoData.getCars().size() >= PangoData.getPangoUser().sysInformation.maxCarsInMenu) {
            AlertUtil.getDecoratedDialog(mActivity, 1, R.string.app_name,
                    String.format(getString(R.string.maximum_vehicles), PangoData.getPangoUser().sysInformation.maxCarsInMenu), true, R.string.ok, null, null, null, null, false).show();
        } else {
            PangoSimpleFragment fragment = new VehicleFragment();
            Bundle bundle = new Bundle();
            saveLastPlateAdded = true;
            bundle.putBoolean("saveLastPlateAdded", saveLastPlateAdded);
            fragment.setArguments(bundle);
            parent.addSimpleFragment(fragment, R.string.add_vehicle, 0);
        }
    }

    /**
     * Pushes PaymentInfoFragment with its title and header icon.
     */
    private void addPaymentMethodPressed() {
        parent.addSimpleFragment(new PaymentInfoFragment(), R.string.payment_info, R.drawable.pay_icon_head);
    }

    /**
     * Handles a first-vehicle choice. When the type shows a plate list, the plates come from the
     * approval reply and this handler does nothing. Otherwise the second-vehicle row is rebuilt
     * without the chosen plate, and cleared if it held that plate. Approval is then checked again
     * for the new plate with isFromPermitType false.
     */
    private OnItemSelectedListener<CarStatus> vehicleListener = new OnItemSelectedListener<CarStatus>() {
        @Override
        public void onItemSelected(PangoChooser chooser, CarStatus item) {
            if (!"Y".equalsIgnoreCase(Util.getValueParamDef(selectedType, "showPlateList"))) {
                if (vehicle2Chooser.getSelectedItem() != null && item.car_no.equalsIgnoreCase(vehicle2Chooser.getSelectedItem().car_no)) {
                    vehicle2Chooser.reset(false);
                    vehicle2Chooser.setText(ctx.getString(R.string.choose_car2));
                }

                // Plates are compared ignoring case, so "abc1" and "ABC1" count as one car, and
                // the second row never offers the first car.
                List<CarStatus> cars2 = new ArrayList<CarStatus>();
                for (CarStatus car : PangoData.getAllCars()) {
                    if (!item.car_no.equalsIgnoreCase(car.car_no)) {
                        cars2.add(car);
                    }
                }
                vehicle2Chooser.setItems(cars2);

                // Approval can depend on the plate, so a new car repeats the server check. Its
                // reply reopens the period row and leaves the chosen dates in place.
                checkChooseVehicles();
                checkPermitAdminApproval(false, false);
                enableButtonStartParking();
            }
        }

        @Override
        public void onTextSelected(PangoChooser chooser, String text) {

        }
    };

    private OnItemSelectedListener<CarStatus> vehicle2Listener = new OnItemSelectedListener<CarStatus>() {
        @Override
        public void onItemSelected(PangoChooser chooser, CarStatus item) {
            checkChooseVehicles2();
            enableButtonStartParking();
        }

        @Override
        public void onTextSelected(PangoChooser chooser, String text) {

        }
    };

    /**
     * Handles a city choice. It clears the zone and type, builds this city's zones from the
     * catalogue sorted by name, and then auto-selects the only zone or expands the zone row.
     */
    private OnItemSelectedListener<PermitDefLocation> cityListener = new OnItemSelectedListener<PermitDefLocation>() {
        @Override
        public void onItemSelected(PangoChooser chooser, PermitDefLocation item) {
            checkChooseCity();
            permitMessage.setText(ctx.getString(R.string.permit_message));
            permitSelectedCity = item;
            clearZonesChooser();
            clearPermitChooser();

            final ArrayList<PermitDefZone> arrZones = new ArrayList<PermitDefZone>();
            // Zones are deduplicated only against the previous zone id. This works because
            // loadDataPermit leaves permitDef sorted by zone id, so equal ids sit next to each
            // other. With zone ids 9, 9, 4, 4 the list gets 9 and 4.
            int previous = 0;
            for (PermitDef permitDef : permitInfo.getPermitDef()) {
                if (permitDef.getCityPermit() == item.getCityId() && previous != permitDef.getZonePermit()) {
                    previous = permitDef.getZonePermit();
                    arrZones.add(new PermitDefZone(permitDef.getCityPermit(), permitDef.getZonePermit(), permitDef.getZonePermitName(), 0, permitDef.getZonePermitName()));
                }
            }

            // sort by name
            Collections.sort(arrZones, new Comparator<PermitDefZone>() {
                public int compare(final PermitDefZone object1, final PermitDefZone object2) {
                    return object1.getZoneName().compareTo(object2.getZoneName());
                }
            });
            zoneSpaceChooser.setItems(arrZones);
            // Posted on a new Handler with a 500 ms delay, so it runs after setItems and this
            // listener have returned. A single zone is selected directly, which fires
            // zoneListener.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    if (arrZones.size() == 1) {
                        zoneSpaceChooser.setItem(arrZones.get(0));
                    } else {
                        zoneSpaceChooser.setChecked(true, true, true);
                    }

                }
            }, 500);
            // A new city hides the second vehicle row. selectTypeOk shows it again only when the
            // next type asks for an additional vehicle.
            vehicle2Chooser.setVisibility(View.GONE);

            enableButtonStartParking();
        }

        @Override
        public void onTextSelected(PangoChooser chooser, String text) {

        }
    };

    private PermitDefZone permitSelectedZone;
    /**
     * Handles a zone choice. It lists the types for the selected city and zone, then auto-selects
     * the only one or expands the type row. Needs permitSelectedCity, which onClick ensures before
     * the zone row can open.
     */
    private OnItemSelectedListener<PermitDefZone> zoneListener = new OnItemSelectedListener<PermitDefZone>() {
        @Override
        public void onItemSelected(PangoChooser chooser, PermitDefZone item) {
            checkChooseZones();
            permitSelectedZone = item;
            clearPermitChooser();

            final ArrayList<PermitDef> arrTypes = new ArrayList<PermitDef>();
            int previous = 0;
            // Skips extension-only definitions and any definition whose id equals the one just
            // added. A definition marked isAssociatedPermit is offered only when the user setting
            // showPermitAssociated equals its id as text. For example, a setting of "42" shows
            // definition 42 and hides every other associated definition.
            for (PermitDef permitDef : permitInfo.getPermitDef()) {
                if (permitDef.getCityPermit() == permitSelectedCity.getCityId() && permitDef.getZonePermit() == item.getPermitZoneId()) {
                    if (!permitDef.isOnlyExtend() && previous != permitDef.getId()) {
                        if ("Y".equalsIgnoreCase(Util.getValueParamDef(permitDef, "isAssociatedPermit"))) {
                            BelnenorLogCat.v("Pango", "loadTypes idPermit: " + permitDef.getId() + ", associdated: " + PangoData.getPangoUser().getSettingValue("showPermitAssociated"));
                            if (!PangoData.getPangoUser().getSettingValue("showPermitAssociated").equalsIgnoreCase(permitDef.getId() + "")) {
                                continue;
                            }
                        }

                        previous = permitDef.getId();
                        arrTypes.add(permitDef);
                    }
                }
            }

            // sort by name
            Collections.sort(arrTypes, new Comparator<PermitDef>() {
                public int compare(final PermitDef object1, final PermitDef object2) {
                    return object1.getName().compareTo(object2.getName());
                }
            });

            permitTypeChooser.setItems(arrTypes);
            // Same delayed auto-selection as for zones. A single type fires permitListener and so
            // the approval check. Exceptions are logged, so a failure does not escape the delayed
            // callback.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        if (arrTypes.size() == 1) {
                            permitTypeChooser.setItem(arrTypes.get(0));
                        } else {
                            permitTypeChooser.setChecked(true, true, true);
                        }
                    } catch (Exception e) {
                        BelnenorLogCat.e("Pango", e.toString());
                    }

                }
            }, 500);
            // Restores the vehicle row to the plain selected car, in case an earlier type had
            // locked it to a plate list.
            cleanVehicleRow();
            vehicle2Chooser.setVisibility(View.GONE);

            enableButtonStartParking();
        }

        @Override
        public void onTextSelected(PangoChooser chooser, String text) {
            // Free text typed into the zone row becomes the row's value and the row collapses.
            // permitSelectedZone is not set.
            if (!TextUtils.isEmpty(text)) {
                //Edit zone
                zoneSpaceChooser.setChecked(false);
                zoneSpaceChooser.setText(text);
            }
        }
    };

    private PermitDef selectedType;
    /**
     * Handles a type choice. It stores the type and runs the approval check with isFromPermitType
     * true, so selectTypeOk runs either at once or after the server reply.
     */
    private OnItemSelectedListener<PermitDef> permitListener = new OnItemSelectedListener<PermitDef>() {
        @Override
        public void onItemSelected(PangoChooser chooser, PermitDef item) {
            checkChooseTypePermit();

            selectedType = item;
            checkPermitAdminApproval(true, false);
        }

        @Override
        public void onTextSelected(PangoChooser chooser, String text) {

        }
    };

    private List<PaymentMethod> paymentMethodList;
    private PaymentMethod selectedPaymentMethod;
    /**
     * Only records the choice. showPaymentOption may replace it when it rebuilds the list.
     */
    private OnItemSelectedListener<PaymentMethod> paymentMethodListener = new OnItemSelectedListener<PaymentMethod>() {
        @Override
        public void onItemSelected(PangoChooser chooser, PaymentMethod item) {
            selectedPaymentMethod = item;
        }

        @Override
        public void onTextSelected(PangoChooser chooser, String text) {

        }
    };

    /**
     * Both pay buttons share one path.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnOnPay:
            case R.id.okButton:
                // enableButtonStartParking recomputes the state instead of trusting the button.
                // When enable3DS is 1, the server first checks active permits and the rate is
                // requested only from that success reply. Otherwise pricing starts at once.
                if (enableButtonStartParking()) {
                    if (PangoData.getPangoUser().sysInformation.enable3DS == 1)
                        checkActivePermits();
                    else
                        callWSgetPermitCalculateRate();
                } else {
                    // When OK is refused, one dialog is chosen in this order. A missing vehicle
                    // offers to add one, a missing payment method opens payment info, and any
                    // other gap gets a generic message.
                    if (vehicleChooser.getSelectedItem() == null) {
                        AlertUtil.getDecoratedDialog(mActivity, 1, R.string.app_name, getString(R.string.choose_car_pay), true, R.string.ok, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                                addVehiclePressed();
                            }
                        }, null, null, false).show();
                    } else if (selectedPaymentMethod == null) {
                        AlertUtil.getDecoratedDialog(mActivity, 1, R.string.app_name, getString(R.string.choose_payment_method), true, R.string.ok, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                dialog.dismiss();
                                parent.addSimpleFragment(new PaymentInfoFragment(), R.string.payment_info, R.drawable.pay_icon_head);
                            }
                        }, null, null, false).show();
                    } else {
                        AlertUtil.getDecoratedDialog(mActivity, 1, R.string.app_name, getString(R.string.empties_fields), true, R.string.ok, null, null, null, null, false).show();
                    }
                }
                break;
            // These rows need nothing chosen before them, so a tap only collapses every other row.
            case R.id.cityChooser:
            case R.id.vehicleChooser:
            case R.id.vehicle2Chooser:
            case R.id.paymentMethodChooser:
            case R.id.formChooser:
                for (PangoExpendableRow r : choosers) {
                    if (r != v) {
                        r.setChecked(false, false, false);
                    }
                }
                break;
            // Zone needs a city, type needs city and zone, and period needs all three. A tap that
            // comes too early collapses the row and says what to fill first.
            case R.id.zoneSpaceChooser:
                if (permitSelectedCity == null) {
                    zoneSpaceChooser.setChecked(false, false, false);
                    AlertUtil.getDecoratedDialog(mActivity, 1, R.string.app_name, ctx.getString(R.string.fill_data_zone), true, R.string.ok, null, null, null, null, false).show();
                } else {
                    for (PangoExpendableRow r : choosers) {
                        if (r != v) {
                            r.setChecked(false, false, false);
                        }
                    }
                }
                break;
            case R.id.permitTypeChooser:
                if (permitSelectedCity == null || permitSelectedZone == null) {
                    permitTypeChooser.setChecked(false, false, false);
                    AlertUtil.getDecoratedDialog(mActivity, 1, R.string.app_name, ctx.getString(R.string.fill_data_type), true, R.string.ok, null, null, null, null, false).show();
                } else {
                    for (PangoExpendableRow r : choosers) {
                        if (r != v) {
                            r.setChecked(false, false, false);
                        }
                    }
                }
                break;
            case R.id.permitChooser:
                // In extension mode the period row opens without the monthly-payment and
                // auto-renew options, and no prerequisites are checked.
                if (isExtend) {
                    periodChooser.monthlyPayment.setVisibility(View.GONE);
                    periodChooser.autorenew.setVisibility(View.GONE);
                } else {
                    if (permitSelectedCity == null || permitSelectedZone == null || selectedType == null) {
                        if (!periodChooser.isChecked()) {
                            periodChooser.setChecked(false, false, false);
                        }
                        AlertUtil.getDecoratedDialog(mActivity, 1, R.string.app_name, ctx.getString(R.string.fill_data_period), true, R.string.ok, null, null, null, null, false).show();
                    } else {
                        for (PangoExpendableRow r : choosers) {
                            if (r != v) {
                                r.setChecked(false, false, false);
                            }
                        }
                    }
                }
                break;
            // From is fixed in extension mode. The picker opens only while the button is enabled,
            // and loadPermitTypeData disables both buttons for types with fixed dates.
            case R.id.fromBtn:

                if (isExtend) return;
                isFrom = true;
                // v is the button itself. View.findViewById returns the view itself when the id
                // matches, so fromBtn is v.
                PangoButton fromBtn = (PangoButton) v.findViewById(R.id.fromBtn);

                if (fromBtn.isEnable()) {
                    createDataPicker();
                }

                break;
            case R.id.toBtn:
                // The To button is disabled when the end is derived from the start (fixed length,
                // weekend only, or auto renew), so a tap then does nothing.
                isFrom = false;
                PangoButton toBtn = (PangoButton) v.findViewById(R.id.toBtn);

                if (toBtn.isEnable()) {
                    createDataPicker();
                }

                break;
            // Auto renew has no end date, so switching it on clears dateTo and resets its label.
            // Switching it off replays the stored From day through setSelectedDate with isFrom
            // set, which derives dateTo again for fixed-length types. loadPermitTypeData runs
            // first so the To button state already matches the new flag.
            case R.id.checkAutoRenew:
                autoRenew = !autoRenew;
                loadPermitTypeData();
                if (autoRenew) {
                    dateTo = null;
                    //date to
                    boolean isTime = selectedType != null && CALENDAR_DATE_TIME.equals(selectedType.getPeriod_units());
                    if (dateTo == null) {
                        periodChooser.setTextBtnTo(ctx.getString(isTime ? R.string.date_time : R.string.date));
                    }
                } else {
                    if (dateFrom != null) {
                        isFrom = true;
                        //date from
                        Calendar calendar = Util.getCalendar();
                        calendar.setTime(dateFrom);
                        int year = calendar.get(Calendar.YEAR);
                        int month = calendar.get(Calendar.MONTH);
                        int day = calendar.get(Calendar.DAY_OF_MONTH);
                        // The time argument is empty, so setSelectedDate recomputes the start's
                        // time of day rather than copying the time stored in dateFrom.
                        setSelectedDate(day, month, year, "");
                    }
                }
                enableButtonStartParking();
                checkPermit();
                break;
            case R.id.checkMonthlyPayment:
                // The tag is the payment_type value written by loadPermitTypeData; a checkbox
                // without a tag reads as 0. Tag 3 makes monthly payment mandatory, so the checkbox
                // is forced back on and the flag is left unchanged.
                int paymentTag = 0;
                try {
                    paymentTag = (Integer) periodChooser.checkMonthlyPayment.getTag();
                } catch (Exception ex) {

                }
                if (paymentTag == 3) {
                    periodChooser.checkMonthlyPayment.setChecked(true);
                    break;
                }
                monthlyPay = !monthlyPay;

                // turning monthly payment off also turns auto renew off
                if (!monthlyPay)
                    autoRenew = false;
                loadPermitTypeData();
                break;
        }
    }

    /**
     * Offers the upcoming Fridays as a list instead of a calendar and passes the chosen one to
     * setSelectedDate. The second space-separated token of each entry is read as three
     * slash-separated numbers: month, day and year. Month and day are swapped when the user's
     * datetimeFormat contains "dd/MM". So "03/07/YYYY" means month 3, day 7 by default, and month
     * 7, day 3 under a day-first format.
     */
    private void createNumberPicker(String title) {
        final View view = View.inflate(mActivity, R.layout.popup_datepicker, null);
        final NumberPicker numberPicker = (NumberPicker) view.findViewById(R.id.numberPicker);
        DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);

        datePicker.setVisibility(View.GONE);
        numberPicker.setVisibility(View.VISIBLE);

        ArrayList fridays = Util.getNextWeekday(ctx.getString(R.string.friday));
        String[] friday = (String[]) fridays.toArray(new String[fridays.size()]);

        numberPicker.setDisplayedValues(friday);
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(friday.length - 1);

        AlertUtil.getDecoratedDialog(mActivity, R.string.app_name, view, false, title, null,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int value = numberPicker.getValue();
                        String valuePicker = (String) fridays.get(value);

                        // An empty entry returns without dismissing the dialog, so nothing is
                        // chosen.
                        if (TextUtils.isEmpty(valuePicker)) {
                            return;
                        }
                        String[] temp = valuePicker.split(" ");

                        String data = temp[1];
                        String[] dia_mes = data.split("/");
                        int FridaySelect = Integer.parseInt(dia_mes[1]);
                        int MonthSelect = Integer.parseInt(dia_mes[0]);

                        int year = Integer.parseInt(dia_mes[2]);

                        if (PangoData.getPangoUser() != null &&
                                PangoData.getPangoUser().sysInformation != null &&
                                PangoData.getPangoUser().sysInformation.datetimeFormat != null && PangoData.getPangoUser().sysInformation.datetimeFormat.contains("dd/MM")) {
                            int temp2 = FridaySelect;
                            FridaySelect = MonthSelect;
                            MonthSelect = temp2;
                        }
                        // Calendar months are zero-based, so a parsed month of 3 is passed as 2.
                        int month = MonthSelect - 1;

                        setSelectedDate(FridaySelect, month, year, "");
                        checkPermit();
                        enableButtonStartParking();
                        dialog.dismiss();
                    }
                }, null).show();
    }

    /**
     * Opens the picker for From or To of the selected type. It first derives minDate and maxDate
     * from the type's parameters, then shows one of three dialogs. These are the Friday list for
     * weekend-only time types, a month-and-year picker for M types and for To of N types, or a
     * date picker that can switch to a time picker. Does nothing before a type is chosen.
     */
    private void createDataPicker() {
        if (selectedType == null)
            return;
        boolean isDate = CALENDAR_DATE.equals(selectedType.getPeriod_units());
        boolean isTime = CALENDAR_DATE_TIME.equals(selectedType.getPeriod_units());
        boolean isMonthly = CALENDAR_MONTHLY.equals(selectedType.getPeriod_units());
        boolean isNthly = CALENDAR_NONTHLY.equals(selectedType.getPeriod_units());

        // Optional type parameters, read as text; an empty value counts as 0.
        String dayOfWeek = Util.getValueParamDef(selectedType, "dayOfWeek");
        String onlyWeekDays = Util.getValueParamDef(selectedType, "onlyWeekDays");
        int onlyWeekDaysInt = 0;
        if (!TextUtils.isEmpty(onlyWeekDays)) {
            onlyWeekDaysInt = Integer.parseInt(onlyWeekDays);
        }
        String onlyWeekend = Util.getValueParamDef(selectedType, "onlyWeekend");
        int onlyWeekendInt = 0;
        if (!TextUtils.isEmpty(onlyWeekend)) {
            onlyWeekendInt = Integer.parseInt(onlyWeekend);
        }
        String lastPurchaseDay = Util.getValueParamDef(selectedType, "lastPurchaseDay");
        int lastPurchaseDayInt = 0;
        if (!TextUtils.isEmpty(lastPurchaseDay)) {
            lastPurchaseDayInt = Integer.parseInt(lastPurchaseDay);
        }
        final String startTime = Util.getValueParamDef(selectedType, "startTime");
        final String endTime = Util.getValueParamDef(selectedType, "endTime");

        // currentDate is now in the type's offset, with or without a time of day depending on the
        // unit. It is the default lower bound and the seed for unset dates.
        Date currentDate = Util.getNow(isTime, selectedType.getOffset());

        String title = "";
        if (isFrom) {
            title = ctx.getString(isTime ? R.string.select_time_from
                    : R.string.select_from);
        } else {
            title = ctx.getString(isTime ? R.string.select_time_to
                    : R.string.select_to);
        }
        calendar = Util.getCurrentCalendar(isTime, selectedType.getOffset());
        Month = calendar.get(Calendar.MONTH);
        Day = calendar.get(Calendar.DAY_OF_MONTH);
        // Example: with lastPurchaseDay 25, on the 28th of a 30-day month, the calendar moves by
        // (30 + 1 − 28) = 3 multiples of Util.DAY minutes, and currentDate follows it.
        final int lastMonthDay = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // past the last purchase day, purchases start next month
        if (lastPurchaseDayInt > 0 && Day > lastPurchaseDayInt) {
            calendar.add(Calendar.MINUTE, ((lastMonthDay + 1) - Day) * Util.DAY);
            currentDate = calendar.getTime();
        }

        // An unset end is seeded from the other end or from now. So when To is picked after From,
        // both dates are set for the bound checks below.
        if (isFrom) {
            if (dateFrom == null) {
                dateFrom = dateTo != null ? dateTo : currentDate;
            }
        } else {
            if (dateTo == null) {
                dateTo = dateFrom != null ? dateFrom : currentDate;
            }
        }

        Year = calendar.get(Calendar.YEAR);
        Month = calendar.get(Calendar.MONTH);
        Day = calendar.get(Calendar.DAY_OF_MONTH);
        Hour = calendar.get(Calendar.HOUR_OF_DAY);
        Minute = calendar.get(Calendar.MINUTE);

        // Default upper bound: one year after the current calendar.
        Calendar c = Util.getCurrentCalendar(isTime, selectedType.getOffset());
        c.set(Calendar.YEAR, Year + 1);
        Date maxDate = c.getTime();

        // For To with a period cap, the end can lie at most period_length × max_periods units
        // after dateFrom. Those units are months for M and N types and days otherwise. For
        // example, period_length 1 and max_periods 6 on an M type allows six months.
        if (!isFrom && dateFrom != null && selectedType.getMax_periods() >= 1) {
            if (isMonthly || isNthly) {
                maxDate = Util.addMonthsToDate(dateFrom, selectedType.getPeriod_length() * selectedType.getMax_periods(), selectedType.getOffset());
            } else {
                maxDate = Util.addCustomDays(dateFrom, selectedType.getPeriod_length() * selectedType.getMax_periods());
            }
        }

        // For From with period_start 2, the start is capped at the date Util.getLastDayNextMonth
        // returns for now.
        if (isFrom && selectedType.getPeriod_start() == 2) {
            maxDate = Util.getLastDayNextMonth(Util.getNow(isTime, selectedType.getOffset()), selectedType.getOffset());
        }

        Date minDate = currentDate;
        // Types with validity 2 carry their own window. start_date and end_date are in seconds and
        // multiplied by 1000, and a value of 0 keeps the computed bound.
        if (selectedType.getValidity() == 2) {

            if (selectedType.getStart_date() != 0) {
                minDate = new Date(selectedType.getStart_date() * 1000);
            }

            if (selectedType.getEnd_date() != 0) {
                c.setTimeInMillis(selectedType.getEnd_date());
                maxDate = new Date(selectedType.getEnd_date() * 1000);
            }

        }

        // To cannot come before dateFrom. For time types the minimum is one day later; for other
        // units it is the same day.
        if (!isFrom && dateFrom != null) {
            minDate = Util.addCustomDays(dateFrom, isTime ? 1 : 0);
        }

        // Weekday-only types end by the Friday that Util.getNextWeekday returns after dateFrom.
        if (onlyWeekDaysInt == 1 && !isFrom && dateFrom != null) {
            maxDate = Util.getNextWeekday(Calendar.FRIDAY, dateFrom);
            c.setTimeInMillis(maxDate.getTime());
        }

        // With an explicit dayOfWeek list, From starts at the next allowed weekday when today's
        // weekday is not listed. To ends at the latest allowed weekday after dateFrom.
        if (!TextUtils.isEmpty(dayOfWeek) && onlyWeekDaysInt == 1) {
            ArrayList<String> availableDOW = Util.convertDayOfWeekToAppFormat(dayOfWeek);
            int DOW = calendar.get(Calendar.DAY_OF_WEEK);
            if (isFrom) {
                minDate = currentDate;
                if (!availableDOW.contains(DOW + ""))
                    minDate = Util.getNextWeekday(Util.getNextDayOfWeek(availableDOW, DOW), currentDate);
            } else {
                maxDate = Util.getNextWeekday(Util.getMaxDayOfWeek(availableDOW), dateFrom);
            }
        }

        // Extension window: the remaining days are allowExtension minus the days already between
        // dateFrom and the reservation end. For example, allowExtension 30 and a 10-day
        // reservation leave 20, so maxDate is the old end plus 20 days. A negative remainder keeps
        // the earlier maxDate. The new end must also be at least one period past the old end.
        if (isExtend && !TextUtils.isEmpty(Util.getValueParamDef(selectedType, "allowExtension"))) {
            int daysAllowExtension = Integer.parseInt(Util.getValueParamDef(selectedType, "allowExtension")) - Util.daysBetweenDates(dateFrom, new Date(myReservationExtend.getEnd()));
            if (daysAllowExtension >= 0) {
                maxDate = Util.addCustomDays(new Date(myReservationExtend.getEnd()), daysAllowExtension);
            }
            if (isMonthly || isNthly) {
                minDate = Util.addMonthsToDate(new Date(myReservationExtend.getEnd()), selectedType.getPeriod_length(), selectedType.getOffset());
            } else {
                minDate = Util.addCustomDays(new Date(myReservationExtend.getEnd()), selectedType.getPeriod_length());
            }
        }

        // weekend-only time permits are picked from a list of Fridays
        if (isTime && onlyWeekendInt == 1) {
            createNumberPicker(title);
            return;
        }

        // The month picker hides the platform DatePicker's internal day spinner, looked up by the
        // framework id name "day", so only month and year are chosen. setSelectedDate then snaps M
        // types to month boundaries.
        if (isMonthly || (!isFrom && isNthly)) {
            final View view = View.inflate(mActivity, R.layout.popup_datepicker, null);
            final DatePicker datePicker = (DatePicker) view
                    .findViewById(R.id.datePicker);

            datePicker
                    .findViewById(
                            getResources().getIdentifier("day", "id", "android"))
                    .setVisibility(View.GONE);

            long datePickerCurrentDate = Util.getCalendar().getTimeInMillis();
            // Bounds are passed to the platform picker minus Util.getDeviceOffsetMillis(). The
            // extension preset further below adds the offset back to recover the original value.
            datePicker.setMinDate(minDate.getTime() - Util.getDeviceOffsetMillis());
            datePicker.setMaxDate(maxDate.getTime() - Util.getDeviceOffsetMillis());

            AlertUtil.getDecoratedDialog(mActivity,
                    R.string.app_name, view, false, title, null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,
                                            int which) {
                            int day = datePicker.getDayOfMonth();
                            int months = datePicker.getMonth();
                            int years = datePicker.getYear();
                            setSelectedDate(day, months, years, "");

                            checkPermit();
                            enableButtonStartParking();
                            dialog.dismiss();
                        }
                    }, null).show();

        } else {
            // Date picker for D and T types and for From of N types. The same dialog view also
            // holds the TimePicker used in the second step.
            final View view = View.inflate(mActivity, R.layout.popup_datepicker, null);
            final DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);

            datePicker.setMinDate(minDate.getTime() - Util.getDeviceOffsetMillis());
            datePicker.setMaxDate(maxDate.getTime() - Util.getDeviceOffsetMillis());

            AlertUtil.getDecoratedDialog(mActivity, R.string.app_name, view, false, title, null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final int day = datePicker.getDayOfMonth();
                            final int month = datePicker.getMonth();
                            final int year = datePicker.getYear();

                            Calendar newDate = Util.getCalendar();
                            newDate.set(year, month, day);

                            Date dateTotal = Util.getNow(true, 0);
                            dateTotal.setTime(newDate.getTimeInMillis());

                            // timePicker hour
                            final TimePicker picker = (TimePicker) view
                                    .findViewById(R.id.timePicker);
                            picker.setIs24HourView(true);

                            // When extending a time type, the first OK presets the time picker to
                            // the time of day of the earliest allowed end, before the picker is
                            // shown.
                            if (isExtend && isTime && !openTime) {
                                Calendar calendar = Util.getCalendar();
                                calendar.setTimeInMillis(datePicker.getMinDate() + Util.getDeviceOffsetMillis());

                                picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
                                picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
                            }

                            picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                                @Override
                                public void onTimeChanged(TimePicker view, int hour, int minute) {
                                    if (!isFrom && dateFrom != null) {
                                        String time = Util.getFormatTime24_12(hour + ":" + minute);
                                        Date selectevDate = Util.addCustomDays(dateFrom, 1);
                                        Date comboDate = Util.getDateAndTimeFromComponents(day, month, year, time);

                                        Calendar cal = Util.getCalendar();
                                        cal.setTime(selectevDate);
                                    }
                                }
                            });
                            // On the second OK after the time step, the code falls through and
                            // combines the date with the chosen time. On the first OK, time types
                            // without fixed start and end times switch to the time picker and keep
                            // the dialog open. All other types finish with the date alone, and
                            // setSelectedDate supplies their times.
                            if (openTime) {
                                openTime = false;
                            } else {
                                if (isTime && TextUtils.isEmpty(startTime) && TextUtils.isEmpty(endTime)) {
                                    openTime = true;
                                    ((DatePicker) view.findViewById(R.id.datePicker)).setVisibility(View.GONE);
                                    picker.setVisibility(View.VISIBLE);
                                    return;
                                } else {
                                    setSelectedDate(day, month, year, "");
                                    checkPermit();
                                    enableButtonStartParking();

                                    dialog.dismiss();
                                    return;
                                }
                            }

                            String time = Util.getFormatTime24_12(picker.getHour() + ":" + picker.getMinute());

                            // selectedTime starts as now and is replaced by parsing the date plus
                            // the chosen time; if parsing fails it stays now. currentTime is one
                            // minute in the past, so a From time within the current minute is
                            // still accepted.
                            Date selectedTime = Util.getNow(true, 0);
                            Date currentTime = Util.getNow(true, 0);
                            currentTime.setTime(currentTime.getTime() - TimeUnit.MINUTES.toMillis(1));
                            SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(Util.getFormatDateTime(), Util.getLocaleDate());
                            String formatedDate = new SimpleDateFormat(Util.getFormatDate(), Util.getLocaleDate()).format(dateTotal);

                            try {
                                selectedTime = mSimpleDateFormat.parse(String.format("%1$s %2$s", formatedDate, time));

                            } catch (ParseException e) {
                                e.printStackTrace();
                            }

                            // A From time that is already past clears both dates and labels and
                            // shows an error. A To time not strictly after dateFrom clears only
                            // dateTo, so an end equal to the start is rejected.
                            if (isFrom) {
                                if (selectedTime.before(currentTime)) {
                                    dateFrom = null;
                                    dateTo = null;

                                    periodChooser.setTextBtnFrom(isTime ? ctx.getString(R.string.date_time)
                                            : ctx.getString(R.string.date));
                                    periodChooser.setTextBtnTo(isTime ? ctx.getString(R.string.date_time)
                                            : ctx.getString(R.string.date));
                                    periodChooser.setText(ctx.getString(R.string.choose_select_permit_period));

                                    dialog.dismiss();
                                    AlertUtil.getDecoratedDialog(mActivity, 1,
                                            R.string.app_name, R.string.invalid_date_from, true, R.string.ok,
                                            null, null, null, null, false).show();
                                    return;
                                }
                            } else {
                                if (dateFrom != null && (dateFrom.after(selectedTime) || dateFrom.equals(selectedTime))) {
                                    dateTo = null;
                                    periodChooser.setTextBtnTo(isTime ? ctx.getString(R.string.date_time)
                                            : ctx.getString(R.string.date));
                                    dialog.dismiss();
                                    AlertUtil.getDecoratedDialog(mActivity, 1,
                                            R.string.app_name, R.string.invalid_date_to, true, R.string.ok,
                                            null, null, null, null, false).show();
                                    return;
                                }
                            }

                            // Only a valid pick reaches here. The explicit time then overrides the
                            // type's start or end time for the side being edited.
                            setSelectedDate(day, month, year, time);
                            checkPermit();
                            enableButtonStartParking();
                            dialog.dismiss();
                        }

                    }, null, null, null, !isTime, false).show();
        }
    }

    /**
     * Turns a picked day and optional time into dateFrom or dateTo, following isFrom. For From it
     * derives dateTo when the type fixes the end, and otherwise clears it. For To it applies
     * end-of-day or extension times. It updates the period row's buttons and summary but not the
     * OK button, which the callers refresh. Ignored before a type is chosen.
     */
    public void setSelectedDate(int day, int month, int year, String time) {
        if (selectedType == null) {
            return;
        }
        Calendar calendar = Util.getCalendar();
        calendar.set(year, month, day);

        // dateTotal is the picked day at whatever time of day Util.getCalendar() carried. It is
        // only a base that is replaced or re-timed below.
        Date dateTotal = Util.getNow(true, 0);
        dateTotal.setTime(calendar.getTimeInMillis());


        boolean isTime = CALENDAR_DATE_TIME.equals(selectedType.getPeriod_units());
        boolean isDate = CALENDAR_DATE.equals(selectedType.getPeriod_units());
        boolean isMonthly = CALENDAR_MONTHLY.equals(selectedType.getPeriod_units());
        boolean isNthly = CALENDAR_NONTHLY.equals(selectedType.getPeriod_units());

        String dayOfWeek = Util.getValueParamDef(selectedType, "dayOfWeek");
        String onlyWeekDays = Util.getValueParamDef(selectedType, "onlyWeekDays");
        int onlyWeekDaysInt = 0;
        if (!TextUtils.isEmpty(onlyWeekDays)) {
            onlyWeekDaysInt = Integer.parseInt(onlyWeekDays);
        }
        String onlyWeekend = Util.getValueParamDef(selectedType, "onlyWeekend");
        int onlyWeekendInt = 0;
        if (!TextUtils.isEmpty(onlyWeekend)) {
            onlyWeekendInt = Integer.parseInt(onlyWeekend);
        }

        String startTime = Util.getValueParamDef(selectedType, "startTime");
        String endTime = Util.getValueParamDef(selectedType, "endTime");

        //validate only weekday
        if (onlyWeekDaysInt == 1) {
            int DOW = calendar.get(Calendar.DAY_OF_WEEK);
            // With a dayOfWeek list, only listed weekdays pass; a rejected day clears only the end
            // being edited, and the message names the allowed days. Without a list, Saturday and
            // Sunday are rejected and both ends are cleared.
            if (!TextUtils.isEmpty(dayOfWeek)) {
                ArrayList<String> availableDOW = Util.convertDayOfWeekToAppFormat(dayOfWeek);
                if (!availableDOW.contains(DOW + "")) {
                    String message = ctx.getString(R.string.only_these_days) + Util.getWeekdays(ctx, availableDOW);
                    periodChooser.setText(ctx.getString(R.string.choose_select_permit_period));
                    if (isFrom) {
                        dateFrom = null;
                        periodChooser.setTextBtnFrom(isTime ? ctx.getString(R.string.date_time)
                                : ctx.getString(R.string.date));
                    } else {
                        dateTo = null;
                        periodChooser.setTextBtnTo(isTime ? ctx.getString(R.string.date_time)
                                : ctx.getString(R.string.date));
                    }
                    AlertUtil.getDecoratedDialog(mActivity, 1,
                            R.string.app_name, message, true, R.string.ok,
                            null, null, null, null, false).show();
                    return;
                }

            } else if (DOW == Calendar.SUNDAY || DOW == Calendar.SATURDAY) {
                periodChooser.setText(ctx.getString(R.string.choose_select_permit_period));
                periodChooser.setTextBtnFrom(isTime ? ctx.getString(R.string.date_time)
                        : ctx.getString(R.string.date));
                periodChooser.setTextBtnTo(isTime ? ctx.getString(R.string.date_time)
                        : ctx.getString(R.string.date));

                dateFrom = null;
                dateTo = null;

                AlertUtil.getDecoratedDialog(mActivity, 1,
                        R.string.app_name, R.string.permit_only_weekdays, true, R.string.ok,
                        null, null, null, null, false).show();
                return;
            }
        }

        // Day- and month-based units span whole days, from midnight to 23:59. The times are
        // written in 24-hour form when Util.isLocaleSpain() is true and in 12-hour AM/PM form
        // otherwise.
        if (isDate || isMonthly || isNthly) {
            startTime = Util.isLocaleSpain() ? "00:00" : "12:00 AM";
            endTime = Util.isLocaleSpain() ? "23:59" : "11:59 PM";
        }

        // A time picked in the dialog overrides the default for the end being edited.
        if (!TextUtils.isEmpty(time)) {
            if (isFrom) {
                startTime = time;
            } else {
                endTime = time;
            }
        }

        // Picking From always clears dateTo, so an old end never survives a new start. M types
        // move the start to the first day of its month.
        if (isFrom) {
            dateFrom = dateTotal;
            dateTo = null;
            if (isMonthly) {
                dateFrom = Util.getFirstDayMonth(dateTotal, selectedType.getOffset());
            }

            // The start time is applied by formatting the date, appending the time and parsing
            // back with dtFormatter. If parsing fails, dateFrom keeps the picked day with its
            // earlier time.
            if (!TextUtils.isEmpty(startTime)) {
                formatedFromDate = dFormatter.format(dateFrom);
                try {
                    dateFrom = dtFormatter.parse(String.format("%1$s %2$s",
                            formatedFromDate.split("\\n")[0], startTime));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                formatedFromDate = String.format("%1$s\n%2$s",
                        formatedFromDate, startTime).toUpperCase();
                periodChooser.setTextBtnFrom(formatedFromDate);
                // When the user still has to choose To, its label and the summary are reset to
                // prompt for it.
                if (periodChooser.toBtn.isEnable()) {
                    periodChooser.setTextBtnTo(ctx.getString(isTime ? R.string.date_time
                            : R.string.date));
                    periodChooser.setText(ctx.getString(R.string.choose_select_permit_period));
                }
            }

            // The local calendar now starts at the final start, so the day arithmetic below counts
            // from it.
            calendar.setTimeInMillis(dateFrom.getTime());

            // Weekend-only types end period_length days after the start, at endTime.
            if (onlyWeekendInt == 1) {
                Date d = Util.addDays(dateFrom, selectedType.getPeriod_length());
                formatedToDate = dFormatter.format(d);
                try {
                    dateTo = dtFormatter.parse(String.format("%1$s %2$s", formatedToDate, endTime));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                formatedToDate = String.format("%1$s\n%2$s",
                        formatedToDate, endTime).toUpperCase();
                periodChooser.setTextBtnTo(formatedToDate);

            } else if (selectedType.getPeriod_length() > 1 || selectedType.getPeriod_length() == selectedType.getMax_periods()) {
                if (isMonthly || isNthly) {
                    dateTo = Util.addMonthsToDate(dateFrom, selectedType.getPeriod_length(), selectedType.getOffset());
                } else {
                    calendar.add(Calendar.DAY_OF_MONTH, selectedType.getPeriod_length());
                    calendar.add(Calendar.MINUTE, -1);
                    // dateTo becomes the same object as dateTotal, so the following setTime moves
                    // dateTo to the computed end.
                    dateTo = dateTotal;
                    dateTotal.setTime(calendar.getTimeInMillis());
                }
                // M types end on the last day of the month reached.
                if (isMonthly) {
                    dateTo = Util.getLastDayMonth(dateTo, selectedType.getOffset());
                }

                if (!TextUtils.isEmpty(endTime)) {
                    formatedToDate = dFormatter.format(dateTo);

                    try {
                        dateTo = dtFormatter.parse(String.format("%1$s %2$s", formatedToDate, endTime));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    formatedToDate = String.format("%1$s\n%2$s",
                            formatedToDate, endTime).toUpperCase();
                    periodChooser.setTextBtnTo(formatedToDate);
                }
            }

            // With To disabled the whole period is known. The summary shows both ends, or under
            // auto renew only the start followed by " -".
            if (!periodChooser.toBtn.isEnable()) {
                if (autoRenew) {
                    periodChooser.setText(formatedFromDate.replaceFirst("\n", " ") + " -");
                } else {
                    periodChooser.setText(String.format(
                            "%1$s\n%2$s",
                            formatedFromDate.replaceFirst("\n", " "),
                            formatedToDate.replaceFirst("\n", " ")));
                }
            }

            // Auto renew never stores an end, so this also drops any end derived above.
            if (autoRenew) {
                //date to
                dateTo = null;
                periodChooser.setTextBtnTo(isTime ? ctx.getString(R.string.date_time)
                        : ctx.getString(R.string.date));
            }
        } else {
            dateTo = dateTotal;

            if (isMonthly) {
                dateTo = Util.getLastDayMonth(dateTotal, selectedType.getOffset());
            }
            // Extending a D type keeps a time of day on the new end. It uses the old reservation's
            // end time when keepEndTimeExtend is set, and dateFrom's time otherwise. Failures are
            // logged and leave dateTo at the picked day.
            if (isExtend && isDate) {
                formatedToDate = dFormatter.format(dateTo);
                try {
                    dateTo = Util.setTimeToDate(dateTo, keepEndTimeExtend ?
                            new Date(myReservationExtend.getEnd()) : dateFrom);
                } catch (Exception e) {
                    BelnenorLogCat.v("Pango", e.toString());
                }

                formatedToDate = String.format("%1$s\n%2$s",
                        formatedToDate, Util.getOnlyTime(keepEndTimeExtend ?
                                new Date(myReservationExtend.getEnd()) : dateFrom)).toUpperCase();
                periodChooser.setTextBtnTo(formatedToDate);
            } else if (!TextUtils.isEmpty(endTime)) {
                formatedToDate = dFormatter.format(dateTo);

                try {
                    dateTo = dtFormatter.parse(String.format("%1$s %2$s", formatedToDate, endTime));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                formatedToDate = String.format("%1$s\n%2$s",
                        formatedToDate, endTime).toUpperCase();
                periodChooser.setTextBtnTo(formatedToDate);
            }

            // The summary is built from both labels. formatedFromDate still holds the last From
            // label, which in extension mode is the reservation start.
            periodChooser.setText(String.format("%1$s\n%2$s",
                    formatedFromDate.replaceFirst("\n", " "),
                    formatedToDate.replaceFirst("\n", " ")));
            // Set on every To pick, in any mode. enableButtonStartParking reads it only in
            // extension mode.
            dateToExtendChosen = true;
        }
    }

    private void setChooserEnabled(PangoToggleableRow chooser, boolean enabled) {
        chooser.setEnabledBlack(enabled);
    }


    public void loadVehicles2(List<CarStatus> vehicles2) {

    }

    /**
     * Picks the default vehicle. That is the only car if there is one, else the first car not
     * parked, else the car saved as lastPlateUsed (the first car if that plate is not found). A
     * plate saved as lastPlateAdded then overrides all of these when it is in the list. A null
     * list does nothing and an empty list selects nothing.
     */
    public void loadVehicles(List<CarStatus> vehicles) {

        if (vehicles == null) {
            return;
        }
        if (vehicles.size() == 1) {
            isDefaultVehicle = true;
            vehicleChooser.setItem(vehicles.get(0));
        } else if (vehicles.size() > 0) {
            CarStatus carNotParked = PangoData.getFirstNotParkedVehicle();
            if (carNotParked != null) {
                isDefaultVehicle = true;
                vehicleChooser.setItem(carNotParked);
            }

            if (vehicleChooser.getSelectedItem() == null) {
                isDefaultVehicle = true;
                int indexSelected = 0;
                String lastPlateUsed = PreferenceManager.getDefaultSharedPreferences(mActivity).getString("lastPlateUsed", "");
                if (!TextUtils.isEmpty(lastPlateUsed)) {
                    for (int i = 0; i < vehicles.size(); i++) {
                        if (lastPlateUsed.equalsIgnoreCase(vehicles.get(i).car_no)) {
                            indexSelected = i;
                            break;
                        }
                    }
                }
                vehicleChooser.setItem(vehicles.get(indexSelected));
            }

            // lastPlateAdded is compared by its first comma-separated field, so "P1,more" matches
            // car "P1". For login type 1 the whole stored string is compared instead.
            String temp = PreferenceManager.getDefaultSharedPreferences(mActivity).getString("lastPlateAdded", "");
            if (!TextUtils.isEmpty(temp)) {
                String[] values = temp.split(",");
                if (PangoData.getLoginType() == 1) {
                    values[0] = temp;
                }

                for (int i = 0; i < vehicles.size(); i++) {
                    if (values[0].equalsIgnoreCase(vehicles.get(i).car_no)) {
                        vehicleChooser.setItem(vehicles.get(i));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Refreshes the default vehicle, the payment list and the OK state from the new user data.
     */
    @Override
    public void onUserInfoChanged(PangoUser pangoUser) {
        loadVehicles(PangoData.getAllCars());
        showPaymentOption();
        enableButtonStartParking();
    }

    /**
     * Dispatches server replies by service. Replies that arrive after the fragment lost its
     * activity are ignored, and a null entity list only ends the loading state.
     */
    @Override
    public void onServiceSuccess(PangoServices.Services service,
                                 List<? extends Parseable> etities) {
        if (mActivity != null) {
            setLoading(false);
            if (etities != null) {
                ResultRequestPermitStatus result;
                switch (service) {
                    case GET_PERMIT_DEF_LIST:
                        // Stores the catalogue. It keeps its JSON for the database, stamps it with
                        // the current permitsVersion, replaces the row with the same Id, and saves
                        // the version preference that getChildView later uses to read it back.
                        permitInfo = (PermitNewInfo) etities.get(0);
                        permitInfo.setJson(PangoApplication.gson
                                .toJson(permitInfo));

                        permitInfo.Version = PangoData.permitsVersion;
                        dbQuery.deletePermits(permitInfo.Id);

                        dbQuery.addPermits(permitInfo);
                        PangoApplication.savePreference("permitsVersion",
                                PangoData.permitsVersion);

                        loadDataPermit();
                        break;

                    case GET_CHECK_PERMIT_ADMIN_APPROVAL:
                        result = (ResultRequestPermitStatus) etities.get(0);

                        // Kept for enableButtonStartParking and the pricing step, which read
                        // RequestPlates from it.
                        checkApproval = result;
                        cleanVehicleRow();

                        ArrayList<String> cars = PangoData.getCars();

                        // A user without cars is sent to add one, and the reply is not evaluated.
                        if (cars != null && cars.size() != 0) {
                            // Status 1 approves. With a plate list, the vehicle row shows the
                            // requested plates as multi-line text and is locked. The next step
                            // depends on who asked: a type choice continues with selectTypeOk, and
                            // a vehicle change only reopens the period row.
                            if (result.getStatus() == 1) {
                                if ("Y".equalsIgnoreCase(Util.getValueParamDef(selectedType, "showPlateList"))) {
                                    if (result.RequestPlates != null && result.RequestPlates.size() > 0) {
                                        vehicleChooser.setEnabledBlack(false);
                                        vehicleChooser.textEditable.setSingleLine(false);
                                        vehicleChooser.setSelected(false);
                                        vehicleChooser.setText(String.join(" ", result.RequestPlates));
                                    }
                                }
                                if (isFromPermitType) {
                                    selectTypeOk();
                                } else {
                                    openRowPeriods();
                                }
                            } else {
                                // Any other status withdraws the type. The form row is hidden, the
                                // type and dates are cleared, and the period buttons are disabled.
                                // A clone of the type is kept so the dialog buttons can still read
                                // its parameters or restore it.
                                formChooser.setVisibility(View.GONE);
                                int typePermitId = selectedType.getId();
                                PermitDef selectedTypeBck = (PermitDef) selectedType.clone();
                                selectedType = null;
                                permitTypeChooser.setText(ctx.getString(permitScreenType == 1 ? R.string.choose_reservation_type
                                        : R.string.choose_permit_type));
                                checkChooseTypePermit();

                                dateFrom = null;
                                dateTo = null;
                                periodChooser.setTextBtnFrom(ctx.getString(R.string.date));
                                periodChooser.setTextBtnTo(ctx.getString(R.string.date));
                                periodChooser.setText(ctx.getString(R.string.choose_select_permit_period));

                                periodChooser.enableButtons(false);

                                // -2 opens the type's URLRequest in a browser when one is set. -3
                                // and -4 need a WKFRequest and open the request screen through
                                // MainActivity. -4 and -5 also offer a second button that restores
                                // the saved type and repeats the approval check with showMessage
                                // true. -5's first button runs popAllFragments and opens My
                                // Reservations. Any other status only shows the server message.
                                if (result.getStatus() == -2) {
                                    // open the external request page
                                    AlertUtil.getDecoratedDialog(ctx, 1,
                                            R.string.app_name, result.getMessage(), true, R.string.request,
                                            R.string.send_sessions_menu_close, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    String url = Util.getValueParamDef(selectedTypeBck, "URLRequest");
                                                    if (!TextUtils.isEmpty(url)) {
                                                        Uri uri = Uri.parse(url);
                                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                        startActivity(intent);
                                                    }
                                                }
                                            }, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            }, null, false, true, false).show();
                                } else if (result.getStatus() == -3 && result.getWKFRequest() != null) {
                                    // go to the permit request
                                    AlertUtil.getDecoratedDialog(ctx, 1,
                                            R.string.app_name, result.getMessage(), true, R.string.request,
                                            R.string.send_sessions_menu_close, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    ((MainActivity) mActivity).goToRequestPermit(typePermitId, permitSelectedCity.getCityId(), result.getWKFRequest());
                                                }
                                            }, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                }
                                            }, null, false, true, false).show();
                                } else if (result.getStatus() == -4 && result.getWKFRequest() != null) {
                                    // edit the existing request or start a new one
                                    AlertUtil.getDecoratedDialog(ctx, 1,
                                            R.string.app_name, result.getMessage(), true, R.string.edit,
                                            R.string.neww, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    ((MainActivity) mActivity).goToRequestPermit(typePermitId, permitSelectedCity.getCityId(), result.getWKFRequest());
                                                }
                                            }, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                    selectedType = selectedTypeBck;
                                                    checkPermitAdminApproval(true, true);
                                                }
                                            }, null, false, true, false).show();
                                } else if (result.getStatus() == -5) {
                                    // go to my reservations or start a new one
                                    AlertUtil.getDecoratedDialog(ctx, 1,
                                            R.string.app_name, result.getMessage(), true, R.string.edit,
                                            R.string.neww, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    ((MainActivity) mActivity).popAllFragments();
                                                    ((MainActivity) mActivity).addSimpleFragment(
                                                            new MyReservationsFragment(),
                                                            R.string.my_reservations,
                                                            R.drawable.reservation_on);
                                                }
                                            }, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.cancel();
                                                    selectedType = selectedTypeBck;
                                                    checkPermitAdminApproval(true, true);
                                                }
                                            }, null, false, true, false).show();

                                } else {
                                    AlertUtil.showPopupMessage(mActivity, result.getMessage());
                                }
                            }
                            // Recomputed after either outcome, so OK matches the approved or
                            // cleared state.
                            enableButtonStartParking();


                        } else {
                            addVehiclePressed();
                        }
                        break;
                    // Reply to the pre-check made when enable3DS is 1. Status 1 continues to
                    // pricing; anything else shows the server message and stops.
                    case GET_CHECK_ACTIVE_PERMITS:
                        GenericResponse response = (GenericResponse) etities.get(0);
                        if (response.getStatus() == 1) {
                            callWSgetPermitCalculateRate();
                        } else {
                            AlertUtil.showPopupMessage(ctx, response.getMessage());
                        }
                        break;

                    // Server-priced path. It builds the same values as the local path in
                    // callWSgetPermitCalculateRate and opens the ticket dialog with the server's
                    // rate.
                    case GET_CALCULATE_PERMIT_RATE:
                        PermitRateCalculate result2 = (PermitRateCalculate) etities
                                .get(0);

                        // Auto renew takes precedence over monthly payment for the message shown
                        // in the ticket.
                        String msg = "";
                        if (autoRenew) {
                            msg = Util.getValueParamDef(selectedType, "AutoRenewMessage");
                        } else if (monthlyPay) {
                            msg = Util.getValueParamDef(selectedType, "MonthlyMessage");
                        }

                        boolean isDate = CALENDAR_DATE.equals(selectedType.getPeriod_units());
                        boolean isMonthly = CALENDAR_MONTHLY.equals(selectedType.getPeriod_units());
                        boolean isNthly = CALENDAR_NONTHLY.equals(selectedType.getPeriod_units());

                        // For D, M and N types bought normally (period_start not 4 and not
                        // extending), the end sent to the ticket is one minute after dateTo, so
                        // 23:59 becomes midnight of the next day. Without dateTo the value is null
                        // and is sent as 0.
                        Date dateFromTemp = dateTo;
                        if (dateTo != null && (isDate || isMonthly || isNthly) &&
                                selectedType.getPeriod_start() != 4 && !isExtend) {
                            dateFromTemp = Util.getNow(true, 0);
                            dateFromTemp.setTime(dateTo.getTime() + TimeUnit.MINUTES.toMillis(1));
                        }

                        // In extension mode the ticket also gets the old reservation end, where
                        // the extension starts. Otherwise this repeats dateTo.
                        Date dateToIsDateSelected = dateTo;

                        if (isExtend && myReservationExtend != null) {
                            dateToIsDateSelected = new Date(myReservationExtend.getEnd());
                        }

                        // Every timestamp is whole seconds, with the type's offset added to the
                        // epoch milliseconds first. For example, 90,500 ms with an offset of
                        // 3,600,000 ms gives 3,690. Unset dates become 0.
                        long dateFromExtendLong = 0l;
                        if (dateToIsDateSelected != null) {
                            dateFromExtendLong = (dateToIsDateSelected.getTime() + selectedType.getOffsetMilis()) / 1000;
                        }
                        long dateFromLong = 0l;
                        if (dateFrom != null) {
                            dateFromLong = (dateFrom.getTime() + selectedType.getOffsetMilis()) / 1000;
                        }

                        long dateToLong = 0l;
                        if (dateFromTemp != null) {
                            dateToLong = (dateFromTemp.getTime() + selectedType.getOffsetMilis()) / 1000;
                        }

                        BelnenorLogCat.v("Pango", "dateFromLong: " + dateFromLong + ", dateFromExtendLong: " + dateFromExtendLong + ", dateToLong: " + dateToLong);

                        String car1 = vehicleChooser.getSelectedItem() == null ? "" : vehicleChooser.getSelectedItem().car_no;
                        String car2 = vehicle2Chooser.getSelectedItem() == null ? "" : vehicle2Chooser.getSelectedItem().car_no;

                        // When the type shows a plate list and the approval returned plates, the
                        // plates are sent as one space-separated string and both single-car fields
                        // are blanked.
                        String multiPlate = "";
                        if ("Y".equalsIgnoreCase(Util.getValueParamDef(selectedType, "showPlateList"))) {
                            if (checkApproval != null && checkApproval.RequestPlates != null && checkApproval.RequestPlates.size() > 0) {

                                multiPlate = String.join(" ", checkApproval.RequestPlates);
                                car1 = "";
                                car2 = "";
                            }
                        }

                        AlertUtil.showPermitTicketDetails(mActivity, selectedType,
                                result2, car1, car2, periodChooser.getText(),
                                dateFromExtendLong, dateFromLong, dateToLong, msg, autoRenew,
                                selectedPaymentMethod, monthlyPay, valuesForm,
                                isExtend, myReservationExtend != null ? myReservationExtend
                                        .getPermitId() : 0,
                                multiPlate);
                }
            }
        }
    }

    /**
     * Any failed request disables OK and ends loading. Status 540 shows a maintenance dialog whose
     * OK calls MainActivity.goToInit.
     */
    @Override
    public void onServiceError(PangoServices.Services service,
                               PangoServiceError error) {
        if (mActivity != null) {

            okButton.setEnabled(false);
            okButton.setTextButton(ctx.getString(R.string.next));

            setLoading(false);
            if (error != null && error.getStatus() == 540) {
                AlertUtil.getDecoratedDialogMaintenance(mActivity,
                        1, R.string.app_name, error.getErrorMessage(), false, R.string.ok, null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int id) {
                                dialog.dismiss();
                                ((MainActivity) mActivity).goToInit();

                            }
                        }, null, null, false, false).show();
                return;
            }
            PangoServiceError serviceError = (PangoServiceError) error;
            // Timeout errors close silently; every other error shows its text in a dialog.
            if (!error.getErrorType().equals("TimeoutError")) {

                String message = serviceError.toString();
                if (TextUtils.isEmpty(message)) {

                } else {

                }
                AlertUtil.getDecoratedDialog(mActivity, 1,
                        R.string.app_name, serviceError.toString(), true, R.string.ok,
                        null, null, null, null, false).show();
                // After error code 109, the wallet settings open for personal users, business
                // users without business info, business admins, or businesses with paymentMethod
                // 1.
                if ((!PangoData.getPangoUser().isBusiness ||
                        PangoData.getPangoUser().businessInfo == null ||
                        PangoData.getPangoUser().businessInfo.isAdmin ||
                        PangoData.getPangoUser().businessInfo.paymentMethod == 1) &&
                        serviceError.getErrorCode() == 109) {
                    ((MainActivity) mActivity).goToWalletSettings(true, ctx.getString(R.string.select_fund_wallet));

                }
            }
        }
    }

    /**
     * Builds the city list for this screen, then either restores an extension or preselects a
     * city. Needs permitInfo with both cities and definitions; otherwise nothing is shown.
     */
    private void loadDataPermit() {
        if (permitInfo == null) return;
        if (permitInfo.getCities() != null && permitInfo.getPermitDef() != null) {

            final ArrayList<PermitDefLocation> citiesPermit = new ArrayList<PermitDefLocation>();

            // The sort works in place on the static catalogue's list. The zone sort further below
            // is the order the city and zone listeners rely on.
            Collections.sort(permitInfo.getPermitDef(), new Comparator<PermitDef>() {
                public int compare(final PermitDef object1, final PermitDef object2) {
                    return Integer.compare(object2.getCityPermit(), object1.getCityPermit());
                }
            });

            boolean isReservation = permitScreenType == 1;
            // A city is kept when at least one active definition with a non-zero city id matches
            // it and its reservation flag matches the screen type. In extension mode every city is
            // kept, provided the catalogue has any definitions.
            for (PermitDefLocation city : permitInfo.getCities()) {
                for (PermitDef permitDef : permitInfo.getPermitDef()) {
                    if (isExtend) {
                        citiesPermit.add(city);
                        break;
                    } else {
                        // Reservation Screen
                        if (permitDef.getCityPermit() == city.getCityId() && permitDef.getCityPermit() != 0
                                && permitDef.isReservation() && permitDef.isActive() && isReservation) {
                            citiesPermit.add(city);
                            break;
                        }
                        //permit Screen
                        else if (permitDef.getCityPermit() == city.getCityId() && permitDef.getCityPermit() != 0
                                && !permitDef.isReservation() && permitDef.isActive() && !isReservation) {
                            citiesPermit.add(city);
                            break;
                        }
                    }
                }
            }

            // The nearest city is found before the list is sorted by name, so ties among cities
            // without coordinates go to the first one in catalogue order.
            PermitDefLocation cityDefault = getNearbyCity(citiesPermit);

            // sort by name
            Collections.sort(citiesPermit, new Comparator<PermitDefLocation>() {
                public int compare(final PermitDefLocation object1, final PermitDefLocation object2) {
                    return object1.getCity().compareTo(object2.getCity());
                }
            });

            // Descending zone order groups the definitions of one zone together. Collections.sort
            // is stable, so within a zone the city order from the first sort is kept.
            Collections.sort(permitInfo.getPermitDef(), new Comparator<PermitDef>() {
                public int compare(final PermitDef object1, final PermitDef object2) {
                    return Integer.compare(object2.getZonePermit(), object1.getZonePermit());
                }
            });

            // Extension mode: find the reservation's definition, select its city and zone, and
            // make it the selected type.
            if (isExtend) {
                for (PermitDef e : permitInfo.getPermitDef()) {
                    if (e.getId() != myReservationExtend.getPermitDefId()) {
                        continue;
                    }
                    selectCity(e.getCityPermit());
                    selectZone(e.getZonePermit());

                    selectedType = e;
                    // allowExtensionUnit replaces the type's period unit on this PermitDef object,
                    // for example extending a monthly permit by days. keepEndTimeExtend records
                    // whether the unit stayed the same.
                    if (!TextUtils.isEmpty(Util.getValueParamDef(selectedType, "allowExtensionUnit"))) {
                        keepEndTimeExtend = Util.getValueParamDef(selectedType, "allowExtensionUnit").
                                equalsIgnoreCase(selectedType.getPeriod_units());

                        selectedType.setPeriod_units(Util.getValueParamDef(selectedType, "allowExtensionUnit"));
                    }

                    // If no extension days are left (allowExtension minus the days between start
                    // and end, with the offset removed from the end) and extendMaxMessage is set,
                    // that message is shown and its OK finishes the activity.
                    int allowExtension = !TextUtils.isEmpty(Util.getValueParamDef(selectedType, "allowExtension"))
                            ? Integer.parseInt(Util.getValueParamDef(selectedType, "allowExtension")) : 0;
                    int daysAllowExtension = allowExtension
                            - Util.daysBetweenDates(dateFrom,
                            Util.getDateWithoutOffset(myReservationExtend.getEnd()));

                    if (daysAllowExtension <= 0 &&
                            !TextUtils.isEmpty(Util.getValueParamDef(selectedType, "extendMaxMessage"))) {

                        permitSelectedZone = null;

                        AlertUtil.getDecoratedDialog(mActivity, 1,
                                R.string.app_name,
                                Util.getValueParamDef(selectedType, "extendMaxMessage"), false,
                                R.string.ok, null, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        dialog.dismiss();
                                        if (!mActivity.isFinishing()) {
                                            mActivity.finish();
                                        }
                                    }
                                }
                                , null, null, false).show();
                    }

                    boolean isDateTime = selectedType != null && CALENDAR_DATE_TIME.equals(selectedType.getPeriod_units());

                    // The period row starts with the existing start and end. The first space of
                    // the dtFormatter output becomes a newline for the button labels.
                    dateFrom = new Date(myReservationExtend.getStart());
                    dateTo = new Date(myReservationExtend.getEnd());

                    formatedFromDate = dtFormatter.format(dateFrom).replaceFirst(" ", "\n");
                    formatedToDate = dtFormatter.format(dateTo).replaceFirst(" ", "\n");

                    periodChooser.setTextBtnFrom(formatedFromDate);
                    periodChooser.setTextTitleBtnTo(ctx.getString(isDateTime ? R.string.new_to_permit_time
                            : R.string.new_to_permit));
                    periodChooser.setText(String.format(
                            "%1$s\n%2$s",
                            formatedFromDate.replaceFirst("\n", " "),
                            formatedToDate.replaceFirst("\n", " ")));

                    // Until a new end is picked, the To button shows the empty prompt.
                    if (isExtend && !dateToExtendChosen) {
                        //date to
                        boolean isTime = selectedType != null && CALENDAR_DATE_TIME.equals(selectedType.getPeriod_units());
                        periodChooser.setTextBtnTo(ctx.getString(isTime ? R.string.date_time : R.string.date));
                    }
                    selectVehicle();
                    selectVehicle2();
                    if (selectedType != null && !TextUtils.isEmpty(Util.getValueParamDef(selectedType, "extendMessage"))) {
                        permitMessage.setText(Html.fromHtml(Util.getValueParamDef(selectedType, "extendMessage")));
                        permitMessage.setMovementMethod(LinkMovementMethod
                                .getInstance());
                    }
                    checkPermit();
                    enableButtonStartParking();

                    // The row is collapsed first, so openRowPeriods expands it again after its
                    // delay.
                    periodChooser.setChecked(false, false, false);
                    openRowPeriods();
                    break;
                }
                // Also reached when no definition matched the reservation; the payment list is
                // still rebuilt.
                showPaymentOption();
                return;
            }

            cityChooser.setItems(citiesPermit);
            BelnenorLogCat.v("Pango", "cityIdParam: " + cityIdParam + ", zoneIdParam: " + zoneIdParam + ", defaultZoneXY: " + (PangoData.defaultZoneXY != null ? PangoData.defaultZoneXY.toString() : ""));
            // With both city and zone ids passed in, the form is filled directly from the
            // arguments. Otherwise a city is chosen after a delay.
            if (cityIdParam != 0 && zoneIdParam != 0) {
                selectCity(cityIdParam);
                selectZone(zoneIdParam);
                selectVehicleFromParam();
                selectPaymentFromParam();
            } else {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // Order of preference: the nearest city, then the only available city,
                        // else the city row opens. The nearest city is matched by id in the
                        // filtered list and set through the chooser, which fires cityListener.
                        if (cityDefault != null) {
                            for (int i = 0; i < citiesPermit.size(); i++) {
                                if (citiesPermit.get(i).getCityId() == cityDefault.getCityId()) {
                                    cityChooser.setItem(citiesPermit.get(i));
                                }
                            }
                            return;
                        }
                        if (citiesPermit.size() == 1) {
                            cityChooser.setItem(citiesPermit.get(0));
                        } else {
                            cityChooser.setChecked(true, true, true);
                        }

                    }
                }, 500);
            }
        }
    }

    /**
     * Attaches listeners to the form views that formChooser built from the same questions. Each
     * view is found by its question's DisplayOrder, a dropdown's label by DisplayOrder + 50, and
     * each tag holds its QuestionForm. valuesForm starts empty and is seeded with answers already
     * typed.
     */
    private void createForm() {
        final ViewGroup list = formChooser.list;

        valuesForm = new HashMap();
        if (selectedType.getQuestionForm() != null) {
            for (final QuestionForm qf : selectedType.getQuestionForm()) {
                if (qf.QuestionType == PangoQuestionChooser.FORM_TYPE_EDITTEXT) {
                    final EditText et = (EditText) list.findViewById(qf.DisplayOrder);
                    final QuestionForm finalQuestion = (QuestionForm) et.getTag();
                    et.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Required text answers show an error icon while empty. Any non-empty
                            // trimmed text is stored, and clearing the field removes the key.
                            boolean textEnabled = TextUtils.isEmpty(et.getText().toString().trim()) ? false : true;

                            if (!finalQuestion.Optional) {
                                Drawable warningIcon = getResources().getDrawable(R.drawable.error_field);
                                warningIcon.setBounds(0, 0, warningIcon.getIntrinsicWidth(), warningIcon.getIntrinsicHeight());
                                et.setError(textEnabled ? null : ctx.getString(R.string.last_name_required), warningIcon);
                            }

                            if (textEnabled) {
                                valuesForm.put(finalQuestion.Id, et.getText().toString().trim());
                            } else {
                                valuesForm.remove(finalQuestion.Id);
                            }

                            enableButtonStartParking();
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    if (!TextUtils.isEmpty(et.getText().toString().trim())) {
                        String value = et.getText().toString().trim();
                        if (!TextUtils.isEmpty(value)) {
                            valuesForm.put(finalQuestion.Id, et.getText().toString().trim());
                        }
                    }
                    enableButtonStartParking();
                } else if (qf.QuestionType == PangoQuestionChooser.FORM_TYPE_DROPDOWN) {
                    final Spinner spinner = (Spinner) list.findViewById(qf.DisplayOrder);
                    final TextView text = (TextView) list.findViewById(qf.DisplayOrder + 50);
                    final QuestionForm finalQuestion = (QuestionForm) spinner.getTag();
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            // Position 0 is skipped, so choosing it never records an answer. Other
                            // positions store the matching getLstValues() entry and recolor the
                            // label.
                            if (position > 0) {
                                text.setText((CharSequence) finalQuestion.getLstValues().get(position));
                                text.setTextColor(getResources().getColor(R.color.blue_text));
                                valuesForm.put(finalQuestion.Id, text.getText().toString().trim());
                                enableButtonStartParking();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                } else if (qf.QuestionType == PangoQuestionChooser.FORM_TYPE_CHECKBOX) {
                    final PangoButton chk = (PangoButton) list.findViewById(qf.DisplayOrder);
                    final QuestionForm finalQuestion = (QuestionForm) chk.getTag();
                    chk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Checkbox answers are stored as Boolean on each tap; checkFormOk
                            // never requires them.
                            valuesForm.put(finalQuestion.Id, chk.isChecked());
                        }
                    });
                } else if (qf.QuestionType == PangoQuestionChooser.FORM_TYPE_PHONE) {
                    final EditText et = (EditText) list.findViewById(qf.DisplayOrder);
                    final QuestionForm finalQuestion = (QuestionForm) et.getTag();
                    et.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            // Phone and email answers are stored only when Util.checkPhone or
                            // Util.checkEmail accepts them, or when the field is empty and
                            // optional. An invalid entry removes any earlier value.
                            boolean textEnabled = Util.checkPhone(et.getText().toString().trim());
                            if (TextUtils.isEmpty(et.getText().toString().trim()) && finalQuestion.Optional) {
                                textEnabled = true;
                            }
                            Drawable warningIcon = getResources().getDrawable(R.drawable.error_field);
                            warningIcon.setBounds(0, 0, warningIcon.getIntrinsicWidth(), warningIcon.getIntrinsicHeight());
                            et.setError(textEnabled ? null : ctx.getString(R.string.invalid_phone_warning), warningIcon);

                            if (textEnabled) {
                                valuesForm.put(finalQuestion.Id, et.getText().toString().trim());
                            } else {
                                valuesForm.remove(finalQuestion.Id);
                            }
                            enableButtonStartParking();
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });
                    if (!TextUtils.isEmpty(et.getText().toString().trim())) {
                        String value = et.getText().toString().trim();
                        if (Util.checkPhone(value)) {
                            valuesForm.put(finalQuestion.Id, et.getText().toString().trim());
                        }
                    }
                    enableButtonStartParking();
                } else if (qf.QuestionType == PangoQuestionChooser.FORM_TYPE_EMAIL) {
                    final EditText et = (EditText) list.findViewById(qf.DisplayOrder);
                    final QuestionForm finalQuestion = (QuestionForm) et.getTag();
                    et.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            boolean textEnabled = Util.checkEmail(et.getText().toString().trim());
                            if (TextUtils.isEmpty(et.getText().toString().trim()) && finalQuestion.Optional) {
                                textEnabled = true;
                            }

                            Drawable warningIcon = getResources().getDrawable(R.drawable.error_field);
                            warningIcon.setBounds(0, 0, warningIcon.getIntrinsicWidth(), warningIcon.getIntrinsicHeight());
                            et.setError(textEnabled ? null : ctx.getString(R.string.enter_email_valid), warningIcon);

                            if (textEnabled) {
                                valuesForm.put(finalQuestion.Id, et.getText().toString().trim());
                            } else {
                                valuesForm.remove(finalQuestion.Id);
                            }

                            enableButtonStartParking();
                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                        }
                    });

                    if (!TextUtils.isEmpty(et.getText().toString().trim())) {
                        String value = et.getText().toString().trim();
                        if (Util.checkEmail(value)) {
                            valuesForm.put(finalQuestion.Id, et.getText().toString().trim());
                        }
                    }
                    enableButtonStartParking();
                }
            }
        }
    }

    /**
     * Returns true when every required question other than a checkbox has an entry in valuesForm.
     * For example, with A required and B optional, answering only B gives false. Also sets the
     * form row text to empty or to the fill-data prompt. Expects createForm to have set
     * valuesForm.
     */
    private boolean checkFormOk() {
        boolean val = true;
        if (selectedType.getQuestionForm() != null) {
            for (QuestionForm qf : selectedType.getQuestionForm()) {
                if (!qf.Optional) {
                    if (qf.QuestionType != PangoQuestionChooser.FORM_TYPE_CHECKBOX) { // checkboxes are not counted as required answers
                        if (valuesForm.containsKey(qf.Id)) {
                            val = true;
                        } else {
                            val = false;
                            break;
                        }
                    }
                }
            }
        }
        if (val) {
            formChooser.setText("");
        } else {
            formChooser.setText(ctx.getString(R.string.fill_data));

        }
        checkChooseForm();
        return val;
    }

    /**
     * Recomputes whether OK may proceed and updates the button. onClick also uses the returned
     * value to continue or to explain what is missing.
     */
    private boolean enableButtonStartParking() {
        int adminMode = 0;

        // adminMode 1 lets a plate list from the approval reply stand in for a chosen vehicle.
        if ("Y".equalsIgnoreCase(Util.getValueParamDef(selectedType, "showPlateList"))) {
            adminMode = (checkApproval != null && checkApproval.RequestPlates != null && checkApproval.RequestPlates.size() > 0) ? 1 : 0;
        }

        boolean formOk = true;

        if (selectedType != null) {
            String requiresForm = Util.getValueParamDef(selectedType, "requiresForm");
            int requiresFormInt = 0;
            if (!TextUtils.isEmpty(requiresForm)) {
                requiresFormInt = Integer.parseInt(requiresForm);
            }
            // The form is checked only when the type requires it and defines questions, and never
            // when extending.
            if (requiresFormInt == 1 && selectedType.getQuestionForm() != null && !isExtend) {
                formOk = checkFormOk();
            }
        }

        boolean enable = false;
        // All of these must hold: city, zone, type, form, a vehicle or plate list, payment method
        // and dateFrom. The end must match auto renew, meaning set without it and null with it. In
        // extension mode a newly picked end is also required.
        if (permitSelectedCity != null &&
                permitSelectedZone != null &&
                selectedType != null &&
                formOk &&
                (vehicleChooser.getSelectedItem() != null || adminMode == 1) &&
                selectedPaymentMethod != null &&
                dateFrom != null && ((!autoRenew && dateTo != null) || (autoRenew && dateTo == null)) && (!isExtend || (isExtend && dateToExtendChosen))) {
            enable = true;
        }

        if (!enable) {
            okButton.setEnable(false);
            okButton.setTextButton(ctx.getString(R.string.next));
        } else {
            okButton.setEnable(true);
        }

        return enable;
    }

    /**
     * Selects the catalogue city with this id. An unknown id keeps the current selection, and a
     * null result leaves the row untouched.
     */
    private void selectCity(int id) {
        PermitDefLocation selCity = permitSelectedCity;
        for (PermitDefLocation c : permitInfo.getCities()) {
            if (c.getCityId() == id) {
                selCity = c;
                break;
            }
        }
        permitSelectedCity = selCity;
        if (permitSelectedCity != null) {
            cityChooser.setItem(permitSelectedCity);
        }
    }

    /**
     * Rebuilds the city's zones the same way cityListener does, relying on the zone-sorted
     * catalogue. It selects the zone with this id and keeps the current one when none matches.
     * Does nothing without a selected city.
     */
    private void selectZone(int id) {
        if (permitSelectedCity == null) return;

        final ArrayList<PermitDefZone> arrZones = new ArrayList<PermitDefZone>();
        int previous = 0;
        for (PermitDef permitDef : permitInfo.getPermitDef()) {
            if (permitDef.getCityPermit() == permitSelectedCity.getCityId() && previous != permitDef.getZonePermit()) {
                previous = permitDef.getZonePermit();
                arrZones.add(new PermitDefZone(permitDef.getCityPermit(), permitDef.getZonePermit(), permitDef.getZonePermitName(), 0, permitDef.getZonePermitName()));
            }
        }

        PermitDefZone selZone = permitSelectedZone;
        for (PermitDefZone z : arrZones) {
            if (z.getPermitZoneId() == id) {
                selZone = z;
                break;
            }
        }

        permitSelectedZone = selZone;
        if (permitSelectedZone != null) {
            zoneSpaceChooser.setItem(permitSelectedZone);
        }
    }

    /**
     * Selects the first car whose plate matches the plate argument, ignoring case. An empty or
     * missing plate changes nothing.
     */
    private void selectVehicleFromParam() {
        if (!TextUtils.isEmpty(plateParam)) {
            List<CarStatus> cars = PangoData.getAllCars();
            for (CarStatus car : cars) {
                if (car.car_no.equalsIgnoreCase(plateParam)) {
                    vehicleChooser.setItem(car);
                    return;
                }
            }
        }
    }

    /**
     * Picks the method matching both the type and token arguments from the list built by
     * showPaymentOption. When none matches, the current selection is passed to the chooser
     * unchanged.
     */
    private void selectPaymentFromParam() {
        for (PaymentMethod p : paymentMethodList) {
            if (p.getType() == payTypeParam && p.getTokenId() == payTokenParam) {
                selectedPaymentMethod = p;
                break;
            }
        }

        paymentMethodChooser.setItem(selectedPaymentMethod);
    }

    /**
     * Extension only: selects the car whose plate matches the reservation's plate, ignoring case.
     */
    private void selectVehicle() {
        List<CarStatus> vehicles = PangoData.getAllCars();

        if (isExtend && myReservationExtend != null) {
            for (CarStatus currentVehicle : vehicles) {
                if (currentVehicle.car_no.equalsIgnoreCase(myReservationExtend
                        .getPlateNumber())) {
                    vehicleChooser.setItem(currentVehicle);
                    break;
                }
            }
        }
    }

    /**
     * Extension only: selects the car matching the reservation's second plate, ignoring case.
     */
    private void selectVehicle2() {
        List<CarStatus> vehicles = PangoData.getAllCars();

        if (isExtend && myReservationExtend != null) {

            for (CarStatus currentVehicle : vehicles) {
                if (currentVehicle.car_no.equalsIgnoreCase(myReservationExtend
                        .getPlateNumber2())) {
                    vehicle2Chooser.setItem(currentVehicle);
                    break;
                }
            }

        }
    }

    /**
     * Configures the period row for the selected type: fixed dates or enabled buttons, labels, and
     * the monthly-payment and auto-renew options. Runs when a type is confirmed and after either
     * checkbox is toggled.
     */
    private void loadPermitTypeData() {
        if (selectedType == null)
            return;
        boolean isTime = CALENDAR_DATE_TIME.equals(selectedType.getPeriod_units());

        if (autoRenew && dateFrom != null) {
            periodChooser.setText(formatedFromDate.replaceFirst("\n", " "));
        }
        // period_start 4 means the type's own start_date and end_date, in seconds, are the period,
        // and neither button can change them.
        if (selectedType.getPeriod_start() == 4) {
            periodChooser.enableButtons(false);
            dateFrom = new Date(selectedType.getStart_date() * 1000);
            dateTo = new Date(selectedType.getEnd_date() * 1000);
            long startDateLong = 0l;
            if (dateFrom != null) {
                startDateLong = (dateFrom.getTime() + selectedType.getOffsetMilis()) / 1000;
            }

            long endDateLong = 0l;
            if (dateTo != null) {
                endDateLong = (dateTo.getTime() + selectedType.getOffsetMilis()) / 1000;
            }

        } else {
            String onlyWeekend = Util.getValueParamDef(selectedType, "onlyWeekend");
            int onlyWeekendInt = 0;
            if (!TextUtils.isEmpty(onlyWeekend)) {
                onlyWeekendInt = Integer.parseInt(onlyWeekend);
            }
            // To can be picked only when the end is not derived: not weekend-only, period_length
            // at most 1, and period_length different from max_periods. For example, length 1 with
            // max_periods 12 enables To, while length 3, or length 1 with max_periods 1, disables
            // it.
            boolean isPeriodLength = selectedType.getPeriod_length() == selectedType.getMax_periods();
            if (!isExtend) {
                periodChooser.enableButtonFrom(true);
            }
            periodChooser.enableButtonTo(onlyWeekendInt != 1 && selectedType.getPeriod_length() <= 1 && !isPeriodLength);

            // Under auto renew the summary keeps only its first line, the start, followed by " -".
            if (autoRenew) {
                periodChooser.enableButtonTo(false);

                if (!periodChooser.getText().equals(ctx.getString(R.string.choose_select_permit_period))) {
                    String[] temp = periodChooser.getText().split("\n");
                    periodChooser.setText(temp[0] + " -");
                }
            } else {
                // A summary left from an earlier end is reset when no end is stored.
                if (!periodChooser.getText().equals(ctx.getString(R.string.choose_select_permit_period)) &&
                        dateTo == null) {
                    periodChooser.setText(ctx.getString(R.string.choose_select_permit_period));
                    checkPermit();
                }
            }
        }

        periodChooser.setTextTitleBtnFrom(ctx.getString(isTime ? R.string.from_permit_time
                : R.string.from_permit));
        periodChooser.setTextTitleBtnTo(ctx.getString(isTime ? R.string.to_permit_time
                : R.string.to_permit));
        if (dateFrom == null) {
            periodChooser.setTextBtnFrom(isTime ? ctx.getString(R.string.date_time)
                    : ctx.getString(R.string.date));
        }

        if (dateTo == null) {
            periodChooser.setTextBtnTo(isTime ? ctx.getString(R.string.date_time)
                    : ctx.getString(R.string.date));
        }

        // payment_type defaults to 1 when it is missing or 0, and becomes 3 for auto-renewing
        // types set to 2. The result drives the options below and is stored as the monthly
        // checkbox's tag for onClick. For example, auto_renew 1 with payment_type "2" gives 3:
        // monthly payment forced on and the checkbox disabled.
        String payment_type = Util.getValueParamDef(selectedType, "payment_type");
        int payment_type_int = 0;
        if (!TextUtils.isEmpty(payment_type)) {
            payment_type_int = Integer.parseInt(payment_type);
        }

        if (payment_type_int == 0) {
            payment_type_int = 1;
        }

        if (selectedType.getAuto_renew() == 1 && payment_type_int == 2) {
            payment_type_int = 3;
        }

        periodChooser.checkMonthlyPayment.setTag(payment_type_int);

        // Types without auto renew hide both options. For the others, 3 forces monthly payment on
        // and shows auto renew, and other values show both options with monthly payment optional.
        // With 1 and monthly payment off, the auto-renew checkbox is hidden and its texts are
        // cleared.
        if (selectedType.getAuto_renew() == 1) {

            String MonthlyMessage = Util.getValueParamDef(selectedType, "MonthlyMessage");
            periodChooser.txtMonthly.setText(MonthlyMessage);
            periodChooser.txtMonthly.setVisibility(TextUtils.isEmpty(MonthlyMessage) ? View.GONE : View.VISIBLE);

            if (payment_type_int == 2) {
                monthlyPay = false;
                periodChooser.monthlyPayment.setVisibility(View.GONE);
            } else if (payment_type_int == 3) {
                monthlyPay = true;
                periodChooser.monthlyPayment.setVisibility(View.VISIBLE);
                periodChooser.checkMonthlyPayment.setEnable(false);
                periodChooser.checkMonthlyPayment.setChecked(true);

                periodChooser.checkAutoRenew.setVisibility(View.VISIBLE);
                periodChooser.tvAutorenew.setText(ctx.getString(R.string.autorenew));
                periodChooser.txtAutorenew.setVisibility(View.VISIBLE);
            } else {
                periodChooser.monthlyPayment.setVisibility(View.VISIBLE);
                periodChooser.autorenew.setVisibility(View.VISIBLE);
                periodChooser.checkMonthlyPayment.setEnable(true);
                periodChooser.checkMonthlyPayment.setChecked(monthlyPay);
                if (monthlyPay) {
                    periodChooser.checkAutoRenew.setVisibility(View.VISIBLE);
                    periodChooser.tvAutorenew.setText(ctx.getString(R.string.autorenew));
                    periodChooser.txtAutorenew.setVisibility(View.VISIBLE);
                }
            }

            String AutoRenewMessage = Util.getValueParamDef(selectedType, "AutoRenewMessage");
            periodChooser.txtAutorenew.setText(AutoRenewMessage);
            periodChooser.txtAutorenew.setVisibility(TextUtils.isEmpty(AutoRenewMessage) ? View.GONE : View.VISIBLE);
            periodChooser.checkAutoRenew.setChecked(autoRenew);
            if (payment_type_int == 1 && !monthlyPay) {
                periodChooser.checkAutoRenew.setVisibility(View.GONE);
                periodChooser.tvAutorenew.setText("");
                periodChooser.txtAutorenew.setText("");
            }

        } else {
            periodChooser.monthlyPayment.setVisibility(View.GONE);
            periodChooser.autorenew.setVisibility(View.GONE);
        }
    }

    /**
     * Returns every row to its unselected state with the prompts for the current screen type, then
     * refreshes the styles and the payment list. Assumes every chooser field and ctx are already
     * set.
     */
    private void reset() {
        okButton.setEnable(false);
        okButton.setTextButton(ctx.getString(R.string.next));
        permitSelectedCity = null;
        selectedPaymentMethod = null;
        selectedType = null;
        permitSelectedZone = null;
        vehicleChooser.reset(true);
        vehicle2Chooser.reset(true);
        cityChooser.reset(true);
        zoneSpaceChooser.reset(false);
        permitTypeChooser.reset(false);
        periodChooser.reset(false);
        paymentMethodChooser.reset(false);
        formChooser.reset(false);

        setChooserEnabled(vehicleChooser, true);
        setChooserEnabled(vehicle2Chooser, true);
        setChooserEnabled(cityChooser, true);
        setChooserEnabled(permitTypeChooser, true);
        setChooserEnabled(periodChooser, true);
        setChooserEnabled(zoneSpaceChooser, true);
        setChooserEnabled(paymentMethodChooser, true);
        setChooserEnabled(formChooser, true);

        // With exactly one car, it is preselected right away.
        if (PangoData.getAllCars().size() == 1) {
            loadVehicles(PangoData.getAllCars());
        }

        zoneSpaceChooser.setText(ctx.getString(R.string.choose_zone_or_space));
        if (permitScreenType == 1) {
            permitTypeChooser.setText(ctx.getString(R.string.choose_reservation_type));

            permitTypeChooser.setTitle(ctx.getString(R.string.reservation_type));
            permitTypeChooser.setTextHintFilter(ctx.getString(R.string.reservation_filter));

        } else {
            permitTypeChooser.setText(ctx.getString(R.string.choose_permit_type));
            permitTypeChooser.setTitle(ctx.getString(R.string.permit_type));
            permitTypeChooser.setTextHintFilter(ctx.getString(R.string.type_filter));
        }
        periodChooser.setText(ctx.getString(R.string.choose_select_permit_period));
        paymentMethodChooser.setText(ctx.getString(R.string.choose_payment_method));
        cityChooser.setText(ctx.getString(R.string.choose_location_space));
        formChooser.setText(ctx.getString(R.string.fill_data));

        cityChooser.setTitleTypeFaceBold();
        permitTypeChooser.setTitleTypeFaceBold();
        zoneSpaceChooser.setTitleTypeFaceBold();
        periodChooser.setTitleTypeFaceBold();
        formChooser.setTitleTypeFaceBold();
        vehicleChooser.setTitleTypeFaceBold();
        vehicle2Chooser.setTitleTypeFaceBold();

        if (vehicleChooser.getSelectedItem() == null) {
            vehicleChooser.setText(ctx.getString(R.string.choose_car));
        }
        if (vehicle2Chooser.getSelectedItem() == null) {
            vehicle2Chooser.setText(ctx.getString(R.string.choose_car2));
        }

        checkChooseZones();
        checkChooseVehicles();
        checkChooseVehicles2();
        checkChooseTypePermit();
        checkPermit();
        checkChooseCity();
        checkChooseForm();

        paymentMethodChooser.setTitleTypeFaceBold();
        paymentMethodChooser.setEditColor(getResources().getColor(R.color.blue_text));
        paymentMethodChooser.setEditTypeFaceBold();
        paymentMethodChooser.setEditFontSize(15);

        showPaymentOption();
    }

    /**
     * Each checkChoose method styles a row by comparing its text with the row's prompt. The prompt
     * shows in bold italic at size 17 and a chosen value in bold at 15. Exceptions are only
     * logged.
     */
    private void checkChooseZones() {
        try {
            if (ctx.getString(R.string.choose_zone_or_space).equals(
                    zoneSpaceChooser.getText())) {
                zoneSpaceChooser.setEditColor(getResources().getColor(R.color.blue_text));
                zoneSpaceChooser.setEditTypeFaceBoldItalic();
                zoneSpaceChooser.setEditFontSize(17);
            } else {
                zoneSpaceChooser.setEditColor(getResources().getColor(R.color.blue_text));
                zoneSpaceChooser.setEditTypeFaceBold();
                zoneSpaceChooser.setEditFontSize(15);
            }
            checkShowUpButton();
        } catch (Exception ex) {
            BelnenorLogCat.v("Pango", ex.toString());
        }
    }

    private void checkChooseTypePermit() {
        try {
            if (ctx.getString(R.string.choose_reservation_type).equals(permitTypeChooser.getText()) ||
                    ctx.getString(R.string.choose_permit_type).equals(permitTypeChooser.getText())) {
                permitTypeChooser.setEditColor(getResources().getColor(R.color.blue_text));
                permitTypeChooser.setEditTypeFaceBoldItalic();
                permitTypeChooser.setEditFontSize(17);
            } else {
                permitTypeChooser.setEditColor(getResources().getColor(R.color.blue_text));
                permitTypeChooser.setEditTypeFaceBold();
                permitTypeChooser.setEditFontSize(15);
            }
            checkShowUpButton();
        } catch (Exception ex) {
            BelnenorLogCat.v("Pango", ex.toString());
        }
    }

    private void checkChooseVehicles() {
        try {
            if (ctx.getString(R.string.choose_car).equals(
                    vehicleChooser.getText())) {
                vehicleChooser.setEditColor(getResources().getColor(R.color.blue_text));
                vehicleChooser.setEditTypeFaceBoldItalic();
                vehicleChooser.setEditFontSize(17);
            } else {
                vehicleChooser.setEditColor(getResources().getColor(R.color.blue_text));
                vehicleChooser.setEditTypeFaceBold();
                vehicleChooser.setEditFontSize(15);
            }
            checkShowUpButton();
        } catch (Exception ex) {
            BelnenorLogCat.v("Pango", ex.toString());
        }
    }

    private void checkChooseVehicles2() {
        try {
            if (ctx.getString(R.string.choose_car2).equals(
                    vehicle2Chooser.getText())) {
                vehicle2Chooser.setEditColor(getResources().getColor(R.color.blue_text));
                vehicle2Chooser.setEditTypeFaceBoldItalic();
                vehicle2Chooser.setEditFontSize(17);
            } else {
                vehicle2Chooser.setEditColor(getResources().getColor(R.color.blue_text));
                vehicle2Chooser.setEditTypeFaceBold();
                vehicle2Chooser.setEditFontSize(15);
            }
            checkShowUpButton();
        } catch (Exception ex) {
            BelnenorLogCat.v("Pango", ex.toString());
        }
    }

    /**
     * Same styling for the payment row, without the exception guard.
     */
    private void checkChoosePaymentMethod() {
        paymentMethodChooser.setEditColor(getResources().getColor(R.color.blue_text));
        if (getString(R.string.choose_payment_method).equals(
                paymentMethodChooser.getText())) {
            paymentMethodChooser.setEditTypeFaceBoldItalic();
            paymentMethodChooser.setEditFontSize(17);
        } else {
            paymentMethodChooser.setEditTypeFaceBold();
            paymentMethodChooser.setEditFontSize(15);
        }
    }

    private void checkPermit() {
        try {
            if (ctx.getString(R.string.choose_select_permit_period).equals(
                    periodChooser.getText())) {
                periodChooser.setEditColor(getResources().getColor(R.color.blue_text));
                periodChooser.setEditTypeFaceBoldItalic();
                periodChooser.setEditFontSize(17);
            } else {
                periodChooser.setEditColor(getResources().getColor(R.color.blue_text));
                periodChooser.setEditTypeFaceBold();
                periodChooser.setEditFontSize(15);
            }
            checkShowUpButton();
        } catch (Exception ex) {
            BelnenorLogCat.v("Pango", ex.toString());

        }
    }

    private void checkChooseCity() {
        try {
            if (ctx.getString(R.string.choose_location_space).equals(
                    cityChooser.getText())) {
                cityChooser.setEditColor(getResources().getColor(R.color.blue_text));
                cityChooser.setEditTypeFaceBoldItalic();
                cityChooser.setEditFontSize(17);
            } else {
                cityChooser.setEditColor(getResources().getColor(R.color.blue_text));
                cityChooser.setEditTypeFaceBold();
                cityChooser.setEditFontSize(15);
            }
            checkShowUpButton();
        } catch (Exception ex) {
            BelnenorLogCat.v("Pango", ex.toString());

        }
    }

    private void checkChooseForm() {
        try {
            if (ctx.getString(R.string.fill_data).equals(
                    formChooser.getText())) {
                formChooser.setEditColor(getResources().getColor(R.color.blue_text));
                formChooser.setEditTypeFaceBoldItalic();
                formChooser.setEditFontSize(17);
            } else {
                formChooser.setEditColor(getResources().getColor(R.color.blue_text));
                formChooser.setEditTypeFaceBold();
                formChooser.setEditFontSize(15);
            }
            checkShowUpButton();
        } catch (Exception ex) {
            BelnenorLogCat.v("Pango", ex.toString());

        }
    }

    private void checkShowUpButton() {

    }

    /**
     * Empties the zone list and selection and shows the zone prompt; called when the city changes.
     */
    private void clearZonesChooser() {
        permitSelectedZone = null;
        zoneSpaceChooser.setItems(new ArrayList<PermitDefZone>());
        zoneSpaceChooser.setText(ctx.getString(R.string.choose_permit_zone));
        checkChooseZones();
    }

    /**
     * Empties the type list and shows its prompt. In extension mode the selected type is kept
     * because it comes from the reservation, not from this list.
     */
    private void clearPermitChooser() {
        if (!isExtend) {
            selectedType = null;
        }
        permitTypeChooser.setItems(new ArrayList<PermitDef>());
        permitTypeChooser.setText(ctx.getString(permitScreenType == 1 ? R.string.choose_reservation_type
                : R.string.choose_permit_type));
        checkChooseTypePermit();
    }

    /**
     * Shows the selected car's short description, or the prompt, and unlocks the row that an
     * approval reply with plates may have locked.
     */
    private void cleanVehicleRow() {
        if (vehicleChooser.getSelectedItem() == null) {
            vehicleChooser.setText(ctx.getString(R.string.choose_car));
        } else {
            vehicleChooser.setText(vehicleChooser.getSelectedItem().getShortDescription());
        }
        vehicleChooser.setEnabledBlack(true);
    }

    /**
     * Prices the chosen period. Price types 2 and 3 go to the server and the answer arrives in
     * onServiceSuccess. Other types are priced locally and the ticket dialog opens at once.
     * Requires selectedType.
     */
    private void callWSgetPermitCalculateRate() {
        // price types 2 and 3 are calculated by the server
        if (selectedType.getCalculatedPrice() == 2
            || selectedType.getCalculatedPrice() == 3) {
            setLoading(true);
            // Dates are sent as seconds with the type offset added, or 0 when unset. The server
            // also gets the plate and zone, the reservation's permit id when extending (else 0),
            // and 3 for monthly payment or 2 otherwise.
            long dateFromLong = dateFrom == null ? 0 : (dateFrom.getTime() + selectedType.getOffsetMilis())
                    / 1000;
            //Date optional date to
            long dateToLong = dateTo == null ? 0 : (dateTo.getTime() + selectedType.getOffsetMilis())
                    / 1000;

            PangoServices.calculatePermitRate(
                    vehicleChooser.getSelectedItem() == null ? "" : vehicleChooser
                    .getSelectedItem().car_no, selectedType.getId(),
                    selectedType.getZonePermit(), dateFromLong,
                    dateToLong,
                    isExtend ? myReservationExtend.getPermitId() : 0,
                    monthlyPay ? 3 : 2, this);
        } else {
            PermitRateCalculate result2 = calculatePermitRate(selectedType
                    .getCalculatedPrice());
            String msg = "";
            if (autoRenew) {
                msg = Util.getValueParamDef(selectedType, "AutoRenewMessage");
            } else if (monthlyPay) {
                msg = Util.getValueParamDef(selectedType, "MonthlyMessage");
            }

            boolean isDate = CALENDAR_DATE.equals(selectedType.getPeriod_units());
            boolean isMonthly = CALENDAR_MONTHLY.equals(selectedType.getPeriod_units());
            boolean isNthly = CALENDAR_NONTHLY.equals(selectedType.getPeriod_units());

            // Unlike the server reply path, this end starts as now, so with no dateTo (auto renew)
            // the ticket gets the current time instead of 0. With dateTo it is dateTo, plus one
            // minute for D, M and N types outside extension and fixed-date types.
            Date dateFromTemp = Util.getNow(true, 0);

            if (dateTo != null) {
                dateFromTemp.setTime(dateTo.getTime());
            }

            if (dateTo != null && (isDate || isMonthly || isNthly) &&
                    selectedType.getPeriod_start() != 4 && !isExtend) {
                dateFromTemp.setTime(dateTo.getTime() + TimeUnit.MINUTES.toMillis(1));
            }

            Date dateToIsDateSelected = dateTo;

            if (isExtend && myReservationExtend != null) {
                dateToIsDateSelected = new Date(myReservationExtend.getEnd());
            }

            long dateFromExtendLong = 0l;

            if (dateToIsDateSelected != null) {
                dateFromExtendLong = (dateToIsDateSelected.getTime() + selectedType.getOffsetMilis()) / 1000;
            }
            long dateFromLong = 0l;
            if (dateFrom != null) {
                dateFromLong = (dateFrom.getTime() + selectedType.getOffsetMilis()) / 1000;
            }

            long dateToLong = 0l;
            if (dateFromTemp != null) {
                dateToLong = (dateFromTemp.getTime() + selectedType.getOffsetMilis()) / 1000;
            }

            BelnenorLogCat.v("Pango", "dateFromLong: " + dateFromLong + ", dateFromExtendLong: " + dateFromExtendLong + ", dateToLong: " + dateToLong);

            String car1 = vehicleChooser.getSelectedItem() == null ? "" : vehicleChooser.getSelectedItem().car_no;
            String car2 = vehicle2Chooser.getSelectedItem() == null ? "" : vehicle2Chooser.getSelectedItem().car_no;
            String multiPlate = "";
            if ("Y".equalsIgnoreCase(Util.getValueParamDef(selectedType, "showPlateList"))) {
                if (checkApproval != null && checkApproval.RequestPlates != null && checkApproval.RequestPlates.size() > 0) {
                    multiPlate = String.join(" ", checkApproval.RequestPlates);
                    car1 = "";
                    car2 = "";
                }
            }

            AlertUtil.showPermitTicketDetails(mActivity, selectedType,
                    result2, car1, car2, periodChooser.getText(),
                    dateFromExtendLong, dateFromLong, dateToLong, msg, autoRenew,
                    selectedPaymentMethod, monthlyPay, valuesForm, isExtend,
                    myReservationExtend != null ? myReservationExtend.getPermitId() : 0,
                    multiPlate);
        }
    }

    /**
     * Computes cost, fee, total and VAT from the type's price and a number of units. Units are 1
     * for price type 1 or monthly payment, period_length for fixed-length periods, rounded 30-day
     * months for M and N types, and whole days otherwise. Anything below 1 counts as 1.
     */
    private PermitRateCalculate calculatePermitRate(int calculatedPriceId) {
        float cost = 0.0f;
        float fee = 0.0f;
        float total = 0.0f;
        float vat = 0.0f;

        boolean isMonthly = CALENDAR_MONTHLY.equals(selectedType.getPeriod_units());
        boolean isNthly = CALENDAR_NONTHLY.equals(selectedType.getPeriod_units());

        long timeDiff = 1;
        if (calculatedPriceId == 1 || monthlyPay) {
            timeDiff = 1;
        } else if (!periodChooser.getText().equals(ctx.getString(R.string.choose_select_permit_period)) && !periodChooser.toBtn.isEnable()) {
            timeDiff = selectedType.getPeriod_length();
        } else if (isMonthly || isNthly) {
            // Months are approximated from whole days: 45 days give 1.5, which rounds to 2, and 44
            // days give 1. When extending, the count starts at the old end.
            long monthsDiff = dateTo.getTime() - (isExtend ? myReservationExtend.getEnd() : dateFrom.getTime());
            timeDiff = Math.round(TimeUnit.DAYS.convert(monthsDiff, TimeUnit.MILLISECONDS) / 30.0);
        } else if (dateFrom != null && dateTo != null) {
            // The extra minute turns an end of 23:59 into a whole day, so a start at 00:00 and an
            // end at 23:59 two days later count as 3. Integer division drops any partial day.
            timeDiff = ((dateTo.getTime() + 60000) - (isExtend ? myReservationExtend.getEnd() : dateFrom.getTime())) / 86400000;
        }

        BelnenorLogCat.v("Pango", "unitsToRate: " + timeDiff);

        timeDiff = timeDiff > 0 ? timeDiff : 1;

        // With VAT shown, the price already includes VAT. Total is price × units and cost is total
        // divided by getVAT(). For example, price 10, 3 units and getVAT() of 1.25 give total 30,
        // cost 24 and VAT 6.
        if (selectedType.isShowVAT()) {
            total = (selectedType.getPrice() * timeDiff);
            cost = total / selectedType.getVAT();
            vat = total - cost;
        } else {

            // Without VAT, the fee is either cost × getConvenience_fee_percent() or a fixed amount
            // per unit, and total is cost plus fee. For example, price 5, 4 units and a per-unit
            // fee of 0.5 give cost 20, fee 2 and total 22.
            if (selectedType.isConvenience_fee_percent()) {
                cost = (selectedType.getPrice() * timeDiff);
                fee = cost * selectedType.getConvenience_fee_percent();
            } else {
                cost = (selectedType.getPrice() * timeDiff);
                fee = timeDiff * selectedType.getPermit_convenience_fee();
            }
            total = cost + fee;
        }
        return new PermitRateCalculate(cost, fee, total, vat);
    }

    /**
     * Rebuilds the payment list allowed for the selected type, then keeps or picks a valid
     * selection. The type's prepaid value sets the list kind: 0 or no type gives all cards, 1
     * gives cards plus wallet, and 2 gives the wallet alone.
     */
    private void showPaymentOption() {
        int payment_type = 4;
        if (selectedType != null) {
            if (selectedType.getPrepaid() == 0) {
                payment_type = 4;
            } else if (selectedType.getPrepaid() == 1) {
                payment_type = 3;
            } else if (selectedType.getPrepaid() == 2) {
                payment_type = 1;
            }
        } else {
            payment_type = 4;
        }

        paymentMethodList = new ArrayList<PaymentMethod>();
        switch (payment_type) {
            case 0:
                // default credit card only
                paymentMethodList.addAll(showPaymentCC(true));
                break;
            case 1:
                // just wallet
                paymentMethodList.addAll(showPaymentWallet());
                break;
            case 2:
                // Wallet with CC
                paymentMethodList.addAll(showPaymentCC(true));
                paymentMethodList.addAll(showPaymentWallet());
                break;
            case 3:
                // Wallet with CC
                paymentMethodList.addAll(showPaymentCC(false));
                paymentMethodList.addAll(showPaymentWallet());
                break;
            case 4:
                // All CC's
                paymentMethodList.addAll(showPaymentCC(false));
                break;
            default:
                break;
        }

        // Entries from Util.showPaymentUni() are appended only when enableUnivCards is 1,
        // univCardInfo.Id is non-zero, and the type's allowUnivCard is "1".
        if (PangoData.getPangoUser().sysInformation.enableUnivCards == 1
                && PangoData.getPangoUser().univCardInfo.Id != 0 && selectedType != null &&
                ("1").equals(Util.getValueParamDef(selectedType, "allowUnivCard"))) {
            paymentMethodList.addAll(Util.showPaymentUni());
        }

        paymentMethodChooser.setItems(paymentMethodList);

        if (paymentMethodList.size() == 0)
            selectedPaymentMethod = null;

        // The current choice is kept. If there is none, the last entry flagged default is taken.
        // In extension mode the choice is then swapped for the list entry with the same token. If
        // still nothing is chosen, the first entry is used.
        if (selectedPaymentMethod == null) {
            if (paymentMethodList.size() == 0) {
                paymentMethodChooser
                        .setText(getString(R.string.choose_payment_method));
            }
            for (PaymentMethod p : paymentMethodList) {
                if (p.isDefault()) {
                    selectedPaymentMethod = p;
                    paymentMethodChooser.setText(p.getText());
                }
            }
        }

        if (isExtend && selectedPaymentMethod != null) {
            for (PaymentMethod p : paymentMethodList) {
                if (selectedPaymentMethod.getTokenId() == p
                        .getTokenId()) {
                    selectedPaymentMethod = p;
                    paymentMethodChooser.setText(p
                            .getText());
                }
            }
        }

        if (selectedPaymentMethod == null && paymentMethodList.size() > 0) {
            selectedPaymentMethod = paymentMethodList.get(0);
            paymentMethodChooser.setText(selectedPaymentMethod
                    .getText());
        }

        // A kept choice that is missing from the new list, compared by token and type, is replaced
        // by the first entry. For example, switching to a wallet-only type drops a previously
        // chosen card.
        boolean isPaymentOnList = false;
        //Validate payment selected on flatlist
        for (int i = 0; i < paymentMethodList.size(); i++) {
            PaymentMethod p = paymentMethodList.get(i);
            if (p.getTokenId() == selectedPaymentMethod.getTokenId() &&
                    p.getType() == selectedPaymentMethod.getType()) {
                isPaymentOnList = true;
            }
        }

        if (!isPaymentOnList && paymentMethodList.size() > 0) {
            selectedPaymentMethod = paymentMethodList.get(0);
            paymentMethodChooser.setText(selectedPaymentMethod
                    .getText());
        }
        checkChoosePaymentMethod();
    }

    /**
     * Builds one entry per stored card that has its last four digits, labeled by nickname or by
     * the card prefix plus those digits. An entry is the default only when the user's default
     * method is 0 and the card is flagged default. With isDefault true only the first card is
     * examined, and the result holds at most one entry.
     */
    private ArrayList<PaymentMethod> showPaymentCC(boolean isDefault) {
        ArrayList<PaymentMethod> listPayment = new ArrayList<>();
        int size = PangoData.getPangoUser().ccInfo.size();
        if (isDefault && size > 1) size = 1;
        CCInfo defaultCC = null;
        CCInfo cc = null;
        for (int i = 0; i < size; i++) {
            cc = PangoData.getPangoUser().ccInfo.get(i);
            if (cc == null) {
                continue;
            }
            if (TextUtils.isEmpty(cc.last_4_digits)) {
                continue;
            }
            String mess = !TextUtils.isEmpty(cc.nickname) ? cc.nickname :
                    getString(R.string.cc_prefix) + " " + cc.last_4_digits;
            if (!TextUtils.isEmpty(cc.last_4_digits)) {
                listPayment.add(new PaymentMethod(0, mess, PangoData.getPangoUser().defaultPaymentMethod == 0 && cc.isDefault, cc.tokenId, ""));
                if (cc.isDefault) {
                    defaultCC = cc;
                }
            }
        }

        if (defaultCC == null) {
            defaultCC = cc;
        }

        if (isDefault && PangoData.getPangoUser() != null &&
                PangoData.getPangoUser().ccInfo != null &&
                PangoData.getPangoUser().ccInfo.size() > 1) {
            listPayment.clear();
            String mess = "";
            if (cc != null) {
                mess = !TextUtils.isEmpty(cc.nickname) ? cc.nickname :
                        ctx.getString(R.string.cc_prefix) + " " + defaultCC.last_4_digits;
            }
            listPayment.add(new PaymentMethod(0, mess, PangoData.getPangoUser().defaultPaymentMethod == 0 && defaultCC.isDefault, defaultCC.tokenId, ""));

        }

        return listPayment;
    }

    /**
     * Adds a single wallet entry (type 1, token 0) when the user has a wallet account. Its label
     * appends, in parentheses, the funding card's nickname or last digits, or the text for the
     * wallet's payment method. It is the default when the user's default method is 1.
     */
    private ArrayList<PaymentMethod> showPaymentWallet() {
        String mess = "";
        ArrayList<PaymentMethod> listPayment = new ArrayList<>();
        if (PangoData.getPangoUser().walletInfo.AccountId != 0) {
            CCInfo walletInfo = Util.getCCInfoByTokenId(PangoData.getPangoUser().walletInfo.TokenId);

            if (walletInfo != null && !TextUtils.isEmpty(walletInfo.nickname)) {
                mess = walletInfo.nickname + "";
            } else if (walletInfo != null) {
                mess = ctx.getString(R.string.cc_prefix_mini) + " " + walletInfo.last_4_digits;
            }
            // wallet payment method 2 is PayPal, 3 is Venmo
            if (PangoData.getPangoUser().walletInfo.PaymentMethod == 2) {
                mess = ctx.getString(R.string.paypal) + "";
            } else if (PangoData.getPangoUser().walletInfo.PaymentMethod == 3) {
                mess = ctx.getString(R.string.venmo) + "";
            }
            if (!TextUtils.isEmpty(mess)) {
                mess = " (" + mess + ")";
            }

            String title = ctx.getString(R.string.wallet) + mess;
            listPayment.add(new PaymentMethod(1, title, PangoData.getPangoUser().defaultPaymentMethod == 1, 0, ""));
        }
        return listPayment;
    }

    public PangoFragmentActivity getParent() {
        return parent;
    }

    @Override
    public void onCityPickerSelected(CitiesBasicInfo item) {
    }

    /**
     * Returns the city closest to the last known location, or null for an empty list. When the
     * user or a city has coordinates (0, 0), that city's distance counts as 20. So without a
     * location the first city wins, and a located city closer than 20 beats the others. The strict
     * comparison keeps the earlier city on ties.
     */
    private PermitDefLocation getNearbyCity(ArrayList<PermitDefLocation> citiesPermit) {
        double myLatitude  = 0;
        double myLongitude = 0;

        if (UserLocation.currentLocation != null) {
            Location location = UserLocation.currentLocation;
            myLatitude = location.getLatitude();
            myLongitude = location.getLongitude();
        }

        double minorDif = Double.MAX_VALUE;
        PermitDefLocation nearby = null;

        for (PermitDefLocation loc : citiesPermit) {
            double dis = Util.distanceBetween(myLatitude, myLongitude, loc.getLatitude(), loc.getLongitude());

            if(myLatitude == 0 && myLongitude == 0 || loc.latitude == 0 && loc.longitude == 0) {
                    dis = 20.00;
            }

            if (dis < minorDif) {
                nearby = loc;
                minorDif = dis;
            }
        }
        return nearby;
    }

    /**
     * Sends the type id, plate and period to the active-permits check. Dates are seconds with the
     * type offset added, or 0 when unset. The reply is handled under GET_CHECK_ACTIVE_PERMITS.
     */
    private void checkActivePermits() {
        long dateFromLong = dateFrom == null ? 0 : (dateFrom.getTime() + selectedType.getOffsetMilis()) / 1000;
        //Date optional date to
        long dateToLong = dateTo == null ? 0 : (dateTo.getTime() + selectedType.getOffsetMilis()) / 1000;

        String plate = vehicleChooser.getSelectedItem() == null ? "" : vehicleChooser.getSelectedItem().car_no;

        PangoServices.checkActivePermits(selectedType.getId(), plate, dateFromLong, dateToLong, this);

    }

    /**
     * Starts the approval step. Types with admin_approve 0 need no check and go straight to
     * selectTypeOk when a type was just chosen. For the others the previous reply is cleared and
     * the server is asked with the current plate, which may be empty, and onServiceSuccess
     * continues.
     */
    private void checkPermitAdminApproval(boolean isFromPermitType, boolean showMessage) {
        cleanVehicleRow();
        this.isFromPermitType = isFromPermitType;
        if (selectedType == null) {
            return;
        }

        if (selectedType.getAdmin_approve() != 0) {
            String plate = vehicleChooser.getSelectedItem() == null ? "" : vehicleChooser.getSelectedItem().car_no;
            checkApproval = null;
            PangoServices.checkPermitAdminApproval(selectedType.getId(), plate, showMessage, this);
        } else if (isFromPermitType) {
            selectTypeOk();
        }
    }

    /**
     * Prepares the screen for a confirmed type. It clears dates and form answers (not when
     * extending) and shows the question form when required. It shows the second vehicle row when
     * additionalVehicle is "1", rebuilds the payments and sets the message. It then configures and
     * opens the period row and shows any dates already known.
     */
    private void selectTypeOk() {
        //reset all stuff
        if (!isExtend) {
            valuesForm = null;
            dateFrom = null;
            dateTo = null;
        }

        periodChooser.setText(ctx.getString(R.string.choose_select_permit_period));

        checkPermit();

        String requiresForm = Util.getValueParamDef(selectedType, "requiresForm");
        int requiresFormInt = 0;
        if (!TextUtils.isEmpty(requiresForm)) {
            requiresFormInt = Integer.parseInt(requiresForm);
        }

        if (requiresFormInt == 1 && selectedType.getQuestionForm() != null) {
            formChooser.setVisibility(View.VISIBLE);
            formChooser.setItems(selectedType.getQuestionForm());

            createForm();
        } else {
            formChooser.setVisibility(View.GONE);
        }
        periodChooser.monthlyPayment.setVisibility(View.GONE);
        // Both options start off for each confirmed type; loadPermitTypeData below may force
        // monthly payment back on.
        autoRenew = monthlyPay = false;

        String additionalVehicle = Util.getValueParamDef(selectedType, "additionalVehicle");
        vehicle2Chooser.setVisibility("1".equals(additionalVehicle) ? View.VISIBLE : View.GONE);
        showPaymentOption();

        // Message priority: extendMessage when extending, else initMessage, else the default text.
        // It is rendered as HTML with clickable links.
        String message = ctx.getString(R.string.permit_message);
        String initMessage = Util.getValueParamDef(selectedType, "initMessage");
        if (!TextUtils.isEmpty(initMessage)) {
            message = initMessage;
        }

        if (isExtend) {
            if (selectedType != null && !TextUtils.isEmpty(Util.getValueParamDef(selectedType, "extendMessage"))) {
                message = Util.getValueParamDef(selectedType, "extendMessage");
            }
        }
        permitMessage.setText(Html.fromHtml(message));
        permitMessage.setMovementMethod(LinkMovementMethod
                .getInstance());
        loadPermitTypeData();
        openRowPeriods();

        // Shows dates that loadPermitTypeData set for fixed-date types, or that extension mode
        // kept, on the buttons and in the summary.
        if (dateFrom != null) {
            periodChooser.setText(dtFormatter.format(dateFrom).toUpperCase());
            periodChooser.setTextBtnFrom(dtFormatter.format(dateFrom).toUpperCase()
                    .replaceFirst(" ", "\n"));
        }

        if (dateTo != null) {
            periodChooser.setText(dtFormatter.format(dateFrom).toUpperCase() +
                    "\n" + dtFormatter.format(dateTo).toUpperCase());
            periodChooser.setTextBtnTo(dtFormatter.format(dateTo).toUpperCase()
                    .replaceFirst(" ", "\n"));
        }

        if (isExtend && !dateToExtendChosen) {
            //date to
            boolean isTime = selectedType != null && CALENDAR_DATE_TIME.equals(selectedType.getPeriod_units());
            periodChooser.setTextBtnTo(ctx.getString(isTime ? R.string.date_time : R.string.date));
        }
        checkPermit();
        enableButtonStartParking();
    }

    /**
     * Expands the period row after 500 ms unless it is already open. Posted with the same delay as
     * the other auto-selections, so it runs after any of them queued earlier.
     */
    private void openRowPeriods() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (!periodChooser.isChecked()) {
                    periodChooser.setChecked(true, true, true);
                }
            }
        }, 500);
    }
}
