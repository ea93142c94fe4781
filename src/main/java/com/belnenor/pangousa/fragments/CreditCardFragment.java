/*
 * Runs the screen for adding or editing a payment card. getChildView fills the form from the
 * logged-in user, or from the saved card whose tokenId came in the arguments. The save button
 * validates the fields, reverse-geocodes the zip code, then sends the card down one of several
 * paths chosen by the isFlowRedSys flag and the 3DS switches in the user's sysInformation. Those
 * paths are a direct PangoServices.UpdateCreditCard call, a Braintree nonce or server token handed
 * to Web3DSActivity, or an authentication page posted into the embedded WebView whose result URL
 * triggers the process-payment calls. Replies from the update and process-payment calls arrive in
 * onServiceSuccess or onServiceError. Static fields share the newest instance and the edited
 * card's last digits, expiry, token and id with the rest of the app.
 */
package com.belnenor.pangousa.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.braintreepayments.api.BraintreeClient;
import com.braintreepayments.api.Card;
import com.braintreepayments.api.CardClient;
import com.belnenor.pangousa.ChooseLoginActivity;
import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.Web3DSActivity;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.firebase.EventsFirebase;
import com.belnenor.pangousa.model.AddressGeocode;
import com.belnenor.pangousa.model.AuthenticationData;
import com.belnenor.pangousa.model.CCInfo;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.PangoUser;
import com.belnenor.pangousa.model.StringResponse;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.rows.PangoCCRow;
import com.belnenor.pangousa.ui.rows.PangoDateRow;
import com.belnenor.pangousa.ui.rows.PangoRow;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.ReverseGeoCoding;
import com.belnenor.pangousa.utils.Util;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * The fragment is its own click listener for the scan and save buttons, and its own listener for
 * the card update, process-payment and user-info service calls.
 */
public class CreditCardFragment extends PangoSimpleFragment implements View.OnClickListener, PangoServices.PangoModelListener {

    /**
     * Request code passed to startActivityForResult for the card scanner and matched again in
     * onActivityResult.
     */
    private static final int CREDIT_CARD_SCAN = 3000;
    /**
     * Request code for the camera permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int CAMERA_PERMISSION_REQUEST = 1;
    /**
     * Argument key for the saved card's tokenId; a missing value reads as 0, which the screen
     * treats as adding a new card.
     */
    public static final String EXTRA_TOKEN_ID = "tokenId";
    /**
     * Set in getChildView, so getInstance returns the fragment whose view was inflated most
     * recently, or null before any inflation.
     */
    private static CreditCardFragment instance;

    private PangoCCRow card;
    private PangoDateRow expire;
    private PangoRow cvv, zip, addressR, city, fname, lname, email, nickname;
    /**
     * Number sent to the services and to Braintree; recomputed before each call, and empty when
     * the card field still shows the masked saved-card text.
     */
    private String ccNumber = "";
    /**
     * Also passed to every update call so the server knows which saved card is being replaced;
     * when it is nonzero, the duplicate check skips the card with that tokenId.
     */
    private int tokenIdParam = 0;
    private PaymentInfoFragment paymentInfoFragment;
    private AddressGeocode geoAddress = null;
    private BraintreeClient braintreeClient;
    private CardClient cardClient;

    private SelectFundingSourceFragment selectFundingSourceFragment;
    /**
     * Bracket the WebView authentication: dateStart is set just before posting and dateEnd when
     * the page reports status=1; their gap decides challengeRequested.
     */
    private Date dateStart, dateEnd;
    private WebView webView;

    private String nonce = "";
    private boolean btAuthOk = true;
    /**
     * Read once per view creation; when true, saving skips the 3DS branches and goes straight to
     * callUpdateCreditCard.
     */
    private boolean isFlowRedSys = false;


    /**
     * These static fields are written only when getChildView finds the edited card, so they keep
     * an earlier edit's values until the next edit overwrites them; the masked-card checks and the
     * tokenize path read them.
     */
    public static String last_4_digits = "";
    public static String expirationDateCCInfo = "";
    public static String tokenCardCCInfo = "";
    public static int tokenIdCCInfo;

    public static CreditCardFragment getInstance() {
        return instance;
    }

    @Override
    protected View getChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        BelnenorLogCat.v("Pango", "CreditCardFragment getChildView Start");
        View view = inflater.inflate(R.layout.fragment_creditcard, container, false);

        instance = this;

        // Evaluated with the "VERIFY" argument each time the view is built, so a recreated
        // fragment picks up the current setting.
        isFlowRedSys = Util.isFlowRedSysGeneral("VERIFY");

        // BIND VIEWS
        card = view.findViewById(R.id.card);
        expire = view.findViewById(R.id.expire);
        cvv = view.findViewById(R.id.cvv);
        zip = view.findViewById(R.id.zip);
        addressR = view.findViewById(R.id.address);
        city = view.findViewById(R.id.city);
        fname = view.findViewById(R.id.fname);
        lname = view.findViewById(R.id.lname);
        email = view.findViewById(R.id.email);
        nickname = view.findViewById(R.id.nickname);
        webView = view.findViewById(R.id.webView);

        card.textEditable.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            // Clearing the card number also clears the CVV whenever the CVV still holds text
            // containing R.string.prefix, so placeholder text is not left next to an empty card.
            @Override
            public void afterTextChanged(Editable s) {
                if (card.getText().isEmpty() && cvv.getText().toString().contains(getString(R.string.prefix)))
                    cvv.setText("");
            }
        });

        // getArguments must be non-null here; a fragment created without arguments fails at this
        // call.
        tokenIdParam = getArguments().getInt(EXTRA_TOKEN_ID, 0);

        // Length filters
        cvv.textEditable.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        zip.textEditable.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});

        BelnenorLogCat.v("Pango", "CreditCardFragment getChildView 1");

        view.findViewById(R.id.scanCard).setOnClickListener(this);
        view.findViewById(R.id.saveButton).setOnClickListener(this);

        PangoUser pangoUser = PangoData.getPangoUser();

        // Without a logged-in user, the login screen is opened and the view is returned early, so
        // the listeners and mandatory markers below are never set.
        if (pangoUser == null) {
            // Not logged in, MUST login.
            startActivity(new Intent(getActivity(), ChooseLoginActivity.class));
            return view;
        } else {
            BelnenorLogCat.v("Pango", "CreditCardFragment getChildView 2 tokenIdParam: " + tokenIdParam);
            // LOGGED - Load credit cards info
            if (tokenIdParam != 0) {
                // Editing
                for (CCInfo info : pangoUser.ccInfo) {
                    // Null entries and cards with a different tokenId are skipped; only the first
                    // match fills the form, and if none matches the form stays empty.
                    if (info == null || info.tokenId != tokenIdParam) continue;

                    last_4_digits = info.last_4_digits;
                    expirationDateCCInfo = info.expiry_date;
                    tokenCardCCInfo = info.tokenizedCard;
                    tokenIdCCInfo = info.tokenId;

                    // The number field shows R.string.cc_prefix, a space and the last four digits;
                    // isNumericCard and the ccNumber logic compare against exactly this text to
                    // detect an untouched saved card.
                    card.setText(getString(R.string.cc_prefix) + " " + info.last_4_digits);
                    expire.setText(info.expiry_date);

                    // The CVV gets the R.string.cvv_prefix placeholder, which isNumericCvv accepts
                    // and the update calls send as an empty string; when the login country is "ES"
                    // it is cleared instead, so the user must type a real CVV.
                    cvv.setText(getString(R.string.cvv_prefix));

                    if ("ES".equals(PangoData.getLoginCountry())) {
                        cvv.setText("");
                    }

                    zip.setText(info.zip_code);

                    addressR.setText(info.address);
                    city.setText(info.city);

                    fname.setText(info.first_name);
                    lname.setText(info.last_name);
                    email.setText(info.email);
                    // The email row is hidden when an address is already stored and shown only
                    // when it is empty, so the user is asked for it only once.
                    email.setVisibility(!TextUtils.isEmpty(info.email) ? View.GONE : View.VISIBLE);
                    nickname.setText(info.nickname);
                    break;
                }
            } else {
                // New CC info
                fname.setText(pangoUser.first_name);
                lname.setText(pangoUser.last_name);
                email.setText(pangoUser.email);
                email.setVisibility(!TextUtils.isEmpty(pangoUser.email) ? View.GONE : View.VISIBLE);
            }
        }

        BelnenorLogCat.v("Pango", "CreditCardFragment getChildView 3");

        TextView reason = (TextView) view.findViewById(R.id.reason);

        // When canPark is anything other than 1, the user's cannotParkMessage is shown above the
        // form; otherwise the reason row is hidden.
        if (pangoUser.canPark != 1) {
            String str = PangoData.getPangoUser().cannotParkMessage;
            reason.setText(str);
        } else {
            reason.setVisibility(View.GONE);
        }

        card.setActionNextListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Next on the keyboard in the card field opens the expiry picker directly
                // instead of moving focus.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    expire.onClick(null);
                    return true;
                }
                return false;
            }
        });

        expire.setOnDateSelectedListener(new AlertUtil.OnDateSelectedListener() {
            @Override
            public void onDateSelected(int year, int monthOfYear, int dayOfMonth) {
                cvv.focusTextField();
                cvv.requestFocus();
                // In the current year, a month at or before Calendar.MONTH is rejected: with
                // Calendar.MONTH at 5, picking monthOfYear 5 clears the field and shows the
                // no-past-date dialog.
                if ((year == Calendar.getInstance().get(Calendar.YEAR)) && (monthOfYear <= Calendar.getInstance().get(Calendar.MONTH))) {
                    expire.setText("");
                    AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, R.string.no_past_date, true, R.string.ok, null, null, null, null, false).show();
                }
            }
        });

        card.setMandatoryVisible(true);
        expire.setMandatoryVisible(true);
        cvv.setMandatoryVisible(true);
        fname.setMandatoryVisible(true);
        lname.setMandatoryVisible(true);
        addressR.setMandatoryVisible(true);
        email.setMandatoryVisible(true);
        zip.setMandatoryVisible(true);

        BelnenorLogCat.v("Pango", "CreditCardFragment getChildView End");

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Scan Credit Card
        if (requestCode == CREDIT_CARD_SCAN && data != null && data.hasExtra(CardIOActivity.EXTRA_SCAN_RESULT)) {
            // Spaces are stripped from the scanned number, and the expiry becomes a two-digit
            // month plus the year modulo 1000: month 3 and year 2027 give "03/27".
            CreditCard scanResult = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
            card.setText(scanResult.getFormattedCardNumber().replace(" ", ""));

            expire.setText((scanResult.expiryMonth < 10 ? "0" + scanResult.expiryMonth : scanResult.expiryMonth) + "/" + (scanResult.expiryYear % 1000));
            addressR.focusTextField();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == CAMERA_PERMISSION_REQUEST) {
            // A denied or cancelled prompt, which arrives as an empty grantResults array, leaves
            // the screen unchanged without opening the scanner.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Intent scanIntent = new Intent(getActivity(), CardIOActivity.class);
                scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
                startActivityForResult(scanIntent, CREDIT_CARD_SCAN);
            }
        }
    }

    /**
     * Card, first name, last name and email are trimmed before the length check; expiry, CVV and
     * zip count any character. Address, city and nickname are not checked here.
     */
    private boolean hasEmptyFields() {
        if (card.getText().trim().length() == 0 ||
                expire.getText().length() == 0 ||
                cvv.getText().length() == 0 ||
                zip.getText().length() == 0 ||
                fname.getText().trim().length() == 0 ||
                lname.getText().trim().length() == 0 ||
                email.getText().trim().length() == 0) {
            return true;
        }

        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.saveButton:
                // Empty fields?
                if (hasEmptyFields()) {
                    AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, R.string.empties_fields, true, R.string.ok, null, null, null, null, false).show();
                    return;
                }

                if (ccTooShort()) {
                    AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, R.string.cc_too_short, true, R.string.ok, null, null, null, null, false).show();
                    return;
                }

                if (!isNumericCard()) {
                    AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, R.string.cc_not_numeric, true, R.string.ok, null, null, null, null, false).show();
                    return;
                }

                if (!isNumericCvv()) {
                    AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, R.string.cvv_not_numeric, true, R.string.ok, null, null, null, null, false).show();
                    return;
                }

                if (!Util.isValidZipCode(zip.getText())) {
                    AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, R.string.zip_not_numeric, true, R.string.ok, null, null, null, null, false).show();
                    return;
                }

                // A card counts as a duplicate when it is another saved card (tokenId differs)
                // whose last four digits equal the last four characters typed and whose expiry
                // matches ignoring case or is null. For example, typing a number ending in 1234
                // with "05/27" matches a different saved card ending in 1234 with expiry "05/27".
                if (PangoData.getPangoUser().ccInfo != null && PangoData.getPangoUser().ccInfo.size() > 0) {
                    for (Iterator<CCInfo> iterator = PangoData.getPangoUser().ccInfo.iterator(); iterator.hasNext(); ) {

                        CCInfo info = iterator.next();
                        if (tokenIdParam != info.tokenId) {
                            if (card.getText().length() >= 4 && info.last_4_digits.equals(card.getText().substring(card.getText().length() - 4))) {
                                if (expire.getText().equalsIgnoreCase(info.expiry_date) || info.expiry_date == null) {
                                    AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, R.string.credit_card_already_exists, true, R.string.ok, null, null, null, null, false).show();
                                    return;
                                }
                            }
                        }
                    }
                }

                // The spinner stays up until the geocoding result arrives; onPostExecute turns it
                // off before choosing the next step.
                setLoading(true);

                try {
                    new ReverseGeoCoding() {
                        @Override
                        protected void onPostExecute(AddressGeocode addressGeocode) {
                            super.onPostExecute(addressGeocode);

                            setLoading(false);

                            geoAddress = addressGeocode;

                            // An empty State either stops the save, when validateZipCode is 1, or
                            // is filled from PangoData.getState() when that is non-null. Otherwise
                            // State stays empty and is sent as is.
                            if (TextUtils.isEmpty(geoAddress.State)) {
                                if (PangoData.getPangoUser().sysInformation.validateZipCode == 1) {
                                    AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, R.string.enter_zip_code_valid, true, R.string.ok, null, null, null, null, false).show();
                                    return;
                                } else {
                                    if (PangoData.getState() != null) {
                                        geoAddress.State = PangoData.getState();
                                    }
                                }
                            }

                            // The result can arrive after the fragment was removed; without this
                            // check the service calls below would use a detached fragment.
                            if (isAdded()) {
                                // FLOW REDSYS
                                if (isFlowRedSys){
                                    callUpdateCreditCard("");
                                    return;
                                }

                                // Call cc info 3DS Static
                                if (PangoData.getPangoUser().sysInformation.enable3DS == 1 && PangoData.getPangoUser().sysInformation.enable3DSVerifyCC == 1) {
                                    // ccNumber is empty when the field still shows the masked
                                    // saved card; in that case the stored token is used instead of
                                    // a typed number.
                                    ccNumber = card.getText().equals(getString(R.string.cc_prefix) + " " + last_4_digits) ? "" : card.getText().replace(" ", "");

                                    // Saved card without a token, or its expiry date changed
                                    if (TextUtils.isEmpty(ccNumber) && (TextUtils.isEmpty(tokenCardCCInfo) || !expirationDateCCInfo.equalsIgnoreCase(expire.getText()))) {
                                        callTokenizeCard(tokenIdCCInfo, expire.getText());
                                    } else {
                                        getCCInfo3DS();
                                    }
                                } else {
                                    callUpdateCreditCard("");
                                }
                            }

                        }
                    }.execute(zip.getText() + ",%20" + PangoData.getPangoUser().sysInformation.defaultCountryPrefix);
                } catch (Exception ex) {
                    BelnenorLogCat.v("Pango", ex.toString());
                }
                break;
            case R.id.scanCard:
                // The scanner starts immediately only if the camera permission is already granted;
                // otherwise onRequestPermissionsResult starts it after the user answers.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
                } else {
                    Intent scanIntent = new Intent(getActivity(), CardIOActivity.class);
                    scanIntent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
                    startActivityForResult(scanIntent, CREDIT_CARD_SCAN);
                }
                break;
        }
    }

    private boolean ccTooShort() {
        // Counts characters including spaces, so "4111 1111 1111 1111" (19 characters) passes
        // while a 16-character number typed without spaces is rejected.
        return card.getText().length() < 18;
    }

    private boolean isNumericCard() {
        // The masked saved-card text passes as is; anything else must be only digits once spaces
        // are removed, so "4111 1111" becomes "41111111" and passes.
        return card.getText().equals(getString(R.string.cc_prefix) + " " + last_4_digits) || card.getText().replace(" ", "").matches("^\\d+$");
    }

    private boolean isNumericCvv() {
        String cvvT = cvv.getText();
        // Accepts the CVV placeholder, or 3 or 4 digits only; "12a" and "12345" fail, though the
        // length filter already stops input at 4.
        return cvv.getText().equals(getString(R.string.cvv_prefix)) || cvvT.matches("^\\d+$") && (cvvT.length() == 3 || cvvT.length() == 4);
    }

    @Override
    public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> model) {
        BelnenorLogCat.v("Pango", "CreditCardFragment onServiceSuccess Start");

        // Clears the spinner started by the update calls through parent; the first element of
        // model is taken as the updated PangoUser.
        parent.setLoading(false);
        if (model != null) {
            PangoUser result = (PangoUser) model.get(0);
            if (result != null) {
                if (service == PangoServices.Services.PUT_UPDATE_CREDIT_CARD_CVV) {
                    // NEW CC
                    EventsFirebase.createEvent(EventsFirebase.ADD_OR_UPDATE_CREDIT_CARD, "account_id", PangoData.getPangoUser().account_id);

                    // In the isFlowRedSys flow a reply carrying authentication_data opens the
                    // authentication page instead of finishing, and the final save happens when
                    // that page reports its status.
                    if (isFlowRedSys && result.authentication_data != null){
                        performRedSysPayment(result.authentication_data);
                    } else {
                        updateCreditCardResponseDefault(result);
                    }

                } else if (service == PangoServices.Services.PUT_PROCESS_PAYMENT_UPDATE_CREDITCARD_3DS){
                    // PROCESS PAYMENT NEW CC WITH 3DS
                    EventsFirebase.createEvent(EventsFirebase.PROCESS_PAYMENT_ADD_OR_UPDATE_CC_3DS, "account_id", PangoData.getPangoUser().account_id);

                    // The 3DS process-payment reply can also demand another authentication step,
                    // which reloads the WebView with new data.
                    if (result.authentication_data != null){
                        performRedSysPayment(result.authentication_data);
                    } else {
                        updateCreditCardResponseDefault(result);
                    }

                } else if (service == PangoServices.Services.PUT_PROCESS_PAYMENT_UPDATE_CREDITCARD) {
                    // PROCESS PAYMENT NEW CC
                    EventsFirebase.createEvent(EventsFirebase.PROCESS_PAYMENT_ADD_OR_UPDATE_CC, "account_id", PangoData.getPangoUser().account_id);

                    updateCreditCardResponseDefault(result);
                } else if (service == PangoServices.Services.GET_USER_INFO) {
                    updateCreditCardResponseDefault(result);
                }

                BelnenorLogCat.v("Pango", "CreditCardFragment onServiceSuccess End");
            }
        }
    }

    @Override
    public void onServiceError(PangoServices.Services service, PangoServiceError error) {
        BelnenorLogCat.v("Pango", "CreditCardFragment onServiceError Start");

        parent.setLoading(false);
        // Manage errors
        if (getActivity() != null && error != null && error.getStatus() == 540) {
            AlertUtil.getDecoratedDialogMaintenance(getActivity(), 1, R.string.app_name, error.getErrorMessage(),
                    false, R.string.ok, null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ((MainActivity)getActivity()).goToInit();
                        }
                    }, null, null, false, false).show();

            return;
        }

        // Status 560 on a credit card update: reload the user information
        if (error != null && error.getStatus() == 560 && (service == PangoServices.Services.PUT_UPDATE_CREDIT_CARD_CVV ||
                service == PangoServices.Services.PUT_PROCESS_PAYMENT_UPDATE_CREDITCARD_3DS || service == PangoServices.Services.PUT_PROCESS_PAYMENT_UPDATE_CREDITCARD)) {
            // Send get user info again
            callWSGetUserInfo();
        }

        error.getErrorType().equals("ServerError");
        // Any error type except "TimeoutError" is shown to the user when the fragment is attached;
        // timeouts are only logged.
        if (getActivity() != null && !error.getErrorType().equals("TimeoutError"))
            AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, error.toString(), true, R.string.ok, null, null, null, null, false).show();

        BelnenorLogCat.v("Pango", "CreditCardFragment onServiceError End");
    }

    private void updateCreditCardResponseDefault(PangoUser result){
        BelnenorLogCat.v("Pango", "CreditCardFragment updateCreditCardResponseDefault Start");
        // Stored before the backfills below, so PangoData.getPangoUser() now returns the server's
        // user and only fields the server left empty are filled from the form.
        PangoData.setPangoUser(result);

        if (mActivity != null) {
            Toast.makeText(mActivity, R.string.cc_updated, Toast.LENGTH_LONG).show();

            // In the payment wizard the screen moves on to the pay fragment and skips the
            // backfills, reloads and pop below.
            if (getArguments().getBoolean("payWizard", false)) {
                parent.addPayFragment();
            } else {

                if (TextUtils.isEmpty(PangoData.getPangoUser().first_name)) {
                    PangoData.getPangoUser().first_name = fname.getText().toString();
                    // The AccountFragment rows are static and may be null when that screen has not
                    // built its view, hence each null check.
                    if (AccountFragment.fname != null) {
                        AccountFragment.fname.setText(fname.getText());
                    }
                }

                if (TextUtils.isEmpty(PangoData.getPangoUser().last_name)) {
                    PangoData.getPangoUser().last_name = lname.getText().toString();
                    if (AccountFragment.lname != null) {
                        AccountFragment.lname.setText(lname.getText());
                    }
                }

                if (TextUtils.isEmpty(PangoData.getPangoUser().email)) {
                    PangoData.getPangoUser().email = email.getText().toString();
                    if (AccountFragment.email != null) {
                        AccountFragment.email.setText(email.getText());
                    }
                }

                if (paymentInfoFragment != null && paymentInfoFragment.isAdded()) {
                    paymentInfoFragment.reloadTable();
                }

                if (selectFundingSourceFragment != null) {
                    selectFundingSourceFragment.reloadTable();
                }

                // Shows the new number, or an empty string for an unchanged saved card, on the
                // wallet settings row; any exception, such as a null static row, is ignored so the
                // pop still happens.
                try{
                    WalletSettingsFragment.rowCurrentFundingSource.setText(ccNumber);
                } catch (Exception e){
                    // do nothing
                }

                parent.popFragment();

            }
        }

        BelnenorLogCat.v("Pango", "CreditCardFragment updateCreditCardResponseDefault End");
    }

    public void setPaymentInfoFragment(PaymentInfoFragment paymentInfoFragment) {
        this.paymentInfoFragment = paymentInfoFragment;
    }

    public void setSelectFundingSourceFragment(SelectFundingSourceFragment selectFundingSourceFragment) {
        this.selectFundingSourceFragment = selectFundingSourceFragment;
    }

    /**
     * A newly typed number goes through Braintree and the verify page. A saved card instead opens
     * the sale page with its stored token, a 0.01 amount and URL-encoded names and zip, with
     * challengeRequested fixed at "0".
     */
    private void getCCInfo3DS() {
        if (!TextUtils.isEmpty(ccNumber)) {
            setupBrainTree();
            generateCardNonceSCA();
        } else {
            Intent intent = new Intent(getActivity(), Web3DSActivity.class);
            Double amount = 0.01;

            String firstName = fname.getText().toString().trim();
            String lastName = lname.getText().toString().trim();
            String zipCode = zip.getText().toString().trim();
            String param = String.format("cardTokenize=%s&amount=%s&firstName=%s&lastName=%s&zipCode=%s&challengeRequested=%s",
                    tokenCardCCInfo, amount, Uri.encode(firstName), Uri.encode(lastName), Uri.encode(zipCode), "0");

            intent.putExtra("operation", 2);
            intent.putExtra("url", PangoData.getPangoUser().sysInformation._3DSWebSale);
            intent.putExtra("param", param);
            getActivity().startActivity(intent);
        }
    }

    /**
     * threeDS is forwarded unchanged to the service; this class itself only passes an empty
     * string. The reply arrives in onServiceSuccess as PUT_UPDATE_CREDIT_CARD_CVV.
     */
    public void callUpdateCreditCard(String threeDS) {
        try {

            parent.setLoading(true);
            ccNumber = card.getText().equals(getString(R.string.cc_prefix) + " " + last_4_digits) ? "" : card.getText().replace(" ", "");

            String cvvT = cvv.getText().equals(getString(R.string.cvv_prefix)) ? "" : cvv.getText();
            PangoServices.UpdateCreditCard(fname.getText(), lname.getText(), ccNumber, expire.getText(), zip.getText(),
                    addressR.getText(), nickname.getText(), geoAddress.City, geoAddress.Country, geoAddress.State, email.getText(), cvvT, tokenIdParam, threeDS, this);
        } catch (Exception ex) {
            BelnenorLogCat.v("Pango", ex.toString());
        }
    }


    /**
     * Called from the WebView result with the authentication id and "Y" or "N"; it resends the
     * whole form, and the reply comes back as PUT_PROCESS_PAYMENT_UPDATE_CREDITCARD_3DS.
     */
    public void callWSProcessPaymentAddOrUpdateCCWith3DSMethod(int authenticationId, String challengeRequested) {
        try {

            parent.setLoading(true);
            ccNumber = card.getText().equals(getString(R.string.cc_prefix) + " " + last_4_digits) ? "" : card.getText().replace(" ", "");

            String cvvT = cvv.getText().equals(getString(R.string.cvv_prefix)) ? "" : cvv.getText();
            PangoServices.processPaymentAddOrUpdateCCWith3DSMethod(authenticationId, challengeRequested, fname.getText(), lname.getText(), ccNumber, expire.getText(), zip.getText(),
                    addressR.getText(), nickname.getText(), geoAddress.City, geoAddress.State, email.getText(), cvvT, tokenIdParam, this);
        } catch (Exception ex) {
            BelnenorLogCat.v("Pango", ex.toString());
        }
    }

    /**
     * Called when the authentication page returns a paymentId without the 3DS method flag; the
     * reply comes back as PUT_PROCESS_PAYMENT_UPDATE_CREDITCARD.
     */
    public void callWSProcessPaymentAddOrUpdateCC(int paymentId) {
        try {

            parent.setLoading(true);
            ccNumber = card.getText().equals(getString(R.string.cc_prefix) + " " + last_4_digits) ? "" : card.getText().replace(" ", "");

            String cvvT = cvv.getText().equals(getString(R.string.cvv_prefix)) ? "" : cvv.getText();
            PangoServices.processPaymentAddOrUpdateCC(paymentId, fname.getText(), lname.getText(), ccNumber, expire.getText(), zip.getText(),
                    addressR.getText(), nickname.getText(), geoAddress.City, geoAddress.State, email.getText(), cvvT, tokenIdParam, this);
        } catch (Exception ex) {
            BelnenorLogCat.v("Pango", ex.toString());
        }
    }

    public void callTokenizeCard(int tokenId, String expirationData) {
        BelnenorLogCat.v("Pango", "CreditCardFragment callTokenizeCard Start tokenId: " + tokenId + ", expirationDate: " + expirationData);

        setLoading(true);
        // Uses its own listener rather than the fragment, so the token reply never reaches
        // onServiceSuccess; only errors are forwarded to the fragment's handler.
        PangoServices.tokenizeCard(tokenId, expirationData, new PangoServices.PangoModelListener() {

            @Override
            public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> model) {
                setLoading(false);
                if (model == null) return;

                // The message of the first StringResponse becomes the saved card's token that
                // getCCInfo3DS sends to the sale page.
                tokenCardCCInfo = ((StringResponse) model.get(0)).getMessage();
                getCCInfo3DS();
            }

            @Override
            public void onServiceError(PangoServices.Services service, PangoServiceError error) {
                BelnenorLogCat.d("Dana", "onServiceError" + error.toString());
                setLoading(false);
                CreditCardFragment.this.onServiceError(service, error);
            }
        }
        );

        BelnenorLogCat.v("Pango", "CreditCardFragment callTokenizeCard End");
    }

    public void callWSGetUserInfo(){
        PangoServices.getUserInfo(CreditCardFragment.this);
    }

    private void setupBrainTree() {

        BelnenorLogCat.v("Pango", "CreditCardFragment setupBrainTree Start");

        try {
            // If building the token or either client fails, the error is only logged and the
            // fields keep their old values, possibly null, which makes generateCardNonceSCA return
            // without doing anything.
            final String authorization = Util.getBrainTreeToken(mActivity);
            braintreeClient = new BraintreeClient(mActivity, authorization);
            cardClient = new CardClient(braintreeClient);
        } catch (Exception e) {
            String err = "There was an issue with your authorization string e: " + e.getLocalizedMessage();
            BelnenorLogCat.e("PANGO", err);
        }

        BelnenorLogCat.v("Pango", "CreditCardFragment setupBrainTree End");
    }
    /**
     * TOKENIZE THE CREDIT CARD THROUGH BRAINTREE AND OPEN THE 3DS VERIFICATION PAGE
     */
    private void generateCardNonceSCA() {

        BelnenorLogCat.v("Pango", "CreditCardFragment generateCardNonceSCA Start");

        if (braintreeClient == null || cardClient == null) return;

        if (!TextUtils.isEmpty(ccNumber)) {
            // Expects expiry as "MM/YY": "07/27" gives month "07" and year "27"; text without a
            // slash fails at index 1.
            String[] expirationDate = expire.getText().split("/");

            Card card = new Card();
            card.setCardholderName(fname.getText() + " " + lname.getText());
            card.setFirstName(fname.getText());
            card.setLastName(lname.getText());
            card.setNumber(ccNumber);
            card.setExpirationMonth(expirationDate[0]);
            card.setExpirationYear(expirationDate[1]);
            card.setCvv(cvv.getText().equals(getString(R.string.cvv_prefix)) ? "" : cvv.getText());
            // Validation is turned off, so Braintree only tokenizes the card; the check happens on
            // the 3DS verify page opened with the nonce.
            card.setShouldValidate(false);
            card.setPostalCode(zip.getText());

            cardClient.tokenize(card, (cardNonce, error) -> {
                if (error != null)
                    AlertUtil.showPopupMessage(mActivity, error.getMessage());
                else {

                    // The nonce is also stored as the shared token and sent with the card BIN to
                    // the verify page.
                    nonce = tokenCardCCInfo = cardNonce.getString();
                    BelnenorLogCat.v("Pango", "-- generateCardNonceSCA nonce: " + tokenCardCCInfo + ", bin: " + cardNonce.getBin());
                    Util.allowUserInteraction(getActivity(), true);

                    Intent intent = new Intent(getActivity(), Web3DSActivity.class);
                    String param = String.format("cardTokenize=%s&cardBin=%s&firstName=%s&lastName=%s&zipCode=%s&challengeRequested=%s",
                            nonce, cardNonce.getBin(), Uri.encode(fname.getText().toString().trim()), Uri.encode(lname.getText().toString().trim()), Uri.encode(zip.getText().toString().trim()), "0");

                    intent.putExtra("operation", 2);
                    intent.putExtra("url", PangoData.getPangoUser().sysInformation._3DSWebVerify);
                    intent.putExtra("param", param);
                    getActivity().startActivity(intent);
                }
            });

            BelnenorLogCat.v("Pango", "CreditCardFragment generateCardNonceSCA End");
            return;
        }
        BelnenorLogCat.v("Pango", "CreditCardFragment generateCardNonceSCA End");
    }

    /**
     * DISPLAY THE REDSYS URL AUTHENTICATION
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void performRedSysPayment(final AuthenticationData authenticationData) {

        BelnenorLogCat.v("Pango", authenticationData.toString());
        if (authenticationData == null) return;

        webView.clearCache(true);
        webView.clearHistory();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setInitialScale(1);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setBackgroundColor(getResources().getColor(R.color.white));

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // A redirect containing status=1 ends the authentication: the page is hidden and
                // blanked, and the query after the first '?' is split into name=value pairs.
                if (url.contains("status=1")) { // Authentication page finished
                    dateEnd = new Date();
                    webView.setVisibility(View.GONE);
                    webView.loadUrl("about:blank");

                    String query = url.split("\\?")[1];
                    String[] queries = query.split("&");

                    // When is3DSmethod is "true", challengeRequested is "N" if 10 or more seconds
                    // passed since posting and "Y" otherwise; for example, a redirect 12 seconds
                    // after posting sends "N".
                    if (Boolean.parseBoolean(Util.getFieldFromArray(queries, "is3DSmethod="))) {
                        // CHECK TIME.. elapsed seconds since the page was posted
                        String challengeRequested =  Util.secondsDiff(dateStart, dateEnd) >= 10 ? "N" : "Y";
                        // Considering the status. Call update credit card
                        callWSProcessPaymentAddOrUpdateCCWith3DSMethod(authenticationData.getId(), challengeRequested);
                    } else {
                        // The paymentId value must be an integer; a missing or non-numeric value
                        // throws here.
                        int paymentId = Integer.parseInt(Util.getFieldFromArray(queries, "paymentId="));
                        callWSProcessPaymentAddOrUpdateCC(paymentId);
                    }

                    return true;

                } else if (url.contains("status=-1")) { // Purchase failed.
                    webView.setVisibility(View.GONE);
                    AlertUtil.showPopupMessage(mActivity, getString(R.string.network_error_msg));
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        String payload = authenticationData.getParameters2();
        dateStart = new Date();

        // The payload is always posted, but the WebView is shown only when the payload contains
        // "req=" in any case; otherwise the page runs hidden until it redirects.
        webView.setVisibility(payload.toLowerCase().contains("re" + "q=") ? View.VISIBLE : View.GONE);
        webView.postUrl(authenticationData.getURL(), payload.getBytes());
    }
}
