/*
 * Runs a permit purchase screen where the user picks a vehicle, then a city, a zone and a permit
 * type from one permit definition list, then a date period, optional form answers and a payment
 * method. The definition list comes from the local database when the saved "permitsVersion"
 * preference equals PangoData.permitsVersion; otherwise it comes from the GET_PERMIT_DEF_LIST
 * service, and the answer is then stored for the next visit. Each chooser's listener clears the
 * choosers below it and fills the next one, picking automatically after 500 ms when only one
 * option is left. Date picks go from createDataPicker into setSeletedDate, which writes dateFrom,
 * dateTo and the chooser texts. checkNextBtn is recomputed after every change, and tapping Next
 * either asks the server for a rate or computes one locally.
 */
package com.belnenor.pangousa.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.location.Location;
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

import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.database.DBQuery;
import com.belnenor.pangousa.model.CCInfo;
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.CitiesBasicInfo;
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
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * Implements the service, user-change, click and city-picker callbacks; onCityPickerSelected and
 * onUserInfoChanged have empty bodies here, so only service results and clicks drive the screen.
 */
public class PermitFragment extends PangoSimpleFragment implements PangoServices.PangoModelListener, PangoData.OnUserInfoChangedListener, View.OnClickListener, AlertUtil.OnCityPickerSelectedListener {

    // Vars
    public static final String ARG_PERMIT_OBJECT        = "permitObject";
    public static final String ARG_PERMIT_IS_EXTEND     = "isExtend";
    /**
     * Period unit codes; the code compares getPeriod_units() against the same letters: "D" (day
     * units), "T" (date and time units) and "M" (monthly units).
     */
    public static final String CALENDAR_DATE = "D";
    public static final String CALENDAR_DATE_TIME = "T";
    public static final String CALENDAR_MONTHLY = "M";
    /**
     * Set in onAttach and used by initializeDB to build the shared DBQuery, so the database can
     * only be opened after the fragment is attached.
     */
    private Context ctx;

    private VehicleChooser vehicleChooser;
    private PermitCityChooser cityChooser;
    private PermitZoneChooser zoneSpaceChooser;
    private PermitTypeChooser permitTypeChooser;
    private PaymentMethodChooser paymentMethodChooser;
    private PermitChooser permitChooser;
    private FormChooser formChooser;

    /**
     * Set to true by loadVehicles whenever it picks a car by itself.
     */
    private boolean isDefaultVehicle;
    /**
     * Becomes true when the add-vehicle screen is opened and is passed to VehicleFragment under
     * the argument key "saveLastPlateAdded".
     */
    private boolean saveLastPlateAdded = false;

    /**
     * Payment type codes; the cards built in showPaymentCC use 0 as their first PaymentMethod
     * argument and the wallet entry uses 1.
     */
    public static final int CC_POSTPAID = 0;
    public static final int WALLET_PREPAID = 1;

    private int typeView;
    /**
     * 1 after the From button is tapped and 2 after the To button; createDataPicker and
     * setSeletedDate treat any value other than 1, including the starting 0, as the To side.
     */
    private int typeButton = 0;

    /**
     * Same instance as PangoData.dbQuery once initializeDB has run.
     */
    private DBQuery dbQuery = null;

    //Permit objects
    private PermitNewInfo permitInfo;
    /**
     * Current city, zone, permit and payment choices; each one goes back to null when a choice
     * above it changes, and checkNextBtn requires all of them.
     */
    private PermitDefLocation permitSelectedCity;
    private PermitDefZone permitSelectedZone;
    private PermitDef permitSelected;
    private PaymentMethod selectedPaymentMethod;
    /**
     * Every expandable row on the screen, filled in getChildView; onClick walks it to uncheck
     * every row except the one tapped.
     */
    private PangoExpendableRow[] choosers;

    //Dates
    private Date dateFrom;
    /**
     * Instants built in UTC by setSeletedDate or taken from server seconds; null means that end is
     * not chosen, and with auto-renew dateTo must stay null.
     */
    private Date dateTo;
    // The end that Next has already moved by one minute.
    private Date dateToMoved;

    /**
     * Text built by setSeletedDate as "date\ntime"; the chooser summary reuses it with the first
     * newline turned into a space.
     */
    String formatedToDate = "";
    String formatedFromDate = "";

    //Buttons
    private PangoNextButton okButton;

    //TextViews
    private TextView permitMessage;

    /**
     * Toggled by the Pay Monthly and Auto Renew checkboxes and both cleared when a new permit is
     * chosen; switching monthlyPay off also switches autorenew off.
     */
    private boolean monthlyPay = false;
    private boolean autorenew = false;

    /**
     * Pattern used by calculatePermitRate to cut both period ends down to their month before
     * counting months.
     */
    private String monthFormatter = "MM/yyyy";

    //Extend
    private boolean isExtend = false;
    /**
     * When isExtend is true, the Next click sends this reservation's permit id to the rate
     * service; otherwise it sends 0.
     */
    private MyReservation myReservationExtend = null;
    private boolean keepEndTimeExtend = false;
    private Date dateToExtend = null;

    /**
     * Host activity, set in onAttach; used to push the add-vehicle and payment screens.
     */
    private PangoFragmentActivity parent;

    // DatePicker
    Calendar calendar;
    /**
     * Filled by createDataPicker from its working calendar, after any lastPurchaseDay move.
     */
    int Year, Month, Day, Hour, Minute;
    /**
     * True between the date step and the time step of the two-step picker dialog, so the dialog's
     * second OK reads the time picker.
     */
    public boolean openTime = false;

    // Forms
    private HashMap valuesForm = null;


    /**
     * A vehicle change only restyles the vehicle row and recomputes Next, because no other choice
     * depends on the vehicle.
     */
    private OnItemSelectedListener<CarStatus> vehicleListener = new OnItemSelectedListener<CarStatus>() {
        @Override
        public void onItemSelected(PangoChooser chooser, CarStatus item) {
            checkChooseVehicles();
            checkNextBtn();
        }

        @Override
        public void onTextSelected(PangoChooser chooser, String text) {

        }
    };

    /**
     * A city choice restarts the chain below it: the zone and permit choosers are emptied and the
     * zone list is rebuilt from the permits of that city.
     */
    private OnItemSelectedListener<PermitDefLocation> cityListener = new OnItemSelectedListener<PermitDefLocation>() {
        @Override
        public void onItemSelected(PangoChooser chooser, PermitDefLocation item) {
            checkChooseCity();

            permitMessage.setText(getString(R.string.permit_message));

            permitSelectedCity = item;

            clearZonesChooser();
            clearPermitChooser();

            // Holds one entry per zone; loadDataPermit sorts the permits by zone id, descending,
            // so equal zones sit next to each other and comparing with the previous zone id is
            // enough to skip repeats.
            final ArrayList<PermitDefZone> filterZones = new  ArrayList<PermitDefZone>();

            int lastZone = 0;

            for (PermitDef permit : permitInfo.getPermitDef()) {

                if(permit.getCityPermit() == item.getCityId()){

                    // Example: zone ids 9, 9, 4 for this city give two entries, 9 and 4.
                    if (lastZone != permit.getZonePermit()) {
                        lastZone = permit.getZonePermit();
                        filterZones.add(new PermitDefZone(permit.getCityPermit(), permit.getZonePermit(), permit.getZonePermitName(), 0, permit.getZonePermitName()));
                    }

                }

            }

            //Filtramos por la ciudad seleccionada y gardamos estas zonas nuevas
            zoneSpaceChooser.setItems(filterZones);

            //Si solamente tenemos una zona auto selecccionamos
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 500 ms later, after the zone chooser has its new items; a single zone
                    // is selected directly, which fires zoneListener, otherwise the zone row is
                    // set checked with setChecked(true, true, true) for the user to pick.
                    if(filterZones.size() == 1){
                        zoneSpaceChooser.setItem(filterZones.get(0));
                    }else{
                        zoneSpaceChooser.setChecked(true,true,true);
                    }

                }
            }, 500);

            // Both the zone and the permit were just cleared, so this always disables Next.
            checkNextBtn();
        }

        @Override
        public void onTextSelected(PangoChooser chooser, String text) {

        }
    };

    /**
     * A zone choice rebuilds the permit type list for the chosen city and zone; it reads
     * permitSelectedCity, which onClick guarantees is set before the zone row can open.
     */
    private OnItemSelectedListener<PermitDefZone> zoneListener = new OnItemSelectedListener<PermitDefZone>() {
        @Override
        public void onItemSelected(PangoChooser chooser, PermitDefZone item) {
            checkChooseZones();
            permitSelectedZone = item;

            // Clears the permit type choice and its items before the list is refilled below.
            clearPermitChooser();

            final ArrayList<PermitDef> filterPermit = new ArrayList<PermitDef>();

            for (PermitDef permit : permitInfo.getPermitDef()) {

                // Keeps permits that match both the city and the zone, are active and have
                // getAdmin_approve() equal to 0.
                if (permit.getCityPermit() == permitSelectedCity.getCityId()) {

                    if (permit.getZonePermit() == item.getPermitZoneId()) {

                        if (permit.isActive()) {

                            if (permit.getAdmin_approve() == 0) { //Para que no se agreguen los admin_approve == 1
                                filterPermit.add(permit);
                            }
                        }
                    }

                }


            }

            permitTypeChooser.setItems(filterPermit);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Same 500 ms auto-select as for zones: one permit type is chosen directly,
                    // more than one opens the row.
                    if(filterPermit.size() == 1){
                        permitTypeChooser.setItem(filterPermit.get(0));
                    }else{
                        permitTypeChooser.setChecked(true,true,true);
                    }
                }
            }, 500);

            // permitSelected was cleared above, so Next is disabled until a permit type is chosen.
            checkNextBtn();
        }

        @Override
        public void onTextSelected(PangoChooser chooser, String text) {
            // Typed text only replaces the row's label and unchecks the row; permitSelectedZone
            // keeps its value.
            if (!TextUtils.isEmpty(text)) {
                zoneSpaceChooser.setChecked(false);
                zoneSpaceChooser.setText(text);
            }
        }
    };

    /**
     * A permit choice resets everything that depends on the permit: form answers, both dates, the
     * monthly and auto-renew flags, the payment list, the period row and the message text.
     */
    private OnItemSelectedListener<PermitDef> permitListener = new OnItemSelectedListener<PermitDef>() {
        @Override
        public void onItemSelected(PangoChooser chooser, PermitDef item) {
            // Old answers belong to the previous permit's questions, so they are dropped.
            valuesForm = null;
            checkChooseTypePermit();

            permitSelected = item;
            //reset fechas cuando se cambia el permit
            dateFrom = null;
            dateTo = null;
            permitChooser.setText(getString(R.string.choose_select_permit_period));

            checkPermit();


            // The "requiresForm" parameter must be empty or an integer string; empty counts as 0,
            // and any other text makes Integer.parseInt throw NumberFormatException.
            String requiresForm = Util.getValuePermit(  permitSelected.getPparamdef(), "requiresForm");
            int reqForm = 0;

            if (!requiresForm.isEmpty()) {
                reqForm = Integer.parseInt(requiresForm);
            }

        // The form row is filled and wired only when the permit asks for a form and has questions;
        // createForm then registers listeners that write into valuesForm.
        if (reqForm == 1) {
            if (permitSelected.getQuestionForm() != null) {
                formChooser.setVisibility(View.VISIBLE);
                formChooser.setItems(permitSelected.getQuestionForm());
                createForm();
            }
        }

            // The flags are cleared before loadPermitTypeData reads them, so a new permit always
            // starts without monthly payment or auto-renew.
            permitChooser.monthlyPayment.setVisibility(View.GONE);
            autorenew = false;
            monthlyPay = false;
            // Rebuilds the payment list, because which payment methods are allowed depends on the
            // permit's getPrepaid() value.
            showPaymentOption();

            String defaultMessage = getString(R.string.permit_message);
            // A non-empty "initMessage" parameter replaces the default message and is rendered as
            // HTML.
            String initMessage = Util.getValuePermit(  permitSelected.getPparamdef(), "initMessage");
            if (!initMessage.isEmpty()) {
                defaultMessage = initMessage;
            }

            permitMessage.setText(Html.fromHtml( defaultMessage));

            // Actualizar la información de las fechas FROM y TO y su información.
            loadPermitTypeData();

            // Opens the period row 500 ms later, after the other rows have settled.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    permitChooser.setChecked(true,true,true);
                }
            }, 500);

            // Dates are formatted in UTC because they were built as UTC instants; the button text
            // swaps the first space for a newline, so the date shows above the time.
            SimpleDateFormat sdf1 = new SimpleDateFormat(Util.getFormatDateTime());
            sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
            if (dateFrom != null) {
                permitChooser.setText(sdf1.format(dateFrom).toLowerCase());
                permitChooser.setTextBtnFrom(sdf1.format(dateFrom).toLowerCase().replaceFirst(" ", "\n"));
            }
            // dateTo is non-null here only for fixed-window permits, whose both ends
            // loadPermitTypeData has just filled.
            if (dateTo != null) {
                permitChooser.setText(permitChooser.getText() + "\n" + sdf1.format(dateTo).toLowerCase());
                permitChooser.setTextBtnTo(sdf1.format(dateTo).toLowerCase().replaceFirst(" ", "\n"));
            }

            checkPermit();
            checkNextBtn();
        }
        


        @Override
        public void onTextSelected(PangoChooser chooser, String text) {

        }
    };

    /**
     * Only records the choice; showPaymentOption may replace it later if the new list no longer
     * holds it.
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
     * Keeps the context for the database and requires the host to be a PangoFragmentActivity,
     * because screens are pushed through parent.addSimpleFragment.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        ctx = context;
        if (context instanceof PangoFragmentActivity) {
            parent = (PangoFragmentActivity) context;
        } else {
            throw new IllegalArgumentException("Activity must implement PangoFragmentActivity");
        }
    }

    /**
     * Builds the screen: it opens the database, binds the rows and their listeners, resets every
     * row, then loads permit definitions from the cache or the service.
     */
    @Override
    protected View getChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Must run before the cache read at the end of this method, which uses dbQuery.
        initializeDB();

        View view = inflater.inflate(R.layout.fragment_pay_permit, container, false);

        vehicleChooser = (VehicleChooser) view.findViewById(R.id.vehicleChooser);
        cityChooser = (PermitCityChooser) view.findViewById(R.id.cityChooser);
        zoneSpaceChooser = (PermitZoneChooser) view.findViewById(R.id.zoneSpaceChooser);
        permitTypeChooser = (PermitTypeChooser) view.findViewById(R.id.permitTypeChooser);
        paymentMethodChooser = (PaymentMethodChooser) view.findViewById(R.id.paymentMethodChooser);
        permitChooser = (PermitChooser) view.findViewById(R.id.permitChooser);


        okButton = (PangoNextButton) view.findViewById(R.id.okButton);

        permitMessage = (TextView) view.findViewById(R.id.permitMessage);

        formChooser = (FormChooser) view.findViewById(R.id.formChooser);

        vehicleChooser.setOnSelectItemListener(vehicleListener);

        cityChooser.setOnSelectItemListener(cityListener);

        zoneSpaceChooser.setOnSelectItemListener(zoneListener);

        permitTypeChooser.setOnSelectItemListener(permitListener);

        paymentMethodChooser.setOnSelectItemListener(paymentMethodListener);

        // The Next button and the period row's From, To, Auto Renew and Pay Monthly controls all
        // go to this fragment's onClick, which branches on the view id.
        okButton.setOnClickListener(this);


        permitChooser.fromBtn.setOnClickListener(this); //FROM PERMIT CHOOSER

        permitChooser.toBtn.setOnClickListener(this);//TO PERMIT CHOOSER

        permitChooser.checkAutoRenew.setOnClickListener(this);

        permitChooser.checkMonthlyPayment.setOnClickListener(this);



        // Requires every row and okButton to be bound already, since reset writes texts and styles
        // to all of them.
        reset();


        // Adding a car opens VehicleFragment on top; the edit and delete callbacks do nothing on
        // this screen.
        vehicleChooser.setOnEditItemListener(new OnItemEditListener<CarStatus>() {
            @Override
            public void AddItem() {
                // Add Vehicle
                VehicleFragment fragment = new VehicleFragment();
                Bundle args = new Bundle();
                saveLastPlateAdded = true;
                args.putBoolean("saveLastPlateAdded", saveLastPlateAdded);
                fragment.setArguments(args);
                parent.addSimpleFragment(fragment, R.string.add_vehicle, 0);
            }

            @Override
            public void onItemEdited(PangoChooser chooser, CarStatus item) {
               
            }

            @Override
            public void onItemDeleted(PangoChooser chooser, CarStatus item) {
                
            }
        });

        // Adding a payment method opens PaymentInfoFragment on top of this screen.
        paymentMethodChooser.setOnEditItemListener(new OnItemEditListener<PaymentMethod>() {
            @Override
            public void onItemEdited(PangoChooser chooser, PaymentMethod item) {

            }

            @Override
            public void AddItem() {
                PaymentInfoFragment fragment = new PaymentInfoFragment();
                parent.addSimpleFragment(fragment, R.string.payment_info, R.drawable.pay_icon_head);
            }

            @Override
            public void onItemDeleted(PangoChooser chooser, PaymentMethod item) {

            }
        });

        // Row taps also reach onClick, which uses this array to uncheck the rows that were not
        // tapped.
        choosers = new PangoExpendableRow[] {vehicleChooser, cityChooser, zoneSpaceChooser, paymentMethodChooser, permitTypeChooser, permitChooser, formChooser};
        for (PangoExpendableRow chooser : choosers) {
            chooser.setOnClickListener(this);
        }

        // Usa los permits guardados en la base de datos si la version coincide, si no los pide al servicio
        if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("permitsVersion", "").isEmpty() && PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("permitsVersion", "").equals(PangoData.permitsVersion)) {

            // Cache path: reads the stored definitions with id 0 and the saved version, re-parses
            // their saved JSON and keeps the first parsed object, which is the same form
            // onServiceSuccess stores.
            PermitNewInfo permitsInfo = dbQuery.getPermits(0, PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("permitsVersion", ""));

            permitInfo = (PermitNewInfo) new PermitNewInfo().parse(permitsInfo.getJson()).get(0);

            loadDataPermit();

        } else {
        	// Network path: the loading state stays on until onServiceSuccess or onServiceError
        	// clears it.
        	PangoServices.sendRequest(PangoServices.Services.GET_PERMIT_DEF_LIST, null, this, PermitNewInfo.class);
        	setLoading(true);	
        }

        // Sets the default message even when loadDataPermit has already run from the cache.
        permitMessage.setText(getString(R.string.permit_message));

        return view;
    }

    /**
     * Creates one DBQuery on PangoData the first time and reuses it afterwards, so every screen
     * shares the same database helper.
     */
    private void initializeDB() {
        if (PangoData.dbQuery == null) {
            PangoData.dbQuery = new DBQuery(ctx);
        }
        dbQuery = PangoData.dbQuery;
    }

    /**
     * Sets up the period row for permitSelected (which must not be null): button states and
     * titles, fixed dates, and the monthly and auto-renew options.
     */
    private void loadPermitTypeData() {

        // Named isDate, but true for "T" (date and time) units; it switches the button titles and
        // placeholders to their date-time wording.
        boolean isDate = "T".equals(permitSelected.getPeriod_units());

        // With auto-renew and a chosen start, the summary is only the From text on one line.
        if (autorenew && (dateFrom != null)) {
            permitChooser.setText(formatedFromDate.replaceFirst("\n", " "));
        }

        int onlyWk = 0;

        int isMaxPeriod = 0;

        // period_start 4 is a fixed window: both buttons are disabled and the dates come from the
        // server's start_date and end_date seconds, times 1000 for milliseconds.
        if (permitSelected.getPeriod_start() == 4) { //Ahora para todos los tipos de permit
            permitChooser.enableButtons(false); //Para que no se puedan seleccionar las fechas From y To
            dateFrom = new Date(permitSelected.getStart_date() * 1000L);
            dateTo = new Date(permitSelected.getEnd_date() * 1000L);
        } else {
            String onlyWkend = Util.getValuePermit(  permitSelected.getPparamdef(), "onlyWeekend");

            if (!onlyWkend.isEmpty()) {
                onlyWk = Integer.parseInt(onlyWkend);
            }

            // A period_length equal to max_periods means the length is fixed, so the To date is
            // derived rather than picked.
            if (permitSelected.getPeriod_length() == permitSelected.getMax_periods()) {
                isMaxPeriod = 1;
            }

            permitChooser.enableButtonFrom(true);

            // The To button is enabled only for permits that are not weekend-only, have
            // period_length of at most 1 and no fixed length; for example, period_length 7
            // disables it and setSeletedDate then adds 7 days to the From date.
            permitChooser.enableButtonTo(onlyWk != 1 && (permitSelected.getPeriod_length() <= 1) && isMaxPeriod == 0);
            // Auto-renew has no end date, so To is disabled and a shown period loses its second
            // line: "From\nTo" becomes "From -".
            if (autorenew) {
                permitChooser.enableButtonTo(false);
                if (!permitChooser.getText().equals(getString(R.string.choose_select_permit_period))) {
                    String[] tmp_fields = permitChooser.getText().split("\n");
                    permitChooser.setText(tmp_fields[0] + " -");
                }
            } else {
                // Without auto-renew, a summary that is still shown while dateTo is null is put
                // back to the placeholder, so it never claims a period that cannot be submitted.
                if (!permitChooser.getText().equals(getString(R.string.choose_select_permit_period))
                        && dateTo == null) {
                    permitChooser.setText(getString(R.string.choose_select_permit_period));
                    checkPermit();
                }
            }
        }

        permitChooser.setTextTitleBtnFrom(isDate?getString(R.string.from_permit_time):getString(R.string.from_permit));
        permitChooser.setTextTitleBtnTo(isDate?getString(R.string.to_permit_time):getString(R.string.to_permit));

        if (dateFrom == null) {
            permitChooser.setTextBtnFrom(isDate? getString(R.string.date_time): getString(R.string.date) );
        }
        if (dateTo == null) {
            permitChooser.setTextBtnTo(isDate?getString(R.string.date_time):getString(R.string.date));
        }

        // "payment_type" must be empty or an integer string; empty and 0 both end up as 1.
        String payment_view = Util.getValuePermit(  permitSelected.getPparamdef(), "payment_type");

        int paymentView = 0;

        if (!payment_view.isEmpty()) {
            paymentView = Integer.parseInt(payment_view);
        }

        // Si venia y estaba vacio paymentView como el valor default es 1.
        if(paymentView == 0) paymentView = 1;

        // The monthly and auto-renew options exist only for permits with getAuto_renew() equal to
        // 1; otherwise both rows are hidden.
        if (permitSelected.getAuto_renew() == 1) {
            //False solo cobra una year en la cuenta de recurrente.
            if (paymentView == 2) {
                monthlyPay = false; //Para que no aparezca en Home ese campo.
                permitChooser.monthlyPayment.setVisibility(View.GONE);
            //True solo cobra monthly en la cuenta de recurrente.
            } else if (paymentView == 3) {
                monthlyPay = true; //Para que no aparezca en Home ese campo.
                permitChooser.monthlyPayment.setVisibility(View.GONE);
            //Para 1 es el default y se muestra el monthly payment
            } else {
                // tenemos el monthly paymet visible
                String monthlyMessage = Util.getValuePermit(  permitSelected.getPparamdef(), "MonthlyMessage");
                // Default view (1): the monthly row and auto-renew row are shown, the monthly
                // message only when the "MonthlyMessage" parameter is non-empty.
                permitChooser.monthlyPayment.setVisibility(View.VISIBLE);
                permitChooser.autorenew.setVisibility(View.VISIBLE);

                if (!monthlyMessage.isEmpty()) {
                    permitChooser.txtMonthly.setVisibility(View.VISIBLE);
                    permitChooser.txtMonthly.setText(monthlyMessage);

                }else{
                    permitChooser.txtMonthly.setVisibility(View.GONE);
                }

                permitChooser.checkMonthlyPayment.setChecked(monthlyPay);

                // Auto-renew can only be chosen together with monthly payment, so its checkbox
                // appears only while monthlyPay is true.
                if(monthlyPay){
                    permitChooser.checkAutoRenew.setVisibility(View.VISIBLE);
                    permitChooser.tvAutorenew.setText(getString(R.string.autorenew));
                    permitChooser.txtAutorenew.setVisibility(View.VISIBLE);

                }

            }

            //se evalua si mostrar o no el Auto Renew
            //True solo cobra monthly hasta que se cancele.
            // Es para mostrar el Auto Renew de acuerdo a su view, si es 3 o 2 lo escondemos.
            //2 = cobrar por year inicial y su recurrente se cargue a su cuenta por year (home)
            //3 = cobrar monthly inicial y su recurrente se cargue a su cuenta por month (home)
            String autoRenewMessage = Util.getValuePermit(  permitSelected.getPparamdef(), "AutoRenewMessage");
            // An empty "AutoRenewMessage" hides the auto-renew explanation text and blanks it.
            if (!autoRenewMessage.isEmpty()) {
                permitChooser.txtAutorenew.setText(autoRenewMessage);
            }else{
                permitChooser.txtAutorenew.setVisibility(View.GONE);
                permitChooser.txtAutorenew.setText("");
            }

            // Keeps the checkbox in step with the flag, since onClick flips the flag and then
            // calls this method.
            permitChooser.checkAutoRenew.setChecked(autorenew);

            // Default view without monthly payment: the auto-renew checkbox is hidden and its
            // texts are blanked.
            if(paymentView == 1){

                //Sin monthly payment se esconde el autorenew
                if(!monthlyPay){
                    permitChooser.checkAutoRenew.setVisibility(View.GONE);
                    permitChooser.tvAutorenew.setText("");
                    permitChooser.txtAutorenew.setText("");
                }


            }

        } else {
            // Permits without auto-renew get neither option row.
            permitChooser.monthlyPayment.setVisibility(View.GONE);
            permitChooser.autorenew.setVisibility(View.GONE);
        }

    }

    /**
     * Puts the screen back to its start: no selections, placeholder texts, bold titles, Next
     * disabled, and a payment list for no permit.
     */
    private void reset() {
        List<CarStatus> carsStatus = PangoData.getPangoUser().carsStatus;

        // Next starts disabled; checkNextBtn enables it once every choice is made.
        okButton.setEnable(false);
        okButton.setTextButton(getString(R.string.next));

        // Clears the selection fields directly; the chooser rows are reset separately below.
        permitSelectedCity = null;
        selectedPaymentMethod = null;
        permitSelected = null;
        permitSelectedZone = null;

        vehicleChooser.reset(true);
        cityChooser.reset(true);
        zoneSpaceChooser.reset(false);
        permitTypeChooser.reset(false);
        permitChooser.reset(false);
        paymentMethodChooser.reset(false);
        formChooser.reset(false);

        setChooserEnabled(vehicleChooser, true);
        setChooserEnabled(cityChooser, true);
        setChooserEnabled(permitTypeChooser, true);
        setChooserEnabled(permitChooser, true);
        setChooserEnabled(zoneSpaceChooser, true);
        setChooserEnabled(paymentMethodChooser, true);
        setChooserEnabled(formChooser, true);

        // A car is chosen automatically only when exactly one car is not parked; loadVehicles
        // selects the single item of that list.
        if (PangoData.getCarsNotParked().size() == 1) {
            loadVehicles(PangoData.getCarsNotParked());
        }

        // The checkChoose* methods and onClick compare the row texts to these exact placeholder
        // strings, so the same resources must be used here.
        zoneSpaceChooser.setText(getString(R.string.choose_permit_zone));
        permitTypeChooser.setText(getString(R.string.choose_permit_type));
        permitTypeChooser.setTitle(getString(R.string.permit_type));
        permitTypeChooser.setTextHintFilter(getString(R.string.type_filter));
        permitChooser.setText(getString(R.string.choose_select_permit_period));
        paymentMethodChooser.setText(getString(R.string.choose_payment_method));

        cityChooser.setText(getString(R.string.choose_location_space));
        formChooser.setText(getString(R.string.fill_data));

        //Para que se muestren en negritas
        cityChooser.setTitleTypeFaceBold();
        permitTypeChooser.setTitleTypeFaceBold();
        zoneSpaceChooser.setTitleTypeFaceBold();
        permitChooser.setTitleTypeFaceBold();
        formChooser.setTitleTypeFaceBold();
        vehicleChooser.setTitleTypeFaceBold();
        paymentMethodChooser.setTitleTypeFaceBold();

        // The payment row keeps a fixed style because it has no placeholder check of its own.
        paymentMethodChooser.setEditColor(getResources().getColor(R.color.blue_text));
        paymentMethodChooser.setEditTypeFaceBold();
        paymentMethodChooser.setEditFontSize(15);

        if(vehicleChooser.getSelectedItem() == null){
            vehicleChooser.setText(getString(R.string.choose_car));
        }

        // Restyles every row for its current text; each call ends in checkShowUpButton.
        checkChooseZones();

        checkChooseVehicles();

        checkChooseTypePermit();

        checkPermit();

        checkChooseCity();

        checkChooseForm();

        // permitSelected is null at this point, so payment option 0 applies and one card (the
        // default card when there are several) is offered.
        showPaymentOption();

    }


    // Choosers events
    @Override
    public void onClick(View v) {

        // Row taps uncheck the other rows, but the period, permit type and zone rows first require
        // the choices above them; Next and the period controls are handled further down.
        switch (v.getId()) {

            case R.id.vehicleChooser:
            case R.id.cityChooser:
            case R.id.formChooser:
            case R.id.paymentMethodChooser:
                for (PangoExpendableRow chooser : choosers) {
                    if (chooser != v) chooser.setChecked(false, false, false);
                }
                break;

            // The period row opens only after city, zone and permit type are chosen; otherwise it
            // is unchecked again and a dialog explains what is missing.
            case R.id.permitChooser:
                if (permitSelectedCity != null && permitSelectedZone != null && permitSelected != null) {
                    for (PangoExpendableRow chooser : choosers) {
                        if (chooser != v) chooser.setChecked(false, false, false);
                    }
                    break;
                }
                permitChooser.setChecked(false, false, false);
                AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, getString(R.string.fill_data_period), true, R.string.ok, null, null, null, null, false).show();
                break;

            // The permit type row needs a city and a zone, since its list is built by
            // zoneListener.
            case R.id.permitTypeChooser:
                if (permitSelectedCity != null && permitSelectedZone != null) {
                    for (PangoExpendableRow chooser : choosers) {
                        if (chooser != v) chooser.setChecked(false, false, false);
                    }
                    break;
                }
                permitTypeChooser.setChecked(false, false, false);
                AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, getString(R.string.fill_data_type), true, R.string.ok, null, null, null, null, false).show();
                break;

            // The zone row needs a city, since its list is built by cityListener.
            case R.id.zoneSpaceChooser:
                if (permitSelectedCity == null) {
                    zoneSpaceChooser.setChecked(false, false, false);
                    AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, getString(R.string.fill_data_zone), true, R.string.ok, null, null, null, null, false).show();
                    break;
                }
                for (PangoExpendableRow chooser : choosers) {
                    if (chooser != v) chooser.setChecked(false, false, false);
                }
                break;

            case R.id.okButton: //Boton next

                // Recomputes all conditions and sets the button state; nothing below runs unless
                // every choice is valid.
                boolean isValue = checkNextBtn();


                if (isValue) {

                    // getCalculatedPrice() 2 or 3 asks the server for the rate; the answer comes
                    // back in onServiceSuccess as GET_CALCULATE_PERMIT_RATE.
                    if (permitSelected.getCalculatedPrice() == 2 || permitSelected.getCalculatedPrice() == 3) {
                        setLoading(true);
                        // checkNextBtn has just confirmed a selected vehicle, so the cast and
                        // field read have a value.
                        final String plate_no = ((CarStatus) vehicleChooser.getSelectedItem()).car_no;
                        // permitSelected.getId() and getZonePermit() are passed as the service's
                        // cityId and permitDef arguments.
                        final int cityId = permitSelected.getId();
                        final int permitDef = permitSelected.getZonePermit();

                        // Sent as Unix seconds; an end that is not set goes as 0, which is the
                        // auto-renew case for the To date.
                        long tmpDateFrom = (dateFrom == null) ? 0 : dateFrom.getTime()/1000;
                        long tmpDateTo = (dateTo == null) ? 0 : dateTo.getTime()/1000;

                        int permitExtend = (isExtend) ? myReservationExtend.getPermitId() : 0;

                        // Uses the same 3 (monthly) and 2 (yearly) codes as the "payment_type"
                        // parameter.
                        int paymentOption = (monthlyPay) ? 3 : 2;

                        PangoServices.calculatePermitRate(plate_no, cityId, permitDef, tmpDateFrom, tmpDateTo, permitExtend, paymentOption, this);
                    } else {
                        // Other price modes compute price, fee and total on the device from the
                        // permit's own price fields.
                        calculatePermitRate( permitSelected.getCalculatedPrice());

                        //Autorenew price
                        if (autorenew) {
                            Util.getValuePermit(  permitSelected.getPparamdef(), "AutoRenewMessage");

                        //Price when selected price or total
                        } else if (monthlyPay) {

                            Util.getValuePermit(  permitSelected.getPparamdef(), "MonthlyMessage");
                        }

                        boolean isDate = "D".equals(permitSelected.getPeriod_units());
                        boolean isMonthly = "M".equals(permitSelected.getPeriod_units());

                        if (dateTo != null) {

                            if ((isDate || isMonthly) && permitSelected.getPeriod_start() != 4 && dateTo != dateToMoved) {
                                // For day and month units setSeletedDate puts the end at 23:59, so
                                // one more minute moves it to 00:00 of the following day. Fixed
                                // windows (period_start 4) keep the server end_date as given. The
                                // change is made on the dateTo object itself, once per chosen end.
                                dateTo.setTime(dateTo.getTime() + TimeUnit.MINUTES.toMillis(1));//No tocar
                                // Keeping the moved object makes a second Next tap leave dateTo as
                                // it is; a new pick in setSeletedDate assigns a new Date, so the
                                // minute is added again for that one.
                                dateToMoved = dateTo;
                            }

                        }

                    }
                }
                break;

            case R.id.fromBtn: //Button from en permit Chooser
                // typeButton is set before the picker opens, because createDataPicker and
                // setSeletedDate read it to decide which end to write.
                typeButton = 1; //Se mantiene como 1 si se da click en el boton Set from
                // View.findViewById also matches the view itself, so this returns the tapped
                // button.
                PangoButton fromBtn = (PangoButton) v.findViewById(R.id.fromBtn);

                // A disabled button opens nothing, which covers fixed windows and derived To
                // dates.
                if (fromBtn.isEnable()) {
                    createDataPicker();
                }
                break;

            case R.id.toBtn: //Boton to en permit Chooser
                typeButton = 2; //Boton To se convierte en 2 si se da click en el boton Set to
                PangoButton toBtn = (PangoButton) v.findViewById(R.id.toBtn);

                if (toBtn.isEnable()) {
                    createDataPicker();
                }
                break;

            case R.id.checkAutoRenew: //Check box autorenew
                // Turning auto-renew on drops the end date, because checkNextBtn requires dateTo
                // to be null exactly when autorenew is true.
                autorenew = !autorenew;

                if (autorenew) {
                    dateTo = null;
                }

                // Reconfigures the period row for the new flag before Next and the row style are
                // checked.
                loadPermitTypeData();

                checkNextBtn();

                checkPermit();

                break;

            case R.id.checkMonthlyPayment: //Check box Pay Monthly
                // Auto-renew depends on monthly payment, so switching monthly off switches
                // auto-renew off as well.
                monthlyPay = !monthlyPay;
                if (!monthlyPay) {
                    autorenew = false;
                }
                loadPermitTypeData();
                break;
        }
    }

    //Metodos

    // Servicio de permits que hace llamadas. --
    @Override
    public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> model) {
        // The answer can arrive after the fragment has left its activity; in that case it is
        // ignored.
        if (getActivity() == null) return;

        setLoading(false);

        // The loading state is cleared above even when no model came back.
        if(model == null) return;

        switch (service) {

            case GET_PERMIT_DEF_LIST:

                // Takes the first model, stores its own JSON inside it and stamps the current
                // version, so the cache path in getChildView can re-parse it later.
                permitInfo = (PermitNewInfo) model.get(0);
                permitInfo.setJson(PangoApplication.gson.toJson(permitInfo));
                permitInfo.Version = PangoData.permitsVersion;

                // Removes the old stored rows for this Id before adding the new one, then saves
                // the version preference that getChildView checks.
                dbQuery.deletePermits(permitInfo.Id);

                dbQuery.addPermits(permitInfo);

                PangoApplication.savePreference("permitsVersion", PangoData.permitsVersion);


                // Fills the city list the same way as the cache path.
                loadDataPermit();

                break;

            case GET_CALCULATE_PERMIT_RATE:

                PermitRateCalculate permitRateCalculate = (PermitRateCalculate) model.get(0);

                if (autorenew) {
                    Util.getValuePermit(  permitSelected.getPparamdef(), "AutoRenewMessage");

                } else if (monthlyPay) {

                    Util.getValuePermit(  permitSelected.getPparamdef(), "MonthlyMessage");
                }

                // Applies the same one-minute move to day and month end dates as the local path in
                // onClick, once the server rate arrives.
                boolean isDate = "D".equals(permitSelected.getPeriod_units());
                boolean isMonthly = "M".equals(permitSelected.getPeriod_units());

                if (dateTo != null) {
                    if ((isDate || isMonthly) && permitSelected.getPeriod_start() != 4 && dateTo != dateToMoved) {
                        dateTo.setTime(dateTo.getTime() + TimeUnit.MINUTES.toMillis(1));
                        dateToMoved = dateTo;
                    }


                }


                break;
        }
    }

     @Override
    public void onServiceError(PangoServices.Services service, final PangoServiceError e) {

        // Ignored when the fragment has left its activity; otherwise Next is disabled and loading
        // stops, so the user must change a choice to try again.
        if (getActivity() == null) return;

        okButton.setEnabled(false);
        okButton.setTextButton(getString(R.string.next));
        setLoading(false);

        // Este error solo nos saldra cuando viene el maintenance.
        if (e.getStatus() == 540) {

            AlertUtil.getDecoratedDialogMaintenance(getActivity(),
                    1, R.string.app_name,
                    e.getErrorMessage(),
                    false, R.string.ok,
                    null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ((MainActivity)getActivity()).goToInit();
                        }
                    }, null, null, false, false).show();

            return;
        }

        // Timeouts show no dialog; every other error is shown with its text.
        if (!e.getErrorType().equals("TimeoutError")) {
            AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, e.toString(), true, R.string.ok, null, null, null, null, false).show();

            // Business users who are not admins and whose business payment method is not 1 stop
            // after the dialog and are not sent to the wallet.
            if (PangoData.getPangoUser().isBusiness) {
                if (PangoData.getPangoUser().businessInfo != null) {
                    if (!PangoData.getPangoUser().businessInfo.isAdmin) { 
                        if (PangoData.getPangoUser().businessInfo.paymentMethod != 1) {
                            return;
                        }
                    }
                }
            }

            // Error code 109 opens the wallet settings with a prompt to fund the wallet.
            switch (e.getErrorCode()) {
                case 109:
                    ((MainActivity) mActivity).goToWalletSettings(true, getString(R.string.select_fund_wallet));
                    break;
            }

        }
    }

    /**
     * Builds the city list from the definitions, sorts the permits for the zone step, and chooses
     * a city by position, by being the only one, or opens the row.
     */
    private void loadDataPermit() {

        // Returns quietly when any part of the definition data is missing, leaving the city row
        // empty.
        if(permitInfo == null) return;

        if(permitInfo.getCities() == null) return;

        if(permitInfo.getPermitDef() == null) return;

        final ArrayList<PermitDefLocation> filterCitiesPermit = new ArrayList<PermitDefLocation>();

        // Orders permits by city id, descending; the zone sort below is stable, so this order is
        // kept among permits that share a zone.
        Collections.sort(permitInfo.getPermitDef(), new Comparator<PermitDef>() {
            @Override
            public int compare(final PermitDef object1, final PermitDef object2) {
                return Integer.compare(object2.getCityPermit(), object1.getCityPermit());
            }
        });

        // A city is listed once when it has at least one permit that is active, not a reservation
        // and has getAdmin_approve() equal to 0; city id 0 is never listed.
        for (PermitDefLocation city : permitInfo.getCities()) {
            for (PermitDef permit : permitInfo.getPermitDef()) {
                if (permit.getCityPermit() == city.getCityId() && permit.getCityPermit() != 0) {
                    if(!permit.isReservation() && permit.isActive()) {
                        if (permit.getAdmin_approve() == 0) { //Agregado para evitar que se agreguen citys cuando tiene un admin_approve = 1
                            filterCitiesPermit.add(city);
                            break; //Esto es para no repetir la ciudad de nuevo, con que encuentre una se sale.
                        }
                    }
                }
            }
        }

        // Looks for the nearest city before the name sort; the match below uses the city id, so
        // the sort does not change the result.
        PermitDefLocation nearbyCity = getNearbyCity(filterCitiesPermit);

        // Sorts by city name with String.compareTo, which is case-sensitive, so capital letters
        // come before lower case.
        Collections.sort(filterCitiesPermit, new Comparator<PermitDefLocation>() {
            @Override
            public int compare(final PermitDefLocation object1, final PermitDefLocation object2) {
                return (object1.getCity().compareTo(object2.getCity()));
            }
        });

        // Groups permits by zone id, descending; cityListener relies on equal zones being next to
        // each other.
        Collections.sort(permitInfo.getPermitDef(), new Comparator<PermitDef>() {
            @Override
            public int compare(final PermitDef object1, final PermitDef object2) {
                return Integer.compare(object2.getZonePermit(), object1.getZonePermit());
            }
        });


        cityChooser.setItems(filterCitiesPermit);

        //Si solamente tenemos una ciudad auto selecccionamos
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                //Si hay una cuidad cercana se selecciona esta
                if(nearbyCity != null){
                    // getNearbyCity returns a city for any list that gives a distance below
                    // Double.MAX_VALUE, so the single-city and open-row branches mainly run for an
                    // empty list.
                    for(int i = 0; i < filterCitiesPermit.size(); i++){
                        if(filterCitiesPermit.get(i).getCityId() == nearbyCity.getCityId()){
                            cityChooser.setItem(filterCitiesPermit.get(i));
                        }
                    }
                }else{
                    if(filterCitiesPermit.size() == 1){
                        cityChooser.setItem(filterCitiesPermit.get(0));
                    }else{
                        cityChooser.setChecked(true,true,true);
                    }
                }

            }
        }, 500);

    }

    /**
     * Shows a list of dates instead of a calendar, used for weekend-only permits with date-time
     * units; the pick goes through setSeletedDate with no time text.
     */
    private void createNumberPicker(String title) {

        // custom dialog
        View datePickerView  = View.inflate(getActivity(), R.layout.popup_datepicker, null);

        final NumberPicker np = (NumberPicker) datePickerView.findViewById(R.id.numberPicker);
        DatePicker dp = (DatePicker) datePickerView.findViewById(R.id.datePicker);
        dp.setVisibility(View.GONE);
        np.setVisibility(View.VISIBLE);

        final ArrayList<String> datesWeekend = Util.getNextWeekday(getString(R.string.friday));

        // Entries are shown as they are; the picker range is index 0 to size minus 1.
        np.setDisplayedValues(datesWeekend.toArray(new String[datesWeekend.size()] ));
        np.setMinValue(0);
        np.setMaxValue(datesWeekend.size()-1);

        AlertUtil.getDecoratedDialog(getActivity(), R.string.app_name, datePickerView, false, title, null, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                int pos = np.getValue();

                // An empty entry does nothing and leaves the dialog open.
                String dayPos = datesWeekend.get(pos);

                if(dayPos.isEmpty()){
                    //No hacer nada si no hay fecha
                }else{
                    // Each entry is read as a word followed by month/day/year; a second part of
                    // 3/14/… gives day 14 and Calendar month index 2, since Calendar months start
                    // at 0.
                    String[] fecha = dayPos.split(" ");

                    String[] date = fecha[1].split("/");

                    int day = Integer.parseInt(date[1]);
                    int month = Integer.parseInt(date[0]) - 1;
                    int year = Integer.parseInt(date[2]);

                    // Empty time text makes setSeletedDate use the permit's "startTime" and
                    // "endTime" parameters.
                    setSeletedDate(day, month, year, "");

                    checkPermit();

                    checkNextBtn();

                    dialog.dismiss();
                }


            }
        }, null).show();
    }

    /**
     * Opens the right picker for the current permit and button, after working out the earliest and
     * latest allowed dates from the permit parameters.
     */
    private void createDataPicker() {

        boolean isDate = "D".equals(permitSelected.getPeriod_units());
        boolean isTime = "T".equals(permitSelected.getPeriod_units());
        boolean isMonthly = "M".equals(permitSelected.getPeriod_units());

        // "onlyWeekDays" and "onlyWeekend" must be empty or integer strings; empty means 0 (off).
        String payment_min_status = Util.getValuePermit(  permitSelected.getPparamdef(), "onlyWeekDays"); //onlyWeekDays para mostrar solo dias de lunes a viernes


        int onlyWeekDays = 0;

        if (!payment_min_status.isEmpty()) {
            onlyWeekDays = Integer.parseInt(payment_min_status);
        }

        String payment_min_status2 = Util.getValuePermit(  permitSelected.getPparamdef(), "onlyWeekend"); //onlyWeekend para mostrar solo fines de semana


        int onlyWeekend = 0;

        if (!payment_min_status2.isEmpty()) {
            onlyWeekend = Integer.parseInt(payment_min_status2);
        }
        //lastPurchaseDay holds the day which applies to the last day of the month to purchase a permit (e.g. 1...30)
        String p = Util.getValuePermit(  permitSelected.getPparamdef(), "lastPurchaseDay");
        // A lastPurchaseDay of 0 means no limit on the purchase day.
        int lastPurchaseDay = 0;

        if (!p.isEmpty()) {
            lastPurchaseDay = Integer.parseInt(p);
        }

        String startTime = Util.getValuePermit(  permitSelected.getPparamdef(), "startTime");
        String endTime = Util.getValuePermit(  permitSelected.getPparamdef(), "endTime");


        // The starting point for new dates, from Util.getNow with the permit's unit type and
        // offset.
        Date timeFromTimeZone = Util.getNow(isTime, permitSelected.getOffset());

        String pickerTitle = (typeButton == 1)?getString(isTime?R.string.select_time_from:R.string.select_from):getString(isTime?R.string.select_time_to:R.string.select_to);

        calendar = Util.getCurrentCalendar(isTime, permitSelected.getOffset());
        Month = calendar.get(Calendar.MONTH) ;

        Day = calendar.get(Calendar.DATE) ;

        int daysInMonth = calendar.getActualMaximum(Calendar.DATE);

        // After the last purchase day the start moves to the first day of next month: day 28 of a
        // 30-day month with lastPurchaseDay 25 adds (30 + 1 - 28) days, which is 3 days.
        if(lastPurchaseDay > 0 && Day > lastPurchaseDay){
            calendar.add(Calendar.MINUTE, ((daysInMonth+1-Day))*Util.DAY);
            timeFromTimeZone = calendar.getTime();

        }

        // Fills the end being edited if it is empty: From takes dateTo or the start point, To
        // takes dateFrom or the start point.
        if ((typeButton == 1)) {
            if(dateFrom == null){
               dateFrom = (dateTo == null) ? timeFromTimeZone : dateTo;
            }

        } else {
            if(dateTo == null){
                dateTo = (dateFrom == null) ? timeFromTimeZone:dateFrom;
            }
        }

        Year = calendar.get(Calendar.YEAR) ;
        Month = calendar.get(Calendar.MONTH) ;
        Day = calendar.get(Calendar.DATE) ;
        Hour = calendar.get(Calendar.HOUR_OF_DAY);
        Minute = calendar.get(Calendar.MINUTE);


        int typeDate = typeButton;

        // calendarmas is the same Calendar object as calendar, so adding ten years here also moves
        // calendar.
        Calendar calendarmas = calendar;

        calendarmas.set(Calendar.YEAR, Year+10); //+10 Years from now

        Date now = timeFromTimeZone;

        Date maxDate = calendarmas.getTime();

        // validity 2 replaces the lower and upper limits with the permit's start_date and end_date
        // when they are non-zero, read as seconds for the Date values.
        int validity = permitSelected.getValidity();

        if(validity == 2){
            if (permitSelected.getStart_date() != 0) { //if valid. convert seconds to time.
                now = new Date(permitSelected.getStart_date() * 1000L); //Min
            }

            if (permitSelected.getEnd_date() != 0) { //if valid. convert seconds to time.
                calendarmas.setTimeInMillis(permitSelected.getEnd_date());
                maxDate = new Date(permitSelected.getEnd_date() * 1000L); //Max
            }
        }

        // The To picker cannot go earlier than the chosen From date.
        if (typeButton != 1) {
            if(dateFrom != null) now = dateFrom;
        }

        // Weekday-only permits cap the To date at the next Friday after the From date.
        if (onlyWeekDays == 1 && typeButton != 1) {

            if(dateFrom != null){
                maxDate = Util.getNextWeekday(Calendar.FRIDAY, dateFrom);
                calendarmas.setTimeInMillis(maxDate.getTime());
            }

        }

        // Weekend-only date-time permits pick from a list of dates instead of a calendar.
        if(isTime && onlyWeekend == 1) {
            createNumberPicker(pickerTitle);
        } else if (isMonthly) {
            //Opcion Monthly
            View Monthly = View.inflate(getActivity(), R.layout.popup_datepicker, null);

            // Monthly permits use the date picker with its day column hidden, found through the
            // platform's "day" id, so only month and year are picked.
            final DatePicker datepicker = (DatePicker) Monthly.findViewById(R.id.datePicker);

            datepicker.findViewById(getResources().getIdentifier("day", "id", "android")).setVisibility(View.GONE);


            Calendar minDate = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            long min = minDate.getTimeInMillis();
            datepicker.setMinDate(now.getTime());
            datepicker.setMaxDate(maxDate.getTime());

            AlertUtil.getDecoratedDialog(getActivity(), R.string.app_name, Monthly, false, pickerTitle, null, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    //Salvamos la accion y creamos la fecha
                    int day = datepicker.getDayOfMonth();
                    int month = datepicker.getMonth();
                    int year =  datepicker.getYear();

                    setSeletedDate(day,month, year,"");

                    checkPermit();

                    checkNextBtn();

                    //Cerramos el alerta
                    dialog.dismiss();
                }
            }, null).show();

        } else {

            // Other permits use a dialog that shows a date picker and, for date-time permits
            // without fixed times, a time picker on a second OK.
            View datePickerView  = View.inflate(getActivity(), R.layout.popup_datepicker, null);

            final DatePicker datepicker = (DatePicker) datePickerView.findViewById(R.id.datePicker);



            Calendar minDate = Calendar.getInstance();
            calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
            long min = minDate.getTimeInMillis();
            datepicker.setMinDate(now.getTime());
            datepicker.setMaxDate(maxDate.getTime());

            AlertUtil.getDecoratedDialog(getActivity(), R.string.app_name, datePickerView, false, pickerTitle, null, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    //Salvamos la accion y creamos la fecha
                    int day = datepicker.getDayOfMonth();
                    int month = datepicker.getMonth();
                    int year =  datepicker.getYear();

                    // A UTC calendar at the picked day; Calendar.set(year, month, day) keeps the
                    // current time of day.
                    Calendar myCalendar1 = Calendar.getInstance();

                    myCalendar1.setTimeZone(TimeZone.getTimeZone("UTC"));

                    myCalendar1.set(year, month, day);

                    Date getFecha = new Date();
                    getFecha.setTime(myCalendar1.getTimeInMillis());

                    TimePicker timePicker = (TimePicker) datePickerView.findViewById(R.id.timePicker);

                    // 24-hour input; Util.getFormatTime24_12 turns the picked time into the
                    // 12-hour text used in parsing.
                    timePicker.setIs24HourView(true);

                    //Setup time with day + 1 minute
                    if(typeButton == 2){
                        // For To, the minute starts at the calendar's current minute plus one; API
                        // 23 and above use setMinute, older versions the deprecated
                        // setCurrentMinute.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            timePicker.setMinute(myCalendar1.get(Calendar.MINUTE) + 1);
                        } else {
                            //noinspection deprecation
                            timePicker.setCurrentMinute(myCalendar1.get(Calendar.MINUTE) + 1);
                        }
                    }
                    if(openTime == false) {
                        // Date-time permits without fixed start and end times go to a second step:
                        // the date picker is hidden and the time picker shown, and the dialog
                        // stays open.
                        if (isTime && startTime.isEmpty() && endTime.isEmpty()) {
                            //cambiar openTime
                            openTime = true;

                            DatePicker odatePicker = (DatePicker) datePickerView.findViewById(R.id.datePicker);
                            odatePicker.setVisibility(View.GONE);
                            timePicker.setVisibility(View.VISIBLE);

                        } else {

                            // Otherwise the date alone is committed and setSeletedDate takes the
                            // times from the parameters or the day and month rules.
                            setSeletedDate(day, month, year, "");

                            checkPermit();

                            checkNextBtn();

                            dialog.dismiss();
                        }
                    } else {

                        // Second OK: the time step is over, so the next dialog starts with the
                        // date again.
                        openTime = false;

                        int hour;
                        int minut;

                        // API 23 and above use getHour and getMinute, older versions the
                        // deprecated getters.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            hour = timePicker.getHour();
                            minut = timePicker.getMinute();
                        } else {
                            //noinspection deprecation
                            hour = timePicker.getCurrentHour();
                            minut = timePicker.getCurrentMinute();
                        }

                        //24h to 12h
                        String formatedDate = Util.getFormatTime24_12(hour + ":" + minut);

                        // fecha1f becomes the picked date and time read as UTC; on ParseException
                        // both values stay at the current moment.
                        Date fecha1f = new Date();
                        Date fecha2f = new Date();
                        String dateT = "";
                        String dateP = "";
                        SimpleDateFormat sdf = new SimpleDateFormat(Util.getFormatDate());

                        SimpleDateFormat t1 = new SimpleDateFormat(Util.getFormatDateTime(), Util.getLocaleDate());
                        dateT = sdf.format(getFecha);
                        // The current time is formatted in the device zone before t1 switches to
                        // UTC, so fecha2f is the local wall-clock time read as UTC and can be
                        // compared with the picked wall-clock time.
                        dateP = t1.format(fecha2f);

                        try {
                            t1.setTimeZone(TimeZone.getTimeZone("UTC"));
                            fecha1f = t1.parse(String.format("%1$s %2$s", dateT, formatedDate));
                            fecha2f = t1.parse(dateP);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        // A From earlier than the current wall-clock time is refused: the dialog
                        // closes and an alert is shown, and no date is stored.
                        if (typeButton == 1) {
                            //Si la fecha del from es menor que now
                            if (fecha1f.before(fecha2f)) {

                                dialog.dismiss();

                                AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, R.string.invalid_date_from, true, R.string.ok, null, null, null, null, false).show();
                                return;

                            }

                        } else {
                            //La fecha del To debe ser mayor que dateFrom
                            if (dateFrom != null && (dateFrom.after(fecha1f) || dateFrom.equals(fecha1f))) {

                                // A To that is not strictly after dateFrom is refused the same
                                // way; an equal time also counts as invalid.
                                dialog.dismiss();

                                AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, R.string.invalid_date_to, true, R.string.ok, null, null, null, null, false).show();
                                return;

                            }
                        }

                        // The picked time text overrides "startTime" for From or "endTime" for To
                        // inside setSeletedDate.
                        setSeletedDate(day, month, year, formatedDate);

                        checkPermit();

                        checkNextBtn();

                        dialog.dismiss();
                    }

                }
            }, null, null, null, !isTime, false).show();

        }
    }


    /**
     * Turns a picked day (and optional time text) into dateFrom or dateTo in UTC, derives the To
     * date when it is not picked, and writes the button and summary texts; permitSelected must be
     * set.
     */
    public void setSeletedDate(int day, int month, int year, String formatedDate){

        // UTC calendar at the picked day, keeping the current time of day until a time string
        // replaces it below.
        Calendar selectedCalendar = Calendar.getInstance();
        selectedCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        selectedCalendar.set(year,month,day);

        Date getFecha = new Date();
        getFecha.setTime(selectedCalendar.getTimeInMillis());

        boolean isDate = "D".equals(permitSelected.getPeriod_units());
        boolean isTime = "T".equals(permitSelected.getPeriod_units());
        boolean isMonthly = "M".equals(permitSelected.getPeriod_units());

        String payment_min_status = Util.getValuePermit(  permitSelected.getPparamdef(), "onlyWeekDays");

        int onlyWeekDays = 0;

        if (!payment_min_status.isEmpty()) {
            onlyWeekDays = Integer.parseInt(payment_min_status);
        }

        String payment_min_status2 = Util.getValuePermit(  permitSelected.getPparamdef(), "onlyWeekend"); //onlyWeekend para mostrar solo fines de semana


        int onlyWeekend = 0;

        if (!payment_min_status2.isEmpty()) {
            onlyWeekend = Integer.parseInt(payment_min_status2);
        }


        String startTime = Util.getValuePermit(  permitSelected.getPparamdef(), "startTime");
        String endTime = Util.getValuePermit(  permitSelected.getPparamdef(), "endTime");


        // Calendar.DAY_OF_WEEK gives 1 for Sunday and 7 for Saturday; weekday-only permits refuse
        // both, put the period texts back to placeholders and keep the old dates.
        int cheackLastDays = selectedCalendar.get(Calendar.DAY_OF_WEEK);

        if(onlyWeekDays == 1){
            if(cheackLastDays == 1 || cheackLastDays == 7){

                permitChooser.setText(getString(R.string.choose_select_permit_period));
                permitChooser.setTextBtnFrom(isTime?getString(R.string.date_time): getString(R.string.date));
                permitChooser.setTextBtnTo(isTime?getString(R.string.date_time):getString(R.string.date));

                AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, R.string.permit_only_weekdays, true, R.string.ok, null, null, null, null, false).show();
                return;

            }
        }
        // Day and month units always run from the start to the end of the day: "00:00"/"23:59"
        // when Util.isLocaleSpain() is true, else "12:00 AM"/"11:59 PM".
        if(isDate || isMonthly){
            startTime = Util.isLocaleSpain()?"00:00":"12:00 AM";
            endTime = Util.isLocaleSpain()?"23:59": "11:59 PM";
        }

        // Set time if not empty

        if (!formatedDate.isEmpty()) {
            //Agregado then y else para cambiar el valor completo de los campos de la hora picker
            if (typeButton == 1) {
                // A time picked in the dialog replaces the start time for From, or the end time
                // for To.
                startTime = formatedDate;
            } else {
                endTime = formatedDate;
            }
        }

        if (typeButton == 1) {

            // Picking a From always clears To, which is derived again below when its button is
            // disabled.
            dateFrom = getFecha;
            dateTo = null;
            //From button selected

            if(isMonthly) dateFrom = Util.getFirstDayMonth(getFecha, permitSelected.getOffset());

            // Joins the date text and start time and parses them in UTC; the shown text turns "AM"
            // into "a.m", so "12:00 AM" is shown as "12:00 a.m".
            if(!startTime.isEmpty()) {
                SimpleDateFormat sdf = new SimpleDateFormat(Util.getFormatDate());

                SimpleDateFormat t1 = new SimpleDateFormat(Util.getFormatDateTime(),Util.getLocaleDate());

                formatedFromDate = sdf.format(dateFrom);

                try {
                    t1.setTimeZone(TimeZone.getTimeZone("UTC"));
                    dateFrom =  t1.parse(String.format("%1$s %2$s", formatedFromDate, startTime));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                formatedFromDate = String.format( "%1$s\n%2$s", formatedFromDate, startTime.replace("AM", "a.m"));
                permitChooser.setTextBtnFrom(formatedFromDate);

                // Cuando se cambia el from se reinician los valores del to
                if(permitChooser.toBtn.isEnable()){
                    // When To is picked by hand, its button and the summary go back to
                    // placeholders, so a new To must be chosen after changing From.
                    permitChooser.setTextBtnTo(getString(isTime?R.string.date_time: R.string.date));
                    permitChooser.setText(getString(R.string.choose_select_permit_period));
                }
            }
            //Only weekend: the To date is the From date plus period_length days.
            if(onlyWeekend == 1){

                // Weekend-only: To is From plus period_length days, at the end time.
                Date fecha2 = Util.addDays(dateFrom, permitSelected.getPeriod_length());
                SimpleDateFormat sdf = new SimpleDateFormat(Util.getFormatDate());

                SimpleDateFormat t1 = new SimpleDateFormat(Util.getFormatDateTime(), Locale.ENGLISH);

                formatedToDate = sdf.format(fecha2);

                try {
                    t1.setTimeZone(TimeZone.getTimeZone("UTC"));
                    dateTo =  t1.parse(String.format("%1$s %2$s", formatedToDate, endTime));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                formatedToDate = String.format( "%1$s\n%2$s", formatedToDate, endTime.replace("PM", "p.m"));
                permitChooser.setTextBtnTo(formatedToDate);

            }else{
                int period_length = permitSelected.getPeriod_length();

                // Derived To for multi-period or fixed-length permits: it adds period_length times
                // Util.DAY minutes, or 28 days per period for monthly permits.
                if(period_length > 1 || period_length == permitSelected.getMax_periods()){
                    int formatDate = (isMonthly)?Util.DAY*28: Util.DAY;
                    selectedCalendar.add(Calendar.MINUTE, formatDate*period_length);
                    // Monthly: picking the 15th of month M, one period adds 28 days to the 12th of
                    // M+1, stepping back one month gives M, and the last-day step below gives the
                    // end of M; three periods end at the end of M+2.
                    if (isMonthly) selectedCalendar.set(Calendar.MONTH, (selectedCalendar.get(Calendar.MONTH) - 1));

                    dateTo = getFecha;
                    dateTo.setTime(selectedCalendar.getTimeInMillis());

                    if (isMonthly) {
                        selectedCalendar.set(Calendar.DAY_OF_MONTH, (selectedCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
                        dateTo.setTime(selectedCalendar.getTimeInMillis());
                    }

                    // Sets the derived To to the end time, parsed in UTC, and shows it on the To
                    // button.
                    if(!endTime.isEmpty()) {
                        SimpleDateFormat sdf = new SimpleDateFormat(Util.getFormatDate());

                        SimpleDateFormat t1 = new SimpleDateFormat(Util.getFormatDateTime(), Util.getLocaleDate());

                        formatedToDate = sdf.format(dateTo);

                        try {
                            t1.setTimeZone(TimeZone.getTimeZone("UTC"));
                            dateTo = t1.parse(String.format("%1$s %2$s", formatedToDate, endTime));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        formatedToDate = String.format( "%1$s\n%2$s", formatedToDate, endTime.replace("PM", "p.m"));
                        permitChooser.setTextBtnTo(formatedToDate);
                    }
                }
            }

            // With To disabled no second pick comes, so the summary is written now: "From -" for
            // auto-renew, otherwise both ends on two lines.
            if (!permitChooser.toBtn.isEnable()) {
                if (autorenew) {
                    permitChooser.setText(String.format( "%1$s -", formatedFromDate.replaceFirst("\n", " ")));
                } else {
                    permitChooser.setText(String.format( "%1$s\n%2$s", formatedFromDate.replaceFirst("\n", " "), formatedToDate.replaceFirst("\n", " ")));
                }
            }

        } else {
            //To button selected
            dateTo = getFecha;

            // A monthly To is moved to the last day of its month before the end time is added.
            if(isMonthly){
                //Pongo el selectedCalendar con el ultimo dia del mes
                selectedCalendar.set(Calendar.DAY_OF_MONTH, (selectedCalendar.getActualMaximum(Calendar.DAY_OF_MONTH)));
                dateTo.setTime(selectedCalendar.getTimeInMillis());
            }

            if(!endTime.isEmpty()) {
                SimpleDateFormat sdf = new SimpleDateFormat(Util.getFormatDate());

                SimpleDateFormat t1 = new SimpleDateFormat(Util.getFormatDateTime(), Util.getLocaleDate());

                formatedToDate = sdf.format(dateTo);

                try {
                    t1.setTimeZone(TimeZone.getTimeZone("UTC"));
                    dateTo = t1.parse(String.format("%1$s %2$s", formatedToDate, endTime));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                formatedToDate = String.format( "%1$s\n%2$s", formatedToDate, endTime.replace("PM", "p.m"));
                permitChooser.setTextBtnTo(formatedToDate);

            }

            // A hand-picked To always ends with both ends in the summary, using the From text
            // saved when From was picked.
            permitChooser.setText(String.format("%1$s\n%2$s", formatedFromDate.replaceFirst("\n", " "), formatedToDate.replaceFirst("\n", " ")));
        }
    }


    /**
     * Enables or disables a row through PangoToggleableRow.setEnabledBlack.
     */
    private void setChooserEnabled(PangoToggleableRow chooser, boolean enable) {
        chooser.setEnabledBlack(enable);


    }

    /**
     * Chooses a car: a single car is taken as it is; with several, the first car not parked wins,
     * else the car matching the "lastPlateUsed" preference, else the first one; a car matching
     * "lastPlateAdded" then overrides the choice.
     */
    public void loadVehicles(List<CarStatus> carsStatus) {

            // A null list changes nothing.
            if (carsStatus != null) {

                if (carsStatus.size() == 1) {

                    isDefaultVehicle = true;
                    vehicleChooser.setItem(carsStatus.get(0));

                } else if (carsStatus.size() > 0) {

                    // Will check firts the one not parked.
                    CarStatus firstPark = PangoData.getFirstNotParkedVehicle();

                    // Filtrar esto cars not parked para el home
                    if (firstPark != null) {
                        isDefaultVehicle = true;
                        vehicleChooser.setItem(firstPark);
                    }

                    // 3th : Load cars into Cars Chooser
                    if (vehicleChooser.getSelectedItem() == null) {

                        isDefaultVehicle = true;
                        String plate = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("lastPlateUsed", "");

                        // Stays 0 when no plate is saved or none matches, so the first car is
                        // chosen.
                        int car_id = 0;


                        if (!TextUtils.isEmpty(plate)) {
                            for (int j = 0; j < carsStatus.size(); j++) {
                                if (plate.equalsIgnoreCase(carsStatus.get(j).car_no)) {
                                    car_id = j;
                                    break;
                                }
                            }
                        }

                        vehicleChooser.setItem(carsStatus.get(car_id));
                    }

                    //Load en el preference el last plate added
                    String plate = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("lastPlateAdded", "");

                    // When is added by input
                    if(!TextUtils.isEmpty(plate)){
                        // The saved value can hold several plates separated by commas; the first
                        // one is used, except for login type 1, which uses the whole value.
                        final String[] plates = plate.split(",");
                        String lastPlateAdded = plates[0];

                        if(PangoData.getLoginType() == 1){
                           lastPlateAdded = plate; //Ya no necesito separar por "," el lastPlate
                        }

                        // Agregar car added
                        for (int j = 0; j < carsStatus.size(); j++) {
                            // Plates are compared without regard to case.
                            if (lastPlateAdded.equalsIgnoreCase(carsStatus.get(j).car_no)) {
                                vehicleChooser.setItem(carsStatus.get(j));
                                break;
                            }
                        }
                    }
                }
            }



    }

    /**
     * Shows the zone row in bold italic at size 17 while it holds the placeholder, and in bold at
     * size 15 once a zone is chosen; the other check methods below apply the same rule to their
     * own rows.
     */
    private void checkChooseZones() {
        if (getString(R.string.choose_permit_zone).equals(zoneSpaceChooser.getText())) {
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
     * Either placeholder, for a reservation type or for a permit type, counts as nothing chosen.
     */
    private void checkChooseTypePermit() {
        if (getString(R.string.choose_reservation_type).equals(permitTypeChooser.getText()) || getString(R.string.choose_permit_type).equals(permitTypeChooser.getText())) {
            permitTypeChooser.setEditColor(getResources().getColor(R.color.blue_text));
            permitTypeChooser.setEditTypeFaceBoldItalic();
            permitTypeChooser.setEditFontSize(17);
        } else {
            permitTypeChooser.setEditColor(getResources().getColor(R.color.blue_text));
            permitTypeChooser.setEditTypeFaceBold();
            permitTypeChooser.setEditFontSize(15);
        }

        checkShowUpButton();
    }

    private void checkChooseVehicles() {
        if (getString(R.string.choose_car).equals(vehicleChooser.getText())) {
            vehicleChooser.setEditColor(getResources().getColor(R.color.blue_text));
            vehicleChooser.setEditTypeFaceBoldItalic();
            vehicleChooser.setEditFontSize(17);
        } else {
            vehicleChooser.setEditColor(getResources().getColor(R.color.blue_text));
            vehicleChooser.setEditTypeFaceBold();
            vehicleChooser.setEditFontSize(15);
        }
        checkShowUpButton();
    }

    /**
     * Compares against the placeholder that loadPermitTypeData and setSeletedDate restore when a
     * period is dropped.
     */
    private void checkPermit() {
        if (getString(R.string.choose_select_permit_period).equals(permitChooser.getText())) {
            permitChooser.setEditColor(getResources().getColor(R.color.blue_text));
            permitChooser.setEditTypeFaceBoldItalic();
            permitChooser.setEditFontSize(17);
        } else {
            permitChooser.setEditColor(getResources().getColor(R.color.blue_text));
            permitChooser.setEditTypeFaceBold();
            permitChooser.setEditFontSize(15);
        }
        checkShowUpButton();

    }


    private void checkChooseCity() {
        if (getString(R.string.choose_location_space).equals(cityChooser.getText())) {
            cityChooser.setEditColor(getResources().getColor(R.color.blue_text));
            cityChooser.setEditTypeFaceBoldItalic();
            cityChooser.setEditFontSize(17);
        } else {
            cityChooser.setEditColor(getResources().getColor(R.color.blue_text));
            cityChooser.setEditTypeFaceBold();
            cityChooser.setEditFontSize(15);
        }
        checkShowUpButton();
    }

    /**
     * checkValueForm switches this row between the "fill data" and "data filled" texts before
     * calling this.
     */
    private void checkChooseForm(){
        if (getString(R.string.fill_data).equals(formChooser.getText())) {
            formChooser.setEditColor(getResources().getColor(R.color.blue_text));
            formChooser.setEditTypeFaceBoldItalic();
            formChooser.setEditFontSize(17);
        } else {
            formChooser.setEditColor(getResources().getColor(R.color.blue_text));
            formChooser.setEditTypeFaceBold();
            formChooser.setEditFontSize(15);
        }
        checkShowUpButton();
    }

    /**
     * Drops the zone choice and its items and puts back the placeholder and its style.
     */
    private void clearZonesChooser() {
        permitSelectedZone = null;
        zoneSpaceChooser.setItems(new ArrayList<PermitDefZone>());
        zoneSpaceChooser.setText(getString(R.string.choose_permit_zone));
        checkChooseZones();
    }

    /**
     * Same for the permit type, used whenever the city or zone changes.
     */
    private void clearPermitChooser() {
        permitSelected = null;
        permitTypeChooser.setItems(new ArrayList<PermitDef>());
        permitTypeChooser.setText(getString(R.string.choose_permit_type));
        checkChooseTypePermit();
    }

    private void checkShowUpButton() {
    }

    /**
     * Local rate: counts the periods, then derives price, tax or fee and total from the permit's
     * price, VAT and fee fields; the argument is the permit's getCalculatedPrice().
     */
    private PermitRateCalculate calculatePermitRate(int zoneRatePerYear) {
        int periods = 1;
        // Mode 1 or monthly payment always charges one period.
        if (zoneRatePerYear != 1 && !monthlyPay) {
            // Count permit periods and multiple permit rate * periods
            boolean isMonthly = "M".equals(permitSelected.getPeriod_units());
            // With a derived To (button disabled and a period shown) the count is period_length.
            if (!permitChooser.getText().equals(getString(R.string.choose_select_permit_period)) && !permitChooser.toBtn.isEnable()) {
                periods = permitSelected.getPeriod_length();
            } else {

                if (isMonthly) {


                    // Monthly count: both ends are cut to the first day of their month, then days
                    // between / 30 + 1 is used; months 30 days apart give 2.
                    SimpleDateFormat converter = new SimpleDateFormat(monthFormatter);
                    String firosAntes = converter.format(dateFrom).toString();
                    String segundosAntes = converter.format(dateTo).toString();

                    Date dateA = new Date();
                    Date dateB = new Date();

                    try {
                        dateA = converter.parse(firosAntes);
                        dateB = converter.parse(segundosAntes);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    int diffDays = (int) ((dateB.getTime() - dateA.getTime()) / (24 * 60 * 60 * 1000));
                    int result = (diffDays / 30) + 1;
                    periods = result;

                } else {
                    // Daily count: whole days between the ends plus one, so From day 1 at 00:00
                    // and To day 3 at 23:59 is 2 whole days, giving 3 periods.
                    if (dateFrom != null && dateTo != null) {
                        int days = (int) ((dateTo.getTime() - dateFrom.getTime()) / 86400000);
                        periods = days + 1;
                    }

                }

            }

        }
        float price, tax, fee, total;

        // VAT prices include the tax: if getVAT() returns 1.21, a total of 121 gives price 100 and
        // tax 21, with no fee.
        if (permitSelected.isShowVAT()) { //VAT
            total = periods * permitSelected.getPrice();
            price = total / permitSelected.getVAT();
            tax = total - price;
            fee = 0;
        } else { //Sin IVA
            // Without VAT the fee is added on top, either as a share of the price (price 20 and
            // 0.05 give 1) or as a flat amount per period.
            if (permitSelected.isConvenience_fee_percent()) {
                price = periods * 1 * permitSelected.getPrice();
                fee = price * permitSelected.getConvenience_fee_percent();
            } else {
                price = periods * 1 *  permitSelected.getPrice();
                fee = 1 * periods*  permitSelected.getPermit_convenience_fee();
            }
            tax = 0;
            total = price + fee;
        }
        // With VAT the second value is the tax, otherwise the convenience fee
        return new PermitRateCalculate(price, permitSelected.isShowVAT() ? tax : fee, total, 0.0F);
    }

    /**
     * Builds the payment list allowed by the permit's getPrepaid() value and keeps a still-valid
     * choice, or picks the default or the first item.
     */
    private void showPaymentOption() {

        int paymentOption;
        if (permitSelected != null) {
            // Prepaid 0 allows cards only, 1 cards or wallet, 2 wallet only, and any other value,
            // or no permit, one prepaid card.
            if (permitSelected.getPrepaid() == 0) {
                paymentOption = 4; //Postpaid only CC
            } else if (permitSelected.getPrepaid() == 1) {
                paymentOption = 3; //Prepaid or postpaid permit can be paid using CC or Wallet
            } else if (permitSelected.getPrepaid() == 2) {
                paymentOption = 1; //Only prepaid using wallet
            } else {
                paymentOption = 0; //Default is prepaid CC
            }
        } else {
            paymentOption = 0;
        }

        List<PaymentMethod> items = new ArrayList<PaymentMethod>();
        switch (paymentOption) {
            case 0: //Default is prepaid CC
                items.addAll(showPaymentCC(true));
                break;
            case 1: //Only prepaid using wallet
                items.addAll(showPaymentWallet());
                break;
            case 2: //Both CC & Wallet are prepaid
                items.addAll(showPaymentCC(true));
                items.addAll(showPaymentWallet());
                break;
            case 3: //Prepaid/Postpaid permit can be paid using CC or Wallet
                items.addAll(showPaymentCC(false));
                items.addAll(showPaymentWallet());
                break;
            case 4: //Postpaid only CC
                items.addAll(showPaymentCC(false));
                break;
            default:
                break;
        }

        paymentMethodChooser.setItems(items);

        // With nothing to offer, Next is disabled and a dialog leads to the wallet settings
        // (wallet-only permits) or to the add-card screen; the current choice is left as it was.
        if (items.size() == 0) {
            String msg = getString(R.string.fill_payment_method);
            if (paymentOption == 1) {
                msg = getString(R.string.only_wallet);
            }
            //Notify if no payment method is available for selected permit
            okButton.setEnabled(false);
            okButton.setTextButton(getString(R.string.next));
            final int finalPaymentOption = paymentOption;
            AlertUtil.getDecoratedDialog(mActivity,
                    1,
                    R.string.app_name,
                    msg,
                    false,
                    R.string.ok,
                    null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (finalPaymentOption == 1) {
                                ((MainActivity) mActivity).goToWalletSettings(true, getString(R.string.select_fund_wallet));
                            } else {
                                parent.addSimpleFragment(new PaymentInfoFragment(), R.string.add_payment_title, R.drawable.pay_icon_head);
                            }
                        }
                    }, null,
                    null, false).show();
            return;
        }

        // Picks a default item first; if several are marked default, the last one wins.
        if (selectedPaymentMethod == null) {
            paymentMethodChooser.setText("");
            for (PaymentMethod pm : items) {
                if (pm.isDefault()) {
                    selectedPaymentMethod = pm;
                    paymentMethodChooser.setText(pm.getText());
                }
            }
        }

        // Without any default the first item is used.
        if (selectedPaymentMethod == null) {
            selectedPaymentMethod = items.get(0);
            paymentMethodChooser.setText(selectedPaymentMethod.getText());

        }

        // A choice made earlier is kept only when an item with the same token id and type is still
        // in the list; otherwise the first item replaces it.
        boolean currentPaymentStillValid = false;
        for (int i = 0; i < items.size(); i++) {
            PaymentMethod pm = items.get(i);
            if (pm.getTokenId() == selectedPaymentMethod.getTokenId() && pm.getType() == selectedPaymentMethod.getType()) {
                currentPaymentStillValid = true;

            }
        }

        if (!currentPaymentStillValid) {
            selectedPaymentMethod = items.get(0);
            paymentMethodChooser.setText(selectedPaymentMethod.getText());
        }
    }



    /**
     * Lists the user's cards as payment items, or only one card when selectDefaultOnly is true.
     */
    private ArrayList<PaymentMethod> showPaymentCC(boolean selectDefaultOnly) {
        ArrayList<PaymentMethod> items = new ArrayList<PaymentMethod>();
        // While the wallet is active and has an account, cards are never marked default, so the
        // wallet item becomes the default.
        boolean walletEnabled = PangoData.getPangoUser().walletInfo.Active && PangoData.getPangoUser().walletInfo.AccountId != 0;

        CCInfo defCC = null;

        int ccCount = PangoData.getPangoUser().ccInfo.size();
        // Default-only mode reads just the first card here and swaps it below for the default card
        // when there are several.
        if (selectDefaultOnly && ccCount > 1) {
            ccCount = 1;
        }

        for (int i=0; i<ccCount; i++) {
            CCInfo info = PangoData.getPangoUser().ccInfo.get(i);
            // A card is labelled with its nickname, otherwise with the card prefix and its last
            // four digits; cards with neither are skipped.
            if (info != null && (info.nickname != null && !info.nickname.isEmpty())) {
                items.add(new PaymentMethod(0, info.nickname, walletEnabled ? false : info.isDefault, info.tokenId, ""));

                if (info.isDefault) {
                    defCC = info;
                }
            } else if (!TextUtils.isEmpty(info.last_4_digits)) {
                items.add(new PaymentMethod(0, getString(R.string.cc_prefix) + " " + info.last_4_digits, walletEnabled ? false : info.isDefault, info.tokenId, ""));

                if (info.isDefault) {
                    defCC = info;
                }
            }
        }

        //If we are will select a single default CC, then we override whatever was selected here with the default one
        if (selectDefaultOnly && PangoData.getPangoUser().ccInfo.size() > 1) {
            items.clear();
            for (CCInfo info : PangoData.getPangoUser().ccInfo) {
                if (info != null && info.isDefault) {
                    defCC = info;
                }
            }
            if (defCC != null && (defCC.nickname != null && !defCC.nickname.isEmpty())) {
                items.add(new PaymentMethod(0, defCC.nickname, walletEnabled ? false : defCC.isDefault, defCC.tokenId, ""));
            } else {
                items.add(new PaymentMethod(0, getString(R.string.cc_prefix) + " " + defCC.last_4_digits, walletEnabled ? false : defCC.isDefault, defCC.tokenId, ""));
            }
        }

        return items;
    }

    /**
     * Returns the wallet as a single item when the user has a wallet account, otherwise an empty
     * list.
     */
    private ArrayList<PaymentMethod> showPaymentWallet() {
        ArrayList<PaymentMethod> items = new ArrayList<PaymentMethod>();
        boolean walletEnabled = PangoData.getPangoUser().walletInfo.Active && PangoData.getPangoUser().walletInfo.AccountId != 0;

        if (PangoData.getPangoUser().walletInfo.AccountId != 0) {
            CCInfo info = Util.getCCInfoByTokenId(PangoData.getPangoUser().walletInfo.TokenId);
            String walletEmail = "";
            // The label in brackets is the funding card's nickname or its last four digits; wallet
            // payment method 2 or 3 replaces it with the PayPal or Venmo text.
            if (info != null && (info.nickname != null && !info.nickname.isEmpty())) {
                walletEmail = info.nickname;
            } else {
                if (info != null) {
                    walletEmail = getString(R.string.cc_prefix_mini) + " " + info.last_4_digits;
                }
            }

            if (PangoData.getPangoUser().walletInfo.PaymentMethod == 2) {
                walletEmail = getString(R.string.paypal);
            } else if (PangoData.getPangoUser().walletInfo.PaymentMethod == 3) {
                walletEmail = getString(R.string.venmo);
            }

            if (!TextUtils.isEmpty(walletEmail)) {
                walletEmail = " (" + walletEmail + ")";
            }

            // Wallet items have type 1 and token id 0, and are marked default exactly when the
            // wallet is active with an account.
            items.add(new PaymentMethod(1, getString(R.string.wallet) + walletEmail, walletEnabled, 0, ""));
        }

        return items;
    }

    @Override
    public void onCityPickerSelected(CitiesBasicInfo citiesBasicInfo) {

    }

    @Override
    public void onUserInfoChanged(PangoUser user) {

    }

    /**
     * Returns the city in the list that has the smallest Util.distanceBetween value from the last
     * known location; an empty list returns null.
     */
    private PermitDefLocation getNearbyCity(ArrayList<PermitDefLocation> cityList) {
        double lat = 0;
        double lon = 0;

        if (UserLocation.currentLocation != null) {
            Location loc = UserLocation.currentLocation;
            lat = loc.getLatitude();
            lon = loc.getLongitude();
        }

        PermitDefLocation closer = null;
        double closeDis = Double.MAX_VALUE;

        for (PermitDefLocation places : cityList) {
            double dis = Util.distanceBetween(lat, lon, places.getLatitude(), places.getLongitude());

            // Without a location, or for a city at 0,0, the distance is set to 20, so with no
            // location every city ties and the first in the list wins, because only a strictly
            // smaller distance replaces it.
            if((lat == 0.0 && lon == 0.0) || (places.latitude == 0.0 && places.longitude == 0.0)){
                dis= 20;
            }

            if (dis < closeDis) {
                closeDis = dis;
                closer = places;
            }
        }

        return closer;
    }



    /**
     * Hooks a listener to each question view in the form row and fills valuesForm with answers
     * that are already present, calling checkNextBtn after each change.
     */
    private void createForm(){

        // Question views are found by id inside formChooser.list: the input uses DisplayOrder as
        // its id and a dropdown's label uses DisplayOrder + 50; each view's tag holds its
        // QuestionForm.
        ViewGroup list = formChooser.list;

        valuesForm = new HashMap();

        if(permitSelected.getQuestionForm() != null) {
            for (final QuestionForm q : permitSelected.getQuestionForm()) {

                if (q.QuestionType == PangoQuestionChooser.FORM_TYPE_EDITTEXT) {
                    // Free-text question: any non-blank trimmed text is valid, and required
                    // questions show an error icon while empty.
                    final EditText et = (EditText) list.findViewById(q.DisplayOrder);

                    final QuestionForm tag = (QuestionForm) et.getTag();

                    et.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {

                        }

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                            boolean isValid = false;

                            if (!TextUtils.isEmpty(et.getText().toString().trim())) {
                                isValid = true;
                            }

                            if(!tag.Optional) {
                                Drawable errorIcon = getResources().getDrawable(R.drawable.error_field);
                                errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());
                                et.setError(isValid ? null : getString(R.string.last_name_required), errorIcon);
                            }

                            // A valid value is stored; an empty or invalid one removes the key.
                            if (isValid) {
                                valuesForm.put(tag.Id, et.getText().toString().trim());
                            } else {
                                valuesForm.remove(tag.Id);
                            }

                            checkNextBtn();
                        }
                    });

                    // Text already in the field counts as an answer before any typing.
                    if (!TextUtils.isEmpty(et.getText().toString().trim())) {
                        if (!TextUtils.isEmpty(et.getText().toString().trim())) {
                            valuesForm.put(tag.Id, et.getText().toString().trim());
                        }
                    }

                    checkNextBtn();
                } else if (q.QuestionType == PangoQuestionChooser.FORM_TYPE_DROPDOWN) {
                    final Spinner spinner = (Spinner) list.findViewById(q.DisplayOrder);

                    final TextView text = (TextView) list.findViewById(q.DisplayOrder + 50);

                    final QuestionForm tag = (QuestionForm) spinner.getTag();

                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                            // Position 0 is ignored, so the first dropdown entry never counts as
                            // an answer; other positions store the text of that entry.
                            if (position > 0) {
                                text.setText(tag.getLstValues().get(position));
                                text.setTextColor(getResources().getColor(R.color.blue_text));
                                valuesForm.put(tag.Id, text.getText().toString().trim());
                                checkNextBtn();
                            }

                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {
                            return;
                        }
                    });

                } else if (q.QuestionType == PangoQuestionChooser.FORM_TYPE_CHECKBOX) {
                    final PangoButton chk = (PangoButton) list.findViewById(q.DisplayOrder);

                    final QuestionForm tag = (QuestionForm) chk.getTag();

                    // Checkbox answers are stored as the checked state on each tap, and
                    // checkValueForm never requires them.
                    chk.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            valuesForm.put(tag.Id, chk.isChecked());
                        }
                    });

                } else if (q.QuestionType == PangoQuestionChooser.FORM_TYPE_PHONE) {
                    final EditText et = (EditText) list.findViewById(q.DisplayOrder);

                    final QuestionForm tag = (QuestionForm) et.getTag();

                    et.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {

                        }

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                            boolean isValid = false;

                            // Phone answers must pass Util.checkPhone; an empty optional answer
                            // counts as valid and is stored as an empty string.
                            isValid = Util.checkPhone(et.getText().toString().trim());

                            if ((TextUtils.isEmpty(et.getText().toString().trim())) && tag.Optional) {
                                isValid = true;
                            }

                            Drawable errorIcon = getResources().getDrawable(R.drawable.error_field);
                            errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());
                            et.setError(isValid ? null : getString(R.string.invalid_phone_warning), errorIcon);

                            if (isValid) {
                                valuesForm.put(tag.Id, et.getText().toString().trim());
                            } else {
                                valuesForm.remove(tag.Id);
                            }

                            checkNextBtn();
                        }
                    });

                    if (!TextUtils.isEmpty(et.getText().toString().trim())) {
                        if (Util.checkPhone(et.getText().toString().trim())) {
                            valuesForm.put(tag.Id, et.getText().toString().trim());
                        }
                    }

                    checkNextBtn();

                } else if (q.QuestionType == PangoQuestionChooser.FORM_TYPE_EMAIL) {
                    final EditText et = (EditText) list.findViewById(q.DisplayOrder);

                    final QuestionForm tag = (QuestionForm) et.getTag();

                    et.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {

                        }

                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                            boolean isValid = false;

                            // Email answers follow the same rules, using Util.checkEmail.
                            isValid = Util.checkEmail(et.getText().toString().trim());

                            if ((TextUtils.isEmpty(et.getText().toString().trim())) && tag.Optional) {
                                isValid = true;
                            }

                            Drawable errorIcon = getResources().getDrawable(R.drawable.error_field);
                            errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());
                            et.setError(isValid ? null : getString(R.string.enter_email_valid), errorIcon);

                            if (isValid) {
                                valuesForm.put(tag.Id, et.getText().toString().trim());
                            } else {
                                valuesForm.remove(tag.Id);
                            }

                            checkNextBtn();
                        }
                    });

                    if (!TextUtils.isEmpty(et.getText().toString().trim())) {
                        if (Util.checkEmail(et.getText().toString().trim())) {
                            valuesForm.put(tag.Id, et.getText().toString().trim());
                        }
                    }

                    checkNextBtn();

                }
            }
        }
    }

    /**
     * A form counts as filled when every required question that is not a checkbox has a key in
     * valuesForm; it also switches the form row's text and style.
     */
    private boolean checkValueForm(){

        boolean isSelected = false;

        boolean isValid = true;


        // With no questions the result is false; checkNextBtn calls this only when the question
        // list is not null.
        if(permitSelected.getQuestionForm() != null){




            for (QuestionForm q : permitSelected.getQuestionForm()) {

                if(!q.Optional && (q.QuestionType != PangoQuestionChooser.FORM_TYPE_CHECKBOX)){

                    // Stops at the first required question without an answer; if every question is
                    // optional, the form counts as filled.
                    isValid = (valuesForm.containsKey(q.Id)) ? true:false;
                    if (!isValid) {
                        break;
                    }
                }

            }


            isSelected = isValid;
        }

        if(isSelected){
            formChooser.setText(getString(R.string.data_filled));
        }else{
            formChooser.setText(getString(R.string.fill_data));
        }

        checkChooseForm();

        return isSelected;

    }

    /**
     * Enables Next only when city, zone, permit, vehicle and payment are chosen, any required form
     * is filled and the dates fit the auto-renew state; returns the same result for onClick.
     */
    private boolean checkNextBtn() {

        boolean formValue = true;

        //Check Form

        if(permitSelected != null) {
            // A form is checked only when the permit's "requiresForm" is 1 and it has questions;
            // otherwise it does not block Next.
            String requiresForm = Util.getValuePermit(  permitSelected.getPparamdef(), "requiresForm");
            int reqForm = 0;

            if (!requiresForm.isEmpty()) {
                reqForm = Integer.parseInt(requiresForm);
            }
            if (reqForm == 1) {
                if (permitSelected.getQuestionForm() != null) {
                    formValue = checkValueForm();
                }
            }
        }

        // Con autorenew no hay fecha To, sin autorenew es obligatoria
        boolean result = (permitSelectedCity != null) && (permitSelectedZone != null) && (permitSelected != null) && (formValue != false) && (vehicleChooser.getSelectedItem() != null) && (selectedPaymentMethod != null)
                && ((dateFrom != null)) && (!autorenew  || (autorenew && dateTo == null)) && (autorenew || dateTo != null);
        // The date rule means: a From is always needed, and dateTo must be null exactly when
        // autorenew is true, so auto-renew with a To, or no auto-renew without one, both keep Next
        // disabled.
        if (result) {
            okButton.setEnable(true);
        } else {
            okButton.setEnable(false);
            okButton.setTextButton(getString(R.string.next));
        }

        return result;
    }

}
