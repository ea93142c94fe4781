/*
 * Screen for paying for parking against a scanned ticket. It reads the zone, the ticket and an
 * optional preset vehicle from the fragment arguments and fills the display rows. The user then
 * picks a vehicle and a payment method, and the park button hands both to the host activity as a
 * ParkingManager. The choices live in selectedVehicle and selectedPaymentMethod, and the chooser
 * listeners that set them call checkParkButton, which enables the button and switches between
 * initMessage and message. showPaymentOption rebuilds the payment list from the user's cards and
 * wallet, and while resumed the fragment re-syncs both lists on user info changes.
 */
package com.belnenor.pangousa.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.ParkingManager;
import com.belnenor.pangousa.model.CCInfo;
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.PangoUser;
import com.belnenor.pangousa.model.PaymentMethod;
import com.belnenor.pangousa.ui.buttons.PangoButton;
import com.belnenor.pangousa.ui.rows.PangoExpendableRow;
import com.belnenor.pangousa.ui.rows.PangoRow;
import com.belnenor.pangousa.ui.rows.PangoToggleableRow;
import com.belnenor.pangousa.ui.rows.choosers.PangoChooser;
import com.belnenor.pangousa.ui.rows.choosers.PaymentMethodChooser;
import com.belnenor.pangousa.ui.rows.choosers.VehicleChooser;
import com.belnenor.pangousa.ui.rows.choosers.interfaces.OnItemEditListener;
import com.belnenor.pangousa.ui.rows.choosers.interfaces.OnItemSelectedListener;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Receives user info updates only between onResume and onPause. It handles clicks on both choosers
 * and on the park button through a single onClick.
 */
public class PayQrScanFragment extends PangoSimpleFragment implements PangoData.OnUserInfoChangedListener, View.OnClickListener {
    private PangoFragmentActivity parent;

    // UI references.
    private PangoRow cityRow;
    private PangoRow zoneSpaceRow;
    private VehicleChooser vehicleChooser;
    private PaymentMethodChooser paymentMethodChooser;
    private PangoRow ticketIdRow;
    private PangoRow accessRow;
    private PangoRow vehicleInfoRow;
    private PangoRow paymentMethodRow;
    private TextView canParkMessage;
    private PangoButton parkButton;
    private PangoExpendableRow[] choosers;

    /**
     * Shared by every instance and built once from Util.getFormatDateTime(); it is used only to
     * render the ticket access time.
     */
    private static SimpleDateFormat dateFormat = new SimpleDateFormat(Util.getFormatDateTime());

    public static final String ARG_CITY_NAME = "cityName";
    public static final String ARG_ZONE_NAME = "zoneName";
    public static final String ARG_ZONE_ID = "zoneId";
    public static final String ARG_INIT_MESSAGE = "initMessage";
    public static final String ARG_MESSAGE = "message";
    public static final String ARG_PAYMENT_METHOD = "paymentMethod";

    public static final String ARG_TICKET_ID = "ticketId";
    public static final String ARG_TICKET_DATE = "ticketDate";

    public static final String ARG_CAR_ID = "carId";
    public static final String ARG_CAR_NO = "car_no";
    public static final String ARG_SHOW_BANNER = "showBanner";

    // argument data
    private String cityName = "";
    private String zoneName = "";
    private String zoneId = "";
    private String initMessage = "";
    private String message = "";
    /**
     * Payment option code from the arguments, one of the 0 to 4 cases handled in
     * showPaymentOption. getPaymentOption may replace it with a user restriction value.
     */
    private int paymentMethod;

    private int ticketId;
    /**
     * Stored in seconds, as the access row multiplies it by 1000 before building a Date. It is
     * passed unchanged to startParkingWithTicket.
     */
    private long ticketDate;
    private int carId;
    private String car_no = "";
    /**
     * When this equals 2, the payment chooser is hidden and the chosen method is shown in a fixed
     * row instead.
     */
    private int showBanner;

    private PaymentMethod selectedPaymentMethod;
    private CarStatus selectedVehicle;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof PangoFragmentActivity) {
            // Kept for opening sub-screens. The park click also casts it to ParkingManager, so the
            // host activity must implement that interface too or the click throws
            // ClassCastException.
            parent = (PangoFragmentActivity)activity;
        } else {
            throw new IllegalArgumentException("Activity must implement PangoFragmentActivity");
        }
    }

    @Override
    protected View getChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_pay_qr_scan, container, false);

        // getArguments() must be non-null. Absent string keys yield null, and absent int or long
        // keys yield 0, so a missing payment option means case 0, a single card.
        cityName = getArguments().getString(ARG_CITY_NAME);
        zoneName = getArguments().getString(ARG_ZONE_NAME);
        zoneId = getArguments().getString(ARG_ZONE_ID);
        initMessage = getArguments().getString(ARG_INIT_MESSAGE);
        message = getArguments().getString(ARG_MESSAGE);
        paymentMethod = getArguments().getInt(ARG_PAYMENT_METHOD);

        ticketId = getArguments().getInt(ARG_TICKET_ID);
        ticketDate = getArguments().getLong(ARG_TICKET_DATE);

        carId = getArguments().getInt(ARG_CAR_ID);
        // Whenever ARG_CAR_ID is non-zero, this key must be supplied, because the preset-vehicle
        // check calls isEmpty() on it.
        car_no = getArguments().getString(ARG_CAR_NO);
        showBanner = getArguments().getInt(ARG_SHOW_BANNER);

        cityRow = (PangoRow)rootView.findViewById(R.id.cityRow);
        zoneSpaceRow = (PangoRow)rootView.findViewById(R.id.zoneSpaceRow);
        vehicleChooser = (VehicleChooser)rootView.findViewById(R.id.vehicleChooser);
        paymentMethodChooser = (PaymentMethodChooser)rootView.findViewById(R.id.paymentMethodChooser);
        ticketIdRow = (PangoRow)rootView.findViewById(R.id.ticketIdRow);
        accessRow = (PangoRow)rootView.findViewById(R.id.accessRow);
        vehicleInfoRow = (PangoRow)rootView.findViewById(R.id.vehicleInfoRow);
        paymentMethodRow = (PangoRow)rootView.findViewById(R.id.paymentMethodRow);
        canParkMessage = (TextView)rootView.findViewById(R.id.canParkMessage);
        parkButton = (PangoButton)rootView.findViewById(R.id.parkButton);

        vehicleChooser.setOnSelectItemListener(vehicleListener);

        paymentMethodChooser.setOnSelectItemListener(paymentMethodListener);
        parkButton.setOnClickListener(this);


        cityRow.setText(cityName);
        zoneSpaceRow.setText(zoneName);
        ticketIdRow.setText("" + ticketId);
        // Seconds are converted to milliseconds first; for example, ticketDate 1500 becomes new
        // Date(1500000). The formatted text is then upper-cased.
        accessRow.setText(dateFormat.format(new Date(ticketDate * 1000)).toUpperCase());

        // Must run before the preset-vehicle block. reset() re-enables the vehicle chooser and
        // reloads it with unparked cars, so the block below has to come after it to override that
        // state.
        reset();

        // collapse vehicle chooser
        if(carId != 0 && !car_no.isEmpty()) {
            // set the selected vehicle
            vehicleChooser.setVisibility(View.GONE);
            vehicleInfoRow.setVisibility(View.VISIBLE);
            vehicleInfoRow.setText(car_no);

            // Only the id and plate are filled in, which is all that the park click later reads
            // (car_no).
            CarStatus vehicle = new CarStatus();
            vehicle.car_id = carId;
            vehicle.car_no = car_no;

            vehicleChooser.setItem(vehicle);
            // Greys out the chooser so that the vehicle fixed by the arguments cannot be changed
            // from this screen.
            setChooserEnabled(vehicleChooser, false);
        }

        // handle add vehicle chooser
        vehicleChooser.setOnEditItemListener(new OnItemEditListener<CarStatus>() {
            @Override
            public void AddItem() {
                // Business admins skip the vehicle limit check.
                if (!Util.isBusinessAdmin()) {
                    //check limit car
                    if(PangoData.getCars().size() >= PangoData.getPangoUser().sysInformation.maxCarsInMenu) {
                        // Fires when the stored car count already meets maxCarsInMenu. With a
                        // limit of 5 and 5 cars, this dialog shows and no add screen opens.
                        AlertUtil.getDecoratedDialog(getActivity(),
                                1,
                                R.string.app_name,
                                String.format(getString(R.string.maximum_vehicles), PangoData.getPangoUser().sysInformation.maxCarsInMenu),
                                true,
                                R.string.ok,
                                null,
                                null,
                                null, null, false).show();
                        return;
                    }
                }
                VehicleFragment fragment = new VehicleFragment();
                Bundle args = new Bundle();
                // Passes a saveLastPlateAdded flag to the add screen. loadVehicles separately
                // prefers any plate stored under the lastPlateAdded preference.
                args.putBoolean("saveLastPlateAdded", true);
                fragment.setArguments(args);
                parent.addSimpleFragment(fragment, R.string.add_vehicle, 0);
            }

            @Override
            public void onItemDeleted(PangoChooser source, CarStatus object) {

            }

            @Override
            public void onItemEdited(PangoChooser source, CarStatus object) {

            }
        });

        paymentMethodChooser.setOnEditItemListener(new OnItemEditListener<PaymentMethod>() {
            @Override
            public void AddItem() {
                PaymentInfoFragment fragment = new PaymentInfoFragment();
                parent.addSimpleFragment(fragment, R.string.payment_info, R.drawable.pay_icon_head);
            }

            @Override
            public void onItemDeleted(PangoChooser source, PaymentMethod object) {

            }

            @Override
            public void onItemEdited(PangoChooser source, PaymentMethod object) {

            }
        });

        // Built after both choosers are found. onClick walks this array to collapse every chooser
        // except the one tapped.
        choosers = new PangoExpendableRow[] {
                vehicleChooser,
                paymentMethodChooser
        };

        for (PangoExpendableRow chooser : choosers) {
            chooser.setOnClickListener(this);
        }

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the removal in onPause, so onUserInfoChanged never touches views while the
        // fragment is paused.
        PangoData.addUserInfoChangedListener(this);
    }

    @Override
    public void onPause() {
        // Unregisters before calling super, so no update lands mid-pause.
        PangoData.removeUserInfoChangedListener(this);
        super.onPause();
    }

    // reset ui
    private void reset() {
        // Clears both selections before the choosers are reloaded. Any later selection then has to
        // come from loadVehicles or from showPaymentOption's automatic pick.
        selectedVehicle = null;
        selectedPaymentMethod = null;
        vehicleChooser.reset(true);
        paymentMethodChooser.reset(true);

        setChooserEnabled(vehicleChooser, true);
        setChooserEnabled(paymentMethodChooser, true);

        // Offers only vehicles that are not already parked. onUserInfoChanged instead looks at all
        // cars.
        loadVehicles(PangoData.getCarsNotParked());
        paymentMethodChooser.setText(getString(R.string.choose_payment_method));

        // Rebuilds the payment list. When the list is non-empty this auto-selects a method and
        // calls checkParkButton itself; when it is empty it shows a dialog and returns early.
        showPaymentOption(getPaymentOption());


        // Final check, so the button and message reflect whatever selections survived the reload.
        checkParkButton();
    }

    /**
     * Null input is ignored, and an empty list leaves the chooser untouched. With one car, that
     * car is chosen. With several, the priority is PangoData's first unparked vehicle, then the
     * lastPlateUsed preference, then index 0, and finally a lastPlateAdded match overrides any of
     * these. For example, with cars [A, B, C] and lastPlateAdded "b", B ends up selected even if A
     * was chosen first.
     */
    public void loadVehicles(List<CarStatus> cars) {
        if (cars == null)
            return;

        if (cars.size() == 1) {
            vehicleChooser.setItem(cars.get(0));
        } else if (cars.size() > 0) {
            // get the vehicle that is not parked
            CarStatus vehicle = PangoData.getFirstNotParkedVehicle();
            if (vehicle != null) {
                vehicleChooser.setItem(vehicle);
            }

            // check if vehicle was selected
            if (vehicleChooser.getSelectedItem() == null) {
                // get the last vehicle used if exists
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String lastPlateUsed = prefs.getString("lastPlateUsed", "");
                // Stays 0 when no plate matches, which falls back to the first car.
                int selectedPos = 0;
                if (!TextUtils.isEmpty(lastPlateUsed)) {
                    for (int i = 0; i < cars.size(); i++) {
                        CarStatus car = cars.get(i);
                        // Plates are compared case-insensitively against the stored text.
                        if (lastPlateUsed.equalsIgnoreCase(car.car_no)) {
                            selectedPos = i;
                            break;
                        }
                    }
                }
                vehicleChooser.setItem(cars.get(selectedPos));
            }

            // get the last vehicle added if exists
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String lastPlateAdded = prefs.getString("lastPlateAdded", "");
            if (!TextUtils.isEmpty(lastPlateAdded)) {
                for (int i = 0; i < cars.size(); i++) {
                    CarStatus car = cars.get(i);
                    if (lastPlateAdded.equalsIgnoreCase(car.car_no)) {
                        // Runs even when a vehicle was already chosen above, so a recently added
                        // plate always wins.
                        vehicleChooser.setItem(cars.get(i));
                        break;
                    }
                }
            }
        }
    }

    /**
     * Records the picked vehicle and re-evaluates the park button; typed text is ignored.
     */
    private OnItemSelectedListener<CarStatus> vehicleListener = new OnItemSelectedListener<CarStatus>() {
        @Override
        public void onItemSelected(PangoChooser source, CarStatus item) {
            selectedVehicle = item;
            checkParkButton();
        }

        @Override
        public void onTextSelected(PangoChooser source, String text) {

        }
    };

    /**
     * Only re-evaluates the park button.
     */
    private void showParkingForVehicle(CarStatus selectedVehicle) {
        checkParkButton();
    }

    /**
     * Records the picked payment method and re-evaluates the park button; typed text is ignored.
     */
    private OnItemSelectedListener<PaymentMethod> paymentMethodListener = new OnItemSelectedListener<PaymentMethod>() {
        @Override
        public void onItemSelected(PangoChooser source, PaymentMethod item) {
            selectedPaymentMethod = item;
            checkParkButton();
        }

        @Override
        public void onTextSelected(PangoChooser source, String text) {

        }
    };

    private void setChooserEnabled(PangoToggleableRow chooser, boolean enable) {
        chooser.setEnabledBlack(enable);
    }

    /**
     * The button is enabled, with message shown, only when both a vehicle and a payment method are
     * selected. Otherwise it is disabled and initMessage is shown.
     */
    private void checkParkButton() {
        if (selectedVehicle != null && selectedPaymentMethod != null) {
            showParkButton(true, message);
        }
        else {
            showParkButton(false, initMessage);
        }
    }

    /**
     * The text is rendered as HTML with clickable links. Any exception during the update is logged
     * and swallowed, which can leave the button in its earlier state.
     */
    private void showParkButton(boolean enable, String message) {
        try {
            canParkMessage.setVisibility(View.VISIBLE);
            canParkMessage.setText(Html.fromHtml(message));
            canParkMessage.setMovementMethod(LinkMovementMethod.getInstance());
            parkButton.setEnable(enable);
        }
        catch (Exception ex) {
            BelnenorLogCat.v("Pango", ex.toString());
        }
    }

    // onUserInfoChanged
    @Override
    public void onUserInfoChanged(PangoUser userObject) {
        // Uses every car, parked or not, to refresh the current selection with the latest data.
        List<CarStatus> cars = PangoData.getAllCars();
        if (cars != null) {
            if (cars.size() == 1) {
                vehicleChooser.setItem(cars.get(0));
            }

            if (selectedVehicle != null) {
                // Relies on CarStatus.equals to find the refreshed copy. If the selected car has
                // disappeared, both selections are cleared and the whole screen is reset.
                int pos = cars.indexOf(selectedVehicle);
                if (pos != -1) {
                    // Swaps in the fresh instance so that its parked flag and other fields are up
                    // to date.
                    selectedVehicle = cars.get(pos);
                    if (selectedVehicle.parked) {
                        showParkingForVehicle(selectedVehicle);
                    }
                } else {
                    selectedVehicle = null;
                    reset();
                }
            }
        }

        // Runs on every update, so card or wallet changes made on other screens show up here.
        showPaymentOption(getPaymentOption());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.vehicleChooser:
            case R.id.paymentMethodChooser:
                // close others
                for (PangoExpendableRow chooser : choosers) {
                    // Collapses every chooser except the tapped one, so at most one stays
                    // expanded.
                    if (chooser != view) {
                        chooser.setChecked(false, false, false);
                    }
                }
                break;

            case R.id.parkButton:
                if (parkButton.isEnable()) {
                    // Re-checks both selections even though the button is enabled, because
                    // startParkingWithTicket dereferences both. The ticket id and raw ticket
                    // seconds are passed along.
                    if (selectedVehicle != null && selectedPaymentMethod != null) {

                        ((ParkingManager) parent).startParkingWithTicket(
                            selectedVehicle.car_no,
                            zoneId,
                            selectedPaymentMethod.getType(),
                            selectedPaymentMethod.getTokenId(),
                            ticketId,
                            ticketDate,
                            null
                        );
                    }
                }
                break;
        }
    }

    /**
     * Builds the list that each option code allows. A code outside 0 to 4 yields an empty list and
     * takes the error path. When the list is empty, the button is disabled and a dialog sends the
     * user to wallet settings for option 1 or to the payment info screen otherwise; the method
     * then returns without touching the current selection.
     */
    private void showPaymentOption(int paymentOption) {
        final int fPaymentOption = paymentOption;
        ArrayList<PaymentMethod> payments = new ArrayList<PaymentMethod>();

        switch (paymentOption) {
            case 0: // one cc
                payments.addAll(showPaymentCC(true));
                break;
            case 1: // only wallet
                payments.addAll(showPaymentWallet());
                break;
            case 2: // one cc & wallet
                payments.addAll(showPaymentCC(true));
                payments.addAll(showPaymentWallet());
                break;
            case 3: // multi cc & wallet
                payments.addAll(showPaymentCC(false));
                payments.addAll(showPaymentWallet());
                break;
            case 4: // only multi cc
                payments.addAll(showPaymentCC(false));
                break;
        }

        paymentMethodChooser.setItems(payments);
        String errMsg;
        if (payments.size() == 0) {
            errMsg = getString(R.string.fill_payment_method);
            if(paymentOption == 1) //only wallet
                errMsg = getString(R.string.only_wallet);
            parkButton.setEnable(false);

            // For option 1 the OK handler casts mActivity to MainActivity, so this path requires
            // that host.
            AlertUtil.getDecoratedDialog(mActivity,
                    1,
                    R.string.app_name,
                    errMsg,
                    false,
                    R.string.ok, null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                            if(fPaymentOption == 1) //only wallet
                                ((MainActivity)mActivity).goToWalletSettings(true, getString(R.string.select_fund_wallet));
                            else {
                                PaymentInfoFragment fragment = new PaymentInfoFragment();
                                parent.addSimpleFragment(fragment, R.string.add_payment_title, R.drawable.pay_icon_head);
                            }
                        }
                    },
                    null, null, false).show();

            return;
        }

        if (payments.size() == 0) {
            selectedPaymentMethod = null;
        }

        // Without a current selection, the label is cleared and the entries flagged default are
        // scanned. The loop does not break, so the last default entry wins.
        if (selectedPaymentMethod == null) {
            paymentMethodChooser.setText("");
            for (PaymentMethod p : payments) {
                if (p.isDefault()) {
                    selectedPaymentMethod = p;
                    paymentMethodChooser.setText(p.getText());
                }
            }
        }

        // Falls back to the first entry when nothing is flagged default.
        if (selectedPaymentMethod == null) {
            selectedPaymentMethod = payments.get(0);
            paymentMethodChooser.setText(selectedPaymentMethod.getText());
        }

        // Checks that the kept selection still exists, matching on both token id and type. For
        // example, a card deleted elsewhere leaves isFound false, and selection falls back to the
        // first entry.
        boolean isFound = false;
        for (int i = 0; i < payments.size(); i++) {
            PaymentMethod p = payments.get(i);
            if (p.getTokenId() == selectedPaymentMethod.getTokenId() && p.getType() == selectedPaymentMethod.getType()) {
                isFound = true;
            }
        }

        if (!isFound) {
            selectedPaymentMethod = payments.get(0);
            paymentMethodChooser.setText(selectedPaymentMethod.getText());
        }

        // show the payment method as a fixed row
        if(showBanner == 2) {
            paymentMethodChooser.setVisibility(View.GONE);
            paymentMethodRow.setVisibility(View.VISIBLE);
            paymentMethodRow.setText(paymentMethodChooser.getText());
        }

        checkParkButton();
    }

    /**
     * Adds one type-0 entry per non-null card that has last digits. Each label is the nickname or
     * the card prefix plus the digits, and an entry counts as default only when the user's default
     * method is 0 and the card is flagged default. defaultCC becomes the first usable card, then
     * the last flagged-default card after it. With useOne and more than one stored card, the list
     * collapses to that single card; for example, cards [X, Y default, Z] yield only Y.
     */
    private ArrayList<PaymentMethod> showPaymentCC(boolean useOne) {
        ArrayList<PaymentMethod> payments = new ArrayList<PaymentMethod>();
        CCInfo cc = null;
        CCInfo defaultCC = null;

        int size = PangoData.getPangoUser().ccInfo.size() ;

        for (int i = 0; i < size; i++) {
            cc = PangoData.getPangoUser().ccInfo.get(i);
            if (cc == null)
                continue;

            if (TextUtils.isEmpty(cc.last_4_digits)) // skip cards without digits
                continue;

            String nickName = "";
            if (!TextUtils.isEmpty(cc.nickname)) {
                nickName = cc.nickname;
            } else {
                nickName = getString(R.string.cc_prefix) + " " + cc.last_4_digits;
            }

            if (!TextUtils.isEmpty(cc.last_4_digits)) {
                payments.add(new PaymentMethod(0,
                        nickName,
                        PangoData.getPangoUser().defaultPaymentMethod == 0 && cc.isDefault,
                        cc.tokenId,
                        ""));
            }

            if (cc.isDefault || defaultCC == null) {
                defaultCC = cc;
            }

        }

        // When no card qualified, this falls back to the last card visited, which may be null or
        // lack digits.
        if (defaultCC == null)
            defaultCC = cc;

        // show only one cc ex. credit card+wallet
        if (useOne && PangoData.getPangoUser() != null && PangoData.getPangoUser().ccInfo != null && PangoData.getPangoUser().ccInfo.size() > 1) {
            payments.clear();
            String nickName = "";
            if (defaultCC != null) {
                if (!TextUtils.isEmpty(defaultCC.nickname)) {
                    nickName = defaultCC.nickname;
                } else {
                    nickName = getString(R.string.cc_prefix) + " " + defaultCC.last_4_digits;
                }
            }

            payments.add(new PaymentMethod(0,
                    nickName,
                    PangoData.getPangoUser().defaultPaymentMethod == 0 && defaultCC.isDefault,
                    defaultCC.tokenId,
                    ""));
        }

        return payments;
    }

    /**
     * Adds at most one type-1 entry, and only when the wallet has a non-zero AccountId. The label
     * is the wallet string, followed by the funding source in parentheses when one is known; the
     * entry carries token id 0 and is default when the user's default method is 1.
     */
    private ArrayList<PaymentMethod> showPaymentWallet() {
        ArrayList<PaymentMethod> payments = new ArrayList<PaymentMethod>();
        String textPayment = "";

        if (PangoData.getPangoUser().walletInfo.AccountId != 0) {
            CCInfo cc = Util.getCCInfoByTokenId(PangoData.getPangoUser().walletInfo.TokenId);
            if (cc != null) {
                textPayment = getString(R.string.cc_prefix_mini) + " " + cc.last_4_digits;
            }

            // if venmo or paypal uses this logic
            if (PangoData.getPangoUser().walletInfo.PaymentMethod == 2) {
                textPayment = getString(R.string.paypal);
            }
            else if (PangoData.getPangoUser().walletInfo.PaymentMethod == 3) {
                textPayment = getString(R.string.venmo);
            }

            if (!TextUtils.isEmpty(textPayment))
                textPayment = " (" + textPayment + ")";

            textPayment = getString(R.string.wallet) + textPayment;
            payments.add(new PaymentMethod(1,
                    textPayment,
                    PangoData.getPangoUser().defaultPaymentMethod == 1,
                    0,
                    ""));
        }

        return payments;
    }


    /**
     * Starts from the argument code. If the user has any restrictions, the value of restriction 2
     * replaces it. An exception keeps the argument code and is only logged.
     */
    private int getPaymentOption(){
        int option = paymentMethod;
        try {
            if(PangoData.getPangoUser() != null && PangoData.getPangoUser().restrictions != null && PangoData.getPangoUser().restrictions.size() > 0){
                option = PangoData.getPangoUser().getRestrictionValue(2);
            }
        }
        catch (Exception ex) {
            BelnenorLogCat.v("Pango", ex.toString());
        }


        return option;
    }
}
