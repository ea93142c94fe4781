/*
 * Runs the phone-number sign-in screen. It waits for a location fix or a seven-second timeout,
 * then loads the global country list into a flag spinner. From there it resumes a pending code
 * entry, logs in with stored credentials, converts legacy stored credentials, or lets the user
 * type a number. Submitting the number calls the register service: an account id of 0 reveals
 * name, email and zip fields before the verification-code panel, and any other id opens the code
 * panel directly. A validated code falls into the login handling, which fires master-data,
 * mandatory-update and city requests whose replies all call checkLoginDone; that method opens
 * MainActivity once all four prerequisites are present. State is shared through the activity's
 * fields and PangoData statics.
 */
package com.belnenor.pangousa;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.LocationListener;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.firebase.EventsFirebase;
import com.belnenor.pangousa.model.City;
import com.belnenor.pangousa.model.Country;
import com.belnenor.pangousa.model.MasterData;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.PangoUser;
import com.belnenor.pangousa.model.UpgradeVersion;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.buttons.PangoButton;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.ImageUtils;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.UserLocation;
import com.belnenor.pangousa.utils.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The activity acts as its own click, service, location and Play-services listener, so every
 * asynchronous reply and location update below arrives at this one object and is told apart by its
 * Services value.
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener, PangoServices.PangoModelListener, PangoServices.PangoServiceListener, UserLocation.GooglePlayServiceResolver, LocationListener,ActivityCompat.OnRequestPermissionsResultCallback {

    private static final int LOCATION_PERMISSION_REQUEST = 1;
    private EditText phoneField;
    private EditText firstName;
    private EditText lastName;
    private EditText email;
    private EditText zipCode;
    private View phoneContainer;
    private LinearLayout moreFieldsContainer;
    private View clearButton;
    private Spinner flagSpinner;
    private View phonePanel;
    private View loginPanel;
    private View codePanel;
    private TextView prefixField;
    private PangoButton okButton;
    private PangoButton sendCodeButton;
    private Button sendCodeAgain;
    private ImageView erronousCode;
    /**
     * Four single-character verification boxes. Their texts are joined in index order to form the
     * code sent to the server, and codeTextWatcher moves characters and focus between neighbouring
     * boxes.
     */
    private EditText[] codeFields = new EditText[4];
    private List<Country> countries;
    private List<Country> countriesFilter;
    /**
     * Set when the spinner is moved programmatically to the default country, and cleared by the
     * first selection callback that follows.
     */
    private boolean isDefaultState;
    private PangoButton tosButton;
    private TextView tosText;
    private TextView tvEnterVerificationCode;

    /**
     * Extra registration values. They stay empty for an existing account, are filled only after
     * the new-user form validates, and are then sent along with the code.
     */
    private String firstNameParam = "";
    private String lastNameParam = "";
    private String emailParam = "";
    private String zipCodeParam = "";


    /**
     * Milliseconds to wait for a first location fix before initLocationServices falls back to
     * UserLocation.currentLocation, so the country list still loads without a fix.
     */
    private static final long LOCATION_TIMEOUT = 7000l;
    /**
     * Prefix and number captured when the phone is submitted or the code is resent. sendCode and
     * the stored phone use them, joined as prefix+phone.
     */
    private String prefix;
    private String phone;
    /**
     * The four code boxes concatenated at send time, stored through PangoData.setCode once
     * validation succeeds.
     */
    private String code;
    /**
     * Guards onLocationChanged so that only the first fix, or the timeout fallback, starts the
     * country request.
     */
    private boolean locationFound;
    private TextView welcome2;
    private TextView helpTip1;
    /**
     * Request code shared by the Play-services resolution and error dialogs, and checked in
     * onActivityResult.
     */
    private static final int GOOGLE_PLAY_SERVICE_RESOLUTION = 9000;
    /**
     * Data URI of the launching intent, passed on to MainActivity in checkLoginDone.
     */
    private Uri originalUri;
    /**
     * Becomes true only when the update reply says no update is required; checkLoginDone waits for
     * it.
     */
    private boolean updateChecked;
    private ImageView pangoLogo;
    private boolean isFromGeofence;
    /**
     * True only while all four code boxes hold text; together with the terms checkbox it enables
     * sendCodeButton.
     */
    boolean codeFilled = false;
    /**
     * Notification details taken from the launch extras or from the foreground broadcast, and
     * forwarded as extras to MainActivity.
     */
    private String notification_action = "";
    private String notification_message = "";
    private String notification_id = "";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    /**
     * Builds the screen, wires the listeners and starts location setup. The country request that
     * follows the first fix, or the timeout, drives every later step.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PangoData.setLoginType(1);
        checkTLS();

        if(PangoData.getPhone() == null || PangoData.getCode() != null) {
            PangoData.clearPersistedData(false);
        }

        // The locale override must happen before setContentView so that the inflated layout picks
        // up the Spanish strings.
        checkLanguage();
        setContentView(R.layout.activity_login);

        // Copies the action, id and message extras into the notification fields; any other key is
        // ignored.
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                if (key.equals("action")) {
                    notification_action = value.toString();
                } else if (key.equals("id")) {
                    notification_id = value.toString();
                } else if (key.equals("message")) {
                    notification_message = value.toString();
                }
            }
        }

        // Foreground notifications arrive as local broadcasts on the package name plus a fixed
        // suffix. The receiver is released in checkLoginDone and in onDestroy.
        LocalBroadcastManager.getInstance(LoginActivity.this).registerReceiver(mHandler,
                new IntentFilter(getApplicationContext().getPackageName() + "_FOREGROUND_NOTIFICATION"));

        pangoLogo = (ImageView)findViewById(R.id.pango_top_logo_img);
        String lang= Resources.getSystem().getConfiguration().locale.getLanguage().substring(0,2);
        // Spanish, Catalan, Basque and Galician system languages get the Spanish-language logo,
        // which matches the Spanish resources that checkLanguage forces for the last three.
        if(lang.equalsIgnoreCase("es") || lang.equalsIgnoreCase("ca") || lang.equalsIgnoreCase("eu") || lang.equalsIgnoreCase("gl")){
            pangoLogo.setImageResource(R.drawable.welcome_to_pango_es);
        }
        welcome2 = (TextView)findViewById(R.id.welcome2);
        helpTip1 = (TextView)findViewById(R.id.helpButton1);

        // When the app-name string equals the literal compared here, the help link is recoloured.
        // The powered-by block and the second welcome line are hidden but still take space, since
        // they are INVISIBLE rather than GONE.
        if(getResources().getString(R.string.appName).equals("Pango")){
            int pangoTextColor = getResources().getColor(R.color.blue_text);
            helpTip1.setTextColor(pangoTextColor);
            findViewById(R.id.powered_by_container).setVisibility(View.INVISIBLE);
            welcome2.setVisibility(View.INVISIBLE);
        }
        prefixField = (TextView)findViewById(R.id.prefix);

        phoneContainer = findViewById(R.id.phoneContainer);
        phoneField = (EditText)findViewById(R.id.phoneNumber);
        clearButton = findViewById(R.id.clearField);
        flagSpinner = (Spinner)findViewById(R.id.flagSpinner);
        okButton = (PangoButton)findViewById(R.id.okButton);
        tosButton = (PangoButton)findViewById(R.id.tosButton);
        erronousCode = (ImageView)findViewById(R.id.erronousCode);
        sendCodeButton = (PangoButton)findViewById(R.id.sendCodeButton);
        sendCodeAgain = (Button) findViewById(R.id.sendCodeAgain);
        tosText = (TextView) findViewById(R.id.tosText);
        tvEnterVerificationCode = (TextView) findViewById(R.id.tvEnterVerificationCode);

        phonePanel = findViewById(R.id.phonePanel);
        codePanel = findViewById(R.id.codePanel);
        codeFields[0] = (EditText)findViewById(R.id.code1);
        codeFields[1] = (EditText)findViewById(R.id.code2);
        codeFields[2] = (EditText)findViewById(R.id.code3);
        codeFields[3] = (EditText)findViewById(R.id.code4);

        loginPanel = findViewById(R.id.loginPanel);

        helpTip1.setOnClickListener(this);

        findViewById(R.id.tryAgain).setOnClickListener(this);

        moreFieldsContainer = (LinearLayout) findViewById(R.id.moreFieldsContainer);

        firstName = (EditText) findViewById(R.id.firstName);
        lastName = (EditText) findViewById(R.id.lastName);
        email = (EditText) findViewById(R.id.email);
        zipCode = (EditText) findViewById(R.id.zipCode);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "font/corbel_bold.ttf");
        sendCodeAgain.setTypeface(typeface);

        // One shared watcher serves all four boxes and tells them apart by comparing the Editable
        // it receives.
        for(EditText field : codeFields) {
            field.addTextChangedListener(codeTextWatcher);
        }

        // Inputs stay disabled and the ok button shows loading until the global country reply
        // enables them.
        setViewsEnabled(false);
        phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // An 11-digit entry starting with 1 loses that leading digit, e.g. 12223334444
                // becomes 2223334444. The setText call re-enters this watcher, and the second pass
                // sees 10 digits, so it does not strip again.
                if(phoneField.getText().length() == 11 && "1".equalsIgnoreCase(phoneField.getText().toString().substring(0, 1))) {
                    phoneField.setText(phoneField.getText().toString().substring(1));
                }
                boolean phoneEmpty = phoneField.getText().length() == 0;
                boolean phoneInvalid = !Util.checkPhone(phoneField.getText().toString());
                clearButton.setVisibility(phoneEmpty ? View.GONE : View.VISIBLE);
                phoneField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, phoneEmpty ? 12 : 20);
                okButton.setEnabled(phoneInvalid);
                // checkFields runs last, so its rule decides the final enabled state of okButton.
                checkFields();
            }
        });

        firstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty or whitespace-only entry keeps the small 12dp hint size, and any text
                // switches to 18dp; the other form fields follow the same rule.
                boolean phoneEmpty = firstName.getText().toString().trim().length() == 0;
                firstName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, phoneEmpty ? 12 : 18);
                checkFields();
            }
        });

        lastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean phoneEmpty = lastName.getText().toString().trim().length() == 0;
                lastName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, phoneEmpty ? 12 : 18);
                checkFields();
            }
        });

        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean phoneEmpty = email.getText().toString().trim().length() == 0;

                email.setTextSize(TypedValue.COMPLEX_UNIT_DIP, phoneEmpty ? 12 : 18);
                checkFields();
            }
        });

        zipCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The zip code is validated on every keystroke, so its error icon appears or
                // clears while typing. The other form fields are checked only when ok is tapped.
                boolean validZipCode =  Util.isValidZipCode(zipCode.getText().toString().trim());

                Drawable d = getResources().getDrawable(R.drawable.error_field);
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

                zipCode.setError(validZipCode ? null : getString(R.string.enter_zip_code_valid), d);

            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean phoneEmpty = zipCode.getText().toString().trim().length() == 0;
                zipCode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, phoneEmpty ? 12 : 18);
                checkFields();
            }
        });

        findViewById(R.id.clearField).setOnClickListener(this);

        flagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // countries is the same filtered list handed to FlagsAdapter, so the spinner
                // position indexes it directly.
                prefixField.setText(countries.get(position).CountryPrefix);
                if(isDefaultState) {
                    isDefaultState = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        okButton.setOnClickListener(this);
        tosButton.setOnClickListener(this);
        sendCodeButton.setOnClickListener(this);
        sendCodeAgain.setOnClickListener(this);

        // When fine location is not yet granted, location setup waits for the permission answer;
        // otherwise it starts immediately.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, LOCATION_PERMISSION_REQUEST );
        }
        else
            initLocationServices();

        flagSpinner.getBackground().setColorFilter(getResources().getColor(R.color.gray_pango), PorterDuff.Mode.SRC_ATOP);

        Bundle extras = getIntent().getExtras();
        if(extras != null){
            // A geofence launch cancels notification 1, records the flag for MainActivity and
            // leaves onCreate at this point. Other extras go through clearNotification so the
            // launch URI is kept.
            if(extras.getBoolean("FromGeofence")){
                isFromGeofence = true;
                ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(1);
                return;
            } else{
                clearNotification(getIntent());
            }
        }

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPressedCallBack();
            }
        });
    }

    /**
     * An empty result array, as for an interrupted request, changes nothing. Otherwise location
     * services start either way, and a denial is first recorded in UserLocation.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
                UserLocation.setRefusedLocationService(true);
            initLocationServices();
        }
    }

    /**
     * A one-time listener is added and the timeout posted only when UserLocation.init returns
     * true. Both paths end in onLocationChanged, whose locationFound guard lets whichever arrives
     * first win.
     */
    private void initLocationServices() {

        if(UserLocation.init(this)) {

            UserLocation.getInstance().addOneTimeLocationListener(this);

            // Make sure the callback runs even if no location arrives in time
            Handler hander = new Handler(getMainLooper());
            hander.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skips the fallback if a real fix already arrived or the activity is closing.
                    if(!locationFound && !isFinishing()) {
                        onLocationChanged(UserLocation.currentLocation);
                    }
                }
            }, LOCATION_TIMEOUT);

        }

    }

    /**
     * Handles a new launch into the existing instance the same way onCreate treats its extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if(extras != null){
            if(extras.getBoolean("FromGeofence")){
                isFromGeofence = true;
                ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(1);
            } else{
                clearNotification(intent);
            }
        }
    }

    /**
     * Keeps the intent's data URI for MainActivity and removes notification 1.
     */
    private void clearNotification(Intent intent) {
        originalUri = intent.getData();
        ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restores okButton, which showGenericGooglePlayServicesError hides.
        okButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        // Detaches the location listener so that no fix is delivered while the activity is paused.
        UserLocation.getInstance().removeLocationListener(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(LoginActivity.this).unregisterReceiver(mHandler);
        super.onDestroy();
    }

    // Listener for onClicks
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.okButton:
                // With the registration form showing, ok validates all four fields and marks each
                // one that fails. Only when all pass does it store the trimmed values, open the
                // code panel via registerPhone and hide the form.
                if(moreFieldsContainer.getVisibility() == View.VISIBLE) {
                    boolean validFirstName =  !TextUtils.isEmpty(firstName.getText().toString().trim());
                    boolean validLastName =  !TextUtils.isEmpty(lastName.getText().toString().trim());
                    boolean validEmail =  Util.checkEmail(email.getText().toString().trim());
                    boolean validZipCode =  Util.isValidZipCode(zipCode.getText().toString().trim());

                    Drawable d = getResources().getDrawable(R.drawable.error_field);
                    d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
                    firstName.setError(validFirstName ? null : getString(R.string.first_name_required), d);
                    lastName.setError(validLastName ? null : getString(R.string.last_name_required), d);
                    email.setError(validEmail ? null : getString(R.string.enter_email_valid), d);
                    zipCode.setError(validZipCode ? null : getString(R.string.enter_zip_code_valid), d);

                    // Returns with the error markers in place so the user can correct the fields.
                    if(!validFirstName || !validLastName || !validEmail || !validZipCode)
                        return;

                    firstNameParam = firstName.getText().toString().trim();
                    lastNameParam = lastName.getText().toString().trim();
                    emailParam = email.getText().toString().trim();
                    zipCodeParam = zipCode.getText().toString().trim();
                    registerPhone();
                    showCodePanel(true);
                    showRegisterFields(false);
                }

                else {
                    // Phone mode locks the UI, captures prefix and number, and copies the selected
                    // country's state and payment settings into PangoData. It then asks the server
                    // to register the phone; the reply arrives in onServiceSuccess as
                    // PUT_REGISTER_PHONE.
                    setViewsEnabled(false);
                    prefix = prefixField.getText().toString();
                    phone = phoneField.getText().toString();
                    PangoData.setShowState(countries.get(flagSpinner.getSelectedItemPosition()).ShowState);
                    PangoData.setState(countries.get(flagSpinner.getSelectedItemPosition()).CountryName);
                    PangoData.setPaymentOption(countries.get(flagSpinner.getSelectedItemPosition()).PaymentOption);
                    PangoServices.registerPhone(prefix, phone,0, this);
                }
                break;
            case R.id.tosButton:
                if(!tosButton.isEnabled()) {

                }
                // The disabled-state image follows the current check state, and the send button
                // needs both the check and four filled boxes.
                tosButton.setDisabledDrawable(tosButton.isChecked() ? tosButton.getCheckedDrawable()
                        : tosButton.getUncheckedDrawable());
                sendCodeButton.setEnabled(tosButton.isChecked() && codeFilled);
                break;
            case R.id.sendCodeButton:
                // Without accepted terms, the code is not sent and a reminder dialog is shown
                // instead.
                if(!tosButton.isChecked()) {
                    AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, R.string.confirm_terms_of_use, true, R.string.ok, null, null, null, null, false).show();
                    return;
                }
                setViewsEnabled(false);
                // Builds the code from the boxes in order, e.g. boxes holding 4, 7, 1 and 9 give
                // "4719".
                code = "";
                for(EditText field : codeFields) {
                    code += field.getText().toString();
                }
                // Sends the prefix and phone stored at the register step, not the current field
                // contents. The device token comes from default preferences and is empty if it was
                // never saved.
                PangoServices.sendCode(prefix, phone, code, firstNameParam, lastNameParam, emailParam, zipCodeParam, false, PangoData.getPangoUser().account_id, this, PreferenceManager.getDefaultSharedPreferences(this).getString("tokenDevice", ""));
                break;
            case R.id.sendCodeAgain:
                // Resending re-reads the phone fields and repeats the register call; its reply is
                // handled exactly like the first registration.
                setViewsEnabled(false);
                prefix = prefixField.getText().toString();
                phone = phoneField.getText().toString();
                PangoServices.registerPhone(prefix, phone, 0, this);
                break;
            case R.id.clearField:
                // Clearing the text also triggers the phone watcher, and the clear button then
                // hides itself.
                phoneField.setText("");
                checkFields();
                view.setVisibility(View.GONE);
                break;
            case R.id.tryAgain:
                // The retry panel returns to phone entry and requests the global country list
                // again, which re-runs the start-up decision in GET_COUNTRIES_GLOBAL.
                loginPanel.setVisibility(View.GONE);
                phonePanel.setVisibility(View.VISIBLE);
                PangoServices.getCountriesGlobal(this);
                break;
            case R.id.helpButton1:
                Intent intent = new Intent(LoginActivity.this, VideoActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Switches the phone and code inputs between editable and busy. okButton's loading flag
     * follows !enabled, but its enabled state always follows phone validity, and the help link is
     * hidden in both cases. The keyboard is hidden first so it does not linger over a locked form.
     */
    private void setViewsEnabled(boolean enabled) {
        hideKeyboard();

        phoneContainer.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        helpTip1.setVisibility(View.GONE);
        flagSpinner.setVisibility(enabled ? View.VISIBLE : View.INVISIBLE);
        okButton.setLoading(!enabled);
        okButton.setEnabled(Util.checkPhone(phoneField.getText().toString()));
        sendCodeButton.setLoading(!enabled);
        sendCodeAgain.setEnabled(enabled);
        phoneField.setFocusable(enabled);
        phoneField.setFocusableInTouchMode(enabled);
        clearButton.setVisibility(enabled && Util.checkPhone(phoneField.getText().toString()) ? View.VISIBLE : View.GONE);
        tosButton.setEnabled(enabled);

        for(EditText field : codeFields) {
            field.setEnabled(enabled);
        }
    }

    /**
     * Switches between the phone and code panels. Showing the code panel also resets the error
     * marks, disables sending and unticks the terms box.
     */
    private void showCodePanel(boolean show) {
        if(show) {
            phonePanel.setVisibility(View.GONE);
            codePanel.setVisibility(View.VISIBLE);
            setErronousCode(false, null);
            sendCodeButton.setEnabled(false);
            tosButton.setChecked(false);
            // Clearing runs from the last box to the first. Each emptied box's watcher moves focus
            // one box back, so focus ends on the first box.
            for(int i = codeFields.length - 1; i >= 0; i--) {
                codeFields[i].setText("");
            }
        }
        else {
            phonePanel.setVisibility(View.VISIBLE);
            codePanel.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the phone row for the new-user form and back. The panel's layout weight grows to 2.5
     * for the form and returns to 1.5, then checkFields re-evaluates okButton for whichever mode
     * is now showing.
     */
    private void showRegisterFields(boolean show) {
        okButton.setLoading(false);
        if(show) {
            moreFieldsContainer.setVisibility(View.VISIBLE);
            phoneContainer.setVisibility(View.GONE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) phonePanel.getLayoutParams();
            layoutParams.weight = 2.5f;
            phonePanel.setLayoutParams(layoutParams);
        } else {
            moreFieldsContainer.setVisibility(View.GONE);
            phoneContainer.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) phonePanel.getLayoutParams();
            layoutParams.weight = 1.5f;
            phonePanel.setLayoutParams(layoutParams);
        }
        checkFields();
    }

    /**
     * While the form is visible, ok is always enabled because the fields are validated only on
     * click; otherwise a valid phone number is required.
     */
    private void checkFields() {
        if(moreFieldsContainer.getVisibility() == View.VISIBLE){
            okButton.setEnabled(true);
        } else{
            okButton.setEnabled(Util.checkPhone(phoneField.getText().toString()));
        }
    }

    /**
     * Back moves one stage back: from the form to phone entry, or from the code panel to the phone
     * panel. Leaving the code panel drops the pending phone, so a relaunch will not reopen code
     * entry. Without location permission it opens PangoInitActivity, and otherwise it closes the
     * activity.
     */
    private void onBackPressedCallBack() {
        if(moreFieldsContainer.getVisibility() == View.VISIBLE) {
            setViewsEnabled(true);
            showRegisterFields(false);
        } else if(codePanel.getVisibility() == View.VISIBLE) {
            PangoData.setTempPhone(null);
            showCodePanel(false);
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(this, PangoInitActivity.class);
            startActivity(intent);
        } else {
            finish();
        }
    }

    /**
     * synchronized together with the flag makes the country request start only once, whether a
     * real fix or the timeout calls first. The location value itself is not used here.
     */
    @Override
    public synchronized void onLocationChanged(Location location) {
        if(!locationFound) {
            locationFound = true;
            PangoServices.getCountriesGlobal(this);
        }
    }

    @Override
    public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> data) {
        if(!isFinishing()) {
            // A null result from any service is treated as a failure: the pending phone is
            // dropped, and the retry panel and an unknown-error dialog are shown.
            if(data == null) {
                PangoData.setTempPhone(null);
                phonePanel.setVisibility(View.GONE);
                loginPanel.setVisibility(View.VISIBLE);
                AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, R.string.unknown_error,
                        true, R.string.ok, null, null, null, null, false).show();
            } else {
                switch (service) {
                    case GET_COUNTRIES:
                        // This reply updates both country lists but leaves the spinner adapter
                        // untouched.
                        countries = (List<Country>) data;
                        PangoData.countries = (List<Country>) data;
                        break;
                    case PUT_REGISTER_PHONE:
                        // The first element of the register reply becomes the current user, and
                        // its base URL is saved. An account id of 0 means no account exists yet,
                        // so the registration form is shown; any other id opens the code panel via
                        // registerPhone.
                        PangoUser pangoUser = (PangoUser) data.get(0);
                        PangoData.setPangoUser(pangoUser);

                        PangoApplication.savePreference("baseUrlUat", PangoData.getPangoUser().baseURL);
                        if (pangoUser == null || pangoUser.account_id == 0) {
                            setViewsEnabled(true);
                            showRegisterFields(true);
                        }
                        else
                            registerPhone();
                        break;
                    case PUT_CODE_VALIDATION:
                        // On a valid code, the full number and the code are persisted and the
                        // reply's token is saved under FMCtoken. A registration event is then
                        // logged, as a new user when the email field holds text.
                        PangoData.setPhone(prefix+phone);
                        PangoApplication.savePreference("FMCtoken", ((PangoUser) data.get(0)).token);
                        PangoData.setCode(code);
                        Util.setForceLoginSilent(this, Util.getCurrentDate());
                        if(TextUtils.isEmpty(email.getText().toString())){
                            EventsFirebase.createEvent(EventsFirebase.REGISTER_PHONE, "account_id: ", PangoData.getPangoUser().account_id);
                        } else{
                            EventsFirebase.createEvent(EventsFirebase.REGISTER_PHONE_NEW_USER, "email", PangoData.getPangoUser().email);
                        }
                    // Code validation has no break, so it continues into this login branch. Both
                    // paths replace the user with the reply and start the three requests that
                    // checkLoginDone waits on.
                    case PUT_LOGIN:
                        PangoData.setTempPhone(null);
                        PangoData.setPangoUser((PangoUser) data.get(0));
                        PangoServices.sendRequest(PangoServices.Services.GET_MASTER_DATA, null, this, MasterData.class);
                        // The mandatory-update request goes straight onto the shared request queue
                        // instead of through sendRequest.
                        PangoApplication.getRequestQueue().add(PangoServices.createVolleyRequest(PangoServices.Services.GET_MANDATORY_UPDATE, null, this));
                        PangoServices.getCities(this, getResources().getString(R.string.appName));
                        PangoData.updateSummary();
                        Util.setForceLoginSilent(this, Util.getCurrentDate());
                        EventsFirebase.createEvent(EventsFirebase.LOGIN, "account_id", PangoData.getPangoUser().account_id);
                        break;
                    case GET_CITIES_ONLY:
                        PangoData.cities = (List<City>) data;
                        // The first city flagged isDeafult == 1 becomes the default. If none is
                        // flagged, PangoData.defaultCity keeps its earlier value until the
                        // coordinate-based calculation runs.
                        for (City city : PangoData.cities){
                            if(city.isDeafult == 1){
                                PangoData.defaultCity = city;
                                break;
                            }
                        }

                        Util.calculateDefaultCityUsingCoordinates();

                        checkLoginDone();
                        break;
                    case GET_MASTER_DATA:
                        // A null MasterData leaves the PangoData fields untouched, so
                        // checkLoginDone can pass only if states and quadrants were filled
                        // earlier.
                        MasterData masterData = (MasterData) data.get(0);
                        if(masterData != null) {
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
                        checkLoginDone();
                        break;
                    case UPGRADE_FROM_OLDER_VERSION:
                        EventsFirebase.createEvent(EventsFirebase.UPGRADE_FROM_OLDER_VERSION, "account_id", PangoData.getPangoUser().account_id);
                        UpgradeVersion upgradeVersion = (UpgradeVersion) data.get(0);
                        try {
                            // The returned value is Base64 text, decoded as UTF-8 and split on
                            // ':'. The first part becomes the phone and the second the code. The
                            // legacy auth type is then reset to -1 so this upgrade path is not
                            // taken again, and a normal login follows.
                            String [] values = new String(Base64.decode(upgradeVersion.newAuthenticationValue, Base64.DEFAULT),
                                    "UTF-8").split(":");
                            PangoData.setPhone(values[0]);
                            PangoData.setCode(values[1]);
                            PangoData.setTempPhone(null);
                            PangoApplication.savePreference(LegacyLoginPrefes.AUTH_TYPE_PREF_KEY, -1);
                            PangoServices.login(this, PreferenceManager.getDefaultSharedPreferences(this).getString("tokenDevice", ""));
                        } catch (UnsupportedEncodingException e) {
                            // If the charset is refused, the user gets the input form back
                            // instead.
                            e.printStackTrace();
                            setViewsEnabled(true);
                        }
                        break;
                    case GET_COUNTRIES_GLOBAL:
                        countries = (List<Country>) data;
                        PangoData.countriesInit = (List<Country>) data;
                        // Keeps only countries whose LoginType is 1, the value passed to
                        // PangoData.setLoginType in onCreate. The filtered list also backs the
                        // spinner and onItemSelected.
                        countriesFilter = new ArrayList<>(0);
                        for(int i = 0; i < countries.size(); i++){
                           if(countries.get(i).LoginType == 1){
                               countriesFilter.add(countries.get(i));
                           }
                        }
                        countries = countriesFilter;
                        flagSpinner.setAdapter(new FlagsAdapter(this, countries));
                        // The first country marked isDefault is preselected; if none is marked,
                        // the spinner stays on position 0.
                        for (int i = 0; i < countries.size(); i++) {
                            if (countries.get(i).isDefault) {
                                isDefaultState = true;
                                flagSpinner.setSelection(i, true);
                                break;
                            }
                        }

                        // Decides how to resume, with the first match winning. A pending phone
                        // with a user reopens code entry, a stored phone and code log in directly,
                        // and a stored legacy auth type triggers an upgrade; otherwise the form is
                        // simply enabled.
                        int authType = PangoApplication.getIntPref(LegacyLoginPrefes.AUTH_TYPE_PREF_KEY, -1);
                        if(PangoData.getTempPhone() != null && PangoData.getPangoUser() != null) {
                            showCodePanel(true);
                            setViewsEnabled(true);
                        } else if(PangoData.getPhone() != null && PangoData.getCode() != null) {
                            PangoServices.login(this, PreferenceManager.getDefaultSharedPreferences(this).getString("tokenDevice", ""));
                        } else if(authType != -1) {
                            switch (authType) {
                                // Stored type codes and the service's first argument differ.
                                // Stored type 0 is sent as 1 with the saved token, and stored type
                                // 2 as 0 with Base64 of user:password, encoded without line
                                // breaks.
                                case LegacyLoginPrefes.FACEBOOK:
                                    PangoServices.upgradeFromOlderVersion(1, PangoApplication.getStringPref(LegacyLoginPrefes.AUTH_TOKEN_PREF_KEY, ""), this);
                                    break;
                                case LegacyLoginPrefes.BASIC:
                                    try {
                                        PangoServices.upgradeFromOlderVersion(0,
                                                Base64.encodeToString((PangoApplication.getStringPref(LegacyLoginPrefes.USER_PREF_KEY, "") + ":" + PangoApplication.getStringPref(LegacyLoginPrefes.PASSWORD_PREF_KEY, "")).getBytes
                                                        ("UTF-8"), Base64.NO_WRAP), this);
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                        setViewsEnabled(true);
                                    }
                                    break;
                                // Any other stored type just unlocks the form.
                                default:
                                    setViewsEnabled(true);
                            }
                        } else {
                            setViewsEnabled(true);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Handles a text reply read as a boolean. Only "true", ignoring case, forces the update
     * dialog; anything else, including null, marks the update check done and retries
     * checkLoginDone.
     */
    @Override
    public void onServiceSuccess(PangoServices.Services service, String data) {
        if(isFinishing()) return;

        if(Boolean.parseBoolean(data)) {
            // Both tapping ok and cancelling call AlertUtil.openAppInMarket and finish, so login
            // cannot continue from this dialog.
            DialogInterface.OnClickListener btn1Listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    AlertUtil.openAppInMarket(LoginActivity.this);
                    dialog.dismiss();
                    finish();
                }
            };

            DialogInterface.OnCancelListener btn2Listener = new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    AlertUtil.openAppInMarket(LoginActivity.this);
                    dialogInterface.dismiss();
                    finish();
                }
            };

            AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, R.string.mandatory_update_dialog_msg,
                    false, R.string.ok, null, btn1Listener, null, btn2Listener, false).show();
        } else {
            updateChecked = true;
            checkLoginDone();
        }
    }

    /**
     * A status of 540 is handled first, for any service, before the per-service and per-error-type
     * routing below.
     */
    @Override
    public void onServiceError(PangoServices.Services service, PangoServiceError error) {

        if(isFinishing()) return;

        // Status 540 shows a maintenance dialog with the server message. On ok, a user with stored
        // credentials is sent to PangoInitActivity with TRY_AGAIN and the cached init countries
        // cleared, while any other user sees the retry panel.
        if(error != null && error.getStatus() == 540) {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    dialog.dismiss();
                    if(PangoData.getPhone() != null && PangoData.getCode() != null) {
                        PangoData.countriesInit = null;
                        Intent intent = new Intent(LoginActivity.this, PangoInitActivity.class);
                        intent.putExtra("TRY_AGAIN", true);
                        startActivity(intent);
                    } else {
                        codePanel.setVisibility(View.GONE);
                        phonePanel.setVisibility(View.GONE);
                        loginPanel.setVisibility(View.VISIBLE);
                    }
                }
            };

            AlertUtil.getDecoratedDialogMaintenance(this, 1, R.string.app_name, error.getErrorMessage(), false,
                    R.string.ok, null, listener, null, null, false, false).show();
        } else {
            switch(service) {
                case PUT_LOGIN:
                    // A failed login falls back to the retry panel unless the server rejected it
                    if(error.getErrorType().equals("ServerError"))
                        break;
                // Failures of these requests, and of a login not rejected as ServerError, hide
                // both entry panels and show the retry panel and a network dialog. They return
                // without re-enabling the views.
                case GET_COUNTRIES:
                case UPGRADE_FROM_OLDER_VERSION:
                case GET_CITIES_ONLY:
                case GET_MASTER_DATA:
                case GET_MANDATORY_UPDATE:
                case GET_ZONE_COORDINATES:
                    codePanel.setVisibility(View.GONE);
                    phonePanel.setVisibility(View.GONE);
                    loginPanel.setVisibility(View.VISIBLE);

                    AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, R.string.network_error_msg,
                            true, R.string.ok, null, null, null, null, false).show();
                    return;
             }

            // Reached for the register and code-validation calls and for server-rejected logins;
            // the error type string picks the message shown.
            switch(error.getErrorType()) {
                case "TimeoutError":
                case "NoConnectionError":
                case "NetworkError":
                    AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, R.string.network_error_msg, true, R.string.ok, null, null, null, null, false).show();
                    break;
                case "ServerError":
                    // A status of 500 on code validation marks the four boxes red instead of
                    // showing a dialog.
                    if(service == PangoServices.Services.PUT_CODE_VALIDATION && error.getStatus() == 500) {
                        setErronousCode(true, error.getErrorMessage());
                        break;
                    }

                    AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, error.toString(), true, R.string.ok, null, null, null, null, false).show();
                    break;
                default:
                    AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, R.string.unknown_error, true, R.string.ok, null, null, null, null, false).show();
                    break;
            }

            // The views are unlocked after every error handled here so the user can try again.
            setViewsEnabled(true);
        }
    }

    /**
     * Called after each of the cities, master-data and update replies. It proceeds only when all
     * four prerequisites are present, so the order in which the replies arrive does not matter.
     */
    private synchronized void checkLoginDone() {
        if(PangoData.cities != null && PangoData.states != null && updateChecked && PangoData.quadrantsMaster != null) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setData(originalUri);
            intent.putExtra("FromGeofence", isFromGeofence);
            intent.putExtra("notification_action", notification_action);
            intent.putExtra("notification_message", notification_message);
            intent.putExtra("notification_id", notification_id);
            startActivity(intent);
            // The receiver is unregistered here and again in onDestroy, which covers every
            // other path that ends this activity.
            LocalBroadcastManager.getInstance(LoginActivity.this).unregisterReceiver(mHandler);
            finish();
        }
    }

    /**
     * Shared by the four boxes. Typing a second character into a box moves it to the next box, and
     * emptying a box moves focus to the previous one.
     */
    private TextWatcher codeTextWatcher = new TextWatcher() {

        int start;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            this.start = start;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Starts by assuming all boxes are filled and clears the flag when any box turns out
            // to be empty.
            codeFilled = true;
            for(int i = 0; i < codeFields.length; i++) {
                if(s == codeFields[i].getEditableText()) {
                    // E.g. box 0 holds "5" and "7" is typed, giving "57": box 1 gets "7", box 0 is
                    // reset to "5", and focus moves to box 1. Characters beyond the second are
                    // dropped, and the last box is never split. Each setText call re-enters this
                    // watcher.
                    if(i < codeFields.length - 1 && s.length() > 1) {
                        codeFields[i + 1].setText("" + s.charAt(1));
                        codeFields[i].setText("" + s.charAt(0));
                        codeFields[i + 1].requestFocus();
                        codeFields[i + 1].setSelection(codeFields[i + 1].getText().length());
                    }

                    // Backspacing a box to empty sends focus to the previous box, with the cursor
                    // at its end.
                    if(i > 0 && s.length() == 0) {
                        codeFields[i - 1].requestFocus();
                        codeFields[i - 1].setSelection(codeFields[i - 1].getText().length());
                    }
                }
                if(codeFields[i].getText().length() == 0) codeFilled = false;
            }
            sendCodeButton.setEnabled(codeFilled && tosButton.isChecked());
        }

    };

    /**
     * Swaps all four box backgrounds between the normal and error images, and shows or hides the
     * error icon to match.
     */
    private void setErronousCode(boolean erronous, String errorDesc) {
        for(EditText field : codeFields) {
            // Padding is saved and restored because setting a background drawable can replace the
            // view's padding with the drawable's own.
            int originalPaddingLeft = field.getPaddingLeft();
            int originalPaddingTop = field.getPaddingTop();
            int originalPaddingRight = field.getPaddingRight();
            int originalPaddingBottom = field.getPaddingBottom();

            ImageUtils.setBackgroundDrawable(field,  erronous ?
                    com.belnenor.pangousa.R.drawable.code_incorrect_box :
                    com.belnenor.pangousa.R.drawable.code_box);
            field.setPadding(originalPaddingLeft, originalPaddingTop, originalPaddingRight, originalPaddingBottom);
            erronousCode.setVisibility(erronous ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Play-services status codes without a connection result go straight to the generic error
     * dialog.
     */
    @Override
    public void resolveCodeError(int resultCode) {
        showGenericGooglePlayServicesError(resultCode);
    }

    @Override
    public void resolveConnectionError(ConnectionResult result) {
        // A resolvable failure launches the fix with GOOGLE_PLAY_SERVICE_RESOLUTION.
        // onActivityResult then re-adds the one-time location listener when the fix returns
        // RESULT_OK.
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(this, GOOGLE_PLAY_SERVICE_RESOLUTION);
            } catch (IntentSender.SendIntentException e) {
                showGenericGooglePlayServicesError(result.getErrorCode());
            }
        } else {
            // Last resort
            showGenericGooglePlayServicesError(result.getErrorCode());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Play-services resolution result is acted on; other request codes and results
        // are ignored.
        if(requestCode == GOOGLE_PLAY_SERVICE_RESOLUTION) {
            if(resultCode == RESULT_OK) {
                UserLocation.getInstance().addOneTimeLocationListener(this);
            }
        }
    }

    /**
     * Shows the library's error dialog for the code or, when that returns null, a plain dialog
     * with the code appended, e.g. " (2)". The ok button is hidden in every case until onResume
     * shows it again.
     */
    private void showGenericGooglePlayServicesError(int errorCode) {
        try {
            if(!isFinishing()) {
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this,
                        GOOGLE_PLAY_SERVICE_RESOLUTION);
                if(errorDialog == null)
                    AlertUtil.getDecoratedDialog(this, 1, R.string.app_name,
                            getResources().getString(R.string.common_google_play_services_unknown_issue)  + " (" + errorCode + ")",
                            false, R.string.ok, null, null, null, null, false).show();
                else
                    errorDialog.show();
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }

        okButton.setVisibility(View.GONE);
    }

    /**
     * Hides the soft keyboard from whichever view has focus. With no focused view nothing happens,
     * and any exception is swallowed.
     */
    public void hideKeyboard(){
        try {
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Context.INPUT_METHOD_SERVICE);
            View view = getCurrentFocus();
            if(view != null){
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e){

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Catalan, Basque and Galician system languages switch the app's resources to Spanish; any
     * other language keeps the device locale.
     */
    private void checkLanguage(){
        String lang= Resources.getSystem().getConfiguration().locale.getLanguage().substring(0,2);
        if(lang.equalsIgnoreCase("ca") || lang.equalsIgnoreCase("eu") || lang.equalsIgnoreCase("gl")){
            Resources res = getResources();
            // Change locale settings in the app.
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale("es");
            res.updateConfiguration(conf, dm);
        }
    }


    /**
     * Prepares and shows the code panel after a registration reply. It formats the terms text
     * around the link label and makes that label clickable, then unlocks the views. It also
     * records prefix+phone as the pending phone that GET_COUNTRIES_GLOBAL uses to resume code
     * entry, and shows the verif_code_msg dialog.
     */
    private void registerPhone(){
        String placeholder_link = getResources().getString(R.string.tos_link);
        final String tos_link = String.format(getResources().getString(R.string.tos_text), placeholder_link) ;
        findViewById(R.id.layout_separator_pin).setVisibility(View.GONE);
        tosText.setTextColor(getResources().getColor(R.color.blue_text));
        sendCodeAgain.setTextColor(getResources().getColor(R.color.blue_text));
        tvEnterVerificationCode.setTextColor(getResources().getColor(R.color.blue_text));
        tosText.setText(tos_link, TextView.BufferType.SPANNABLE);
        tosText.setMovementMethod(LinkMovementMethod.getInstance());
        // This cast works because the text was set as SPANNABLE, so getText returns a Spannable
        // that the span can attach to.
        Spannable mySpannable = (Spannable) tosText.getText();
        ClickableSpan myClickableSpanVT = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(LoginActivity.this, WebActivity.class);
                // The link opens only when the current user carries a terms URL; otherwise the tap
                // does nothing.
                if(PangoData.getPangoUser() != null && PangoData.getPangoUser().sysInformation != null) {
                    intent.putExtra("url", PangoData.getPangoUser().sysInformation.TermsOfServiceURL);
                    startActivity(intent);
                }

            }

            // Draws the link in the orange colour without an underline.
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.orange_pango));
                ds.setUnderlineText(false);
            }
        };
        // The span covers the first occurrence of the link label within the formatted text.
        int index = tos_link.indexOf(placeholder_link);
        mySpannable.setSpan(myClickableSpanVT, index, index + placeholder_link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        showCodePanel(true);
        setViewsEnabled(true);
        PangoData.setTempPhone(prefix+phone);
        DialogInterface.OnClickListener btn1Listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                dialog.dismiss();
            }
        };
        AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, R.string.verif_code_msg,
                false, R.string.ok, null, btn1Listener, null, null, false).show();
    }

    /**
     * Receives foreground notifications. It stores the message, action and id into the
     * notification fields, so checkLoginDone forwards the latest one, and shows the notification
     * in a dialog at once.
     */
    private BroadcastReceiver mHandler = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notification_message = "";

            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("body");
            String action = intent.getStringExtra("notification_action");
            String id = intent.getStringExtra("notification_id");
            notification_message = message;
            notification_action = action;
            notification_id = id;
            displayAlert(title, message, action, id);
        }
    };

    /**
     * Shows the notification's title and message in a dialog whose ok button only dismisses it.
     */
    private void displayAlert(String title, String message, String action, String id){
        DialogInterface.OnClickListener btn1Listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                dialog.dismiss();
            }
        };
        AlertUtil.getDecoratedDialog(this, 1, title, message,
                false, R.string.ok, null, btn1Listener, null, null, false, false, false).show();
    }

    private void checkTLS(){
    }


    /**
     * Spinner adapter that shows only a flag image per country, looked up by CountryCode. Views
     * are built fresh on each call rather than reused from convertView.
     */
    class FlagsAdapter extends ArrayAdapter<Country> {
        Context context;
        List<Country> countries;

        public FlagsAdapter(Context context, List<Country> countries) {
            super(context, 0, countries);
            this.context = context;
            this.countries = countries;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout viewLayout = new FrameLayout(context);
            // Padding scales with density, e.g. 5 at a scaleDensity of 2.0 gives 10 px.
            int imagePadding = (int) (5 * PangoApplication.scaleDensity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
            viewLayout.setLayoutParams(params);
            ImageView imageView = new ImageView(context);
            RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            imageParams.addRule(RelativeLayout.CENTER_VERTICAL);
            imageView.setLayoutParams(imageParams);
            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setImageDrawable(context.getResources()
                    .getDrawable(Util.getDrawableForLocale(getApplicationContext(), countries.get(position).CountryCode)));
            imageView.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
            viewLayout.addView(imageView);
            return viewLayout;
        }

        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Dropdown rows are 60 by 45 scaled units with 10 units of padding, e.g. 120 by 90 px
            // with 20 px padding at a scaleDensity of 2.0.
            int imagePadding = (int) (10 * PangoApplication.scaleDensity);
            ImageView imageView = new ImageView(context);
            imageView.setLayoutParams(new AbsListView.LayoutParams(
                    (int)(60 * PangoApplication.scaleDensity), (int)(45 * PangoApplication.scaleDensity)));
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setImageDrawable(context.getResources()
                    .getDrawable(Util.getDrawableForLocale(getApplicationContext(), countries.get(position).CountryCode)));
            imageView.setPadding(imagePadding, imagePadding, imagePadding, imagePadding);
            return imageView;
        }
    }

    /**
     * Preference keys and type codes for credentials stored by the legacy login. A type of -1
     * means none, while 0 and 2 select the token and user:password upgrade paths in
     * GET_COUNTRIES_GLOBAL.
     */
    private class LegacyLoginPrefes {
        final public static String AUTH_TYPE_PREF_KEY = "auth_key";

        final public static String AUTH_TOKEN_PREF_KEY = "auth_token";
        final public static String USER_PREF_KEY = "userName";
        final public static String PASSWORD_PREF_KEY = "password";

        final public static int NONE = -1;
        final public static int FACEBOOK = 0;
        final public static int BASIC = 2;
    }
}
