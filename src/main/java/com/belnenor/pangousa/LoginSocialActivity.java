/*
 * Drives the sign-in screen. It loads the country list once a location fix arrives or a 7-second
 * timeout passes. It then either logs in silently with a stored token or lets the user sign in by
 * email and password, by Google through Firebase Auth, or by Twitter through an OAuth 1.0a browser
 * round trip. Every server reply comes back through the PangoServices listener methods, which
 * store results in the shared PangoData state and start the follow-up requests. After any login,
 * master data, cities and the mandatory-update check are requested together. Each reply calls
 * checkLoginDone, which opens MainActivity only once all of them have arrived, passing on any
 * notification extras and the launch URI.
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
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.github.scribejava.apis.TwitterApi;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth10aService;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.firebase.EventsFirebase;
import com.belnenor.pangousa.model.CitiesZonesXY;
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
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.UserLocation;
import com.belnenor.pangousa.utils.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Implements the PangoServices model and string listeners so every request started here reports
 * back to this activity. It also implements the location listener that receives the one-time fix
 * that starts loading, and the Play Services resolver that turns connection problems into dialogs.
 */
public class LoginSocialActivity extends AppCompatActivity implements View.OnClickListener, PangoServices.PangoModelListener, PangoServices.PangoServiceListener, UserLocation.GooglePlayServiceResolver, LocationListener, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Request code shared by the Play Services resolution flow and the Play Services error dialog.
     * onActivityResult adds the location listener again when that flow returns RESULT_OK.
     */
    private static final int GOOGLE_PLAY_SERVICE_RESOLUTION = 9000;
    /**
     * Milliseconds initLocationServices waits for a fix before it forces onLocationChanged, so the
     * country list still loads when no location ever arrives.
     */
    private static final long LOCATION_TIMEOUT = 7000;
    /**
     * Request code that routes the Google sign-in result in onActivityResult to the Firebase
     * credential exchange.
     */
    private static final int SIGN_IN_CODE = 777;
    private static final int LOCATION_PERMISSION_REQUEST = 1;
    /**
     * Set by the first onLocationChanged call. It stops the country list from being requested
     * twice when both the real fix and the timeout fire.
     */
    private boolean locationFound;
    private ImageView pangoLogo;
    private TextView welcome2;
    private TextView helpTip1;
    private String phone;
    private String prefix;
    private TextView prefixField;
    private View phoneContainer;
    private EditText phoneField;
    private View clearButton;
    private Spinner flagSpinner;
    private Spinner flagLoginSpinner;
    /**
     * Country list from GET_COUNTRIES_GLOBAL, narrowed to entries with LoginType 2. Spinner
     * positions index into it, so it must be loaded before a spinner selection or a login click is
     * handled.
     */
    private List<Country> countries;
    private List<Country> countriesFilter;
    /**
     * Set to true when a default country is preselected after loading, and cleared by the spinner
     * selection listeners.
     */
    private boolean isDefaultState;
    private PangoButton okButton;
    private PangoButton tosButton;
    private ImageView erronousCode;
    private PangoButton sendCodeButton;
    private String code;
    private Button sendCodeAgain;
    private View phonePanel;
    private View codePanel;
    /**
     * Four single-character boxes whose texts, joined in order, make the verification code that
     * sendCodeButton sends.
     */
    private EditText[] codeFields = new EditText[4];
    private View loginPanel;
    private ImageView imgDropDown;
    /**
     * While true, successful replies leave the progress bar showing, so it stays up across the
     * whole chain of login requests. checkLoginDone clears it when navigation happens.
     */
    private boolean isLoadinMasterData = false;
    /**
     * Country code sent with email logins, social logins, sign-up and password recovery. It is
     * seeded from the COUNTRY_CODE intent extra and then follows the login spinner.
     */
    private String codeCountrySelected = "";
    /**
     * Set once the mandatory-update reply says no update is needed. It is one of the four
     * conditions checkLoginDone waits for.
     */
    private boolean updateChecked;

    private EditText editEmail, editPassword;
    private RelativeLayout lyButtonsLogin, lySocialNetwork;
    private Button btnFacebook, btnGoogle, btnTwitter;
    private PangoButton signupButton;
    private PangoButton logintButton;
    private LinearLayout forgotPassword;
    private TextView textForgotPassword;
    private LinearLayout socialPanelContainer;
    private LinearLayout progressBar;
    private LinearLayout lyContainer;
    private ImageView imgFlag;
    private TextView textCountry, titleCountry;
    private LinearLayout lyCountry;
    private boolean GO_FACEBOOK = false;
    private boolean GO_TWITTER = false;
    private boolean isMaintenance = false;
    private LinearLayout btnSignPhone, btnSignSocial;
    private PangoButton inicioButton, crearCuentaButton;
    private LinearLayout signPanel, signUpPanel, inicioContainer, loginContainer;
    private TextView textSignUpSocial, termsText;
    private PangoButton checkTerms;
    private LinearLayout linkTerms;
    private EditText firstName, lastName, email, zipCode;
    private LinearLayout moreFieldsContainer;

    /**
     * True only when all four code boxes hold text. codeTextWatcher recomputes it on every edit.
     */
    boolean codeFilled = false;
    private TextView tvEnterVerificationCode;
    private TextView tosText;

    /**
     * Notification extras captured from the launch intent or from local broadcasts. checkLoginDone
     * hands them to MainActivity so the notification can be acted on after login.
     */
    private String notification_action = "", notification_message = "", notification_id = "";
    /**
     * One watcher shared by all four code boxes. It keeps one character per box, moves focus as
     * the user types or deletes, and keeps sendCodeButton in step with codeFilled and the terms
     * box.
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

        // Runs for whichever box changed. The loop finds that box by comparing Editable instances,
        // then moves overflow forward or focus back. On the same pass it recomputes codeFilled
        // across all four boxes.
        @Override
        public void afterTextChanged(Editable s) {
            codeFilled = true;
            //check individual fields content
            for (int i = 0; i < codeFields.length; i++) {
                EditText current = codeFields[i];
                if (s == current.getEditableText()) {
                    // A second character in boxes 0 to 2 spills into the next box and focus
                    // follows. For example, typing 7 then 3 in box 0 leaves 7 there and 3 in box
                    // 1. Only the second character moves: pasting 1234 into box 0 leaves 1 and 2.
                    // Both setText calls re-enter this watcher before the outer call finishes.
                    if (i < 3 && s.length() > 1) {

                        current = codeFields[i + 1];
                        current.setText(s.charAt(1) + "");
                        codeFields[i].setText(s.charAt(0) + "");

                        codeFields[i + 1].requestFocus();
                        codeFields[i + 1].setSelection(codeFields[i + 1].getText().length());

                    }
                    // Emptying any box after the first moves focus to the previous box with the
                    // cursor at its end, so repeated backspace walks left through the code.
                    if (i > 0 && s.length() == 0) {
                        current = codeFields[i - 1];
                        current.requestFocus();
                        codeFields[i - 1].setSelection(codeFields[i - 1].getText().length());
                    }
                }
                EditText currentChecker = codeFields[i];

                // Any empty box clears codeFilled. The check runs on every loop pass, not only for
                // the edited box, so the flag reflects all four boxes.
                if (currentChecker.getText().length() == 0) {
                    codeFilled = false;
                }
            }
            // Sending needs both a complete code and the accepted terms. The tosButton click
            // handler applies the same rule when the check state changes.
            sendCodeButton.setEnabled(codeFilled && tosButton.isChecked());
        }
    };
    private GoogleSignInClient googleSignInClient;
    private FirebaseAuth mAuth;
    /**
     * Static so that the Twitter client and request token made by TwitterAuthTask are still
     * available when the browser redirect arrives through onCreate or onNewIntent, even in a new
     * instance of this activity.
     */
    private static Twitter twitter;
    private static RequestToken requestToken;
    /**
     * Filled lazily by signInWithTwitter. Until then CALLBACK_URL is empty, and the checks in
     * onCreate and onNewIntent never treat intent data as an OAuth callback.
     */
    private static String CONSUMER_KEY = "";
    private static String CONSUMER_SECRET = "";
    private static String CALLBACK_URL = "";
    /**
     * Data URI of the launching or newest intent. checkLoginDone sets it on the MainActivity
     * intent so the link survives the login step.
     */
    private Uri originalUri;
    /**
     * Public static flag read and reset in onResume. When it is set, the screen comes back in
     * login mode with the sign-in panel showing.
     */
    public static boolean isSignUpOk;
    /**
     * Set when an intent carries FromGeofence. It is passed to MainActivity, and the geofence path
     * skips copying the notification extras.
     */
    private boolean isFromGeofence;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Copies the notification extras and the country code by key. Values are converted with
        // toString, so each of these keys, when present, must map to a non-null value.
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);
                if (key.equals("action")) {
                    notification_action = value.toString();
                } else if (key.equals("id")) {
                    notification_id = value.toString();
                } else if (key.equals("message")) {
                    notification_message = value.toString();
                } else if (key.equals("COUNTRY_CODE")) {
                    codeCountrySelected = value.toString();
                }
            }
        }
        // A URI that starts with CALLBACK_URL is the Twitter OAuth redirect. Its oauth_verifier is
        // exchanged for an access token in the background by TwitterAccessTokenTask.
        Uri uri = getIntent().getData();
        if (uri != null && !TextUtils.isEmpty(CALLBACK_URL) && uri.toString().startsWith(CALLBACK_URL)) {
            String verifier = uri.getQueryParameter("oauth_verifier");
            new TwitterAccessTokenTask().execute(verifier);
        }

        // The maintenance flag is read only on a fresh start. TRY_AGAIN makes the screen open on
        // the retry panel, which is set up near the end of onCreate.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                isMaintenance = false;
            } else {
                isMaintenance = extras.getBoolean("TRY_AGAIN", false);
            }
        }
        // Without a stored user or token, the persisted session data is cleared before any login
        // starts.
        if (PangoData.getPangoUser() == null || PangoData.getPangoUser().token == null)
            PangoData.clearPersistedData(false);

        // The value 2 set here is the same LoginType value the country list is filtered on in
        // GET_COUNTRIES_GLOBAL.
        PangoData.setLoginType(2);
        // Foreground notification broadcasts reach mHandler while this screen lives. The receiver
        // is unregistered both in checkLoginDone and in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mHandler, new IntentFilter(getApplicationContext().
                getPackageName() + "_FOREGROUND_NOTIFICATION"));

        mAuth = FirebaseAuth.getInstance();

        // Requesting an ID token for the web client id is what lets firebaseAuthWithGoogle turn
        // the chosen Google account into a Firebase credential.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        googleSignInClient = GoogleSignIn.getClient(this, gso);
        checkTLS();
        // Runs before setContentView so the layout inflates with Spanish resources when
        // checkLanguage swaps the locale.
        checkLanguage();

        setContentView(R.layout.activity_login_social);

        pangoLogo = (ImageView) findViewById(R.id.pango_top_logo_img);

        // Takes the first two letters of the system language. Spanish and the three languages
        // grouped with it get the Spanish logo, matching the locale rule in checkLanguage.
        String currentLanguage = (Resources.getSystem().
                getConfiguration().locale.getLanguage()).substring(0, 2);

        if (currentLanguage.equalsIgnoreCase("es") || currentLanguage.equalsIgnoreCase("ca")
                || currentLanguage.equalsIgnoreCase("eu")
                || currentLanguage.equalsIgnoreCase("gl")) {
            pangoLogo.setImageResource(R.drawable.welcome_to_pango_es);
        }

        welcome2 = (TextView) findViewById(R.id.welcome2);
        helpTip1 = (TextView) findViewById(R.id.helpButton1);

        // When the appName string resource equals this literal, the help link is recolored. The
        // powered-by block and the second welcome line are made invisible but keep their layout
        // space.
        if (getResources().getString(R.string.appName).equals("Pango")) {
            int colorText = getResources().getColor(R.color.blue_text);
            helpTip1.setTextColor(colorText);

            findViewById(R.id.powered_by_container).setVisibility(View.INVISIBLE);
            welcome2.setVisibility(View.INVISIBLE);
        }

        prefixField = (TextView) findViewById(R.id.prefix);
        phoneContainer = findViewById(R.id.phoneContainer);
        phoneField = (EditText) findViewById(R.id.phoneNumber);
        clearButton = findViewById(R.id.clearField);
        flagSpinner = (Spinner) findViewById(R.id.flagSpinner);
        okButton = (PangoButton) findViewById(R.id.okButton);

        tosButton = (PangoButton) findViewById(R.id.tosButton);
        erronousCode = (ImageView) findViewById(R.id.erronousCode);
        sendCodeButton = (PangoButton) findViewById(R.id.sendCodeButton);
        sendCodeAgain = (Button) findViewById(R.id.sendCodeAgain);
        tosText = (TextView) findViewById(R.id.tosText);

        tvEnterVerificationCode = (TextView) findViewById(R.id.tvEnterVerificationCode);

        phonePanel = findViewById(R.id.phonePanel);
        codePanel = findViewById(R.id.codePanel);

        // +4  THIS ARE OUR CODE INPUTS
        codeFields[0] = (EditText) findViewById(R.id.code1);
        codeFields[1] = (EditText) findViewById(R.id.code2);
        codeFields[2] = (EditText) findViewById(R.id.code3);
        codeFields[3] = (EditText) findViewById(R.id.code4);

        loginPanel = findViewById(R.id.loginPanel);
        imgDropDown = findViewById(R.id.imgDropDown);

        helpTip1.setOnClickListener(this);


        findViewById(R.id.tryAgain).setOnClickListener(this);

        editEmail = (EditText) findViewById(R.id.editEmailLogin);
        editPassword = (EditText) findViewById(R.id.editPasswordLogin);
        signupButton = (PangoButton) findViewById(R.id.signupButton);
        logintButton = (PangoButton) findViewById(R.id.loginButton);
        btnFacebook = (Button) findViewById(R.id.btnFacebook);
        btnTwitter = (Button) findViewById(R.id.btnTwitter);
        btnGoogle = (Button) findViewById(R.id.btnGoogle);
        lySocialNetwork = (RelativeLayout) findViewById(R.id.socialPanel);
        lyButtonsLogin = (RelativeLayout) findViewById(R.id.lyButtonsLogin);
        btnSignPhone = (LinearLayout) findViewById(R.id.btnSignPhone);
        btnSignSocial = (LinearLayout) findViewById(R.id.btnSignSocial);


        forgotPassword = (LinearLayout) findViewById(R.id.forgotPassword);
        textForgotPassword = (TextView) findViewById(R.id.textForgotPassword);
        flagLoginSpinner = (Spinner) findViewById(R.id.flagLoginSpinner);
        textCountry = (TextView) findViewById(R.id.txtCountry);
        lyCountry = findViewById(R.id.lyCountry);
        imgFlag = findViewById(R.id.imgFlag);

        progressBar = (LinearLayout) findViewById(R.id.progressBar);
        socialPanelContainer = (LinearLayout) findViewById(R.id.socialPanelContainer);
        lyContainer = (LinearLayout) findViewById(R.id.lyContainer);

        checkTerms = (PangoButton) findViewById(R.id.checkTerms);
        linkTerms = (LinearLayout) findViewById(R.id.linkTerms);

        titleCountry = (TextView) findViewById(R.id.titleCountry);
        inicioButton = (PangoButton) findViewById(R.id.inicioButton);
        crearCuentaButton = (PangoButton) findViewById(R.id.crearCuentaButton);
        signPanel = (LinearLayout) findViewById(R.id.signPanel);
        signUpPanel = (LinearLayout) findViewById(R.id.signUpPanel);
        inicioContainer = (LinearLayout) findViewById(R.id.inicioContainer);
        loginContainer = (LinearLayout) findViewById(R.id.loginContainer);
        textSignUpSocial = (TextView) findViewById(R.id.textSignUpSocial);
        termsText = (TextView) findViewById(R.id.termsText);
        checkTerms.setChecked(false);

        // With a stored token the user is logged in silently once countries arrive. The social
        // panel is therefore hidden and the progress bar kept up from the start.
        if(PangoData.getToken() != null){
            isLoadinMasterData = true;
            setProgressBar(true);
            socialPanelContainer.setVisibility(View.GONE);
        }

        moreFieldsContainer = (LinearLayout) findViewById(R.id.moreFieldsContainer);
        firstName = (EditText) findViewById(R.id.firstName);
        lastName = (EditText) findViewById(R.id.lastName);
        email = (EditText) findViewById(R.id.email);
        zipCode = (EditText) findViewById(R.id.zipCode);

        Typeface font1 = Typeface.createFromAsset(getAssets(), "font/corbel_bold.ttf");

        sendCodeAgain.setTypeface(font1);
        editPassword.setTypeface(Typeface.DEFAULT);
        textForgotPassword.setPaintFlags(textForgotPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textForgotPassword.setText(R.string.forgot_password);

        termsText.setPaintFlags(termsText.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        termsText.setText(R.string.text_terms);

        for (EditText codeField : codeFields) {
            codeField.addTextChangedListener(codeTextWatcher);
        }

        // The progress bar stays visible until the first service reply hides it. setViewsEnabled
        // only hides the keyboard here.
        setViewsEnabled(false);
        progressBar.setVisibility(View.VISIBLE);


        phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // An 11-digit entry starting with 1 loses the leading 1, so 15551234567 becomes
                // 5551234567. The setText call re-enters this watcher, which then sees 10 digits
                // and leaves the text alone. checkFields runs last, so its setEnabled decision for
                // okButton is the one that stands.
                if (phoneField.getText().length() == 11 && "1".equalsIgnoreCase(phoneField.getText().toString().substring(0, 1))) {
                    phoneField.setText(phoneField.getText().toString().substring(1));
                }
                boolean isEmpty = phoneField.getText().length() == 0;
                boolean isValid = Util.checkPhone(phoneField.getText().toString());
                clearButton.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
                phoneField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isEmpty ? 12 : 20);
                okButton.setEnabled(!isValid);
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
                // Uses a small hint size while empty and a larger size once typed, then lets
                // checkFields refresh okButton. The last name, email and zip code watchers repeat
                // this pattern.
                boolean isEmpty = firstName.getText().toString().trim().length() == 0;
                firstName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isEmpty ? 12 : 18);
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
                boolean isEmpty = lastName.getText().toString().trim().length() == 0;
                lastName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isEmpty ? 12 : 18);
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
                boolean isEmpty = email.getText().toString().trim().length() == 0;
                email.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isEmpty ? 12 : 18);
                checkFields();
            }
        });

        zipCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Validates the zip code on every keystroke and shows or clears the error icon at
                // once, ahead of the full check on okButton.
                boolean isValid = Util.isValidZipCode(zipCode.getText().toString().trim());
                Drawable errorIcon = getResources().getDrawable(R.drawable.error_field);
                errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());
                zipCode.setError(isValid ? null : getString(R.string.enter_zip_code_valid), errorIcon);
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean isEmpty = zipCode.getText().toString().trim().length() == 0;
                zipCode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isEmpty ? 12 : 18);
                checkFields();
            }
        });

        findViewById(R.id.clearField).setOnClickListener(this);

        flagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Shows the chosen country's dialing prefix. okButton and sendCodeAgain read this
                // text back as the phone prefix.
                prefixField.setText(countries.get(position).CountryPrefix);
                if (isDefaultState) isDefaultState = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        flagLoginSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Shows the country name and records its code, which the email, social, sign-up
                // and forgot-password flows send.
                textCountry.setText(countries.get(position).CountryName);
                codeCountrySelected = countries.get(position).CountryCode;

                if (isDefaultState) isDefaultState = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        lyContainer.setOnClickListener(this);
        btnFacebook.setOnClickListener(this);
        btnTwitter.setOnClickListener(this);
        btnGoogle.setOnClickListener(this);
        signupButton.setOnClickListener(this);
        logintButton.setOnClickListener(this);
        btnSignPhone.setOnClickListener(this);
        btnSignSocial.setOnClickListener(this);
        forgotPassword.setOnClickListener(this);
        lyCountry.setOnClickListener(this);
        linkTerms.setOnClickListener(this);
        inicioButton.setOnClickListener(this);
        crearCuentaButton.setOnClickListener(this);

        // Location loading starts here when permission is already held, or otherwise after the
        // permission answer in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
        } else {
            initLocationServices();
        }

        flagSpinner.getBackground().setColorFilter(getResources().getColor(R.color.gray_pango), PorterDuff.Mode.SRC_ATOP);
        flagLoginSpinner.getBackground().setColorFilter(getResources().getColor(R.color.gray_pango), PorterDuff.Mode.SRC_ATOP);

        // A geofence launch cancels notification id 1 and nothing more. Other launches also keep
        // the data URI and may override the notification fields with the notification_ extras,
        // keeping the values read at the top of onCreate as defaults.
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            if (extras.getBoolean("FromGeofence")) {
                isFromGeofence = true;
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.cancel(1);
            } else {
                clearNotification(getIntent());
                notification_action = getIntent().getExtras().getString("notification_action", notification_action);
                notification_message = getIntent().getExtras().getString("notification_message", notification_message);
                notification_id = getIntent().getExtras().getString("notification_id", notification_id);
            }
        }
        hideKeyboard();

        // In maintenance mode every input panel is hidden and only the retry panel, with its
        // tryAgain button, remains.
        if (isMaintenance) {
            codePanel.setVisibility(View.GONE);
            phonePanel.setVisibility(View.GONE);
            lySocialNetwork.setVisibility(View.GONE);
            loginPanel.setVisibility(View.VISIBLE);
        }

        // Back presses go to onBackPressedCallBack, which steps back one panel at a time before
        // leaving the screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPressedCallBack();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Exchanges the Google ID token for a Firebase sign-in. On success the current Firebase user
     * is passed on; on failure null is passed, and handleGPlusSignInResult then only hides the
     * progress bar.
     */
    private void firebaseAuthWithGoogle(String idToken) {
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            BelnenorLogCat.v("Pango", "signInWithCredential:success");
                            FirebaseUser user = mAuth.getCurrentUser();
                            handleGPlusSignInResult(user);
                        } else {
                            // If sign in fails, display a message to the user.
                            BelnenorLogCat.v("Pango", "signInWithCredential:failure " + task.getException());
                            FirebaseUser user = null;
                            handleGPlusSignInResult(user);
                        }
                    }
                });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result array, as when the request is interrupted, starts nothing. Otherwise
        // location setup runs whether or not permission was granted; a denial only marks the
        // location service as refused first.
        if (grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) UserLocation.setRefusedLocationService(true);
            initLocationServices();
        }
    }

    /**
     * Does nothing when UserLocation.init returns false. Otherwise it registers for one fix and,
     * after LOCATION_TIMEOUT, forces onLocationChanged with the cached location if no fix came.
     * That location may be null, which is harmless because onLocationChanged ignores its argument.
     */
    private void initLocationServices() {
        if (UserLocation.init(this)) {
            UserLocation.getInstance().addOneTimeLocationListener(this);
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!locationFound && !isFinishing()) onLocationChanged(UserLocation.currentLocation);
                }
            }, LOCATION_TIMEOUT);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles an intent delivered to the running activity. A geofence intent cancels the
        // notification and returns early. Any other intent keeps its data URI, and a Twitter
        // callback URI completes the OAuth exchange just as in onCreate.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (intent.getExtras().getBoolean("FromGeofence")) {
                isFromGeofence = true;
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.cancel(1);
                return;
            }
            clearNotification(intent);
        }
        Uri uri = intent.getData();
        if (uri != null && !TextUtils.isEmpty(CALLBACK_URL) && uri.toString().startsWith(CALLBACK_URL)) {
            String verifier = uri.getQueryParameter("oauth_verifier");
            new TwitterAccessTokenTask().execute(verifier);
        }
    }

    /**
     * Keeps the intent's data URI for MainActivity and cancels notification id 1.
     */
    private void clearNotification(Intent intent) {
        originalUri = intent.getData();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancel(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        okButton.setVisibility(View.VISIBLE);
        // SignUpActivity's success flag brings the screen back in login mode, the same layout
        // inicioButton produces. The flag is reset so this happens only once.
        if(isSignUpOk){
            lyContainer.setBackground(null);
            inicioContainer.setVisibility(View.GONE);
            loginContainer.setVisibility(View.VISIBLE);
            signPanel.setVisibility(View.VISIBLE);
            signUpPanel.setVisibility(View.GONE);
            textSignUpSocial.setText(getString(R.string.sign_social));
            isSignUpOk = false;
        }
    }

    @Override
    protected void onPause() {
        // Removes this activity as a location listener. onResume does not register it again.
        UserLocation.getInstance().removeLocationListener(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mHandler);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Every view registered with this listener in onCreate ends up here and is told apart by
        // its id.
        switch (v.getId()) {
            case R.id.helpButton1:
                startActivity(new Intent(this, VideoActivity.class));
                break;
            case R.id.clearField:
                phoneField.setText("");
                checkFields();
                v.setVisibility(View.GONE);
                break;

            case R.id.btnTwitter:
                // The terms box is required only when the sign-in panel is hidden, that is, in
                // sign-up mode. From the sign-in panel the Twitter login starts directly.
                if (signPanel.getVisibility() != View.VISIBLE && !checkTerms.isChecked()) {
                    AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, getString(R.string.acept_terms), true, R.string.ok, null, null, null, null, false).show();
                } else {
                    GO_TWITTER = true;
                    signInWithTwitter();
                }

                break;
            case R.id.btnGoogle:

                if (signPanel.getVisibility() != View.VISIBLE && !checkTerms.isChecked()) {
                    AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, getString(R.string.acept_terms), true, R.string.ok, null, null, null, null, false).show();
                } else {
                    // The progress bar stays up until onActivityResult or the Firebase callback
                    // settles the attempt.
                    setProgressBar(true);
                    Intent signInIntent = googleSignInClient.getSignInIntent();
                    startActivityForResult(signInIntent, SIGN_IN_CODE);
                }
                break;
            case R.id.btnSignSocial:
                lyButtonsLogin.setVisibility(View.GONE);
                lySocialNetwork.setVisibility(View.VISIBLE);
                break;

            case R.id.loginButton:
                hideKeyboard();
                // Only blank fields are rejected before the request. The selected country's state
                // info is stored first, and the device push token falls back to an empty string
                // when none is saved.
                if (validateFieldsLogin()) {
                    isLoadinMasterData = true;
                    setProgressBar(true);
                    // Needs countries loaded and an item selected in the login spinner, since the
                    // selected position indexes straight into the list.
                    PangoData.setShowState(countries.get(flagLoginSpinner.
                            getSelectedItemPosition()).ShowState);
                    PangoData.setState(countries.get(flagLoginSpinner.
                            getSelectedItemPosition()).CountryName);
                    String currentToken = PreferenceManager.getDefaultSharedPreferences(this).getString("tokenDevice", "");
                    PangoServices.loginEmail(
                            this,
                            editEmail.getText().toString(),
                            editPassword.getText().toString(),
                            currentToken,
                            codeCountrySelected
                    );
                }
                break;
            case R.id.signupButton:
                // Sign-up needs the terms box checked and passes the selected country code on to
                // SignUpActivity.
                if (checkTerms.isChecked()) {
                    Intent intent = new Intent(this, SignUpActivity.class);
                    intent.putExtra("COUNTRY_CODE", codeCountrySelected);
                    startActivity(intent);
                } else {
                    AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, getString(R.string.acept_terms), true, R.string.ok, null, null, null, null, false).show();
                }
                break;
            case R.id.forgotPassword:
                Intent intent = new Intent(this, ForgotPasswordActivity.class);
                intent.putExtra("COUNTRY_CODE", codeCountrySelected);
                startActivity(intent);
                break;
            case R.id.lyContainer:
                hideKeyboard();
                break;
            case R.id.lyCountry:
                flagLoginSpinner.setDropDownWidth(lyCountry.getWidth());
                flagLoginSpinner.performClick();
                break;
            case R.id.inicioButton:
                lyContainer.setBackground(null);
                inicioContainer.setVisibility(View.GONE);
                loginContainer.setVisibility(View.VISIBLE);
                signPanel.setVisibility(View.VISIBLE);
                signUpPanel.setVisibility(View.GONE);
                textSignUpSocial.setText(getString(R.string.sign_social));
                break;
            case R.id.crearCuentaButton:
                lyContainer.setBackground(null);
                inicioContainer.setVisibility(View.GONE);
                loginContainer.setVisibility(View.VISIBLE);
                signPanel.setVisibility(View.GONE);
                signUpPanel.setVisibility(View.VISIBLE);
                textSignUpSocial.setText(getString(R.string.singup_social));
                break;

            case R.id.linkTerms:
                // The terms URL is first chosen by system language. It is then replaced by the
                // server-provided terms URL once a user with system information has been loaded.
                String currentLanguage = (Resources.getSystem().
                        getConfiguration().locale.getLanguage()).substring(0, 2);

                String urlTerms = "https://www.mypango.com/terms-of-service/";

                if (currentLanguage.equalsIgnoreCase("ca") || currentLanguage.equalsIgnoreCase("eu") || currentLanguage.equalsIgnoreCase("gl") || currentLanguage.equalsIgnoreCase("es")) {
                    urlTerms = "https://www.mypango.com/es/terms-of-service/";
                }
                if (PangoData.getPangoUser() != null && PangoData.getPangoUser().sysInformation != null) {
                    urlTerms = PangoData.getPangoUser().sysInformation.TermsOfServiceURL;
                }
                Intent termsIntent = new Intent(this, WebActivity.class);
                termsIntent.putExtra("url", urlTerms);
                startActivity(termsIntent);

                break;
            case R.id.okButton:
                // okButton works in two modes. With the extra registration fields showing, it
                // validates them and moves to the code step without sending another request.
                // Otherwise it sends the phone number to the server through registerPhone.
                if (moreFieldsContainer.getVisibility() == View.VISIBLE) {

                    boolean isFirstNameEmpty = TextUtils.isEmpty(firstName.getText().toString().trim());
                    boolean isLastNameEmpty = TextUtils.isEmpty(lastName.getText().toString().trim());
                    boolean isEmailCorrect = Util.checkEmail(email.getText().toString().trim());
                    boolean isZipCodeCorrect = Util.isValidZipCode(zipCode.getText().toString().trim());
                    Drawable errorIcon = getResources().getDrawable(R.drawable.error_field);
                    errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());
                    firstName.setError(isFirstNameEmpty ? getString(R.string.first_name_required) : null, errorIcon);
                    lastName.setError(isLastNameEmpty ? getString(R.string.last_name_required) : null, errorIcon);
                    email.setError(isEmailCorrect ? null : getString(R.string.enter_email_valid), errorIcon);
                    zipCode.setError(isZipCodeCorrect ? null : getString(R.string.enter_zip_code_valid), errorIcon);

                    // All four field errors are set before bailing out, so every bad field is
                    // flagged in one pass.
                    if (isFirstNameEmpty || isLastNameEmpty || !isEmailCorrect || !isZipCodeCorrect)
                        break;
                    registerPhone();

                    showCodePanel(true);
                    showRegisterFields(false);
                    break;
                }

                setViewsEnabled(false);
                prefix = prefixField.getText().toString();
                phone = phoneField.getText().toString();
                // State, display and payment settings come from the phone spinner's selection,
                // which needs countries loaded. The reply arrives as PUT_REGISTER_PHONE.
                PangoData.setShowState(countries.get(flagSpinner.getSelectedItemPosition()).ShowState);
                PangoData.setState(countries.get(flagSpinner.getSelectedItemPosition()).CountryName);
                PangoData.setPaymentOption(countries.get(flagSpinner.getSelectedItemPosition()).PaymentOption);
                PangoServices.registerPhone(prefix, phone, 0, this);
                break;
            case R.id.tryAgain:
                isMaintenance = false;
                loginPanel.setVisibility(View.GONE);
                lySocialNetwork.setVisibility(View.VISIBLE);
                PangoServices.getCountriesGlobal(this);
                break;
            case R.id.tosButton:
                // The disabled drawable is swapped to match the check state, so the box keeps
                // showing the user's choice even while disabled.
                tosButton.isEnabled();

                if (tosButton.isChecked()) {
                    tosButton.setDisabledDrawable(tosButton.getCheckedDrawable());
                } else {
                    tosButton.setDisabledDrawable(tosButton.getUncheckedDrawable());
                }
                sendCodeButton.setEnabled(codeFilled && tosButton.isChecked());
                break;
            case R.id.sendCodeButton:
                if (!tosButton.isChecked()) {
                    Toast.makeText(this, R.string.confirm_terms_of_use, Toast.LENGTH_LONG).show();
                    break;
                }
                setViewsEnabled(false);
                // The code is the four boxes joined in order. The request also carries the
                // registration fields, trimmed, and the account id of the user stored by the
                // PUT_REGISTER_PHONE reply. That reply must therefore have set a user before this
                // button is pressed.
                code = "";
                for (EditText codeField : codeFields) {
                    code += codeField.getText().toString();
                }
                PangoServices.sendCode(prefix, phone, code,
                        firstName.getText().toString().trim(),
                        lastName.getText().toString().trim(),
                        email.getText().toString().trim(),
                        zipCode.getText().toString().trim(), false, PangoData.getPangoUser().account_id,
                        this, PreferenceManager.getDefaultSharedPreferences(this).
                                getString("tokenDevice", ""));
                break;
            case R.id.sendCodeAgain:
                // Repeats the phone registration with the current prefix and number. The reply
                // goes through PUT_REGISTER_PHONE again.
                setViewsEnabled(false);
                prefix = prefixField.getText().toString();
                phone = phoneField.getText().toString();
                PangoServices.registerPhone(prefix, phone, 0, this);
                break;
        }
    }

    /**
     * Flags each blank field with the error icon and returns true only when both the email and the
     * password are non-blank after trimming. The email format is not checked here.
     */
    private boolean validateFieldsLogin() {

        boolean isEmailEmpty = TextUtils.isEmpty(editEmail.getText().toString().trim());
        boolean isPasswordEmpty = TextUtils.isEmpty(editPassword.getText().toString().trim());
        Drawable errorIcon = getResources().getDrawable(R.drawable.error_field);
        errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());
        editEmail.setError(isEmailEmpty ? getString(R.string.enter_email_valid) : null, errorIcon);
        editPassword.setError(isPasswordEmpty ? getString(R.string.enter_password_valid) : null, errorIcon);

        return !isEmailEmpty && !isPasswordEmpty;
    }

    /**
     * Shared last step of Google and Twitter sign-in. With no email the user gets a dialog and no
     * request is sent. Otherwise the login spinner country's state info is stored and signUpSocial
     * is called; its reply arrives as PUT_SIGN_UP_SOCIAL.
     */
    private void goToLoginSocial(String email, String name, String firstName,String lastName, String phone, String zipcode) {
        if (TextUtils.isEmpty(email)) {
            AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, getResources().getString(R.string.social_email_required), false, R.string.ok, null, null, null, null, false).show();
            return;
        }
        isLoadinMasterData = true;
        setProgressBar(true);
        PangoData.setShowState(countries.get(flagLoginSpinner.
                getSelectedItemPosition()).ShowState);
        PangoData.setState(countries.get(flagLoginSpinner.
                getSelectedItemPosition()).CountryName);
        String currentToken = PreferenceManager.getDefaultSharedPreferences(this).getString("tokenDevice", "");
        PangoServices.signUpSocial(
                this,
                email,
                name,
                firstName,
                lastName,
                phone,
                zipcode,
                currentToken,
                codeCountrySelected
        );
    }


    /**
     * The argument has no effect: every caller, whether it passes true or false, only gets the
     * soft keyboard hidden.
     */
    private void setViewsEnabled(boolean enabled) {
        hideKeyboard();
    }

    /**
     * Switches between phone entry and the extra-fields form. It gives the panel a layout weight
     * of 2.5 with the fields and 1.5 without, so the taller form gets more room, then refreshes
     * okButton.
     */
    private void showRegisterFields(boolean show) {
        okButton.setLoading(false);
        if (show) {
            moreFieldsContainer.setVisibility(View.VISIBLE);
            phoneContainer.setVisibility(View.GONE);
            ((LinearLayout.LayoutParams) phonePanel.getLayoutParams()).weight = 2.5f;
            phonePanel.setLayoutParams(phonePanel.getLayoutParams());
        } else {
            moreFieldsContainer.setVisibility(View.GONE);
            phoneContainer.setVisibility(View.VISIBLE);
            ((LinearLayout.LayoutParams) phonePanel.getLayoutParams()).weight = 1.5f;
            phonePanel.setLayoutParams(phonePanel.getLayoutParams());
        }
        checkFields();
    }

    /**
     * With the extra fields showing, okButton is always enabled and validation waits for the
     * click. Otherwise it follows Util.checkPhone on the current number.
     */
    private void checkFields() {
        if (moreFieldsContainer.getVisibility() == View.VISIBLE) {
            okButton.setEnabled(true);
        } else {
            okButton.setEnabled(Util.checkPhone(phoneField.getText().toString()));
        }
    }

    /**
     * Unwinds the innermost visible step first. The extra fields go first, then the code panel,
     * which also drops the temporary phone. Next the sign-up or sign-in panel returns to the start
     * screen. From the start screen it opens PangoInitActivity and finishes.
     */
    private void onBackPressedCallBack() {
        if (moreFieldsContainer.getVisibility() == View.VISIBLE) {
            setViewsEnabled(true);
            showRegisterFields(false);
        } else if (codePanel.getVisibility() == View.VISIBLE) {
            PangoData.setTempPhone(null);
            showCodePanel(false);

        } else if (signUpPanel.getVisibility() == View.VISIBLE) {
            signUpPanel.setVisibility(View.GONE);
            signPanel.setVisibility(View.GONE);
            inicioContainer.setVisibility(View.VISIBLE);
            lyContainer.setBackground(ContextCompat.getDrawable(this, R.drawable.login_bg));
        } else if (signPanel.getVisibility() == View.VISIBLE) {
            signPanel.setVisibility(View.GONE);
            loginContainer.setVisibility(View.GONE);
            inicioContainer.setVisibility(View.VISIBLE);
            lyContainer.setBackground(ContextCompat.getDrawable(this, R.drawable.login_bg));
        } else {
            startActivity(new Intent(this, PangoInitActivity.class));
            finish();
        }
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        if (!locationFound) {
            locationFound = true;
            PangoServices.getCountriesGlobal(this);
        }
    }

    @Override
    public void onServiceSuccess(PangoServices.Services serviceCode, List<? extends Parseable> model) {
        if (isFinishing()) return;
        if (!isLoadinMasterData) {
            setProgressBar(false);
        }
        // A null model is treated as an unknown failure: the temporary phone is dropped, and only
        // the retry panel remains, with an error dialog.
        if (model == null) {
            PangoData.setTempPhone(null);
            phonePanel.setVisibility(View.GONE);
            lySocialNetwork.setVisibility(View.GONE);
            loginPanel.setVisibility(View.VISIBLE);
            AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, R.string.unknown_error, true, R.string.ok, null, null, null, null, false).show();
            return;
        }
        switch (serviceCode) {
            // A missing user or an account id of 0 means the number is unknown, so the extra
            // registration fields are shown. A known account goes straight to the code entry step.
            case PUT_REGISTER_PHONE:
                PangoUser user = (PangoUser) model.get(0);
                PangoData.setPangoUser(user);
                if (user == null || user.account_id == 0) {
                    setViewsEnabled(true);
                    showRegisterFields(true);
                    return;
                }
                registerPhone();
                break;
            // Stores the verified phone as prefix plus number, along with the token and code. The
            // logged event depends on whether the email field was filled. There is no break, so
            // execution continues into the PUT_LOGIN handling.
            case PUT_CODE_VALIDATION:
                PangoData.setPhone(prefix + phone);
                PangoApplication.savePreference("FMCtoken", ((PangoUser) model.get(0)).token);
                PangoData.setCode(code);
                Util.setForceLoginSilent(this, Util.getCurrentDate());
                if (TextUtils.isEmpty(email.getText().toString())) {
                    EventsFirebase.createEvent(EventsFirebase.REGISTER_PHONE, "account_id: ", PangoData.getPangoUser().account_id);
                } else
                    EventsFirebase.createEvent(EventsFirebase.REGISTER_PHONE_NEW_USER, "email", PangoData.getPangoUser().email);

            // Starts the post-login loads together: master data, the mandatory-update check
            // through the Volley queue, and cities. Each reply calls checkLoginDone, and whichever
            // arrives last triggers navigation.
            case PUT_LOGIN:
                PangoData.setTempPhone(null);
                PangoData.setPangoUser((PangoUser) model.get(0));
                PangoServices.sendRequest(PangoServices.Services.GET_MASTER_DATA, null, this, MasterData.class);
                PangoApplication.getRequestQueue().
                        add(PangoServices.createVolleyRequest(PangoServices.Services.GET_MANDATORY_UPDATE, null, this));
                PangoServices.getCities(this, getResources().getString(R.string.appName));
                PangoData.updateSummary();
                Util.setForceLoginSilent(this, Util.getCurrentDate());
                EventsFirebase.createEvent(EventsFirebase.LOGIN, "account_id", PangoData.getPangoUser().account_id);
                break;
            // The first city with isDeafult equal to 1 becomes the default, and Util then
            // recalculates it from coordinates. Cities are one of the checkLoginDone
            // prerequisites.
            case GET_CITIES_ONLY:
                PangoData.cities = (List<City>) model;
                for (City city : PangoData.cities) {
                    if (city.isDeafult == 1) {
                        PangoData.defaultCity = city;
                        break;
                    }
                }
                Util.calculateDefaultCityUsingCoordinates();
                checkLoginDone();
                break;
            // A null MasterData leaves every PangoData field untouched, but checkLoginDone still
            // runs and waits on whatever states and quadrants are already set.
            case GET_MASTER_DATA:
                MasterData masterData = (MasterData) model.get(0);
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
                checkLoginDone();
                break;
            case GET_ZONE_COORDINATES:
                PangoData.citiesZonesXY = (List<CitiesZonesXY>) model;
                checkLoginDone();
                break;
            // Moves a user from the old authentication scheme. The new value is Base64 text
            // decoded as UTF-8 into phone and code; the auth type preference is set to NONE and a
            // token login follows.
            case UPGRADE_FROM_OLDER_VERSION:
                EventsFirebase.createEvent(EventsFirebase.UPGRADE_FROM_OLDER_VERSION, "account_id", PangoData.getPangoUser().account_id);
                UpgradeVersion upgradeVersion = (UpgradeVersion) model.get(0);
                try {
                    String decoded = new String(Base64.decode(upgradeVersion.newAuthenticationValue, 0), "UTF-8");
                    // Expects the decoded text in the form phone:code. Text without a colon throws
                    // ArrayIndexOutOfBoundsException, which the UnsupportedEncodingException catch
                    // below does not handle.
                    String[] codes = decoded.split(":");
                    PangoData.setPhone(codes[0]);
                    PangoData.setCode(codes[1]);
                    PangoData.setTempPhone(null);

                    PangoApplication.savePreference(LegacyLoginPrefes.AUTH_TYPE_PREF_KEY, LegacyLoginPrefes.NONE);
                    isLoadinMasterData = true;
                    setProgressBar(true);
                    String currentToken = PreferenceManager.getDefaultSharedPreferences(this).getString("tokenDevice", "");
                    PangoServices.login(this, currentToken);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    setViewsEnabled(true);
                }
                break;
            // Keeps the full list in PangoData.countriesInit but shows only countries with
            // LoginType 2. A country code passed in through the intent wins. Otherwise the first
            // country flagged isDefault is preselected.
            case GET_COUNTRIES_GLOBAL:
                countries = (List<Country>) model;
                PangoData.countriesInit = (List<Country>) model;

                countriesFilter = new ArrayList<>(0);
                for (int i = 0; i < countries.size(); i++) {
                    if (countries.get(i).LoginType == 2)
                        countriesFilter.add(countries.get(i));
                }

                countries = countriesFilter;
                flagLoginSpinner.setAdapter(new FlagsAdapterSocial(LoginSocialActivity.this, R.layout.dropdown_spinner, countries));

                // setCodeCountrySelected selects the country matching codeCountrySelected. The
                // default-country loop runs only when no country matches.
                if (!setCodeCountrySelected()) {
                    for (int i = 0; i < countries.size(); i++) {
                        if (countries.get(i).isDefault) {
                            isDefaultState = true;
                            flagLoginSpinner.setSelection(i, true);
                            codeCountrySelected = countries.get(i).CountryCode;
                            break;
                        }
                    }
                }

                // With a stored token, the login runs silently and its reply is PUT_LOGIN. Without
                // one, the social panel is revealed for manual sign-in.
                if(PangoData.getToken() != null){
                    isLoadinMasterData = true;
                    setProgressBar(true);
                    String currentToken = PreferenceManager.getDefaultSharedPreferences(this).getString("tokenDevice", "");
                    PangoServices.login(this, currentToken);
                }
                else
                    socialPanelContainer.setVisibility(View.VISIBLE);
                break;
            // Email login stores the user, token and push token preference, then starts the same
            // three post-login loads as PUT_LOGIN.
            case PUT_LOGIN_EMAIL:
                PangoData.setPangoUser((PangoUser) model.get(0));
                PangoData.setToken(((PangoUser) model.get(0)).token);

                PangoApplication.savePreference("FMCtoken", ((PangoUser) model.get(0)).token);

                PangoServices.sendRequest(PangoServices.Services.GET_MASTER_DATA, null, this, MasterData.class);
                PangoApplication.getRequestQueue().
                        add(PangoServices.createVolleyRequest(PangoServices.Services.GET_MANDATORY_UPDATE, null, this));
                PangoServices.getCities(this, getResources().getString(R.string.appName));
                PangoData.updateSummary();
                Util.setForceLoginSilent(this, Util.getCurrentDate());
                break;
            // Same follow-up as email login. Unlike PUT_LOGIN_EMAIL, it does not call
            // PangoData.updateSummary.
            case PUT_SIGN_UP_SOCIAL:
                PangoData.setPangoUser((PangoUser) model.get(0));
                PangoData.setToken(((PangoUser) model.get(0)).token);
                PangoApplication.savePreference("FMCtoken", ((PangoUser) model.get(0)).token);
                PangoServices.sendRequest(PangoServices.Services.GET_MASTER_DATA, null, this, MasterData.class);
                PangoApplication.getRequestQueue().
                        add(PangoServices.createVolleyRequest(PangoServices.Services.GET_MANDATORY_UPDATE, null, this));
                PangoServices.getCities(this, getResources().getString(R.string.appName));
                Util.setForceLoginSilent(this, Util.getCurrentDate());
                break;
        }
    }

    @Override
    public void onServiceSuccess(PangoServices.Services serviceCode, String response) {
        if (isFinishing()) return;
        if (!isLoadinMasterData) {
            setProgressBar(false);
        }
        // A required update shows a dialog that cannot be skipped: both OK and cancel open the
        // store listing and finish this activity.
        if (Boolean.parseBoolean(response)) {
            DialogInterface.OnClickListener okClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AlertUtil.openAppInMarket(LoginSocialActivity.this);
                    dialog.dismiss();
                    LoginSocialActivity.this.finish();
                }
            };
            AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, R.string.mandatory_update_dialog_msg, false, R.string.ok, null, okClick, null, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    AlertUtil.openAppInMarket(LoginSocialActivity.this);
                    dialog.dismiss();
                    LoginSocialActivity.this.finish();
                }
            }, false).show();
        } else {
            // No update needed, which satisfies the updateChecked condition; checkLoginDone
            // navigates once the other data is in.
            updateChecked = true;
            checkLoginDone();
        }
    }

    @Override
    public void onServiceError(PangoServices.Services serviceCode, PangoServiceError e) {
        if (isFinishing()) return;
        setProgressBar(false);
        String errorType = "";
        // Status 540 shows the maintenance dialog and returns. On OK, a session with a token
        // restarts PangoInitActivity with TRY_AGAIN and the cached countries cleared. Without a
        // token, only the retry panel is left.
        if(e != null && e.getStatus() == 540){
            AlertUtil.getDecoratedDialogMaintenance(this, 1, R.string.app_name, e.getErrorMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    if(PangoData.getToken() != null){
                        PangoData.countriesInit = null;
                        Intent intent = new Intent(LoginSocialActivity.this, PangoInitActivity.class);
                        intent.putExtra("TRY_AGAIN", true);
                        startActivity(intent);
                    }else{
                        codePanel.setVisibility(View.GONE);
                        phonePanel.setVisibility(View.GONE);
                        lySocialNetwork.setVisibility(View.GONE);
                        loginPanel.setVisibility(View.VISIBLE);
                    }
                }
            }, null,
                null, false, false).show();
            return;
        }
        // Service groups are matched by their position in PangoServices.Services
        switch (serviceCode.ordinal()) {
            // These services hide every input panel, leave the retry panel and show a network
            // error. They return before the error-type dialogs below.
            case 13:
            case 20:
            case 25:
            case 50:
            case 54:
            case 75:
            case 79:
            case 84:
                codePanel.setVisibility(View.GONE);
                phonePanel.setVisibility(View.GONE);
                lySocialNetwork.setVisibility(View.GONE);
                loginPanel.setVisibility(View.VISIBLE);
                AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, R.string.network_error_msg, true, R.string.ok, null, null, null, null, false).show();
                return;
            // For ordinal 14, a ServerError skips straight to the error-type switch. Any other
            // type falls through into the ordinal 78 handling.
            case 14:
                if (e.getErrorType().equals("ServerError")) {
                    break;
                }
            // Clears the stored session when a token exists and shows the service error. The
            // error-type switch below still runs afterwards and may show a second dialog.
            case 78:
                if (PangoData.getToken() != null) {
                    PangoData.clearPersistedData(false);
                }
                AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, e, true, R.string.ok, null, null, null, null, false).show();
                break;
            default:
                break;
        }
        // From here on e is dereferenced without a check, so this part expects a non-null error.
        errorType = e.getErrorType();
        switch (errorType) {
            case "NetworkError":
            case "TimeoutError":
            case "NoConnectionError":
                AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, R.string.network_error_msg, true, R.string.ok, null, null, null, null, false).show();
                break;
            case "ServerError":
                // A status of 500 from code validation marks the code boxes as wrong instead of
                // showing a dialog.
                if (serviceCode == PangoServices.Services.PUT_CODE_VALIDATION && e.getStatus() == 500) {
                    setErronousCode(true, e.getErrorMessage());
                    break;
                }
                // Server errors from email login show no dialog here. Other services show the
                // error text and bring the social panel back.
                if (serviceCode != PangoServices.Services.PUT_LOGIN_EMAIL) {
                    AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, e.toString(), true, R.string.ok, null, null, null, null, false).show();
                    socialPanelContainer.setVisibility(View.VISIBLE);
                }
                break;
            default:
                AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, R.string.unknown_error, true, R.string.ok, null, null, null, null, false).show();
                break;
        }
        setViewsEnabled(true);
    }

    /**
     * Synchronized gate called after each post-login reply. It opens MainActivity only when
     * cities, states and quadrants are loaded and the update check has passed, carrying the launch
     * URI, the geofence flag and the notification extras.
     */
    private synchronized void checkLoginDone() {
        if (PangoData.cities != null && PangoData.states != null && updateChecked && PangoData.quadrantsMaster != null) {
            isLoadinMasterData = false;
            // When the server reports saving as disabled, the user's pango_save_opt_in setting is
            // forced to 0 before MainActivity reads it.
            if (PangoData.getPangoUser().sysInformation.enableSave == 0) {
                PangoData.getPangoUser().setSettingValue("pango_save_opt_in", "0");
            }
            Intent intent = new Intent(this, MainActivity.class);
            intent.setData(originalUri);
            intent.putExtra("FromGeofence", isFromGeofence);
            intent.putExtra("notification_action", notification_action);
            intent.putExtra("notification_message", notification_message);
            intent.putExtra("notification_id", notification_id);
            startActivity(intent);
            // Stops listening for foreground notifications before finishing, since MainActivity
            // takes over from here.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mHandler);
            finish();
        }
    }

    /**
     * Background drawables can carry their own padding, so each box's padding is captured before
     * the swap and restored afterwards. The red or normal box and the error icon follow isError.
     */
    private void setErronousCode(boolean isError, String message) {
        for (EditText codeField : codeFields) {
            int[] padding = new int[4];
            padding[0] = codeField.getPaddingLeft();
            padding[1] = codeField.getPaddingTop();
            padding[2] = codeField.getPaddingRight();
            padding[3] = codeField.getPaddingBottom();

            ImageUtils.setBackgroundDrawable(codeField, isError ? R.drawable.code_incorrect_box : R.drawable.code_box);
            codeField.setPadding(padding[0], padding[1], padding[2], padding[3]);
            erronousCode.setVisibility(isError ? View.VISIBLE : View.INVISIBLE);
        }
    }

    @Override
    public void resolveCodeError(int codeError) {
        showGenericGooglePlayServicesError(codeError);
    }

    @Override
    public void resolveConnectionError(ConnectionResult result) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(this, GOOGLE_PLAY_SERVICE_RESOLUTION);
            } catch (IntentSender.SendIntentException e) {
                showGenericGooglePlayServicesError(result.getErrorCode());
                return;
            }
        } else {
            showGenericGooglePlayServicesError(result.getErrorCode());
        }
    }

    /**
     * Receives foreground notification broadcasts. It stores the extras so checkLoginDone can
     * forward them, then shows the title and body in a dialog.
     */
    private BroadcastReceiver mHandler = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notification_message = "";

            String title = intent.getStringExtra("title");
            String body = intent.getStringExtra("body");
            String action = intent.getStringExtra("notification_action");
            String id = intent.getStringExtra("notification_id");
            notification_message = body;
            notification_action = action;
            notification_id = id;
            displayAlert(title, body, action, id);
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GOOGLE_PLAY_SERVICE_RESOLUTION) {
            if (resultCode == RESULT_OK) {
                UserLocation.getInstance().addOneTimeLocationListener(this);
            }
        } else if (requestCode == SIGN_IN_CODE) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws when sign-in failed or was cancelled, and any exception,
                // including a null data intent, lands in the catch below.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                BelnenorLogCat.v("Pango", "firebaseAuthWithGoogle:" + account.getId());
                firebaseAuthWithGoogle(account.getIdToken());
            } catch (Exception e) {
                // Google Sign In failed, update UI appropriately
                BelnenorLogCat.v("Pango", "Google sign in failed " + e.toString());
                setProgressBar(false);
            }
        }
    }

    /**
     * With a user, it reads the email and display name, signs out of both Google and Firebase, and
     * hands off to goToLoginSocial. The server login does not rely on either SDK session. A null
     * user only hides the progress bar.
     */
    private void handleGPlusSignInResult(FirebaseUser user) {
        if (user != null) {

            Log.d("GoogleLogin", "handleSignInResult:" + user.toString());
            String email = user.getEmail();
            String name = user.getDisplayName();

            try {
                // Sign-out failures are only logged; the server login still goes ahead.
                googleSignInClient.signOut();
                mAuth.signOut();
            } catch (Exception e) {
                BelnenorLogCat.v("Pango", e.toString());
            }
            goToLoginSocial(email, name, "", "", "", "");
        } else
            setProgressBar(false);
    }

    /**
     * This shows a dialog to the user stating there is a Google Play Services error
     *
     * @param codeError the error code to send to Google Play Services to display the dialog
     */
    private void showGenericGooglePlayServicesError(int codeError) {
        try {
            if (!isFinishing()) {
                Dialog play = GooglePlayServicesUtil.getErrorDialog(codeError, this, GOOGLE_PLAY_SERVICE_RESOLUTION);

                // getErrorDialog can return null for codes it has no dialog for. The code is then
                // shown inside a generic message instead.
                if (play == null) {
                    String errorMessage = getResources().getString(R.string.common_google_play_services_unknown_issue) + " (" + codeError + ")";
                    AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, errorMessage, false, R.string.ok, null, null, null, null, false).show();
                } else {
                    play.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // okButton is hidden after any Play Services error, even when the activity is finishing
        // and no dialog was shown.
        okButton.setVisibility(View.GONE);
    }

    /**
     * Does nothing when no view has focus; failures from the input method service are swallowed.
     */
    public void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View v = this.getCurrentFocus();
            if (v == null)
                return;
            inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception e) {

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Spinner adapter for the login country list. Each row shows the flag and name taken from the
     * country code.
     */
    class FlagsAdapterSocial extends ArrayAdapter<Country> {
        Context context;
        List<Country> countries;


        public FlagsAdapterSocial(Context context, int resource, List<Country> objects) {
            super(context, resource, objects);
            this.context = context;
            this.countries = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The spinner calls getView for the selected item, so this also updates the activity's
            // own imgFlag to the selected country's flag.
            imgFlag.setImageDrawable(context.getResources().getDrawable(Util.getDrawableForLocale(LoginSocialActivity.this.getApplicationContext(), countries.get(position).CountryCode)));
            return createItemView(position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return createItemView(position, convertView, parent);
        }


        /**
         * Inflates a fresh row for every call and ignores convertView. The flag drawable is looked
         * up from the country code through Util.getDrawableForLocale.
         */
        private View createItemView(int position, View convertView, ViewGroup parent) {
            View view = getLayoutInflater().inflate(R.layout.dropdown_spinner, parent, false);
            ImageView imgView = (ImageView) view.findViewById(R.id.imgFlag);
            imgView.setImageDrawable(context.getResources().getDrawable(Util.getDrawableForLocale(LoginSocialActivity.this.getApplicationContext(), countries.get(position).CountryCode)));

            TextView text = (TextView) (view.findViewById(R.id.textCountry));
            text.setText(countries.get(position).CountryName);
            return view;
        }

    }

    /**
     * For Catalan, Basque and Galician system languages, the app's resources are switched to
     * Spanish. onCreate calls it before setContentView so the layout picks up the change.
     */
    private void checkLanguage() {
        String currentLanguage = (Resources.getSystem().
                getConfiguration().locale.getLanguage()).substring(0, 2);

        if (currentLanguage.equalsIgnoreCase("ca") || currentLanguage.equalsIgnoreCase("eu")
                || currentLanguage.equalsIgnoreCase("gl")) {
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            android.content.res.Configuration conf = res.getConfiguration();
            conf.locale = new Locale("es");
            res.updateConfiguration(conf, dm);
        }
    }

    private void showCodePanel(boolean show) {}

    /**
     * Moves the UI to the verification step. It builds the terms text with a tappable link,
     * records the temporary phone as prefix plus number, and tells the user a code is on its way.
     */
    private void registerPhone() {
        findViewById(R.id.layout_separator_pin).setVisibility(View.GONE);
        String tosLink = getResources().getString(R.string.tos_link);

        // The formatted text must contain tosLink; otherwise indexOf returns -1 and setSpan below
        // throws.
        final String tosText = String.format(getResources().getString(R.string.tos_text), tosLink);

        this.tosText.setTextColor(getResources().getColor(R.color.blue_text));
        sendCodeAgain.setTextColor(getResources().getColor(R.color.blue_text));
        tvEnterVerificationCode.setTextColor(getResources().getColor(R.color.blue_text));
        this.tosText.setText(tosText, TextView.BufferType.SPANNABLE);
        this.tosText.setMovementMethod(LinkMovementMethod.getInstance());

        Spannable spans = (Spannable) this.tosText.getText();

        // The link is drawn in the orange brand color without underline. It opens WebActivity only
        // once a user with system information is loaded, and does nothing before that.
        ClickableSpan tosClick = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                Intent tosIntent = new Intent(LoginSocialActivity.this, WebActivity.class);
                if (PangoData.getPangoUser() != null && PangoData.getPangoUser().sysInformation != null) {
                    tosIntent.putExtra("url", PangoData.getPangoUser().sysInformation.TermsOfServiceURL);
                    startActivity(tosIntent);
                }
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.orange_pango));
                ds.setUnderlineText(false);
            }
        };

        int start = tosText.indexOf(tosLink);

        spans.setSpan(tosClick, start, start + tosLink.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        showCodePanel(true);

        setViewsEnabled(true);
        // Stored so a restart can tell a verification is pending. Back navigation and later
        // replies set it back to null.
        PangoData.setTempPhone(prefix + phone);
        DialogInterface.OnClickListener verificationDialog = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, R.string.verif_code_msg,
                false, R.string.ok, null, verificationDialog , null, null, false).show();
    }

    /**
     * Shows or hides the overlay and, in step, locks or unlocks the login controls through
     * enabledFields.
     */
    private void setProgressBar(boolean istIncializando) {
        if (istIncializando) {
            progressBar.setVisibility(View.VISIBLE);
            enabledFields(false);
        } else {
            progressBar.setVisibility(View.GONE);
            enabledFields(true);
        }
    }

    /**
     * Turns clicks and focus on the login and social controls on or off, so no second request can
     * start while one is in flight.
     */
    private void enabledFields(boolean enable) {
        logintButton.setClickable(enable);
        signupButton.setClickable(enable);
        btnGoogle.setClickable(enable);
        btnFacebook.setClickable(enable);
        btnTwitter.setClickable(enable);
        forgotPassword.setClickable(enable);
        editEmail.setFocusable(enable);
        editEmail.setFocusableInTouchMode(enable);
        editEmail.setClickable(enable);
        editPassword.setFocusable(enable);
        editPassword.setFocusableInTouchMode(enable);
        editPassword.setClickable(enable);
        lyCountry.setClickable(enable);
        checkTerms.setCheckable(enable);
        linkTerms.setClickable(enable);
        lyCountry.setClickable(false);
    }

    /**
     * Second half of the Twitter OAuth flow. It trades the stored request token plus the verifier
     * from the redirect for an access token. Any failure returns null, and then nothing further
     * happens.
     */
    private class TwitterAccessTokenTask extends AsyncTask<String, Void, AccessToken> {

        @Override
        protected AccessToken doInBackground(String... params) {
            String verifier = params[0];
            try {
                return twitter.getOAuthAccessToken(requestToken, verifier);
            } catch (Exception e) {
                BelnenorLogCat.v("Pango", "Error: " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(AccessToken accessToken) {
            // The token pair and screen name are used to fetch the account's email, which becomes
            // the social login.
            if (accessToken != null) {
                getTwitterUserEmail(accessToken.getToken(), accessToken.getTokenSecret(), accessToken.getScreenName());
            }
        }
    }

    /**
     * Shows the notification title and body with a single OK button that only dismisses the
     * dialog.
     */
    private void displayAlert(String title, String message, String action, String id) {
        DialogInterface.OnClickListener onPositiveClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        AlertUtil.getDecoratedDialog(this, 1, title, message,false, R.string.ok, null, onPositiveClick, null, null, false, false, false).show();
    }

    /**
     * Selects the spinner entry whose code equals codeCountrySelected and returns whether one was
     * found. With no match, the selection is left as is.
     */
    public boolean setCodeCountrySelected() {
        boolean isFound = false;
        for (int i = 0; i < countries.size(); i++) {
            if (codeCountrySelected.equals(countries.get(i).CountryCode)) {
                flagLoginSpinner.setSelection(i, true);
                codeCountrySelected = countries.get(i).CountryCode;
                isFound = true;
                break;
            }
        }
        return isFound;
    }

    /**
     * Loads the consumer credentials and callback URL the first time only, then starts
     * TwitterAuthTask.
     */
    private void signInWithTwitter() {
        if (TextUtils.isEmpty(CONSUMER_KEY)) {
            CONSUMER_KEY = getString(R.string.twitter_key);
            CONSUMER_SECRET = getString(R.string.twitter_key_secret);
            // The callback uses the package name as its scheme; onCreate and onNewIntent match
            // incoming intent data against this prefix.
            CALLBACK_URL = getPackageName() + "://oauth-callback";
        }
        new TwitterAuthTask().execute();
    }

    /**
     * First half of the Twitter OAuth flow. It builds a Twitter client, gets a request token for
     * CALLBACK_URL and returns the authorization URL. Both are kept in the static fields that
     * TwitterAccessTokenTask reads after the redirect.
     */
    private class TwitterAuthTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            try {
                ConfigurationBuilder builder = new ConfigurationBuilder();
                builder.setOAuthConsumerKey(CONSUMER_KEY).setOAuthConsumerSecret(CONSUMER_SECRET);
                twitter = new TwitterFactory(builder.build()).getInstance();
                requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);
                return requestToken.getAuthorizationURL();
            } catch (TwitterException e) {
                BelnenorLogCat.v("Pango", "Error: " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String url) {
            // A valid URL opens in the browser, which redirects back to this activity. A null URL
            // means the request token failed and only a toast is shown.
            if (url != null) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } else Toast.makeText(LoginSocialActivity.this, "Error en la autenticación", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fetches the signed-in account's details, including the email, on a fresh single-thread
     * executor, then calls goToLoginSocial on the UI thread. A failed call or parse is only
     * logged, so the user stays on this screen.
     */
    public void getTwitterUserEmail(String userAuthToken, String userAuthTokenSecret, String name) {
        BelnenorLogCat.v("Pango", "getUserEmail");
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            try {
                OAuth10aService service = new ServiceBuilder(CONSUMER_KEY)
                        .apiSecret(CONSUMER_SECRET)
                        .build(TwitterApi.instance());
                OAuth1AccessToken accessToken = new OAuth1AccessToken(userAuthToken, userAuthTokenSecret);
                OAuthRequest request = new OAuthRequest(Verb.GET,
                        "https://api.twitter.com/1.1/account/verify_credentials.json?include_email=true");
                // scribejava signs the request only to produce the OAuth 1.0a Authorization
                // header. The call itself is sent with OkHttp, through FirebasePerfOkHttpClient so
                // it is timed.
                service.signRequest(accessToken, request);
                String authHeader = request.getHeaders().get("Authorization");

                OkHttpClient client = new OkHttpClient();
                Request apiRequest = new Request.Builder()
                        .url("https://api.twitter.com/1.1/account/verify_credentials.json?include_email=true")
                        .addHeader("Authorization", authHeader)
                        .build();
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(apiRequest));
                if (response.isSuccessful()) {
                    String userData = response.body().string();
                    BelnenorLogCat.v("Pango", "Usuario: " + userData);
                    try {
                        JSONObject jsonObject = new JSONObject(userData);
                        // An account without an email yields an empty string, which makes
                        // goToLoginSocial show its email-required dialog.
                        String emailTwitter = jsonObject.optString("email", "");
                        BelnenorLogCat.v("Pango", "Email: " + emailTwitter);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                goToLoginSocial(emailTwitter, name,"", "", "", "");
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    BelnenorLogCat.v("Pango", "Error: " + response.code() + " - " + response.message());
                    response.close();
                }
            } catch (Exception e) {
                BelnenorLogCat.v("Pango", "Error al obtener el email: " + e.toString());
            }
        });
    }

    /**
     * Preference keys and auth-type values from the older login scheme. The upgrade path writes
     * NONE under AUTH_TYPE_PREF_KEY once the migration succeeds.
     */
    private class LegacyLoginPrefes {

        public static final int FACEBOOK = 0;
        public static final int BASIC = 2;
        public static final int NONE = -1;
        public static final String AUTH_TYPE_PREF_KEY = "auth_key";
        public static final String AUTH_TOKEN_PREF_KEY = "auth_token";
        public static final String USER_PREF_KEY = "userName";
        public static final String PASSWORD_PREF_KEY = "password";
    }

    private void checkTLS() {}

}
