/*
 * Drives a multi-step form for buying a parking permit or reservation, or for extending an
 * existing one: main and second vehicle, city, zone, permit type, period, payment method and an
 * optional question form. Permit definitions live in the static permitInfo cache, which is fetched
 * from the service on first use, stored through DBQuery, and reread from the database on later
 * visits. Picking a city fills the zone list, picking a zone fills the type list, and picking a
 * type runs an admin-approval check before selectTypeOk resets the period, payment and form for
 * that type. The date pickers funnel into setSelectedDate, which writes dateFrom and dateTo, and
 * checkNextBtn enables the OK button only when every required selection is present. OK either asks
 * the server for the rate or computes it locally, and both paths pass the same values to
 * AlertUtil.showPermitTicketDetails.
 */
package com.belnenor.pangousa.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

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
import com.belnenor.pangousa.utils.Util;
import com.belnenor.pangousa.utils.UserLocation;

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
 * Service replies arrive in onServiceSuccess and onServiceError. Clicks from the OK button, from
 * every chooser row and from the period chooser's buttons and checkboxes all come to onClick,
 * which tells them apart by view id. The user-info and city-picker callbacks have empty bodies.
 */
public class PermitReservationFragment extends PangoSimpleFragment implements PangoServices.PangoModelListener, PangoData.OnUserInfoChangedListener, View.OnClickListener, AlertUtil.OnCityPickerSelectedListener {
    /**
     * Argument keys read in getChildView: a MyReservation as JSON, the screen type (1 means
     * reservation wording and reservation definitions), and the extend flag.
     */
    public static final String ARG_PERMIT_OBJECT = "permitObject";
    public static final String ARG_PERMIT_SCREEN_TYPE = "permitScreenType";
    public static final String ARG_PERMIT_IS_EXTEND = "isExtend";
    /**
     * Period-unit codes compared with PermitDef.getPeriod_units(). "D" counts whole days and "T"
     * includes a time of day. "N" and "M" count months, and "M" also snaps the start to the first
     * day of a month and the end to the last day.
     */
    public static final String CALENDAR_DATE = "D";
    public static final String CALENDAR_DATE_TIME = "T";
    public static final String CALENDAR_NONTHLY = "N";
    public static final String CALENDAR_MONTHLY = "M";
    /**
     * Both formatters get the UTC zone in getChildView, so a date formatted with dFormatter and
     * reparsed with a time through dtFormatter keeps the same calendar day.
     */
    private SimpleDateFormat dtFormatter;
    private SimpleDateFormat dFormatter;
    /**
     * Set to true just before VehicleFragment is opened and passed to it as the
     * "saveLastPlateAdded" argument.
     */
    private boolean saveLastPlateAdded = false;
    private boolean isDefaultVehicle;
    private VehicleChooser vehicleChooser;
    private VehicleChooser vehicle2Chooser;
    private PermitCityChooser cityChooser;
    private PermitZoneChooser zoneSpaceChooser;
    private PermitChooser periodChooser;
    private PermitTypeChooser permitTypeChooser;
    private PaymentMethodChooser paymentMethodChooser;
    private FormChooser formChooser;
    private PangoNextButton okButton;
    /**
     * Every expandable row, built at the end of getChildView. onClick uses it to collapse every
     * row except the one that was tapped.
     */
    private PangoExpendableRow [] choosers;

    /**
     * The chosen period. Null means that end is not chosen yet. checkNextBtn needs dateFrom, and
     * it needs dateTo to be set exactly when autoRenew is off.
     */
    private Date dateFrom;
    private Date dateTo;
    private PermitDefLocation permitSelectedCity;
    private PermitDefZone permitSelectedZone;
    private PaymentMethod selectedPaymentMethod;
    private PermitDef selectedType;
    private Context ctx;
    private PangoFragmentActivity parent;
    private DBQuery dbQuery = null;
    /**
     * Display strings shaped as "date\nTIME" in upper case, used on the From/To buttons. The
     * chooser summary replaces the first newline with a space.
     */
    String formatedToDate = "";
    String formatedFromDate = "";
    /**
     * Toggled by the period chooser's checkboxes. Turning monthlyPay off also turns autoRenew off,
     * and selectTypeOk clears both whenever a new type is accepted.
     */
    private boolean monthlyPay = false;
    private boolean autoRenew = false;
    private TextView permitMessage;
    private SimpleDateFormat monthFormater;
    private String monthFormat = "MM/yyyy";
    /**
     * Two-step dialog flag for time-based types. The first OK swaps the date picker for the time
     * picker and sets the flag. The second OK reads the time and clears the flag.
     */
    public boolean openTime = false;

    /**
     * Payment-type codes. WALLET_PREPAID is the fallback in loadPermitTypeData when the type's
     * payment_type parameter is missing or 0.
     */
    public static final int CC_POSTPAID = 0;
    public static final int WALLET_PREPAID = 1;

    /**
     * Static, so it is shared by every instance and outlives the fragment. Null makes getChildView
     * request the list from the service; otherwise it is reread from the database.
     */
    public static PermitNewInfo permitInfo;
    /**
     * Maps a QuestionForm Id to its answer: trimmed text for text, phone, email and dropdown
     * questions, and a Boolean for checkboxes. Null until createForm runs, and reset to null by
     * selectTypeOk.
     */
    private HashMap valuesForm = null;

    private boolean isExtend = false;
    /**
     * Becomes true only when the user picks a new end date. In extend mode checkNextBtn refuses to
     * enable OK until then.
     */
    private boolean dateToExtendChosen = false;
    private MyReservation myReservationExtend = null;
    /**
     * True when the type's allowExtensionUnit parameter equals its original period units. In that
     * case an extended end date takes its time of day from the existing reservation's end rather
     * than from dateFrom.
     */
    private boolean keepEndTimeExtend = false;

    private int typeView;
    private int permitScreenType = 0;
    int Year;
    int Month;
    int Day;
    int Hour;
    int Minute;
    /**
     * Tells createDataPicker and setSelectedDate which end of the period is being edited. onClick
     * sets it before opening a picker, and the autoRenew toggle sets it before replaying the start
     * date.
     */
    private boolean isFrom;
    Calendar calendar;

    /**
     * Keeps the two vehicle choosers apart. A plate chosen here is removed from the second
     * chooser's list, and it clears the second chooser if that chooser held the same plate.
     */
    private OnItemSelectedListener<CarStatus> vehicleListener = new OnItemSelectedListener<CarStatus>() {
        @Override
        public void onItemSelected(PangoChooser chooserView, CarStatus item) {

            // Plates are compared case-insensitively. For example, "abc1" here matches "ABC1" in
            // the second chooser, which is then reset to its prompt.
            if (vehicle2Chooser.getSelectedItem() != null && item.car_no.equalsIgnoreCase(((CarStatus) vehicle2Chooser.getSelectedItem()).car_no)) {
                vehicle2Chooser.reset(false);
                vehicle2Chooser.setText(getString(R.string.choose_car2));
            }

            // Rebuilds the second list from every car of the user except the chosen one. Three
            // cars with one chosen leaves two.
            List<CarStatus> cars = new ArrayList<>();

            for (CarStatus car : PangoData.getPangoUser().carsStatus) {
                if (!item.car_no.equalsIgnoreCase(car.car_no)) {
                    cars.add(car);
                }
            }

            vehicle2Chooser.setItems(cars);

            // Restyles the row from its new text, then re-evaluates whether OK can be enabled.
            checkChooseVehicles();
            checkNextBtn();
        }

        @Override
        public void onTextSelected(PangoChooser chooserView, String text) {

        }
    };
    /**
     * The second vehicle is optional for checkNextBtn, so choosing it only restyles the row and
     * refreshes the OK state.
     */
    private OnItemSelectedListener<CarStatus> vehicle2Listener = new OnItemSelectedListener<CarStatus>() {
        @Override
        public void onItemSelected(PangoChooser chooserView, CarStatus item) {
            checkChooseVehicles2();
            checkNextBtn();
        }

        @Override
        public void onTextSelected(PangoChooser chooserView, String text) {

        }
    };
    /**
     * Choosing a city discards any zone and type picked before, derives the city's zones from
     * permitInfo, and then opens or auto-fills the zone step.
     */
    private OnItemSelectedListener<PermitDefLocation> cityListener = new OnItemSelectedListener<PermitDefLocation>() {
        @Override
        public void onItemSelected(PangoChooser chooserView, PermitDefLocation item) {
            checkChooseCity();
            permitMessage.setText(getString(R.string.permit_message));
            permitSelectedCity = item;
            // Clears the zone and type selections, so checkNextBtn fails until both are chosen
            // again for the new city.
            clearZonesChooser();
            clearPermitChooser();

            ArrayList<PermitDefZone> mPermitDefZones = new ArrayList<>();
            List<PermitDef> permitDefs = permitInfo.getPermitDef();
            // A zone is added only when its id differs from the previous match. This works because
            // loadDataPermit leaves permitDef sorted by zone id, so matches for one zone are
            // adjacent. For example, zone ids 7, 7, 5 give zones 7 and 5. A zone id of 0 equals
            // the starting tmpId and is not added.
            int tmpId = 0;

            for (PermitDef permitDef : permitDefs) {
                if (permitDef.getCityPermit() == item.getCityId() &&
                        tmpId != permitDef.getZonePermit()) {
                    tmpId = permitDef.getZonePermit();
                    mPermitDefZones.add(new PermitDefZone(permitDef.getCityPermit(), permitDef.getZonePermit(), permitDef.getZonePermitName(), 0, permitDef.getZonePermitName()));
                }
            }

            // Sorts with String.compareTo, which is case-sensitive, so upper-case names come
            // before lower-case ones.
            Collections.sort(mPermitDefZones, new Comparator<PermitDefZone>() {
                @Override
                public int compare(PermitDefZone p1, PermitDefZone p2) {
                    return p1.getZoneName().compareTo(p2.getZoneName());
                }
            });

            zoneSpaceChooser.setItems(mPermitDefZones);

            // Runs half a second later on the current thread's looper. A single zone is selected
            // automatically, which fires zoneListener; otherwise the zone row is expanded.
            new android.os.Handler().postDelayed(new Runnable() {
                public void run() {
                    if (mPermitDefZones.size()==1){
                        zoneSpaceChooser.setItem(mPermitDefZones.get(0));
                    } else {
                        zoneSpaceChooser.setChecked(true, true, true);
                    }
                }
            }, 500L);

            // The second vehicle chooser stays hidden until selectTypeOk reads the new type's
            // additionalVehicle parameter.
            vehicle2Chooser.setVisibility(View.GONE);
            checkNextBtn();
        }

        @Override
        public void onTextSelected(PangoChooser chooserView, String text) {
        }
    };

    /**
     * Choosing a zone discards the type picked before and lists the active definitions for the
     * current city and zone, sorted by name.
     */
    private OnItemSelectedListener<PermitDefZone> zoneListener = new OnItemSelectedListener<PermitDefZone>() {
        @Override
        public void onItemSelected(PangoChooser chooserView, PermitDefZone item) {
            checkChooseZones();
            permitSelectedZone = item;
            clearPermitChooser();

            ArrayList<PermitDef> mPermitDefZones = new ArrayList<>();
            List<PermitDef> permitDefs = permitInfo.getPermitDef();
            int tmpId = 0;

            // Needs permitSelectedCity to be set, which the zone-row guard in onClick enforces.
            // Only a definition that repeats the id directly before it is skipped.
            for (PermitDef permitDef : permitDefs) {
                if (permitDef.getCityPermit() == permitSelectedCity.getCityId() &&
                        permitDef.getZonePermit() == item.getPermitZoneId() &&
                        permitDef.isActive() && tmpId != permitDef.getId()) {
                    mPermitDefZones.add(permitDef);
                    tmpId = permitDef.getId();
                }
            }

            Collections.sort(mPermitDefZones, new Comparator<PermitDef>() {
                @Override
                public int compare(PermitDef p1, PermitDef p2) {
                    return p1.getName().compareTo(p2.getName());
                }
            });

            permitTypeChooser.setItems(mPermitDefZones);

            // Same delayed step as for cities: one type is selected automatically, which fires
            // permitListener; otherwise the type row is expanded.
            new android.os.Handler().postDelayed(new Runnable() {
                public void run() {
                    if (mPermitDefZones.size()==1){
                        permitTypeChooser.setItem(mPermitDefZones.get(0));
                    } else {
                        permitTypeChooser.setChecked(true, true, true);
                    }
                }
            }, 500L);

            vehicle2Chooser.setVisibility(View.GONE);
            checkNextBtn();
        }

        @Override
        public void onTextSelected(PangoChooser chooserView, String text) {
            // Free text typed into the zone chooser is shown as its label and collapses the row.
            // No zone object is stored.
            if (!TextUtils.isEmpty(text)) {
                zoneSpaceChooser.setChecked(false);
                zoneSpaceChooser.setText(text);
            }
        }
    };

    private OnItemSelectedListener<PermitDef> permitListener = new OnItemSelectedListener<PermitDef>() {
        @Override
        public void onItemSelected(PangoChooser chooserView, PermitDef item) {
            // Stores the type, then either accepts it at once or waits for the server's approval
            // reply in onServiceSuccess.
            checkChooseTypePermit();
            selectedType = item;
            checkPermitAdminApproval();
        }

        @Override
        public void onTextSelected(PangoChooser chooserView, String text) {
        }
    };

    private OnItemSelectedListener<PaymentMethod> paymentMethodListener = new OnItemSelectedListener<PaymentMethod>() {
        @Override
        public void onItemSelected(PangoChooser chooserView, PaymentMethod item) {
            selectedPaymentMethod = item;
        }

        @Override
        public void onTextSelected(PangoChooser chooserView, String text) {

        }
    };

    /**
     * Keeps the activity as both the Context used for the database and the parent used to push
     * sub-fragments. Any other activity type is rejected with IllegalArgumentException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.ctx = activity;
        if(!(activity instanceof PangoFragmentActivity)) throw new IllegalArgumentException("Activity must implement PangoFragmentActivity");
        parent = (PangoFragmentActivity) activity;
    }

    @Override
    public void onUserInfoChanged(PangoUser user) {

    }

    @Override
    protected View getChildView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {

        // Needs ctx from onAttach. It must run before the permit cache is read from dbQuery
        // further down.
        initializeDB();
        // Only the two formatters used for parsing get UTC. monthFormater keeps the default zone.
        TimeZone utcZone = TimeZone.getTimeZone("UTC");
        dtFormatter = new SimpleDateFormat(Util.getFormatDateTime(), Util.getLocaleDate());
        dtFormatter.setTimeZone(utcZone);

        dFormatter = new SimpleDateFormat(Util.getFormatDate(), Util.getLocaleDate());
        monthFormater = new SimpleDateFormat(monthFormat, Util.getLocaleDate());
        dFormatter.setTimeZone(utcZone);

        // Fetches every row, button and the message view from the inflated layout, then connects
        // each listener before the arguments are read.
        View root = inflater.inflate(R.layout.fragment_pay_permit, group, false);



        vehicleChooser = (VehicleChooser) root.findViewById(R.id.vehicleChooser);
        vehicle2Chooser = (VehicleChooser) root.findViewById(R.id.vehicle2Chooser);
        cityChooser = (PermitCityChooser) root.findViewById(R.id.cityChooser);
        zoneSpaceChooser = (PermitZoneChooser) root.findViewById(R.id.zoneSpaceChooser);
        permitTypeChooser = (PermitTypeChooser) root.findViewById(R.id.permitTypeChooser);
        paymentMethodChooser = (PaymentMethodChooser) root.findViewById(R.id.paymentMethodChooser);
        periodChooser = (PermitChooser) root.findViewById(R.id.permitChooser);
        okButton = (PangoNextButton) root.findViewById(R.id.okButton);
        permitMessage = (TextView) root.findViewById(R.id.permitMessage);
        formChooser = (FormChooser) root.findViewById(R.id.formChooser);


        okButton.setOnClickListener(this);

        vehicleChooser.setOnSelectItemListener(vehicleListener);
        vehicle2Chooser.setOnSelectItemListener(vehicle2Listener);
        cityChooser.setOnSelectItemListener(cityListener);
        zoneSpaceChooser.setOnSelectItemListener(zoneListener);
        permitTypeChooser.setOnSelectItemListener(permitListener);
        paymentMethodChooser.setOnSelectItemListener(paymentMethodListener);


        // These controls also route to this fragment's onClick, which tells them apart by their
        // ids.
        periodChooser.fromBtn.setOnClickListener(this);
        periodChooser.toBtn.setOnClickListener(this);
        periodChooser.checkAutoRenew.setOnClickListener(this);
        periodChooser.checkMonthlyPayment.setOnClickListener(this);

        // The screen type has to be known before reset(), because reset picks reservation or
        // permit wording from it.
        permitScreenType = getArguments().getInt(ARG_PERMIT_SCREEN_TYPE);
        reset();

        // In extend mode the vehicle, city, zone and type rows are hidden, because loadDataPermit
        // fills those selections from the reservation.
        isExtend = getArguments().getBoolean(ARG_PERMIT_IS_EXTEND);
        vehicleChooser.setVisibility(isExtend ? View.GONE : View.VISIBLE);
        vehicle2Chooser.setVisibility(View.GONE);
        cityChooser.setVisibility(isExtend ? View.GONE : View.VISIBLE);
        zoneSpaceChooser.setVisibility(isExtend ? View.GONE : View.VISIBLE);
        permitTypeChooser.setVisibility(isExtend ? View.GONE : View.VISIBLE);


        // The reservation is decoded with Gson. When extending, its start becomes dateFrom and the
        // From button is locked. loadDataPermit depends on this dateFrom to count the days already
        // used.
        if (getArguments().getString(ARG_PERMIT_OBJECT) != null) {
            myReservationExtend =
                    new Gson().fromJson(getArguments().getString(ARG_PERMIT_OBJECT), MyReservation.class);

            if (isExtend) {
                dateFrom = new Date(myReservationExtend.getStart());
                periodChooser.fromBtn.setEnableDateFrom(false);
            } else {
                periodChooser.fromBtn.setEnableDateFrom(true);
            }
        }

        // The first time the fragment is shown the definitions are requested, and loading stays on
        // until onServiceSuccess stores them and calls loadDataPermit.
        if (permitInfo == null) {
            PangoServices.sendRequest(PangoServices.Services.GET_PERMIT_DEF_LIST, null, this, PermitNewInfo.class);
            setLoading(true);
        } else {

            // The version saved after the last download picks the database row. When no version
            // was saved, "1.0" is used.
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String version = sharedPreferences.getString("permitsVersion", "");
            if (TextUtils.isEmpty(version)) {
                version = "1.0";
            }

            // Reads row 0 for that version and rebuilds the cache by parsing the stored JSON,
            // replacing the static object.
            PermitNewInfo permits = dbQuery.getPermits(0, version);
            permitInfo = (PermitNewInfo) new PermitNewInfo().parse(permits.getJson()).get(0);
            loadDataPermit();
        }

        // Adding a vehicle opens VehicleFragment with saveLastPlateAdded set to true. loadVehicles
        // later looks for a "lastPlateAdded" preference.
        vehicleChooser.setOnEditItemListener(new OnItemEditListener<CarStatus>() {
            @Override
            public void AddItem() {
                PangoSimpleFragment vehicleFrag = new VehicleFragment();
                Bundle args = new Bundle();
                saveLastPlateAdded = true;
                args.putBoolean("saveLastPlateAdded", saveLastPlateAdded);
                vehicleFrag.setArguments(args);
                parent.addSimpleFragment(vehicleFrag, R.string.add_vehicle, 0);
            }

            @Override
            public void onItemEdited(PangoChooser chooserView, CarStatus item) {

            }

            @Override
            public void onItemDeleted(PangoChooser chooserView, CarStatus item) {

            }

        });
        vehicle2Chooser.setOnEditItemListener(new OnItemEditListener<CarStatus>() {
            @Override
            public void AddItem() {
                PangoSimpleFragment vehicleFrag = new VehicleFragment();
                Bundle args = new Bundle();
                saveLastPlateAdded = true;
                args.putBoolean("saveLastPlateAdded", saveLastPlateAdded);
                vehicleFrag.setArguments(args);
                parent.addSimpleFragment(vehicleFrag, R.string.add_vehicle, 0);
            }

            @Override
            public void onItemEdited(PangoChooser chooserView, CarStatus item) {

            }

            @Override
            public void onItemDeleted(PangoChooser chooserView, CarStatus item) {

            }

        });

        // Adding a payment method opens PaymentInfoFragment with the same title and icon used when
        // the payment list comes back empty in showPaymentOption.
        paymentMethodChooser.setOnEditItemListener(new OnItemEditListener<PaymentMethod>() {
            @Override
            public void AddItem() {
                PangoSimpleFragment payChooserFragment = new PaymentInfoFragment();
                Bundle args = new Bundle();
                args.putInt("title", R.string.add_payment_title);
                args.putInt("icon", R.drawable.pay_icon_head);
                payChooserFragment.setArguments(args);
                parent.addSimpleFragment(payChooserFragment, R.string.payment_info, R.drawable.pay_icon_head);
            }

            @Override
            public void onItemEdited(PangoChooser chooserView, PaymentMethod item) {

            }

            @Override
            public void onItemDeleted(PangoChooser chooserView, PaymentMethod item) {

            }

        });

        // The order only matters for iteration. Every row, including formChooser, gets this
        // fragment as its click listener.
        choosers = new PangoExpendableRow[]{vehicleChooser, vehicle2Chooser, cityChooser, zoneSpaceChooser, paymentMethodChooser, permitTypeChooser, periodChooser, formChooser};

        for(PangoExpendableRow chooser : choosers) {
            chooser.setOnClickListener(this);
        }

        permitMessage.setText(getString(R.string.permit_message));
        return root;
    }

    /**
     * Creates the shared DBQuery once, with the first Context that asks for it, and every later
     * fragment reuses that instance.
     */
    private void initializeDB() {
        if (PangoData.dbQuery == null) {
            PangoData.dbQuery = new DBQuery(ctx);
        }
        dbQuery = PangoData.dbQuery;
    }

    /**
     * Rebuilds the period chooser for selectedType and the monthlyPay/autoRenew flags.
     * selectedType must be non-null because it is read on the first line. Called from selectTypeOk
     * and from both checkbox clicks.
     */
    private void loadPermitTypeData() {
        boolean calendarTime = CALENDAR_DATE_TIME.equals(selectedType.getPeriod_units());

        // With autoRenew on, the summary shows only the start, on one line.
        if (autoRenew && dateFrom != null) {
            periodChooser.setText(formatedFromDate.replaceFirst("\n", " "));
        }


        // Period start 4 is a fixed window. The dates come from the type's start and end in epoch
        // seconds, so 1000 seconds becomes 1,000,000 ms, and both buttons are disabled.
        if (selectedType.getPeriod_start() == 4) {
            periodChooser.enableButtons(false);
            dateFrom = new Date(selectedType.getStart_date() * 1000L);
            dateTo = new Date(selectedType.getEnd_date() * 1000L);

            // These offset-shifted second values are only logged here. The same conversion is what
            // onClick sends.
            long dateFromLong = dateFrom != null ? (dateFrom.getTime() + (selectedType.getOffsetMilis())) / 1000 : 0;
            long dateToLong = dateTo != null ? (dateTo.getTime() + (selectedType.getOffsetMilis())) / 1000 : 0;
            BelnenorLogCat.v("Pango", "dateFromLong: " + dateFromLong + ", dateToLong: " + dateToLong);
        } else {
            // The onlyWeekend parameter parses to an int and defaults to 0 when it is missing.
            String onlyWeekend = Util.getValuePermit(selectedType.getPparamdef(), "onlyWeekend");
            int onlyWeekendVal = !onlyWeekend.isEmpty() ? Integer.parseInt(onlyWeekend) : 0;

            boolean isTheMax = selectedType.getPeriod_length() == selectedType.getMax_periods();
            periodChooser.enableButtonFrom(true);
            // The To button is enabled only for a period length of at most 1 that differs from max
            // periods, on a type that is not weekend-only. For example, length 1 with max 5
            // enables it, while length 7 disables it because setSelectedDate then computes the end
            // itself.
            periodChooser.enableButtonTo(onlyWeekendVal == 1 || selectedType.getPeriod_length() > 1 || isTheMax ? false : true);


            // Auto-renew has no end date, so To is locked and a chosen summary keeps only its
            // first line followed by " -".
            if (autoRenew) {
                periodChooser.enableButtonTo(false);
                if (!periodChooser.getText().equals(getString(R.string.choose_select_permit_period))) {
                    String[] tmp = periodChooser.getText().split("\n");
                    periodChooser.setText(tmp[0] + " -");
                }
            } else if (!autoRenew) {
                if (!periodChooser.getText().equals(getString(R.string.choose_select_permit_period)) &&
                        dateTo == null
                        ) {
                    periodChooser.setText(getString(R.string.choose_select_permit_period));
                    checkPermit();
                }


            }
        }


        // Titles switch between time and date wording according to whether the units are "T".
        periodChooser.setTextTitleBtnFrom(getString(calendarTime ? R.string.from_permit_time : R.string.from_permit));
        periodChooser.setTextTitleBtnTo(getString(calendarTime ? R.string.to_permit_time : R.string.to_permit));

        // Buttons without a date show the placeholder that matches the units.
        if (dateFrom == null) {
            periodChooser.setTextBtnFrom(calendarTime ? getString(R.string.date_time) : getString(R.string.date));
        }
        if (dateTo == null) {
            periodChooser.setTextBtnTo(calendarTime ? getString(R.string.date_time) : getString(R.string.date));
        }

        // A missing or 0 payment_type becomes WALLET_PREPAID (1). For example, an empty parameter
        // gives 0, which becomes 1.
        String paymentType = Util.getValuePermit(selectedType.getPparamdef(), "payment_type");
        int defPayment = !paymentType.isEmpty() ? Integer.parseInt(paymentType) : 0;
        defPayment = defPayment != 0 ? defPayment : WALLET_PREPAID;




        // Only types with auto_renew equal to 1 show the monthly-payment and auto-renew rows;
        // other types hide both.
        if (selectedType.getAuto_renew() == 1) {

            String monthlyMessage = Util.getValuePermit(selectedType.getPparamdef(), "MonthlyMessage");
            periodChooser.txtMonthly.setText(monthlyMessage);
            periodChooser.txtMonthly.setVisibility(TextUtils.isEmpty(monthlyMessage) ? View.GONE : View.VISIBLE);

            // Payment type 2 forces single payment and hides the monthly option.
            if (defPayment == 2) {
                monthlyPay = false;
                periodChooser.monthlyPayment.setVisibility(View.GONE);
            } else if (defPayment == 3) {
                monthlyPay = true;
                periodChooser.monthlyPayment.setVisibility(View.VISIBLE);
                periodChooser.checkMonthlyPayment.setChecked(true);
                periodChooser.checkMonthlyPayment.setEnable(false);
                periodChooser.checkAutoRenew.setVisibility(View.VISIBLE);
                periodChooser.tvAutorenew.setText(getString(R.string.autorenew));
                periodChooser.txtAutorenew.setVisibility(View.VISIBLE);
            } else {
                periodChooser.monthlyPayment.setVisibility(View.VISIBLE);
                periodChooser.autorenew.setVisibility(View.VISIBLE);
                periodChooser.checkMonthlyPayment.setChecked(monthlyPay);
                if (monthlyPay) {
                    periodChooser.checkAutoRenew.setVisibility(View.VISIBLE);
                    periodChooser.tvAutorenew.setText(getString(R.string.autorenew));
                    periodChooser.txtAutorenew.setVisibility(View.VISIBLE);
                }
            }

            // The AutoRenewMessage parameter sets the auto-renew text and its visibility,
            // overriding the visibility set in the branches above.
            String autoRenewMessage = Util.getValuePermit(selectedType.getPparamdef(), "AutoRenewMessage");
            periodChooser.txtAutorenew.setText(autoRenewMessage);
            periodChooser.txtAutorenew.setVisibility(TextUtils.isEmpty(autoRenewMessage) ? View.GONE : View.VISIBLE);

            periodChooser.checkAutoRenew.setChecked(autoRenew);

            // For wallet-prepaid types without monthly payment, the auto-renew checkbox is hidden
            // and its texts are blanked.
            if (defPayment == 1 && !monthlyPay) {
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
     * Clears every selection and restores prompts, enabled states and styles. Called once from
     * getChildView after the views are bound.
     */
    private void reset() {
        List<CarStatus> carsStatus = PangoData.getPangoUser().carsStatus;
        okButton.setEnable(false);
        okButton.setTextButton(getString(R.string.next));

        permitSelectedCity = null;

        selectedPaymentMethod = null;
        selectedType = null;
        permitSelectedZone = null;

        // Vehicle and city rows are reset with true and the rest with false. That flag is
        // interpreted inside PangoChooser.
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

        // When exactly one car is not parked, it is preselected through the single-car branch of
        // loadVehicles.
        List<CarStatus> carsNotParked = PangoData.getCarsNotParked();
        if (carsNotParked.size() == 1){
            loadVehicles(carsNotParked);
        }

        zoneSpaceChooser.setText(getString(R.string.choose_zone_or_space));

        // Screen type 1 uses reservation wording for the type row; any other value uses permit
        // wording.
        if (permitScreenType == 1) {
            permitTypeChooser.setText(getString(R.string.choose_reservation_type));
            permitTypeChooser.setTitle(getString(R.string.reservation_type));
            permitTypeChooser.setTextHintFilter(getString(R.string.reservation_filter));
        } else {
            permitTypeChooser.setText(getString(R.string.choose_permit_type));
            permitTypeChooser.setTitle(getString(R.string.permit_type));
            permitTypeChooser.setTextHintFilter(getString(R.string.type_filter));
        }

        periodChooser.setText(getString(R.string.choose_select_permit_period));
        paymentMethodChooser.setText(getString(R.string.choose_payment_method));
        cityChooser.setText(getString(R.string.choose_location_space));
        formChooser.setText(getString(R.string.fill_data));

        cityChooser.setTitleTypeFaceBold();
        permitTypeChooser.setTitleTypeFaceBold();
        zoneSpaceChooser.setTitleTypeFaceBold();
        periodChooser.setTitleTypeFaceBold();
        formChooser.setTitleTypeFaceBold();
        vehicleChooser.setTitleTypeFaceBold();
        vehicle2Chooser.setTitleTypeFaceBold();

        // Placeholders are set only where nothing is selected, so a preselected car keeps its
        // label.
        if (vehicleChooser.getSelectedItem() == null)
            vehicleChooser.setText(getString(R.string.choose_car));
        if (vehicle2Chooser.getSelectedItem() == null)
            vehicle2Chooser.setText(getString(R.string.choose_car2));

        // These checks compare each row's text with its prompt, so they must run after the texts
        // above are set.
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
        paymentMethodChooser.setEditFontSize(15f);

        // selectedType is null at this point, so showPaymentOption offers only the default card.
        showPaymentOption();
    }

    /* Asignación de Evento click */
    @Override
    public void onClick(View v) {
        int idView = v.getId();

        switch (idView) {
            case R.id.okButton: {
                // Re-validates every selection before acting, so a stale enabled state cannot go
                // through.
                if (checkNextBtn()) {
                    // Calculated-price modes 2 and 3 ask the server for the rate. The reply is
                    // handled under GET_CALCULATE_PERMIT_RATE in onServiceSuccess.
                    if (selectedType.getCalculatedPrice() == 2
                            || selectedType.getCalculatedPrice() == 3) {
                        setLoading(true);

                        // Converts to epoch seconds after adding the type's offset. For example,
                        // 1,700,000,000,000 ms plus a 3,600,000 ms offset gives 1,700,003,600 s. A
                        // missing date becomes 0.
                        long dateFromLong = dateFrom == null ? 0 : (dateFrom.getTime() + (selectedType.getOffsetMilis())) / 1000;
                        long dateToLong = dateTo == null ? 0 : (dateTo.getTime() + (selectedType.getOffsetMilis())) / 1000;

                        // Sends the reservation's permit id when extending and 0 otherwise. The
                        // payment mode is 3 for monthly and 2 otherwise.
                        PangoServices.calculatePermitRate(((CarStatus) vehicleChooser.getSelectedItem()).car_no,
                                selectedType.getId(),
                                selectedType.getZonePermit(),
                                dateFromLong,
                                dateToLong,
                                isExtend ? myReservationExtend.getPermitId() : 0,
                                monthlyPay ? 3 : 2,
                                this);

                    } else {
                        // Other price modes compute the rate on the device.
                        PermitRateCalculate permitRateCalculate = calculatePermitRate(selectedType.getCalculatedPrice());
                        String durationTxt = "";

                        // The duration text shown in the ticket dialog is the AutoRenewMessage or
                        // MonthlyMessage parameter, and auto-renew wins when both flags are set.
                        if (autoRenew) {
                            durationTxt = Util.getValuePermit(selectedType.getPparamdef(), "AutoRenewMessage");
                        } else if (monthlyPay) {
                            durationTxt = Util.getValuePermit(selectedType.getPparamdef(), "MonthlyMessage");
                        }
                        boolean countByDays = CALENDAR_DATE.equals(selectedType.getPeriod_units());
                        boolean countByMonths = CALENDAR_MONTHLY.equals(selectedType.getPeriod_units());
                        boolean countByMonthsR = CALENDAR_NONTHLY.equals(selectedType.getPeriod_units());


                        // With no end date, which happens under auto-renew, the end passed on is
                        // the current time.
                        Date dateToTmp = Util.getNow(true, 0);
                        dateToTmp = dateTo != null ? new Date(dateTo.getTime()) : dateToTmp;
                        // Day- and month-based ends are stored as the last minute of a day (23:59
                        // or a minus-one-minute step in setSelectedDate). Adding one minute turns
                        // 23:59 into 00:00 of the next day. This is skipped for fixed windows and
                        // extensions.
                        if (dateTo != null && (countByDays || countByMonths || countByMonthsR)
                                && !(selectedType.getPeriod_start() == 4) && !isExtend) {
                            dateToTmp = new Date(dateTo.getTime() + TimeUnit.MINUTES.toMillis(1));
                        }

                        // Without a second vehicle an empty plate is sent.
                        String car2plate = vehicle2Chooser.getSelectedItem() != null ? ((CarStatus) vehicle2Chooser.getSelectedItem()).car_no : "";
                        Date dateToExtensionTmp = dateTo;
                        // When extending, the reported extension point is the existing
                        // reservation's end rather than the new end date.
                        dateToExtensionTmp = isExtend && myReservationExtend != null ? new Date(myReservationExtend.getEnd()) : dateToExtensionTmp;

                        long dateToExtensionLong = dateToExtensionTmp != null ? (dateToExtensionTmp.getTime() + (selectedType.getOffsetMilis())) / 1000 : 0;
                        long dateFromLong = dateFrom != null ? (dateFrom.getTime() + (selectedType.getOffsetMilis())) / 1000 : 0;
                        long dateToTmLong = dateToTmp != null ? (dateToTmp.getTime() + (selectedType.getOffsetMilis())) / 1000 : 0;

                        BelnenorLogCat.v("Pango", "dateFromLong: " + dateFromLong + ", dateFromExtendLong: " + dateToExtensionLong + ", dateToLong: " + dateToTmLong);

                        // The server-rate path in onServiceSuccess builds this same call from the
                        // same fields.
                        AlertUtil.showPermitTicketDetails(getActivity(),
                                selectedType,
                                permitRateCalculate,
                                ((CarStatus) vehicleChooser.getSelectedItem()).car_no,
                                car2plate,
                                periodChooser.getText(),
                                dateToExtensionLong,
                                dateFromLong,
                                dateToTmLong,
                                durationTxt,
                                autoRenew,
                                selectedPaymentMethod,
                                monthlyPay,
                                valuesForm,
                                isExtend,
                                myReservationExtend != null ? myReservationExtend.getPermitId() : 0, "");
                    }
                }
            } break;
            // Each chooser row first checks that the steps it depends on are filled, then
            // collapses every other row.
            case R.id.cityChooser:
            case R.id.zoneSpaceChooser:
            case R.id.permitTypeChooser:
            case R.id.vehicleChooser:
            case R.id.vehicle2Chooser:
            case R.id.permitChooser:
            case R.id.paymentMethodChooser:
            case R.id.formChooser: {
                // comprobamos si se ha comprobado datos incorrectos en previos
                if (idView == R.id.zoneSpaceChooser && permitSelectedCity == null){
                    zoneSpaceChooser.setChecked(false, false, false);
                    AlertUtil.getDecoratedDialog(getActivity(), 1,
                            R.string.app_name, getString(R.string.fill_data_zone), true, R.string.ok,
                            null, null, null, null, false).show();
                    break;
                }else
                if (idView == R.id.permitChooser){
                    // When extending, opening the period row hides the monthly and auto-renew
                    // options and skips collapsing the other rows.
                    if (isExtend){
                        periodChooser.monthlyPayment.setVisibility(View.GONE);
                        periodChooser.autorenew.setVisibility(View.GONE);
                        break;
                    }else if (permitSelectedCity == null
                        || permitSelectedZone == null || selectedType == null) {
                        // show alert
                        periodChooser.setChecked(false, false, false);
                        AlertUtil.getDecoratedDialog(getActivity(), 1,
                                R.string.app_name, getString(R.string.fill_data_period), true, R.string.ok,
                                null, null, null, null, false).show();
                        break;
                    }
                }else if (idView == R.id.permitTypeChooser){
                    // The type row needs city and zone.
                    if (permitSelectedCity == null || permitSelectedZone == null) {
                        // show alert
                        permitTypeChooser.setChecked(false, false, false);
                        AlertUtil.getDecoratedDialog(getActivity(), 1,
                                R.string.app_name, getString(R.string.fill_data_type), true, R.string.ok,
                                null, null, null, null, false).show();
                        break;
                    }
                }

                // solo se puede seleccionar un tipo de item a la vez
                for(PangoExpendableRow chooser : choosers) {
                    if(chooser != v) {
                        chooser.setChecked(false, false, false);
                    }
                }
            } break;

            // View.findViewById returns the view itself when its id matches, so this is the
            // clicked button. A disabled button (extend mode or a fixed window) opens no picker.
            case R.id.fromBtn:
                isFrom = true;
                PangoButton fromBtn = v.findViewById(R.id.fromBtn);

                if (fromBtn.isEnable())
                    createDataPicker();
                break;

            case R.id.toBtn:
                isFrom = false;
                PangoButton toBtn = v.findViewById(R.id.toBtn);
                if (toBtn.isEnable())
                    createDataPicker();
                break;

            // Turning monthly payment off also drops auto-renew, then the period options are
            // rebuilt for the new flags.
            case R.id.checkMonthlyPayment:
                monthlyPay = !monthlyPay;
                if (!monthlyPay) {
                    autoRenew = false;
                }
                loadPermitTypeData();
                break;

            // The flag is flipped before loadPermitTypeData, so the rebuilt options reflect the
            // new state.
            case R.id.checkAutoRenew:
                autoRenew = !autoRenew;
                loadPermitTypeData();
                if(autoRenew) {
                    // Auto-renew requires no end date, so any chosen end is discarded and the To
                    // button returns to its placeholder.
                    dateTo = null;
                    boolean isTime = selectedType != null ? CALENDAR_DATE_TIME.equals(selectedType.getPeriod_units()) : false;
                    if (dateTo == null)
                        periodChooser.setTextBtnTo(isTime ? getString(R.string.date_time) : getString(R.string.date));
                } else {
                    // When auto-renew is turned off, the start day is replayed through
                    // setSelectedDate as a From pick, which recomputes the end for fixed-length
                    // types. The time comes from the type's start time rather than the old
                    // dateFrom.
                    Date date = dateFrom;
                    if (date != null) {
                        isFrom = true;
                        Calendar mCal = Util.getCalendar();
                        mCal.setTime(dateFrom);
                        int mYear = mCal.get(Calendar.YEAR);
                        int mMonth = mCal.get(Calendar.MONTH);
                        int mDay = mCal.get(Calendar.DAY_OF_MONTH);

                        setSelectedDate(mDay, mMonth, mYear, "");
                    }
                }
                // Both the OK state and the period row's style depend on the dates just changed.
                checkNextBtn();
                checkPermit();
                break;

        }
    }


    /* Respuesta de Consultas al Servicio */
    @Override
    public void onServiceSuccess(PangoServices.Services request, List<? extends Parseable> response) {
        if (getActivity() == null) return;
        setLoading(false);
        if (response == null) return;

        switch (request) {
            // Builds the ticket dialog from the server-computed rate, using the same date rules as
            // the local path in onClick.
            case GET_CALCULATE_PERMIT_RATE:
                PermitRateCalculate permitRateCalculate = (PermitRateCalculate) response.get(0);
                String durationTxt = "";

                if (autoRenew) {
                    durationTxt = Util.getValuePermit(selectedType.getPparamdef(), "AutoRenewMessage");
                } else if (monthlyPay) {
                    durationTxt = Util.getValuePermit(selectedType.getPparamdef(), "MonthlyMessage");
                }

                boolean countByDays = CALENDAR_DATE.equals(selectedType.getPeriod_units());
                boolean countByMonths = CALENDAR_MONTHLY.equals(selectedType.getPeriod_units());
                boolean countByMonthsR = CALENDAR_NONTHLY.equals(selectedType.getPeriod_units());
                // Unlike the local path, a missing end date stays null here and is sent as 0.
                Date dateToTmp = dateTo;

                // Adds the same one-minute step that turns an end of 23:59 into 00:00 of the next
                // day.
                if (dateTo != null && (countByDays || countByMonths || countByMonthsR)
                        && !(selectedType.getPeriod_start() == 4) && !isExtend) {
                    dateToTmp = Util.getNow(true, 0);
                    dateToTmp.setTime(dateTo.getTime() + TimeUnit.MINUTES.toMillis(1));
                }

                // When extending, the extension point is the reservation's end rather than dateTo.
                Date dateToExtensionTmp = dateTo;
                dateToExtensionTmp = isExtend && myReservationExtend != null ? new Date(myReservationExtend.getEnd()) : dateToExtensionTmp;

                long dateToExtensionLong = dateToExtensionTmp != null ? (dateToExtensionTmp.getTime() + (selectedType.getOffsetMilis())) / 1000 : 0;
                long dateFromLong = dateFrom != null ? (dateFrom.getTime() + (selectedType.getOffsetMilis())) / 1000 : 0;
                long dateToTmLong = dateToTmp != null ? (dateToTmp.getTime() + (selectedType.getOffsetMilis())) / 1000 : 0;

                BelnenorLogCat.v("Pango", "dateFromLong: " + dateFromLong + ", dateFromExtendLong: " + dateToExtensionLong + ", dateToLong: " + dateToTmLong);

                String car2plate = vehicle2Chooser.getSelectedItem() != null ? ((CarStatus) vehicle2Chooser.getSelectedItem()).car_no : "";

                AlertUtil.showPermitTicketDetails(getActivity(),
                        selectedType,
                        permitRateCalculate,
                        ((CarStatus) vehicleChooser.getSelectedItem()).car_no,
                        car2plate,

                        periodChooser.getText(),
                        dateToExtensionLong,
                        dateFromLong,
                        dateToTmLong,
                        durationTxt,
                        autoRenew,
                        selectedPaymentMethod,
                        monthlyPay,
                        valuesForm,
                        isExtend,
                        myReservationExtend != null ? myReservationExtend.getPermitId() : 0, "");

                break;
            // Caches the definitions in the static field, serializes them with the app's Gson, and
            // replaces the stored row with the same Id. Saving the version preference lets the
            // next getChildView read them back from the database.
            case GET_PERMIT_DEF_LIST:
                permitInfo = (PermitNewInfo) response.get(0);
                permitInfo.setJson(PangoApplication.gson.toJson(permitInfo));
                permitInfo.Version = PangoData.permitsVersion;
                dbQuery.deletePermits(permitInfo.Id);
                dbQuery.addPermits(permitInfo);
                PangoApplication.savePreference("permitsVersion", PangoData.permitsVersion);
                loadDataPermit();
                break;

            // Approval status 1 accepts the type. Any other status clears the type, its dates and
            // the form, then explains why in a dialog.
            case GET_CHECK_PERMIT_ADMIN_APPROVAL:
                final GenericResponse r = (GenericResponse) response.get(0);

                if (r.getStatus() == 1) {
                    selectTypeOk();
                } else {
                    formChooser.setVisibility(View.GONE);
                    // The URLRequest parameter is read before selectedType is cleared on the next
                    // line, because it is not reachable afterwards.
                    final String urlRequest = Util.getValuePermit(selectedType.getPparamdef(), "URLRequest");
                    selectedType = null;
                    permitTypeChooser.setText(getString(permitScreenType == 1 ? R.string.choose_reservation_type : R.string.choose_permit_type));
                    checkChooseTypePermit();

                    dateFrom = null;
                    dateTo = null;
                    periodChooser.setText(getString(R.string.choose_select_permit_period));
                    // Status -2 gives the dialog a request button and a close button; other
                    // statuses get a single OK.
                    AlertUtil.getDecoratedDialog(ctx, 1, R.string.app_name,
                            r.getMessage(), r.getStatus() == -2, r.getStatus() == -2 ? R.string.request : R.string.ok,
                            r.getStatus() == -2 ? R.string.send_sessions_menu_close : null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                    // The request button opens URLRequest through ACTION_VIEW only
                                    // when that parameter is not empty.
                                    if (r.getStatus() == -2 && !urlRequest.isEmpty()) {
                                        Uri uri = Uri.parse(urlRequest);
                                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                        startActivity(intent);
                                    }

                                }
                            }, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }, null, false, false, false).show();
                }

                break;
        }
    }

    @Override
    public void onServiceError(PangoServices.Services request, PangoServiceError error) {
        if (getActivity() == null) return;
        okButton.setEnabled(false);
        okButton.setTextButton(getString(R.string.next));
        setLoading(false);

        // Status 540 shows a maintenance dialog whose OK sends MainActivity back to its initial
        // screen.
        if (error.getStatus() == 540) {

            AlertUtil.getDecoratedDialogMaintenance(getActivity(), 1, R.string.app_name,
                    error.getErrorMessage(), false, R.string.ok,
                    null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ((MainActivity) getActivity()).goToInit();
                        }
                    }, null, null, false, false).show();
        } else if (!error.getErrorType().equals("TimeoutError")) {
            AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name,
                    "" + error.toString(), true, R.string.ok, null,
                    null, null, null, false).show();

            // A business user who is not an admin and whose business payment method is not 1 gets
            // only the dialog.
            if (PangoData.getPangoUser().isBusiness && PangoData.getPangoUser().businessInfo != null &&
                    !PangoData.getPangoUser().businessInfo.isAdmin && PangoData.getPangoUser().businessInfo.paymentMethod != 1) {
                return;
            }

            // Error code 109 opens wallet settings with the select_fund_wallet message.
            if(error.getErrorCode() == 109) {
                ((MainActivity) mActivity).goToWalletSettings(true, getString(R.string.select_fund_wallet));
            }
        }
    }

    /**
     * Preselects the main vehicle. A null or empty list changes nothing.
     */
    public void loadVehicles(List<CarStatus> carsStatus) {

        if (carsStatus != null) {
            // A single car is chosen directly.
            if (carsStatus.size() == 1) {
                isDefaultVehicle = true;
                vehicleChooser.setItem(carsStatus.get(0));
            } else if (carsStatus.size() > 0) {

                // With several cars, the first car that is not parked is preferred.
                CarStatus carStatus = PangoData.getFirstNotParkedVehicle();

                if (carStatus != null) {
                    isDefaultVehicle = true;
                    vehicleChooser.setItem(carStatus);
                }

                // With no such car, the plate in the "lastPlateUsed" preference is matched
                // case-insensitively, and the first car is used when nothing matches.
                if (vehicleChooser.getSelectedItem() == null) {
                    isDefaultVehicle = true;
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    String lastPlateUsed = sharedPreferences.getString("lastPlateUsed", "");
                    int index = 0;
                    if (!TextUtils.isEmpty(lastPlateUsed)) {
                        for (int i = 0; i < carsStatus.size(); i++) {
                            if (lastPlateUsed.equalsIgnoreCase(carsStatus.get(i).car_no)) {
                                index = i;
                                break;
                            }
                        }
                    }

                    vehicleChooser.setItem(carsStatus.get(index));
                }

                // A "lastPlateAdded" preference, when it matches a car, overrides the choices
                // above. The plate is the text before the first comma, except for login type 1,
                // where the whole string is used.
                String lastPlate = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("lastPlateAdded", "");
                if (!TextUtils.isEmpty(lastPlate)) {
                    String[] splitPlate = lastPlate.split(",");
                    if (PangoData.getLoginType() == 1) {
                        splitPlate[0] = lastPlate;
                    }
                    for (int i = 0; i < carsStatus.size(); i++) {
                        if (splitPlate[0].equalsIgnoreCase(carsStatus.get(i).car_no)) {
                            vehicleChooser.setItem(carsStatus.get(i));
                            break;
                        }
                    }
                }
            }
        }
    }

    public void loadVehicles2(List<CarStatus> carsStatus) {

    }


    /* --- Métodos Auxiliares --- */

    private void checkChooseZones() {
        if (getString(R.string.choose_zone_or_space).equals(zoneSpaceChooser.getText())){
            zoneSpaceChooser.setEditColor(getResources().getColor(R.color.blue_text));
            zoneSpaceChooser.setEditTypeFaceBoldItalic();
            zoneSpaceChooser.setEditFontSize(17f);
        }else{
            zoneSpaceChooser.setEditColor(getResources().getColor(R.color.blue_text));
            zoneSpaceChooser.setEditTypeFaceBold();
            zoneSpaceChooser.setEditFontSize(15f);
        }
        checkShowUpButton();
    }

    /**
     * Either prompt counts as empty, because the wording depends on permitScreenType.
     */
    private void checkChooseTypePermit(){
        if (getString(R.string.choose_reservation_type).equals(permitTypeChooser.getText())
                || getString(R.string.choose_permit_type).equals(permitTypeChooser.getText())){
            permitTypeChooser.setEditColor(getResources().getColor(R.color.blue_text));
            permitTypeChooser.setEditTypeFaceBoldItalic();
            permitTypeChooser.setEditFontSize(17f);
        }else{
            permitTypeChooser.setEditColor(getResources().getColor(R.color.blue_text));
            permitTypeChooser.setEditTypeFaceBold();
            permitTypeChooser.setEditFontSize(15f);
        }
        checkShowUpButton();
    }

    /**
     * The prompt here is choose_car.
     */
    private void checkChooseVehicles() {
        if (getString(R.string.choose_car).equals(vehicleChooser.getText())){
            vehicleChooser.setEditColor(getResources().getColor(R.color.blue_text));
            vehicleChooser.setEditTypeFaceBoldItalic();
            vehicleChooser.setEditFontSize(17f);
        }else{
            vehicleChooser.setEditColor(getResources().getColor(R.color.blue_text));
            vehicleChooser.setEditTypeFaceBold();
            vehicleChooser.setEditFontSize(15f);
        }
        checkShowUpButton();
    }

    /**
     * The prompt here is choose_car2.
     */
    private void checkChooseVehicles2() {
        if (getString(R.string.choose_car2).equals(vehicle2Chooser.getText())){
            vehicle2Chooser.setEditColor(getResources().getColor(R.color.blue_text));
            vehicle2Chooser.setEditTypeFaceBoldItalic();
            vehicle2Chooser.setEditFontSize(17f);
        }else{
            vehicle2Chooser.setEditColor(getResources().getColor(R.color.blue_text));
            vehicle2Chooser.setEditTypeFaceBold();
            vehicle2Chooser.setEditFontSize(15f);
        }
        checkShowUpButton();
    }

    /**
     * The prompt here is choose_select_permit_period. Several methods call this after changing the
     * period summary.
     */
    private void checkPermit() {
        if (getString(R.string.choose_select_permit_period).equals(periodChooser.getText())){
            periodChooser.setEditColor(getResources().getColor(R.color.blue_text));
            periodChooser.setEditTypeFaceBoldItalic();
            periodChooser.setEditFontSize(17f);
        }else{
            periodChooser.setEditColor(getResources().getColor(R.color.blue_text));
            periodChooser.setEditTypeFaceBold();
            periodChooser.setEditFontSize(15f);
        }
        checkShowUpButton();
    }

    /**
     * The prompt here is choose_location_space.
     */
    private void checkChooseCity() {
        if (getString(R.string.choose_location_space).equals(cityChooser.getText())){
            cityChooser.setEditColor(getResources().getColor(R.color.blue_text));
            cityChooser.setEditTypeFaceBoldItalic();
            cityChooser.setEditFontSize(17f);
        }else{
            cityChooser.setEditColor(getResources().getColor(R.color.blue_text));
            cityChooser.setEditTypeFaceBold();
            cityChooser.setEditFontSize(15f);
        }
        checkShowUpButton();
    }

    /**
     * The prompt here is fill_data. checkValueForm switches the text between fill_data and
     * data_filled.
     */
    private void checkChooseForm() {
        if (getString(R.string.fill_data).equals(formChooser.getText())){
            formChooser.setEditColor(getResources().getColor(R.color.blue_text));
            formChooser.setEditTypeFaceBoldItalic();
            formChooser.setEditFontSize(17f);
        }else{
            formChooser.setEditColor(getResources().getColor(R.color.blue_text));
            formChooser.setEditTypeFaceBold();
            formChooser.setEditFontSize(15f);
        }
        checkShowUpButton();
    }


    private void checkShowUpButton() {
    }

    /**
     * Drops the zone selection and empties the zone list so zones from another city cannot be
     * picked.
     */
    private void clearZonesChooser() {
        permitSelectedZone = null;

        zoneSpaceChooser.setItems(new ArrayList<PermitDefZone>());
        zoneSpaceChooser.setText(getString(R.string.choose_permit_zone));

        checkChooseZones();
    }

    /**
     * Drops the type selection and empties the type list, then restores the prompt for the current
     * screen type.
     */
    private void clearPermitChooser() {
        selectedType = null;

        permitTypeChooser.setItems(new ArrayList<PermitDef>());
        permitTypeChooser.setText(getString(permitScreenType == 1 ? R.string.choose_reservation_type : R.string.choose_permit_type));
        checkChooseTypePermit();

    }

    /**
     * Computes the local price from a quantity of periods. Needs selectedType, and needs the
     * relevant dates for the branches that read them.
     */
    private PermitRateCalculate calculatePermitRate(int forward) {
        long quantity = 1;

        // Price mode 1 and monthly payment always charge a single period.
        if (forward != 1 && !monthlyPay) {
            // When the period is chosen and To is locked, the end was derived from the period
            // length, so that length is the quantity.
            if (!periodChooser.getText().equals(getString(R.string.choose_select_permit_period)) && !periodChooser.toBtn.isEnable()) {
                quantity = selectedType.getPeriod_length();
            } else {
                boolean countByMonths = CALENDAR_MONTHLY.equals(selectedType.getPeriod_units());
                boolean countByMonthsR = CALENDAR_NONTHLY.equals(selectedType.getPeriod_units());

                // For month units, the days between the start (or the reservation's end when
                // extending) and dateTo are divided by 30 and rounded. For example, 61 days gives
                // 2.03, which rounds to 2.
                if (countByMonths || countByMonthsR) {
                    quantity = (long) (Math.round(
                            TimeUnit.DAYS.convert(dateTo.getTime() -
                                    (isExtend ? myReservationExtend.getEnd() : dateFrom.getTime()), TimeUnit.MILLISECONDS) / 30.0
                    ));
                } else {
                    // For other units, whole days are counted with integer division. For example,
                    // 72 hours gives 3, while 71 hours 59 minutes gives 2. Without both dates the
                    // quantity is 1.
                    quantity = (dateFrom == null || dateTo == null ?
                            1 : ((dateTo.getTime() - (isExtend ? myReservationExtend.getEnd() : dateFrom.getTime())) / (24 * 3600 * 1000)));
                }
            }
        }

        // A zero or negative count is raised to 1.
        quantity = quantity > 0 ? quantity : 1;

        float tmpTax = 0;
        float tmpTotal = 0;
        float tmpSubTotal = 0;
        float vatTax = 0;

        // With VAT shown, the price already includes VAT. For example, quantity 2, price 10 and
        // VAT 1.2 give a total of 20, a subtotal of 20 / 1.2 ≈ 16.67 and VAT ≈ 3.33.
        if (selectedType.isShowVAT()) {
            tmpTotal = quantity * selectedType.getPrice();
            tmpSubTotal = tmpTotal / selectedType.getVAT();
            vatTax = tmpTotal - tmpSubTotal;
        } else {
            // A percentage fee is applied to the subtotal. For example, a subtotal of 20 at 0.05
            // gives a fee of 1 and a total of 21.
            if (selectedType.isConvenience_fee_percent()) {
                tmpSubTotal = quantity * selectedType.getPrice();
                tmpTax = selectedType.getConvenience_fee_percent() * tmpSubTotal;
            } else {
                tmpSubTotal = quantity * selectedType.getPrice();
                tmpTax = quantity * selectedType.getPermit_convenience_fee();
            }

            tmpTotal = tmpSubTotal + tmpTax;
        }

        return new PermitRateCalculate(tmpSubTotal, tmpTax, tmpTotal, vatTax);
    }

    /**
     * Rebuilds the payment list for the current type, keeps or re-chooses the selected method, and
     * sends the user to add one when the list is empty.
     */
    private void showPaymentOption() {
        // Prepaid 0 maps to cards only (4), 1 to cards plus wallet (3), and 2 to wallet only (1).
        // Any other value, or no type, maps to 0, the default card only.
        int defPayment = selectedType != null ?
                (selectedType.getPrepaid() == 0 ? 4 :
                        (selectedType.getPrepaid() == 1 ? 3 :
                                (selectedType.getPrepaid() == 2 ? 1 : 0))) : 0;
        List<PaymentMethod> payments = new ArrayList<>();

        switch (defPayment) {
            case 4: // CC
                payments.addAll(showPaymentCC(false));
                break;
            case 3: // WALLET + CC
                payments.addAll(showPaymentCC(false));
                payments.addAll(showPaymentWallet());
                break;
            case 1: // WALLET
                payments.addAll(showPaymentWallet());
                break;
            case 2: // default CC + WALLET
                payments.addAll(showPaymentCC(true));
                payments.addAll(showPaymentWallet());
                break;
            case 0: // default CC
                payments.addAll(showPaymentCC(true));
                break;
        }

        paymentMethodChooser.setItems(payments);

        // show alert
        if (payments.size() == 0) {
            String fillPaymentMethod = getString(R.string.fill_payment_method);
            fillPaymentMethod = defPayment == 1 ? getString(R.string.only_wallet) : fillPaymentMethod;
            okButton.setEnabled(false);
            okButton.setTextButton(getString(R.string.next));
            final int finalDefPayment = defPayment;
            AlertUtil.getDecoratedDialog(mActivity, 1, R.string.app_name,
                    fillPaymentMethod, false, R.string.ok,
                    null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (finalDefPayment == 1){
                                ((MainActivity)mActivity).goToWalletSettings(true, getString(R.string.select_fund_wallet));
                            }else {
                                PangoSimpleFragment payChooserFragment = new PaymentInfoFragment();
                                Bundle args = new Bundle();
                                args.putInt("title", R.string.add_payment_title);
                                args.putInt("icon", R.drawable.pay_icon_head);
                                payChooserFragment.setArguments(args);
                                parent.addSimpleFragment(payChooserFragment, R.string.payment_info, R.drawable.pay_icon_head);
                            }
                        }
                    }, null, null, false).show();

        } else {

            // With no current method, the list is scanned for a default. The loop does not stop,
            // so the last default in the list wins.
            if (selectedPaymentMethod == null) {
                paymentMethodChooser.setText("");

                for (PaymentMethod p : payments) {
                    if (p.isDefault()) {
                        selectedPaymentMethod = p;
                        paymentMethodChooser.setText(p.getText());
                    }
                }
            }

            // When extending, a method with the same token id is re-picked so its label matches
            // the new list.
            if (isExtend && selectedPaymentMethod != null) {
                for (PaymentMethod ps : payments) {
                    if (selectedPaymentMethod.getTokenId() == ps.getTokenId()) {
                        selectedPaymentMethod = ps;
                        paymentMethodChooser.setText(ps.getText());
                    }
                }
            }

            // With still nothing chosen, the first entry is used.
            if (selectedPaymentMethod == null) {
                selectedPaymentMethod = payments.get(0);
                paymentMethodChooser.setText(selectedPaymentMethod.getText());
            }

                boolean paymentExist = false;

            // A previously chosen method is kept only if the new list has one with the same token
            // id and type. Otherwise the first entry replaces it, for example when a new type
            // allows only the wallet.
            for (int i = 0; i < payments.size(); i++) {
                PaymentMethod ps = payments.get(i);
                if (ps.getTokenId() == selectedPaymentMethod.getTokenId() && ps.getType() == selectedPaymentMethod.getType()) {
                    paymentExist = true;
                }
            }

            if (!paymentExist){
                selectedPaymentMethod = payments.get(0);
                paymentMethodChooser.setText(selectedPaymentMethod.getText());
            }
        }
    }

    /**
     * Builds card entries labelled by nickname, or by the card prefix plus the last four digits.
     * With flag set, the list is cut down to one card.
     */
    private ArrayList<PaymentMethod> showPaymentCC(boolean flag) {
        ArrayList<PaymentMethod> payments = new ArrayList<>();
        // When the wallet is active and has an account, no card is marked default, so a default
        // wallet entry takes precedence.
        boolean fundWalletActive = PangoData.getPangoUser().walletInfo.Active && PangoData.getPangoUser().walletInfo.AccountId != 0;

        CCInfo cCInfoDefault = null;
        int len = PangoData.getPangoUser().ccInfo.size();
        // With flag set and more than one card, the loop looks at the first card only, and the
        // block below then replaces the list.
        len = flag && len > 1 ? 1 : len;

        for (int i = 0; i < len; i++) {

            CCInfo cCInfo = PangoData.getPangoUser().ccInfo.get(i);

            // A card with a nickname uses it as the label; otherwise a non-empty last four digits
            // gives the prefixed label.
            if ((cCInfo != null) && (cCInfo.nickname != null && !cCInfo.nickname.isEmpty())) {
                payments.add(new PaymentMethod(0, cCInfo.nickname,
                        fundWalletActive ? false : cCInfo.isDefault, cCInfo.tokenId, ""));
                if (cCInfo.isDefault) {
                    cCInfoDefault = cCInfo;
                }
            } else if (!TextUtils.isEmpty(cCInfo.last_4_digits)) {
                payments.add(new PaymentMethod(0, getString(R.string.cc_prefix) + " " + cCInfo.last_4_digits,
                        fundWalletActive ? false : cCInfo.isDefault, cCInfo.tokenId, ""));

                if (cCInfo.isDefault) {
                    cCInfoDefault = cCInfo;
                }
            }

        }
        // With several cards and flag set, only the card marked default is kept. No default card
        // leaves the list empty.
        if (flag && PangoData.getPangoUser().ccInfo.size() > 1) {
            payments.clear();
            for (CCInfo c : PangoData.getPangoUser().ccInfo) {
                if (c != null && c.isDefault) {
                    cCInfoDefault = c;
                }
            }
            if (cCInfoDefault != null) {
                if (cCInfoDefault.nickname != null && !cCInfoDefault.nickname.isEmpty()) {
                    payments.add(new PaymentMethod(0, cCInfoDefault.nickname,
                            fundWalletActive ? false : cCInfoDefault.isDefault, cCInfoDefault.tokenId, ""));
                } else {
                    payments.add(new PaymentMethod(0, getString(R.string.cc_prefix) + " " + cCInfoDefault.last_4_digits,
                            fundWalletActive ? false : cCInfoDefault.isDefault, cCInfoDefault.tokenId, ""));
                }
            }
        }

        return payments;
    }

    /**
     * Returns at most one wallet entry, of type 1 with token 0, marked default while the wallet is
     * active.
     */
    private ArrayList<PaymentMethod> showPaymentWallet() {
        ArrayList<PaymentMethod> payments = new ArrayList<>();
        boolean fundWalletActive = PangoData.getPangoUser().walletInfo.Active && PangoData.getPangoUser().walletInfo.AccountId != 0;

        // An account id of 0 means no wallet, and the method returns an empty list.
        if (PangoData.getPangoUser().walletInfo.AccountId != 0) {
            CCInfo cCInfo = Util.getCCInfoByTokenId(PangoData.getPangoUser().walletInfo.TokenId);
            // card that funds the wallet
            String AccountInfo = "";
            // The funding card's nickname, or the short card prefix with its last four digits,
            // names where the wallet is funded from.
            if (cCInfo != null
                    && cCInfo.nickname != null && !cCInfo.nickname.isEmpty()) {
                AccountInfo = cCInfo.nickname;
            } else if (cCInfo != null) {
                AccountInfo = getString(R.string.cc_prefix_mini) + " " + cCInfo.last_4_digits;
            }

            // Wallet payment methods 2 and 3 replace the card label with their own string
            // resources.
            if (PangoData.getPangoUser().walletInfo.PaymentMethod == 2) {
                AccountInfo = getString(R.string.paypal);
            } else if (PangoData.getPangoUser().walletInfo.PaymentMethod == 3) {
                AccountInfo = getString(R.string.venmo);
            }

            // A non-empty source is wrapped as " (source)" after the wallet label; otherwise the
            // label is the wallet word alone.
            AccountInfo = !TextUtils.isEmpty(AccountInfo) ? " (" + AccountInfo + ")" : AccountInfo;

            AccountInfo = getString(R.string.wallet) + AccountInfo;

            payments.add(new PaymentMethod(1, AccountInfo, fundWalletActive, 0, ""));
        }

        return payments;
    }

    /**
     * Attaches listeners to the question views that formChooser.setItems created, keeping
     * valuesForm in step with the answers. selectTypeOk calls setItems first, because each view is
     * found by its DisplayOrder as id.
     */
    private void createForm() {
        ViewGroup formList = formChooser.list;
        valuesForm = new HashMap<>();
        if (selectedType.getQuestionForm() != null) {
            for (QuestionForm questionForm : selectedType.getQuestionForm()) {
                // The question's tag, read from the view, identifies the answer's key in
                // valuesForm.
                if (questionForm.QuestionType == PangoQuestionChooser.FORM_TYPE_EDITTEXT) {
                    final EditText editText = (EditText) formList.findViewById(questionForm.DisplayOrder);
                    final QuestionForm finalQuestion = (QuestionForm) editText.getTag();
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            boolean filled = !TextUtils.isEmpty(editText.getText().toString().trim());
                            // Required text questions show the error icon while they are blank.
                            // The same error string is used for every such field.
                            if (!finalQuestion.Optional) {
                                Drawable errorIcon = getResources().getDrawable(R.drawable.error_field);
                                errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());
                                editText.setError(filled ? null : getString(R.string.last_name_required), errorIcon);
                            }
                            // Only non-blank trimmed text is kept, so checkValueForm sees a
                            // cleared field as unanswered.
                            if (filled) {
                                valuesForm.put(finalQuestion.Id, editText.getText().toString().trim());
                            } else {
                                valuesForm.remove(finalQuestion.Id);
                            }
                            checkNextBtn();
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                    // Text already in the field when the form is built counts as answered right
                    // away.
                    if (!TextUtils.isEmpty(editText.getText().toString().trim())) {
                        valuesForm.put(finalQuestion.Id, editText.getText().toString().trim());
                    }
                    checkNextBtn();
                } else if (questionForm.QuestionType == PangoQuestionChooser.FORM_TYPE_DROPDOWN) {
                    // A dropdown's label view has id DisplayOrder + 50. Position 0 is treated as
                    // no choice and ignored; a real choice copies the option text into the label
                    // and into valuesForm.
                    Spinner spinner = (Spinner) formList.findViewById(questionForm.DisplayOrder);
                    // label showing the selected option
                    final TextView selectedText = (TextView) formList.findViewById(questionForm.DisplayOrder + 50);
                    final QuestionForm finalQuestion = (QuestionForm) spinner.getTag();
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                            if (position > 0) {
                                selectedText.setText((CharSequence) finalQuestion.getLstValues().get(position));
                                selectedText.setTextColor(getResources().getColor(R.color.blue_text));
                                valuesForm.put(finalQuestion.Id, selectedText.getText().toString().trim());
                                checkNextBtn();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });
                } else if (questionForm.QuestionType == PangoQuestionChooser.FORM_TYPE_CHECKBOX) {
                    // Checkbox answers are stored as a Boolean on every click. checkValueForm
                    // never requires them.
                    final PangoButton checkBox = (PangoButton) formList.findViewById(questionForm.DisplayOrder);
                    final QuestionForm finalQuestion = (QuestionForm) checkBox.getTag();
                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            valuesForm.put(finalQuestion.Id, checkBox.isChecked());
                        }
                    });
                } else if (questionForm.QuestionType == PangoQuestionChooser.FORM_TYPE_PHONE) {
                    // A phone answer is stored only when Util.checkPhone accepts it. An empty
                    // optional answer counts as valid and is stored as an empty string.
                    final EditText editText = (EditText) formList.findViewById(questionForm.DisplayOrder);
                    final QuestionForm finalQuestion = (QuestionForm) editText.getTag();
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            boolean validPhone = Util.checkPhone(editText.getText().toString().trim());
                            if (TextUtils.isEmpty(editText.getText().toString().trim()) && finalQuestion.Optional) {
                                validPhone = true;
                            }
                            Drawable errorIcon = getResources().getDrawable(R.drawable.error_field);
                            errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());
                            editText.setError(validPhone ? null : getString(R.string.invalid_phone_warning), errorIcon);
                            if (validPhone) {
                                valuesForm.put(finalQuestion.Id, editText.getText().toString().trim());
                            } else {
                                valuesForm.remove(finalQuestion.Id);
                            }
                            checkNextBtn();
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                    if (!TextUtils.isEmpty(editText.getText().toString().trim())
                            && Util.checkPhone(editText.getText().toString().trim())) {
                        valuesForm.put(finalQuestion.Id, editText.getText().toString().trim());
                    }
                    checkNextBtn();
                } else if (questionForm.QuestionType == PangoQuestionChooser.FORM_TYPE_EMAIL) {
                    final EditText editText = (EditText) formList.findViewById(questionForm.DisplayOrder);
                    final QuestionForm finalQuestion = (QuestionForm) editText.getTag();
                    editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            boolean validEmail = Util.checkEmail(editText.getText().toString().trim());
                            if (TextUtils.isEmpty(editText.getText().toString().trim()) && finalQuestion.Optional) {
                                validEmail = true;
                            }
                            Drawable errorIcon = getResources().getDrawable(R.drawable.error_field);
                            errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());
                            editText.setError(validEmail ? null : getString(R.string.enter_email_valid), errorIcon);
                            if (validEmail) {
                                valuesForm.put(finalQuestion.Id, editText.getText().toString().trim());
                            } else {
                                valuesForm.remove(finalQuestion.Id);
                            }
                            checkNextBtn();
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                        }
                    });
                    if (!TextUtils.isEmpty(editText.getText().toString().trim())
                            && Util.checkEmail(editText.getText().toString().trim())) {
                        valuesForm.put(finalQuestion.Id, editText.getText().toString().trim());
                    }
                    checkNextBtn();
                }
            }
        }
    }

    /**
     * Weekend-only time types pick from a list of upcoming Fridays produced by Util, shown in a
     * NumberPicker instead of the date picker.
     */
    private void createNumberPicker(String title) {
        View mView = View.inflate(getActivity(), R.layout.popup_datepicker, null);
        final NumberPicker numberPicker = mView.findViewById(R.id.numberPicker);
        DatePicker datePicker = mView.findViewById(R.id.datePicker);
        datePicker.setVisibility(View.GONE);
        numberPicker.setVisibility(View.VISIBLE);

        // The picker's index range runs from 0 to the list size minus 1, one slot per entry.
        final ArrayList<String> fridays = Util.getNextWeekday(getString(R.string.friday));
        String[] values = new String[fridays.size()];
        numberPicker.setDisplayedValues(fridays.toArray(values));
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(fridays.size() - 1);

        AlertUtil.getDecoratedDialog(getActivity(), R.string.app_name, mView, false,
                title,
                null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        int position = numberPicker.getValue();
                        final String date = fridays.get(position);

                        if (date.isEmpty()) return;

                        // Each entry is read as text, a space, then three "/"-separated numbers.
                        // By default the first number is the month, the second the day and the
                        // third the year.
                        String[] arrDate = date.split(" ")[1].split("/");

                        int txtDate = Integer.parseInt(arrDate[1]);
                        int txtMonth = Integer.parseInt(arrDate[0]);
                        int txtYear = Integer.parseInt(arrDate[2]);

                        // When the user's datetime format contains "dd/MM", the first number is
                        // taken as the day and the second as the month.
                        if (PangoData.getPangoUser() != null && PangoData.getPangoUser().sysInformation.datetimeFormat != null && PangoData.getPangoUser().sysInformation.datetimeFormat.contains("dd/MM")) {
                            txtDate = txtMonth;
                            txtMonth = Integer.parseInt(arrDate[1]);
                        }

                        // Calendar months are zero-based, hence the minus 1. The date goes through
                        // setSelectedDate with isFrom as set by the button click.
                        setSelectedDate(txtDate, txtMonth - 1, txtYear, "");
                        checkPermit();
                        checkNextBtn();
                        dialog.dismiss();
                    }
                }, null).show();
    }

    /**
     * Works out the allowed range for the end being edited and opens the matching picker: the
     * Friday list, a month picker, or a date picker that can switch to a time picker. Does nothing
     * without a selected type.
     */
    private void createDataPicker() {

        if (selectedType == null) return;
        boolean countByDays = CALENDAR_DATE.equals(selectedType.getPeriod_units());
        boolean calendarTime = CALENDAR_DATE_TIME.equals(selectedType.getPeriod_units());
        boolean countByMonths = CALENDAR_MONTHLY.equals(selectedType.getPeriod_units());
        boolean countByMonthsR = CALENDAR_NONTHLY.equals(selectedType.getPeriod_units());


        // Each parameter parses to an int when present and defaults to "0" when missing.
        String onlyWeekDays = Util.getValuePermit(selectedType.getPparamdef(), "dayOfWeek");
        String validWeekDays = Util.getValuePermit(selectedType.getPparamdef(), "onlyWeekDays");
        validWeekDays = !validWeekDays.isEmpty() ? Integer.parseInt(validWeekDays) + "" : "0";
        String onlyWeekend = Util.getValuePermit(selectedType.getPparamdef(), "onlyWeekend");
        onlyWeekend = !onlyWeekend.isEmpty() ? Integer.parseInt(onlyWeekend) + "" : "0";
        String lastPurchaseDay = Util.getValuePermit(selectedType.getPparamdef(), "lastPurchaseDay");
        lastPurchaseDay = !lastPurchaseDay.isEmpty() ? Integer.parseInt(lastPurchaseDay) + "" : "0";

        String startTime = Util.getValuePermit(selectedType.getPparamdef(), "startTime");
        String endTime = Util.getValuePermit(selectedType.getPparamdef(), "endTime");
        // Starts as the current time in the type's offset and becomes the earliest selectable date
        // used by the pickers below.
        Date maxDateRoundUntilTheEnd = Util.getNow(calendarTime, selectedType.getOffset());
        calendar = Util.getCurrentCalendar(calendarTime, selectedType.getOffset());
        final Calendar mNow = calendar;
        String title = isFrom ? getString(calendarTime ? R.string.select_time_from : R.string.select_from) : getString(calendarTime ? R.string.select_time_to : R.string.select_to);

        Month = mNow.get(Calendar.MONTH);
        Day = mNow.get(Calendar.DAY_OF_MONTH);
        int maxDayCalendar = mNow.getActualMaximum(Calendar.DAY_OF_MONTH);

        // past the last purchase day the selection starts next month
        if (Integer.parseInt(lastPurchaseDay) > 0
                && (Day > Integer.parseInt(lastPurchaseDay))) {
            maxDayCalendar = (maxDayCalendar + 1) - Day;
            mNow.add(Calendar.MINUTE, (maxDayCalendar * Util.DAY));
            maxDateRoundUntilTheEnd = mNow.getTime();
        }

        // Opening a picker already fills a missing end, first with the other end, else with the
        // earliest date.
        if (isFrom) {
            if (dateFrom == null) {
                dateFrom = dateTo == null ? maxDateRoundUntilTheEnd : dateTo;
            }
        } else {
            if (dateTo == null) {
                dateTo = dateFrom == null ? maxDateRoundUntilTheEnd : dateFrom;
            }
        }


        // These fields come from mNow, which may have been moved forward by the purchase-day rule
        // above.
        Year = mNow.get(Calendar.YEAR);
        Month = mNow.get(Calendar.MONTH);
        Day = mNow.get(Calendar.DAY_OF_MONTH);
        Hour = mNow.get(Calendar.HOUR_OF_DAY);
        Minute = mNow.get(Calendar.MINUTE);

        Calendar maxDateRound = Util.getCurrentCalendar(calendarTime, selectedType.getOffset());

        // The default latest date is ten years ahead.
        maxDateRound.set(Calendar.YEAR, Year + 10);
        Date maxDate = maxDateRound.getTime();
        // For the end date, the latest choice is the start plus period length times max periods.
        // For example, 1 month times 12 allows 12 months after the start.
        if (!isFrom && dateFrom != null) {
            if ((selectedType.getMax_periods() >= 1)) {
                if (countByMonths || countByMonthsR) {
                    Calendar d = Util.getCalendar();
                    d.setTimeInMillis(dateFrom.getTime());
                    d.add(Calendar.MONTH, (selectedType.getPeriod_length() * selectedType.getMax_periods()));
                    maxDate.setTime(d.getTimeInMillis());
                } else {
                    maxDate = Util.addCustomDays(dateFrom, selectedType.getPeriod_length() * selectedType.getMax_periods());
                }
            }
        }

        Date minDate = maxDateRoundUntilTheEnd;
        // Validity 2 bounds the picker with the type's start and end dates, given in epoch
        // seconds.
        if (selectedType.getValidity() == 2) {
            if (selectedType.getStart_date() != 0)
                minDate = new Date(selectedType.getStart_date() * 1000L);
            if (selectedType.getEnd_date() != 0) {
                maxDateRound.setTimeInMillis(selectedType.getEnd_date());
                maxDate = new Date(1000L * selectedType.getEnd_date());
            }
        }

        // An end date must be at least one day after the start for time units, or on or after the
        // start's day otherwise.
        if (!isFrom && dateFrom != null) {
            minDate = Util.addCustomDays(dateFrom, calendarTime ? 1 : 0);
        }

        // Weekday-only types cap the end date with Util.getNextWeekday(6, dateFrom).
        if (validWeekDays.equals("1") && !isFrom) {
            if (dateFrom != null) {
                maxDate = Util.getNextWeekday(6, dateFrom);
                maxDateRound.setTimeInMillis(maxDate.getTime());
            }
        }

        // With an allowed-days list, a From pick starts at the next allowed day when today is not
        // allowed. A To pick is capped at the next occurrence of the latest allowed day after the
        // start.
        if (!TextUtils.isEmpty(onlyWeekDays) && validWeekDays.equals("1")) {
            ArrayList<String> arrWeekDays = Util.convertDayOfWeekToAppFormat(onlyWeekDays);
            int currentDayOfWeek = mNow.get(Calendar.DAY_OF_WEEK);
            if (isFrom) {
                if (!arrWeekDays.contains(currentDayOfWeek + ""))
                    maxDateRoundUntilTheEnd = Util.getNextWeekday(Util.getNextDayOfWeek(arrWeekDays, currentDayOfWeek), maxDateRoundUntilTheEnd);
            } else {
                maxDate = Util.getNextWeekday(Util.getMaxDayOfWeek(arrWeekDays), dateFrom);
                maxDateRoundUntilTheEnd = minDate;
            }
        } else {
            maxDateRoundUntilTheEnd = minDate;
        }

        // is extend
        if (isExtend && !Util.getValuePermit(selectedType.getPparamdef(), "allowExtension").isEmpty()) {
            int days = Util.daysBetweenDates(dateFrom, new Date(myReservationExtend.getEnd()));
            days = Integer.parseInt(Util.getValuePermit(selectedType.getPparamdef(), "allowExtension")) - days;
            if (days >= 0)
                maxDate = Util.addCustomDays(new Date(myReservationExtend.getEnd()), days);

            if (countByMonths || countByMonthsR) {
                Calendar d = Util.getCalendar();
                d.setTimeInMillis(myReservationExtend.getEnd());
                d.add(Calendar.MONTH, selectedType.getPeriod_length());
                maxDateRoundUntilTheEnd.setTime(d.getTimeInMillis());
            } else {
                maxDateRoundUntilTheEnd = Util.addCustomDays(new Date(myReservationExtend.getEnd()), selectedType.getPeriod_length());
            }
        }

        // Time units on weekend-only types use the Friday list. Month units "M", and "N" for the
        // end, use a month picker. Everything else uses a date picker that can switch to a time
        // picker.
        if (calendarTime && onlyWeekend.equals("1")) {
            createNumberPicker(title);
        } else if (countByMonths || (!isFrom && countByMonthsR)) {

            View mView = View.inflate(getActivity(), R.layout.popup_datepicker, null);
            final DatePicker datePicker = (DatePicker) mView.findViewById(R.id.datePicker);
            // The day spinner is hidden through the platform "day" id, so only month and year are
            // picked. The day value is still read on OK.
            datePicker.findViewById(getResources().getIdentifier("day", "id", "android")).setVisibility(View.GONE);
            final long now = Util.getCalendar().getTimeInMillis();

            // Below API 22, an end-date picker is first moved one day past the minimum, then the
            // minimum is set, then the picker returns to the minimum day.
            if (Build.VERSION.SDK_INT < 22 && !isFrom) {

                Calendar mCal = Util.getCalendar();
                mCal.setTime(maxDateRoundUntilTheEnd);
                datePicker.updateDate(mCal.get(mCal.YEAR), mCal.get(mCal.MONTH),
                        mCal.get(mCal.DAY_OF_MONTH) + 1);
                datePicker.setMinDate(maxDateRoundUntilTheEnd.getTime() - Util.getDeviceOffsetMillis());

                datePicker.updateDate(mCal.get(mCal.YEAR), mCal.get(mCal.MONTH),
                        mCal.get(mCal.DAY_OF_MONTH));
            } else {
                datePicker.setMinDate(maxDateRoundUntilTheEnd.getTime() - Util.getDeviceOffsetMillis());
            }

            // Both bounds are shifted back by Util.getDeviceOffsetMillis() before they reach the
            // DatePicker.
            datePicker.setMaxDate(maxDate.getTime() - Util.getDeviceOffsetMillis());

            AlertUtil.getDecoratedDialog(getActivity(), R.string.app_name, mView, false,
                    title,
                    null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int day = datePicker.getDayOfMonth();
                            int month = datePicker.getMonth();
                            int year = datePicker.getYear();

                            setSelectedDate(day, month, year, "");
                            checkPermit();
                            checkNextBtn();
                            dialog.dismiss();
                        }
                    }, null).show();
        } else {
            final String startTimeTmp = startTime;
            final String endTimeTmp = endTime;

            // The date and time pickers share one inflated view, so the same dialog can swap
            // between them.
            final View qrView = View.inflate(getActivity(), R.layout.popup_datepicker, null);
            DatePicker datePicker = (DatePicker) qrView.findViewById(R.id.datePicker);
            final long now = Util.getCalendar().getTimeInMillis();

            if (Build.VERSION.SDK_INT < 22 && !isFrom) {
                Calendar mCal = Util.getCalendar();
                mCal.setTime(maxDateRoundUntilTheEnd);
                datePicker.updateDate(mCal.get(mCal.YEAR), mCal.get(mCal.MONTH),
                        mCal.get(mCal.DAY_OF_MONTH) + 1);
                datePicker.setMinDate(maxDateRoundUntilTheEnd.getTime() - Util.getDeviceOffsetMillis());

                datePicker.updateDate(mCal.get(mCal.YEAR), mCal.get(mCal.MONTH),
                        mCal.get(mCal.DAY_OF_MONTH));
            } else {
                datePicker.setMinDate(maxDateRoundUntilTheEnd.getTime() - Util.getDeviceOffsetMillis());
            }
            datePicker.setMaxDate(maxDate.getTime() - Util.getDeviceOffsetMillis());

            AlertUtil.getDecoratedDialog(getActivity(), R.string.app_name, qrView, false,
                    title,
                    null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final int day = datePicker.getDayOfMonth();
                            final int month = datePicker.getMonth();
                            final int year = datePicker.getYear();

                            final Calendar mCal = Util.getCalendar();
                            mCal.set(year, month, day);

                            final Date selectedDate = Util.getNow(true, 0);
                            selectedDate.setTime(mCal.getTimeInMillis());

                            TimePicker timePicker = qrView.findViewById(R.id.timePicker);
                            timePicker.setIs24HourView(true);

                            timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                                @Override
                                public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                                    if (!isFrom && dateFrom != null) {
                                        String selectedTime = Util.getFormatTime24_12(hourOfDay + ":" + minute);
                                        final Date selectedDatetmp = Util.addCustomDays(dateFrom, 1);
                                        Util.getDateAndTimeFromComponents(day, month, year, selectedTime);
                                        Util.getCalendar().setTime(selectedDatetmp);
                                    }
                                }
                            });

                            // The second OK press reads the chosen time in 24-hour form and
                            // combines it with the picked date.
                            if (openTime) {

                                openTime = false;
                                String selectedTime = "";
                                // getHour and getMinute exist from API 23; older devices use the
                                // deprecated getters.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    selectedTime = Util.getFormatTime24_12(timePicker.getHour() + ":" + timePicker.getMinute());
                                } else {
                                    selectedTime = Util.getFormatTime24_12(timePicker.getCurrentHour() + ":" + timePicker.getCurrentMinute());
                                }

                                Date selectedDateWithTime = Util.getNow(true, 0);
                                Date selectedDateWithTimeW = Util.getNow(true, 0);
                                // one minute of tolerance against the current time
                                selectedDateWithTimeW.setTime(selectedDateWithTimeW.getTime() - TimeUnit.MINUTES.toMillis(1));
                                SimpleDateFormat sDate = new SimpleDateFormat(Util.getFormatDateTime(), Util.getLocaleDate());
                                String selectedDateG = new SimpleDateFormat(Util.getFormatDate(), Util.getLocaleDate()).format(selectedDate);
                                try {
                                    selectedDateWithTime = sDate.parse(String.format("%1$s %2$s", selectedDateG, selectedTime));
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                if (isFrom) {
                                    if (selectedDateWithTime.before(selectedDateWithTimeW)) {
                                        dateFrom = null;
                                        dateTo = null;
                                        periodChooser.setTextBtnFrom(calendarTime ? getString(R.string.date_time) : getString(R.string.date));
                                        periodChooser.setTextBtnTo(calendarTime ? getString(R.string.date_time) : getString(R.string.date));
                                        periodChooser.setText(getString(R.string.choose_select_permit_period));
                                        dialog.dismiss();

                                        AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name,
                                                Integer.valueOf(R.string.invalid_date_from), true, R.string.ok,
                                                null, null, null, null, false).show();
                                        return;
                                    }
                                } else if (dateFrom != null && (dateFrom.after(selectedDateWithTime) || dateFrom.equals(selectedDateWithTime))) {
                                    dateTo = null;
                                    periodChooser.setTextBtnTo(calendarTime ? getString(R.string.date_time) : getString(R.string.date));
                                    dialog.dismiss();

                                    AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name,
                                            Integer.valueOf(R.string.invalid_date_to), true, R.string.ok,
                                            null, null, null, null, false).show();
                                    return;
                                }

                                setSelectedDate(day, month, year, selectedTime);
                                checkPermit();
                                checkNextBtn();
                                dialog.dismiss();

                            } else {
                                // Time units without fixed start and end times switch to the time
                                // picker and keep the dialog open; otherwise the date is used with
                                // the type's times.
                                if (calendarTime &&
                                        (TextUtils.isEmpty(startTimeTmp) && TextUtils.isEmpty(endTimeTmp))) {
                                    openTime = true;
                                    qrView.findViewById(R.id.datePicker).setVisibility(View.GONE);
                                    qrView.findViewById(R.id.timePicker).setVisibility(View.VISIBLE);
                                } else {
                                    setSelectedDate(day, month, year, "");
                                    checkPermit();
                                    checkNextBtn();
                                    dialog.dismiss();
                                }
                            }
                        }
                    },
                    null, null,
                    null, !calendarTime, false).show();
        }
    }

    /**
     * Turns a picked day into dateFrom or dateTo according to isFrom, applying the type's day
     * rules and times and updating the button and summary texts. selectedType must be set. Month
     * is zero-based.
     */
    public void setSelectedDate(int mDay, int month, int year, String selectedHour) {
        // Calendar.set(year, month, day) keeps whatever time of day the calendar from
        // Util.getCalendar() had.
        final Calendar pCal = Util.getCalendar();
        pCal.set(year, month, mDay);

        final Date selectedDate = Util.getNow(true, 0);
        selectedDate.setTime(pCal.getTimeInMillis());

        boolean calendarTime = CALENDAR_DATE_TIME.equals(selectedType.getPeriod_units());
        boolean WeekDaysToCalendarTime = CALENDAR_DATE.equals(selectedType.getPeriod_units());
        boolean WeekDaysToCalendarTimeAWeek = CALENDAR_MONTHLY.equals(selectedType.getPeriod_units());
        boolean WeekDaysToCalendarTimeAWeekMonth = CALENDAR_NONTHLY.equals(selectedType.getPeriod_units());

        String onlyWeekDays = Util.getValuePermit(selectedType.getPparamdef(), "dayOfWeek");
        String validWeekDays = Util.getValuePermit(selectedType.getPparamdef(), "onlyWeekDays");
        validWeekDays = !validWeekDays.isEmpty() ? Integer.parseInt(validWeekDays) + "" : "0";
        String onlyWeekend = Util.getValuePermit(selectedType.getPparamdef(), "onlyWeekend");
        onlyWeekend = !onlyWeekend.isEmpty() ? Integer.parseInt(onlyWeekend) + "" : "0";

        String startTime = Util.getValuePermit(selectedType.getPparamdef(), "startTime");
        String endTime = Util.getValuePermit(selectedType.getPparamdef(), "endTime");

        // For weekday-only types with an allowed-days list, a day outside it clears only the end
        // being edited and names the allowed days.
        if (validWeekDays.equals("1")) { // WeekDays
            int currentDayOfWeek = pCal.get(Calendar.DAY_OF_WEEK);

            if (!TextUtils.isEmpty(onlyWeekDays)) {
                ArrayList<String> arrWeekDays = Util.convertDayOfWeekToAppFormat(onlyWeekDays);
                if (!arrWeekDays.contains(currentDayOfWeek + "")) {
                    String msg = getString(R.string.only_these_days) + Util.getWeekdays(ctx, arrWeekDays);
                    periodChooser.setText(getString(R.string.choose_select_permit_period));

                    if (isFrom) {
                        dateFrom = null;
                        periodChooser.setTextBtnFrom(calendarTime ? getString(R.string.date_time) : getString(R.string.date));
                    } else {
                        dateTo = null;
                        periodChooser.setTextBtnTo(calendarTime ? getString(R.string.date_time) : getString(R.string.date));
                    }

                    AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name,
                            msg, true, R.string.ok,
                            null, null, null, null, false).show();
                    return;
                }

            } else {
                // Without a list, Saturday and Sunday are refused, and both dates are cleared.
                if (currentDayOfWeek == Calendar.SUNDAY || currentDayOfWeek == Calendar.SATURDAY) {
                    periodChooser.setText(getString(R.string.choose_select_permit_period));

                    periodChooser.setTextBtnFrom(calendarTime ? getString(R.string.date_time) : getString(R.string.date));
                    periodChooser.setTextBtnTo(calendarTime ? getString(R.string.date_time) : getString(R.string.date));

                    dateFrom = null;
                    dateTo = null;
                    AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name,
                            Integer.valueOf(R.string.permit_only_weekdays), true, R.string.ok,
                            null, null, null, null, false).show();
                    return;
                }
            }
        }

        // Day and month units always cover whole days, from 00:00 to 23:59, or 12:00 AM to 11:59
        // PM outside the Spanish locale.
        if (WeekDaysToCalendarTime || WeekDaysToCalendarTimeAWeek || WeekDaysToCalendarTimeAWeekMonth) {
            startTime = Util.isLocaleSpain() ? "00:00" : "12:00 AM";
            endTime = Util.isLocaleSpain() ? "23:59" : "11:59 PM";
        }

        // A time picked in the time picker replaces the time of the end being edited.
        if (!selectedHour.isEmpty()) {
            if (isFrom) {
                startTime = selectedHour;
            } else {
                endTime = selectedHour;
            }
        }

        // A new start always discards the end, which is then recomputed below or picked again.
        if (isFrom) {
            dateFrom = selectedDate;
            dateTo = null;

            // Month units "M" move the start to the first day of its month.
            if (WeekDaysToCalendarTimeAWeek) {
                dateFrom = Util.getFirstDayMonth(selectedDate, selectedType.getOffset());
            }

            // The start is rebuilt from its formatted day plus the start time through the UTC
            // formatters. The button shows "DATE\nTIME" in upper case.
            if (!startTime.isEmpty()) {
                formatedFromDate = dFormatter.format(dateFrom);
                try {
                    dateFrom = dtFormatter.parse(String.format("%1$s %2$s", formatedFromDate.split("\\n")[0], startTime));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                formatedFromDate = String.format("%1$s\n%2$s", formatedFromDate, startTime).toUpperCase();
                periodChooser.setTextBtnFrom(formatedFromDate);

                // When the user picks the end, a new start resets the To button and the summary.
                if (periodChooser.toBtn.isEnable()) {
                    periodChooser.setTextBtnTo(calendarTime ? getString(R.string.date_time) : getString(R.string.date));
                    periodChooser.setText(getString(R.string.choose_select_permit_period));
                }
            }

            pCal.setTimeInMillis(dateFrom.getTime());

            // Weekend-only types end period_length days after the start, at the end time.
            if (onlyWeekend.equals("1")) {
                Date date = Util.addDays(dateFrom, selectedType.getPeriod_length());
                formatedToDate = dFormatter.format(date);
                try {
                    dateTo = dtFormatter.parse(String.format("%1$s %2$s", formatedToDate, endTime));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                formatedToDate = String.format("%1$s\n%2$s", formatedToDate, endTime).toUpperCase();
                periodChooser.setTextBtnTo(formatedToDate);

            } else if (selectedType.getPeriod_length() > 1 || selectedType.getPeriod_length() == selectedType.getMax_periods()) {

                if (WeekDaysToCalendarTimeAWeek || WeekDaysToCalendarTimeAWeekMonth) {
                    pCal.add(Calendar.MONTH, selectedType.getPeriod_length());
                    pCal.add(Calendar.HOUR, -12);
                } else {
                    pCal.add(Calendar.DAY_OF_MONTH, selectedType.getPeriod_length());
                    pCal.add(Calendar.MINUTE, -1);
                }

                // dateTo and selectedDate are the same object here, so setTime on the next line is
                // what moves dateTo.
                dateTo = selectedDate;
                selectedDate.setTime(pCal.getTimeInMillis());
                // Month units "M" then move the end to the last day of its month.
                if (WeekDaysToCalendarTimeAWeek) {
                    dateTo = Util.getLastDayMonth(dateTo, selectedType.getOffset());
                }

                if (!endTime.isEmpty()) {
                    formatedToDate = dFormatter.format(dateTo);
                    try {
                        dateTo = dtFormatter.parse(String.format("%1$s %2$s", formatedToDate, endTime));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                    formatedToDate = String.format("%1$s\n%2$s", formatedToDate, endTime).toUpperCase();
                    periodChooser.setTextBtnTo(formatedToDate);
                }


            }

            // When To is locked the end is derived, so the summary shows both dates, or just the
            // start followed by " -" under auto-renew.
            if (!periodChooser.toBtn.isEnable()) {
                if (autoRenew) {
                    periodChooser.setText(formatedFromDate.replaceFirst("\n", " ") + " -");
                } else {
                    periodChooser.setText(String.format("%1$s\n%2$s", formatedFromDate.replaceFirst("\n", " "), formatedToDate.replaceFirst("\n", " ")));
                }
            }

            // Auto-renew keeps the end empty, as checkNextBtn requires.
            if (autoRenew) {
                dateTo = null;
                periodChooser.setTextBtnTo(calendarTime ? getString(R.string.date_time) : getString(R.string.date));
            }

        } else {
            // Picking the end: month units "M" move it to the last day of its month.
            dateTo = selectedDate;

            if (WeekDaysToCalendarTimeAWeek) {
                dateTo = Util.getLastDayMonth(dateTo, selectedType.getOffset());


            }

            // Extending day units keeps a time of day from the existing end when keepEndTimeExtend
            // is set, or from dateFrom otherwise.
            if (isExtend && WeekDaysToCalendarTime) {
                formatedToDate = dFormatter.format(dateTo);
                try {
                    dateTo = Util.setTimeToDate(dateTo, keepEndTimeExtend ? (new Date(myReservationExtend.getEnd())) : dateFrom);
                } catch (Exception e) {
                    BelnenorLogCat.v("Pango", e.toString());
                }

                formatedToDate = String.format("%1$s\n%2$s", formatedToDate,
                        Util.getOnlyTime(keepEndTimeExtend ? (new Date(myReservationExtend.getEnd())) : dateFrom)).toUpperCase();
                periodChooser.setTextBtnTo(formatedToDate);
            } else if (!endTime.isEmpty()) {
                formatedToDate = dFormatter.format(dateTo);
                try {
                    dateTo = dtFormatter.parse(String.format("%1$s %2$s", formatedToDate, endTime));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                formatedToDate = String.format("%1$s\n%2$s", formatedToDate, endTime).toUpperCase();
                periodChooser.setTextBtnTo(formatedToDate);
            }

            periodChooser.setText(String.format("%1$s\n%2$s", formatedFromDate.replaceFirst("\n", " "), formatedToDate.replaceFirst("\n", " ")));

            // Marks that the user chose a new end, which checkNextBtn needs in extend mode.
            dateToExtendChosen = true;
        }
    }

    private void setChooserEnabled(PangoToggleableRow chooser, boolean enabled) {
        chooser.setEnabledBlack(enabled);
    }

    @Override
    public void onCityPickerSelected(CitiesBasicInfo cityInfo) {

    }


    /**
     * Every required question except checkboxes needs an entry in valuesForm. The form row's text
     * and style are updated as a side effect.
     */
    private boolean checkValueForm() {
        ArrayList<QuestionForm> questionForms = selectedType.getQuestionForm();
        boolean chosen = true;
        if (questionForms != null) {
            for (QuestionForm questionForm : selectedType.getQuestionForm()) {
                if (!questionForm.Optional && (questionForm.QuestionType != PangoQuestionChooser.FORM_TYPE_CHECKBOX)) {
                    chosen = chosen && valuesForm.containsKey(questionForm.Id);
                }
            }
        }

        if (chosen) {
            formChooser.setText(getString(R.string.data_filled));
        } else {
            formChooser.setText(getString(R.string.fill_data));
        }

        checkChooseForm();

        return chosen;
    }

    /**
     * Enables OK only when every required piece is present and returns the same verdict. Called
     * after most selection changes.
     */
    private boolean checkNextBtn() {
        boolean validForm = true;

        if (selectedType != null) {

            String requiresForm = Util.getValuePermit(selectedType.getPparamdef(), "requiresForm");
            int requiresFormVal = !requiresForm.isEmpty() ? Integer.parseInt(requiresForm) : 0;
            // The form blocks OK only for types with requiresForm 1 and questions, and never while
            // extending.
            validForm = !(requiresFormVal == 1 && selectedType.getQuestionForm() != null && !isExtend && !checkValueForm());
        }

        // dateTo must be set when auto-renew is off and empty when it is on. For example,
        // auto-renew with a stored end fails. An extension also needs a newly chosen end.
        if (permitSelectedCity == null
                || permitSelectedZone == null
                || selectedType == null
                || !validForm
                || (vehicleChooser.getSelectedItem() == null)
                || (selectedPaymentMethod == null)
                || (dateFrom == null)
                || (!autoRenew && dateTo == null || (autoRenew && dateTo != null))
                || (isExtend && !dateToExtendChosen)) {
            okButton.setEnable(false);
            okButton.setTextButton(getString(R.string.next));
            return false;
        } else {
            okButton.setEnable(true);
            return true;
        }
    }

    /**
     * Looks up a city by id in permitInfo and keeps the previous selection when none matches.
     */
    private void selectCity(int idCity) {
        PermitDefLocation permitSelectedCity = this.permitSelectedCity;
        for (PermitDefLocation permitCities : permitInfo.getCities()) {
            if (permitCities.getCityId() == idCity) {
                permitSelectedCity = permitCities;
                break;
            }
        }

        this.permitSelectedCity = permitSelectedCity;
    }

    /**
     * Rebuilds the city's zones with the same adjacent-id rule as cityListener, and picks the zone
     * with this id. The previous selection stays when nothing matches, and without a city the
     * method does nothing.
     */
    private void selectZone(int idZone) {

        if (permitSelectedCity == null) {
            return;
        }

        PermitDefZone permitSelectedZone = this.permitSelectedZone;

        ArrayList<PermitDefZone> mPermitDefZones = new ArrayList<>();
        List<PermitDef> permitDefs = permitInfo.getPermitDef();
        int tmpId = 0;


        for (PermitDef permitDef : permitDefs) {
            if (permitDef.getCityPermit() == permitSelectedCity.getCityId() &&
                    tmpId != permitDef.getZonePermit()) {
                tmpId = permitDef.getZonePermit();
                mPermitDefZones.add(new PermitDefZone(permitDef.getCityPermit(), permitDef.getZonePermit(), permitDef.getZonePermitName(), 0, permitDef.getZonePermitName()));
            }
        }

        for (PermitDefZone permitDefZone : mPermitDefZones) {
            if (permitDefZone.getPermitZoneId() == idZone) {
                permitSelectedZone = permitDefZone;
                break;
            }
        }

        this.permitSelectedZone = permitSelectedZone;
    }

    /**
     * Prepares the city list from permitInfo. When extending, it instead restores the
     * reservation's type, city, zone, dates and vehicles. Returns early when the cache or its
     * lists are missing.
     */
    private void loadDataPermit() {

        if (permitInfo == null) return;
        if (permitInfo.getCities() == null || permitInfo.getPermitDef() == null) return;

        final ArrayList<PermitDefLocation> mPermitDefLocations = new ArrayList<>();

        // Sorts the shared list in place, by city id, descending.
        Collections.sort(permitInfo.getPermitDef(), new Comparator<PermitDef>() {
            public int compare(PermitDef p, PermitDef p2) {

                return Integer.compare(p2.getCityPermit(), p.getCityPermit());
            }
        });

        final boolean isReservation = permitScreenType == 1;
        // A city is listed when some active definition with a non-zero city id matches it and fits
        // the screen type (reservation or permit). When extending, every city is listed.
        for (PermitDefLocation permitDefLocation : permitInfo.getCities()) {
            for (PermitDef permitDef : permitInfo.getPermitDef()) {

                if (isExtend) {
                    mPermitDefLocations.add(permitDefLocation);
                    break;
                } else if (permitDef.getCityPermit() == permitDefLocation.getCityId() &&
                        permitDef.getCityPermit() != 0 && permitDef.isReservation() && permitDef.isActive() && isReservation) {
                    mPermitDefLocations.add(permitDefLocation);
                    break;
                } else if (permitDef.getCityPermit() == permitDefLocation.getCityId() &&
                        permitDef.getCityPermit() != 0 && !permitDef.isReservation() && permitDef.isActive() && !isReservation) {
                    mPermitDefLocations.add(permitDefLocation);
                    break;
                }
            }
        }

        // Found before the alphabetical sort. When there is no location every distance is 20, so
        // the first city in this order wins.
        final PermitDefLocation nearbyPermitDefLocation = getNearbyCity(mPermitDefLocations);

        Collections.sort(mPermitDefLocations, new Comparator<PermitDefLocation>() {
            public int compare(PermitDefLocation p1, PermitDefLocation p2) {
                return p1.getCity().compareTo(p2.getCity());
            }
        });

        // Leaves the shared list grouped by zone id, descending, which the adjacent-id zone dedup
        // in cityListener and selectZone relies on.
        Collections.sort(permitInfo.getPermitDef(), new Comparator<PermitDef>() {
            public int compare(PermitDef p, PermitDef p2) {

                return Integer.compare(p2.getZonePermit(), p.getZonePermit());
            }
        });

        // Extending: finds the reservation's definition and selects it without the approval check.
        if (isExtend) {
            boolean permitDefFound = false;
            for (PermitDef permitDef : permitInfo.getPermitDef()) {

                if (permitDef.getId() == myReservationExtend.getPermitDefId()) {
                    permitDefFound = true;
                    selectedType = permitDef;

                    // A non-empty allowExtensionUnit parameter replaces the type's period units,
                    // and keepEndTimeExtend records whether they were already equal.
                    if (!Util.getValuePermit(selectedType.getPparamdef(), "allowExtensionUnit").isEmpty()) {
                        keepEndTimeExtend = Util.getValuePermit(selectedType.getPparamdef(), "allowExtensionUnit").equalsIgnoreCase(selectedType.getPeriod_units());
                        selectedType.setPeriod_units
                                (Util.getValuePermit(selectedType.getPparamdef(), "allowExtensionUnit"));
                    }

                    selectCity(permitDef.getCityPermit());
                    selectZone(permitDef.getZonePermit());

                    String maxDaysExtension = Util.getValuePermit(selectedType.getPparamdef(), "allowExtension");
                    maxDaysExtension = !maxDaysExtension.isEmpty() ? maxDaysExtension : "0";

                    // Days left is allowExtension minus the days from dateFrom to the
                    // reservation's end. For example, 30 allowed with 30 used leaves 0.
                    int maxDays = Integer.parseInt(maxDaysExtension) -
                            Util.daysBetweenDates((dateFrom),
                                    Util.getDateWithoutOffset(myReservationExtend.getEnd()));

                    // With no days left and an extendMaxMessage set, the zone is cleared so OK
                    // stays disabled, and the dialog's OK leaves the screen.
                    if (maxDays <= 0
                            && !Util.getValuePermit(selectedType.getPparamdef(), "extendMaxMessage").isEmpty()) {
                        this.permitSelectedZone = null;
                        AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name,
                                Util.getValuePermit(selectedType.getPparamdef(), "extendMaxMessage"),
                                false, R.string.ok,
                                null, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getActivity().onBackPressed();
                                        dialog.dismiss();
                                    }
                                }, null, null, false).show();

                    }
                    break;
                }
            }

            // Without the definition, the extend setup stops here.
            if (!permitDefFound) return;

            boolean permitIsTime = false;
            if (selectedType != null) {
                permitIsTime = CALENDAR_DATE_TIME.equals(selectedType.getPeriod_units());
            }

            // The reservation's own start and end fill the period. The first space in each
            // formatted value becomes a line break for the buttons.
            dateFrom = new Date(myReservationExtend.getStart());
            dateTo = new Date(myReservationExtend.getEnd());
            formatedFromDate = dtFormatter.format(dateFrom).replaceFirst(" ", "\n");
            formatedToDate = dtFormatter.format(dateTo).replaceFirst(" ", "\n");
            periodChooser.setTextBtnFrom(formatedFromDate);
            periodChooser.setTextTitleBtnTo(getString(permitIsTime ? R.string.new_to_permit_time : R.string.new_to_permit));
            periodChooser.setText(String.format("%1$s\n%2$s", formatedFromDate.replaceFirst("\n", " "),
                    formatedToDate.replaceFirst("\n", " ")));

            // Vehicles are matched only against cars that are not parked, so a parked car stays
            // unselected.
            selectVehicle();
            selectVehicle2();

            if (selectedType != null &&
                    !Util.getValuePermit(selectedType.getPparamdef(), "extendMessage").isEmpty()) {
                permitMessage.setText(Html.fromHtml(Util.getValuePermit(selectedType.getPparamdef(), "extendMessage")));
            }

            checkPermit();
            checkNextBtn();

            // The period row is expanded half a second later, ready for choosing the new end.
            new android.os.Handler().postDelayed(new Runnable() {
                public void run() {
                    periodChooser.setChecked(true, true, true);
                }
            }, 500L);

        } else {
            // Half a second after the list is set, the nearby city is selected; otherwise a single
            // city is selected, or the row is expanded.
            cityChooser.setItems(mPermitDefLocations);
            new android.os.Handler().postDelayed(new Runnable() {
                public void run() {
                    if (nearbyPermitDefLocation != null) {
                        for (int i = 0; i < mPermitDefLocations.size(); i++) {
                            if (mPermitDefLocations.get(i).getCityId() == nearbyPermitDefLocation.getCityId()) {
                                cityChooser.setItem(mPermitDefLocations.get(i));
                            }
                        }
                    } else if (mPermitDefLocations.size() == 1) {
                        cityChooser.setItem(mPermitDefLocations.get(0));
                    } else {
                        cityChooser.setChecked(true, true, true);
                    }
                }
            }, 500L);
        }
    }

    /**
     * Selects the car whose plate matches the reservation's first plate, case-insensitively.
     */
    private void selectVehicle() {
        final List<CarStatus> carsStatus = PangoData.getCarsNotParked();
        if (isExtend && myReservationExtend != null) {
            for (CarStatus car : carsStatus) {
                if (car.car_no.equalsIgnoreCase(myReservationExtend.getPlateNumber())) {
                    final CarStatus vehicle = car;
                    vehicleChooser.setItem(vehicle);
                    break;
                }
            }
        }
    }

    /**
     * Selects the car whose plate matches the reservation's second plate, case-insensitively.
     */
    private void selectVehicle2() {
        final List<CarStatus> carsStatus = PangoData.getCarsNotParked();
        if (isExtend && myReservationExtend != null) {
            for (CarStatus car : carsStatus) {
                if (car.car_no.equalsIgnoreCase(myReservationExtend.getPlateNumber2())) {
                    final CarStatus vehicle = car;
                    vehicle2Chooser.setItem(vehicle);
                    break;

                }
            }
        }
    }

    /**
     * Types with admin_approve not equal to 0 wait for GET_CHECK_PERMIT_ADMIN_APPROVAL in
     * onServiceSuccess before selectTypeOk runs.
     */
    private void checkPermitAdminApproval() {

        if (selectedType == null) return;

        if (selectedType.getAdmin_approve() == 0) { // if is equal to 0 , we don’t check if it is approved or not.
            selectTypeOk();
        } else {
            PangoServices.checkPermitAdminApproval(selectedType.getId(), "", false, this);
        }
    }

    /**
     * Applies an accepted type: clears answers and dates, shows the form when required, resets the
     * payment options, rebuilds the period chooser, and expands the period row.
     */
    private void selectTypeOk() {
        valuesForm = null;
        dateFrom = null;
        dateTo = null;

        periodChooser.setText(getString(R.string.choose_select_permit_period));
        checkPermit();

        String requiresForm = Util.getValuePermit(selectedType.getPparamdef(), "requiresForm");
        int requiresFormVal = !requiresForm.isEmpty() ? Integer.parseInt(requiresForm) : 0;

        // formChooser.setItems must come before createForm, because createForm finds the question
        // views by id inside the list.
        if (requiresFormVal == 1
                && selectedType.getQuestionForm() != null) {
            formChooser.setVisibility(View.VISIBLE);
            formChooser.setItems(selectedType.getQuestionForm());

            createForm();
        } else {
            formChooser.setVisibility(View.GONE);
        }

        // Both flags are cleared before loadPermitTypeData reads them.
        periodChooser.monthlyPayment.setVisibility(View.GONE);
        autoRenew = false;
        monthlyPay = false;

        String additionalVehicle = Util.getValuePermit(selectedType.getPparamdef(), "additionalVehicle");


        // The second vehicle row is shown only when additionalVehicle is "1".
        vehicle2Chooser.setVisibility("1".equals(additionalVehicle) ? View.VISIBLE : View.GONE);

        // The new type's prepaid value may remove the previous payment method, so the selection is
        // re-checked.
        showPaymentOption();


        // The message is initMessage when set, else the default; when extending, a non-empty
        // extendMessage wins. It is rendered as HTML.
        String msg = getString(R.string.permit_message);
        String initMessage = Util.getValuePermit(selectedType.getPparamdef(), "initMessage");

        msg = !initMessage.isEmpty() ? initMessage : msg;

        if (isExtend && selectedType != null) {
            String extendMessage = Util.getValuePermit(selectedType.getPparamdef(), "extendMessage");
            msg = !extendMessage.isEmpty() ? extendMessage : msg;
        }

        permitMessage.setText(Html.fromHtml(msg));

        loadPermitTypeData();

        new android.os.Handler().postDelayed(new Runnable() {
            public void run() {
                periodChooser.setChecked(true, true, true);
            }
        }, 500L);

        // Dates exist here only when loadPermitTypeData filled a fixed window, so its start and
        // end appear in the summary.
        if (dateFrom != null) {
            periodChooser.setText(dtFormatter.format(dateFrom).toUpperCase());
            periodChooser.setTextBtnFrom(dtFormatter.format(dateFrom).toUpperCase().replaceFirst(" ", "\n"));
        }

        if (dateTo != null) {
            periodChooser.setText(dtFormatter.format(dateFrom).toUpperCase() + "\n" + dtFormatter.format(dateTo).toUpperCase());
            periodChooser.setTextBtnTo(dtFormatter.format(dateTo).toUpperCase().replaceFirst(" ", "\n"));
        }

        checkPermit();

        checkNextBtn();
    }


    public PangoFragmentActivity getParent() {
        return parent;
    }


    /**
     * Returns the city closest to UserLocation.currentLocation. A missing location counts as 0,0.
     */
    private PermitDefLocation getNearbyCity(ArrayList<PermitDefLocation> cities) {

        double originLatitude = 0.0f;
        double originLongitude = 0.0f;
        PermitDefLocation closeCity = null;

        originLatitude = UserLocation.currentLocation != null ? UserLocation.currentLocation.getLatitude() : originLatitude;
        originLongitude = UserLocation.currentLocation != null ? UserLocation.currentLocation.getLongitude() : originLongitude;

        double minimumDistance = Double.MAX_VALUE;
        for (PermitDefLocation ub : cities) {
            double distance = Util.distanceBetween(originLatitude, originLongitude, ub.getLatitude(), ub.getLongitude());

            // A missing location, or a city at 0,0, gets a distance of 20, so any city measured
            // closer than 20 beats it.
            if ((originLatitude == 0.0f && originLongitude == 0.0f)
                    || (ub.latitude == 0.0f && ub.longitude == 0.0f)){
                distance = 20f;
            }
            // Strict comparison keeps the earlier city when distances tie.
            if (distance < minimumDistance) {
                minimumDistance = distance;
                closeCity = ub;

            }
        }

        return closeCity;
    }
}
