/*
 * Android login and registration screen. It first obtains per-country login settings (DataLogin),
 * either from the PangoData cache or from PangoServices.getDataLogin. It then shows a
 * phone-registration panel or an email and social panel, depending on the country's LoginType. The
 * phone path goes from a business-account check through registration, an optional personal-details
 * form and a four-digit code. Email login, Google via Firebase and Twitter via a browser OAuth1
 * callback end in loginEmail or signUpSocial. Each successful login fires master-data,
 * mandatory-update and city requests, and checkLoginDone opens MainActivity once every answer has
 * been stored in the shared static PangoData fields.
 */
package com.belnenor.pangousa;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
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
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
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
import com.belnenor.pangousa.model.CheckBusiness;
import com.belnenor.pangousa.model.City;
import com.belnenor.pangousa.model.Country;
import com.belnenor.pangousa.model.CountryInfo;
import com.belnenor.pangousa.model.CountryPhone;
import com.belnenor.pangousa.model.DataLogin;
import com.belnenor.pangousa.model.MasterData;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.PangoUser;
import com.belnenor.pangousa.model.UpgradeVersion;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.buttons.PangoButton;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.ImageUtils;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.PangoServices.Services;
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

public class ChooseLoginActivity extends AppCompatActivity implements View.OnClickListener, PangoServices.PangoModelListener, PangoServices.PangoServiceListener, UserLocation.GooglePlayServiceResolver, LocationListener  {
    private boolean GO_FACEBOOK = false;

    private boolean GO_TWITTER = false;

    /**
     * True while an email, social or token login and its follow-up requests are pending. While it
     * is set, the string callback of the mandatory-update check leaves the progress bar up;
     * checkLoginDone clears it when the flow completes.
     */
    private boolean isLoadinMasterData = false;

    private Button btnFacebook;

    private Button btnGoogle;

    private Button btnTwitter;

    private RelativeLayout phonePanel;

    private LinearLayout progressBar;

    private LinearLayout lyContainer;

    private ImageView pangoLogo;

    private TextView prefixField;

    private EditText phoneField;

    private PangoButton okButton;

    private LinearLayout socialPanelContainer;

    private View clearButton;

    private RelativeLayout loginPanel;

    private Button tryAgain;

    private PangoButton inicioButton;

    private PangoButton crearCuentaButton;

    private Spinner flagSpinner;

    private Spinner flagLoginSpinner;

    private LinearLayout lyFirst;

    private LinearLayout signPanel;

    private PangoButton loginButton;

    private PangoButton signupButton;

    private EditText editEmail;

    private EditText editPassword;

    private LinearLayout signUpPanel;

    private LinearLayout loginSocial;

    private RelativeLayout socialPanel;

    private LinearLayout forgotPassword;

    private PangoButton checkTerms;

    private LinearLayout linkTerms;

    private LinearLayout codePanel;

    private PangoButton sendCodeButton;

    private PangoButton tosButton;

    private TextView tosText;

    private Button sendCodeAgain;

    private TextView tvEnterVerificationCode;

    /**
     * Login settings of the selected country, copied from PangoData.selectedDataLogin in
     * loadDataLogin. The click handlers, goTabPhone and goTabSocial dereference it, so they rely
     * on loadDataLogin having run.
     */
    private DataLogin dataLogin;

    /** ultimo codigo enviado por el usuario */
    private String code;

    /**
     * Dialling prefix and number captured when the phone is submitted or a new code is requested.
     * registerPhone, sendCode and the PUT_CODE_VALIDATION handler combine them as prefix + phone,
     * so both must be set before the code step.
     */
    private String prefix;

    private String phone;

    /**
     * The four single-character verification boxes, bound in onCreate. They share codeTextWatcher
     * and are concatenated in index order into code when it is sent.
     */
    private EditText[] codeFields = new EditText[4];

    private ImageView erronousCode;

    private LinearLayout phoneContainer;

    private LinearLayout moreFieldsContainer;

    private EditText firstName;

    private EditText lastName;

    private EditText email;

    private EditText zipCode;

    private TextView txtCountry;

    private ImageView imgFlag;

    private ImageView imgDropDown;

    private TextView titleCountry;

    private LinearLayout lyCountry;

    /**
     * Becomes true when the mandatory-update answer says no update is required. It is one of the
     * conditions checkLoginDone tests before leaving this screen.
     */
    private boolean updateChecked;

    private List<Country> countries;

    private List<Country> countriesFilter;

    /**
     * One Country per DataLogin entry, built by setDataLoginSocial in the same order. Positions
     * reported by flagLoginSpinner index this list directly.
     */
    private List<Country> dataCountries;

    private LinearLayout rsPanel;

    private LinearLayout lySocialNetwork;
    /**
     * Lets onLocationChanged request login data once, whether the location update or the
     * seven-second fallback in initLocationServices arrives first.
     */
    private boolean locationFound;

    /**
     * Set just before loadDataLogin selects a spinner entry in code. The spinner listeners clear
     * it on the next selection event.
     */
    private boolean isDefaultState;



    /**
     * Static so another screen can set it before this one resumes. onResume reads it once,
     * switches to the email sign-in panel and resets it to false.
     */
    public static boolean isSignUpOk;

    /**
     * Personal details copied from the extra-fields form only after all four validate. They travel
     * with sendCode and stay empty for users whose registration skips that form.
     */
    private String firstNameParam = "";
    private String lastNameParam = "";
    private String emailParam = "";
    private String zipCodeParam = "";

    /**
     * Whether the launch came from a geofence notification; forwarded to MainActivity by
     * checkLoginDone.
     */
    private boolean isFromGeofence;


    /**
     * Country code sent with email login and social sign-up. It comes from the COUNTRY_CODE extra,
     * from loadDataLogin's default selection, and from each flagLoginSpinner selection, with the
     * latest write winning.
     */
    private String codeCountrySelected = "";

    /**
     * True when each of the four code boxes holds text. Together with the terms checkbox it
     * decides whether sendCodeButton is enabled.
     */
    boolean codeFilled = false;

    private static final int LOCATION_PERMISSION_REQUEST = 1;

    /** Código de resolución a Servicios de Google Plus */
    private static final int GOOGLE_PLAY_SERVICE_RESOLUTION = 9000;

    /**
     * Request code of the Google sign-in intent, matched in onActivityResult to tell that result
     * apart from a Play Services resolution.
     */
    private static final int SIGN_IN_CODE = 777;

    private FirebaseAuth mAuth;

    private GoogleSignInClient googleSignInClient;

    /**
     * Seven seconds in milliseconds, the same delay initLocationServices passes to postDelayed as
     * the literal 7000.
     */
    private static final long LOCATION_TIMEOUT = 7000;

    // Twitter
    private  static String CALLBACK_URL = "";

    /**
     * Read from the TRY_AGAIN extra on first creation. While true, onCreate shows the retry panel
     * and loadDataLogin skips the automatic token login; the tryAgain button clears it.
     */
    private boolean isMaintenance = false;

    /**
     * Data URI of the launch or new intent, recorded by clearNotification and handed to
     * MainActivity in checkLoginDone.
     */
    private Uri originalUri;
    /**
     * Notification details gathered from launch extras or from a foreground broadcast.
     * checkLoginDone forwards all three to MainActivity.
     */
    private String notification_action = "";
    private String notification_message = "";
    private String notification_id = "";

    /**
     * Static, so the client and request token created before the user leaves for the browser are
     * still present when the OAuth callback intent arrives, even in a new instance of this
     * activity.
     */
    private static Twitter twitter;
    private static RequestToken requestToken;


    /**
     * One watcher for all four code boxes. It spreads typed characters forward, moves focus back
     * on deletion and recomputes codeFilled and the send button on every change.
     */
    private TextWatcher codeTextWatcher =  new TextWatcher() {

        int start;

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            this.start = start;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Starts true and is cleared by the loop below if any box is empty.
            codeFilled = true;
            for (int i = 0; i < codeFields.length; i++) {
                // The Editable is compared by identity to find which of the four boxes produced
                // this event.
                if (s == codeFields[i].getEditableText()) {

                    // A second character in any box but the last is moved on. For example, a box
                    // holding 37 keeps 3 and the next box gets 7 and the focus. Each setText
                    // re-enters this watcher with one character per box, so this branch does not
                    // recurse.
                    if (i < codeFields.length - 1 && s.length() > 1) { // Va hacia delante
                        codeFields[i + 1].setText(s.charAt(1) + "");
                        codeFields[i].setText(s.charAt(0) + "");
                        codeFields[i + 1].requestFocus();
                        codeFields[i + 1].setSelection(codeFields[i + 1].getText().length());
                    }

                    // Emptying any box but the first moves focus back one box with the cursor at
                    // its end, so repeated deletes walk left through the code.
                    if (i > 0 && s.length() == 0) { // Va hacia atrás
                        codeFields[i - 1].requestFocus();
                        codeFields[i - 1].setSelection(codeFields[i - 1].getText()
                                .length());
                    }


                }
                // Runs for every box, not just the one that changed, so codeFilled reflects all
                // four after each edit.
                if (codeFields[i].getText().length() == 0) codeFilled = false;
            }

            sendCodeButton.setEnabled(codeFilled && tosButton.isChecked());
        }
    };

    /**
     * Order matters here. Extras and a possible Twitter callback are read first, the notification
     * receiver and Google client are set up, checkLanguage runs before setContentView, views and
     * listeners are bound, and the login data is requested or reused last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(getIntent().getExtras() != null )
        {
            // Every extra is logged, and action, id, message and COUNTRY_CODE are copied into
            // fields. Later in onCreate the notification_* extras can still overwrite the first
            // three.
            for (String key : getIntent().getExtras().keySet()) {

                Object value = getIntent().getExtras().get(key);
                BelnenorLogCat.v("Pango", "ChooseLogin onCreate key: " + key + ", value: " + value);
                if (key.equals("action"))
                    notification_action = value.toString();
                else if(key.equals("id"))
                    notification_id = value.toString();
                else if (key.equals("message")) {
                    notification_message = value.toString();
                } else if (key.equals("COUNTRY_CODE")) {
                    codeCountrySelected = value.toString();
                }
            }
        }

        // Recibe el callback OAuth de Twitter cuando finaliza la autenticación en el navegador
        Uri uri = getIntent().getData();
        // CALLBACK_URL is assigned only by signInWithTwitter, so while it is empty no callback URI
        // is treated as a Twitter return, whatever its data.
        if (uri != null && !TextUtils.isEmpty(CALLBACK_URL) && uri.toString().startsWith(CALLBACK_URL)) {
            String verifier = uri.getQueryParameter("oauth_verifier");
            // The verifier is exchanged for an access token off the main thread, continuing in
            // TwitterAccessTokenTask.onPostExecute.
            new TwitterAccessTokenTask().execute(verifier);


        }

        // TRY_AGAIN is read only on a fresh start; after a recreation isMaintenance keeps its
        // initial false.
        if(savedInstanceState == null) {
            Bundle b = getIntent().getExtras();

            if(b == null) {
                isMaintenance = false;
            } else {
                isMaintenance = b.getBoolean("TRY_AGAIN", false);
            }
        }


        // Receives in-app notifications broadcast under the package name plus
        // _FOREGROUND_NOTIFICATION. It is unregistered in onDestroy and again in checkLoginDone.
        LocalBroadcastManager.getInstance(this).registerReceiver(mHandler,
                new IntentFilter(getApplicationContext().getPackageName() + "_FOREGROUND_NOTIFICATION"));



        mAuth = FirebaseAuth.getInstance();
        // Asks for an ID token issued for the web client id; firebaseAuthWithGoogle exchanges that
        // token for a Firebase credential.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        googleSignInClient = GoogleSignIn.getClient(this, gso);


        // Runs before setContentView so the layout is inflated with the Spanish resources when
        // checkLanguage switches them.
        checkLanguage();
        setContentView(R.layout.activity_choose_login);

        pangoLogo = findViewById(R.id.pango_top_logo_img);
        // The first two letters of the system language select the logo. es, ca, eu and gl get the
        // Spanish welcome image; any other language keeps the layout's default.
        String language = Resources.getSystem().getConfiguration().locale.getLanguage().substring(0, 2);
        if (language.equalsIgnoreCase("es") || language.equalsIgnoreCase("ca") || language.equalsIgnoreCase("eu") || language.equalsIgnoreCase("gl")) {
            pangoLogo.setImageResource(R.drawable.welcome_to_pango_es);
        }


        findViewById(R.id.tryAgain).setOnClickListener(this);

        // Views de las pantallas iniciales
        prefixField = findViewById(R.id.prefix);

        btnFacebook = findViewById(R.id.btnFacebook);
        btnGoogle = findViewById(R.id.btnGoogle);
        btnTwitter = findViewById(R.id.btnTwitter);


        flagSpinner = findViewById(R.id.flagSpinner);

        okButton = findViewById(R.id.okButton);
        phoneField = findViewById(R.id.phoneNumber);
        clearButton = findViewById(R.id.clearField);
        loginSocial = findViewById(R.id.loginSocial);
        phonePanel = findViewById(R.id.phonePanel);

        rsPanel = findViewById(R.id.rsPanel);
        lyContainer = findViewById(R.id.lyContainer);
        inicioButton = findViewById(R.id.inicioButton);
        crearCuentaButton = findViewById(R.id.crearCuentaButton);
        socialPanelContainer = findViewById(R.id.socialPanelContainer);
        lySocialNetwork = findViewById(R.id.lySocialNetwork);
        progressBar = findViewById(R.id.progressBar);
        loginPanel = findViewById(R.id.loginPanel);
        socialPanel = findViewById(R.id.socialPanel);
        tryAgain = findViewById(R.id.tryAgain);
        lyFirst = findViewById(R.id.lyFirst);
        signPanel = findViewById(R.id.signPanel);
        loginButton = findViewById(R.id.loginButton);
        editEmail = findViewById(R.id.editEmailLogin);
        editPassword = findViewById(R.id.editPasswordLogin);
        signUpPanel = findViewById(R.id.signUpPanel);
        signupButton = findViewById(R.id.signupButton);
        checkTerms = findViewById(R.id.checkTerms);
        forgotPassword = findViewById(R.id.forgotPassword);
        linkTerms = findViewById(R.id.linkTerms);
        codePanel = findViewById(R.id.codePanel);
        sendCodeButton = findViewById(R.id.sendCodeButton);
        tosButton = findViewById(R.id.tosButton);
        tosText = findViewById(R.id.tosText);
        sendCodeAgain = findViewById(R.id.sendCodeAgain);
        tvEnterVerificationCode = findViewById(R.id.tvEnterVerificationCode);

        codeFields[0] = findViewById(R.id.code1);
        codeFields[1] = findViewById(R.id.code2);
        codeFields[2] = findViewById(R.id.code3);
        codeFields[3] = findViewById(R.id.code4);
        erronousCode = findViewById(R.id.erronousCode);
        phoneContainer = findViewById(R.id.phoneContainer);

        moreFieldsContainer = findViewById(R.id.moreFieldsContainer);
        firstName = findViewById(R.id.firstName);
        lastName = findViewById(R.id.lastName);
        email = findViewById(R.id.email);
        zipCode = findViewById(R.id.zipCode);
        txtCountry = findViewById(R.id.txtCountry);

        imgFlag = findViewById(R.id.imgFlag);
        flagLoginSpinner = findViewById(R.id.flagLoginSpinner);


        lyCountry = findViewById(R.id.lyCountry);

        imgDropDown = findViewById(R.id.imgDropDown);
        titleCountry = findViewById(R.id.titleCountry);


        checkTerms.setChecked(false);


        // font
        editPassword.setTypeface(Typeface.DEFAULT);
        Typeface helvetica = Typeface.createFromAsset(getAssets(), "font/corbel_bold.ttf");
        sendCodeAgain.setTypeface(helvetica);

        findViewById(R.id.clearField).setOnClickListener(this);

        // Shows the dialling prefix of the picked phone country. position indexes
        // dataLogin.countriesPhones because that list backs flagSpinner's FlagsAdapter.
        flagSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                prefixField.setText(dataLogin.countriesPhones.get(position)
                        .getCountryPrefix());

                if(isDefaultState){
                    isDefaultState = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // Shows the picked login country's name and stores its code for loginEmail and
        // signUpSocial. position indexes dataCountries, the list behind FlagsAdapterSocial.
        flagLoginSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {


                txtCountry.setText(dataCountries.get(position).CountryName);
                codeCountrySelected =  dataCountries.get(position).CountryCode;

                if(isDefaultState){
                    isDefaultState = false;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });

        // The phone step starts locked; loadDataLogin calls setViewsEnabled(true) once login data
        // is available.
        setViewsEnabled(false);

        phoneField.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

                // Si ingresan un numero de 11 digitos que empieza con 1, se le quita el 1
                int length = phoneField.getText().length();

                // An 11-digit entry that starts with 1 loses that digit, so 1 followed by ten
                // digits becomes the ten digits. The setText call re-enters this watcher with
                // length 10, so the strip happens once.
                if (length == 11 && "1".equalsIgnoreCase(phoneField.getText().toString().substring(0, 1))) {

                    phoneField.setText(phoneField.getText().toString().substring(1));

                }
                boolean isEmpty = phoneField.getText().length() == 0;
                boolean canRegister = !Util.checkPhone(phoneField.getText().toString());

                // The clear button appears and the text grows to 20dp once there is input; an
                // empty field goes back to the 12dp hint size.
                clearButton.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
                phoneField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, isEmpty ? 12 : 20);


                okButton.setEnabled(canRegister);

                // checkFields gives okButton its final state: enabled while the extra-fields form
                // is visible, otherwise depending on Util.checkPhone.
                checkFields();
            }
        });

        // The four personal-field watchers follow one pattern. onTextChanged sets or clears an
        // error icon, afterTextChanged switches between 12dp and 18dp text, and checkFields runs
        // again.
        firstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                boolean errorFirstName = TextUtils.isEmpty(firstName.getText().toString().trim());

                // The drawable needs bounds before setError can draw it next to the field.
                Drawable errorIcon = getResources().getDrawable(R.drawable.error_field);
                errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());
                firstName.setError(errorFirstName ? getString(R.string.first_name_required) : null, errorIcon);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                int hasTex = firstName.getText().toString().trim().length();
                firstName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, hasTex == 0 ? 12.0f : 18.0f);
                checkFields();
            }
        });

        lastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                boolean errorLastName = TextUtils.isEmpty(lastName.getText().toString().trim());

                Drawable errorIcon = getResources().getDrawable(R.drawable.error_field);
                errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());
                lastName.setError(errorLastName ? getString(R.string.last_name_required) : null, errorIcon);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                int hasTex = lastName.getText().toString().trim().length();
                lastName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, hasTex == 0 ? 12.0f : 18.0f);
                checkFields();
            }
        });

        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Util.checkEmail returns true for an acceptable address, so the error text is
                // shown only when it returns false.
                boolean validEmail = Util.checkEmail(email.getText().toString().trim());

                Drawable errorIcon = getResources().getDrawable(R.drawable.error_field);
                errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());
                email.setError(validEmail ? null : getString(R.string.enter_email_valid), errorIcon);

            }

            @Override
            public void afterTextChanged(Editable editable) {

                int hasTex = email.getText().toString().trim().length();
                email.setTextSize(TypedValue.COMPLEX_UNIT_DIP, hasTex == 0 ? 12.0f : 18.0f);
                checkFields();
            }
        });

        zipCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // Same rule as the email field: the error shows while Util.isValidZipCode returns
                // false.
                boolean validZipCode = Util.isValidZipCode(zipCode.getText().toString().trim());

                Drawable errorIcon = getResources().getDrawable(R.drawable.error_field);
                errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());
                zipCode.setError(validZipCode ? null : getString(R.string.enter_zip_code_valid), errorIcon);

            }

            @Override
            public void afterTextChanged(Editable editable) {

                int hasTex = zipCode.getText().toString().trim().length();

                zipCode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, hasTex == 0 ? 12.0f : 18.0f);
                checkFields();
            }
        });


        // Tints both spinner backgrounds gray; SRC_ATOP keeps the drawable's shape and replaces
        // its colour.
        flagSpinner.getBackground().setColorFilter(getResources().getColor(R.color.gray_pango), PorterDuff.Mode.SRC_ATOP);
        flagLoginSpinner.getBackground().setColorFilter(getResources().getColor(R.color.gray_pango), PorterDuff.Mode.SRC_ATOP);


        // Geofence launches cancel notification 1 and keep originalUri null. Other launches go
        // through clearNotification, which also records the intent's data URI.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {

            isFromGeofence = extras.getBoolean("FromGeofence");
            if (isFromGeofence) {
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                mNotificationManager.cancel(1);
            } else {
                clearNotification(getIntent());
            }

            // Explicit notification_* extras take precedence; when absent, the action, id and
            // message read in the loop above stay as defaults.
            notification_action =  extras.getString("notification_action", notification_action);
            notification_message =  extras.getString("notification_message", notification_message);
            notification_id =  extras.getString("notification_id", notification_id);
        }





        hideKeyboard();

        btnFacebook.setOnClickListener(this);
        btnGoogle.setOnClickListener(this);
        btnTwitter.setOnClickListener(this);

        inicioButton.setOnClickListener(this);
        crearCuentaButton.setOnClickListener(this);
        okButton.setOnClickListener(this);
        tryAgain.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        signupButton.setOnClickListener(this);
        forgotPassword.setOnClickListener(this);
        linkTerms.setOnClickListener(this);

        tosButton.setOnClickListener(this);
        sendCodeAgain.setOnClickListener(this);

        sendCodeButton.setOnClickListener(this);


        lyCountry.setOnClickListener(this);



        // Both panels stay hidden until loadDataLogin picks the phone or social view from the
        // country's LoginType.
        loginSocial.setVisibility(View.GONE);
        rsPanel.setVisibility(View.GONE);

        // In maintenance mode the retry panel replaces the social panels until tryAgain is
        // pressed.
        if(isMaintenance) {
            loginPanel.setVisibility(View.VISIBLE);
            socialPanel.setVisibility(View.GONE);
            socialPanelContainer.setVisibility(View.GONE);
        }

        // All four boxes share one watcher instance, which tells them apart by their Editable.
        for(EditText et : codeFields) {
            et.addTextChangedListener(codeTextWatcher);
        }




        // Login data is cached in PangoData.dataLogins for the process. Only an empty cache costs
        // a getDataLogin request, whose answer arrives as GET_DATA_LOGIN and then runs
        // loadDataLogin.
        if (PangoData.dataLogins == null) { // Sin datos de login: se piden al servidor
            setProgressBar(true);
            PangoServices.getDataLogin(Util.getMobileCountryCode(this), this);

        } else {
            loadDataLogin();
        }


        // Back presses go to onBackPressedCallBack, which steps back through the panels before
        // finishing the activity.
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

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mHandler);
        super.onDestroy();
    }

    /**
     * Exchanges the Google ID token for a Firebase credential. On success the signed-in
     * FirebaseUser goes to handleGPlusSignInResult; on failure null goes there, which hides the
     * progress bar.
     */
    private void firebaseAuthWithGoogle(String idToken) {
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        mAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    // Sign in success, update UI with the signed-in user's information
                    BelnenorLogCat.v("Pango", "signInWithCredential:success");
                    FirebaseUser user = mAuth.getCurrentUser();
                    handleGPlusSignInResult(user);
                } else {
                    BelnenorLogCat.v("Pango", "signInWithCredential:failure " + task.getException());

                    // Update UI with null user
                    handleGPlusSignInResult(null);
                }
            }
        });
    }

    /** Mark the Views to indicate a code is incorrect */
    private void setErronousCode(boolean incorrect, String message) {
        // Changing the background drawable can reset padding, so each box's padding is read first
        // and put back after the swap.
        for (EditText et : codeFields) {
            int left = et.getPaddingLeft();
            int top = et.getPaddingTop();
            int right = et.getPaddingRight();
            int bot = et.getPaddingBottom();

            ImageUtils.setBackgroundDrawable(et, incorrect
                    ? R.drawable.code_incorrect_box
                    : R.drawable.code_box);

            et.setPadding(left, top, right, bot);
            erronousCode.setVisibility(incorrect ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Only the first grant result is inspected. A refusal is recorded in UserLocation, and
     * initLocationServices runs whether or not permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (grantResults.length > 0) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                UserLocation.setRefusedLocationService(true);
            }
            initLocationServices();
        }
    }

    /**
     * Registers for one location update and schedules a seven-second fallback. Whichever fires
     * first reaches onLocationChanged, and locationFound turns the later call into a no-op.
     * Nothing happens when UserLocation.init returns false.
     */
    private void initLocationServices() {
        // Inicializamos UserLocation y esperamos a la ubicación
        if (UserLocation.init(ChooseLoginActivity.this )) {
            UserLocation.getInstance().addOneTimeLocationListener(ChooseLoginActivity.this);
            // Agregar 7 segundos de espera para la ubicación
            new Handler(getMainLooper()).postDelayed(new Runnable() {
                @Override public void run() {
                    // Passes whatever UserLocation.currentLocation holds, possibly null;
                    // onLocationChanged does not read its argument.
                    if (!locationFound && !isFinishing()) {
                        onLocationChanged(UserLocation.currentLocation);
                    }
                }
            }, 7000);
        }
    }



    /**
     * The location only signals that waiting is over. The first call sets locationFound and
     * requests login data for the mobile country code, and later calls do nothing.
     */
    @Override
    public synchronized void onLocationChanged(Location location) {
        if (!locationFound) {


            locationFound = true;

            setProgressBar(true);
            PangoServices.getDataLogin(Util.getMobileCountryCode(this), this);

        }
    }

    /** Muestra el panel de inicio de sesión si se regresa tras un registro exitoso */
    @Override
    protected void onResume() {

        super.onResume();



        okButton.setVisibility(View.VISIBLE);


        // Same panel switch as the inicioButton click: returning after a sign-up lands on the
        // email sign-in panel with the social buttons. The flag is reset so this happens once.
        if(isSignUpOk) {

            loginSocial.setVisibility(View.GONE);
            phonePanel.setVisibility(View.GONE);
            signUpPanel.setVisibility(View.GONE);
            signPanel.setVisibility(View.VISIBLE);
            lySocialNetwork.setVisibility(View.VISIBLE);
            rsPanel.setVisibility(View.VISIBLE);

            lyFirst.setBackground(null);
            lyContainer.setBackground(null);


            isSignUpOk = false;

        }



    }




    /**
     * One handler for every clickable view, chosen by view id. Most branches start a PangoServices
     * request whose answer comes back through onServiceSuccess or onServiceError.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.lyCountry:
                break;

            case R.id.btnTwitter:

                // Social sign-in needs the terms checkbox unless the email sign-in panel is
                // visible. Twitter then continues in the browser and returns through the callback
                // URI to onCreate or onNewIntent.
                if( signPanel.getVisibility() == View.VISIBLE || checkTerms.isChecked()) {
                    GO_TWITTER = true;
                    signInWithTwitter();
                }else{
                    AlertUtil.getDecoratedDialog(ChooseLoginActivity.this, 1, R.string.app_name, getString(R.string.acept_terms)
                            , true, R.string.ok, null, null, null, null, false).show();
                }
                break;

            case R.id.btnGoogle:

                // The progress bar stays up while the Google account picker is open.
                // onActivityResult or handleGPlusSignInResult hides it when sign-in fails.
                if( signPanel.getVisibility() == View.VISIBLE || checkTerms.isChecked()) {
                    setProgressBar(true);
                    Intent signInIntent = googleSignInClient.getSignInIntent();

                    startActivityForResult(signInIntent, SIGN_IN_CODE);
                }else{
                    AlertUtil.getDecoratedDialog(ChooseLoginActivity.this, 1, R.string.app_name, getString(R.string.acept_terms)
                            , true, R.string.ok, null, null, null, null, false).show();
                }
                break;

            // Clearing the number also re-evaluates okButton and hides the clear button itself.
            case R.id.clearField:
                phoneField.setText("");
                checkFields();
                view.setVisibility(View.GONE);
                break;

            // Switches to the email sign-in panel with the social buttons, and removes both
            // backgrounds so the panel shows on a plain screen.
            case R.id.inicioButton:
                loginSocial.setVisibility(View.GONE);
                phonePanel.setVisibility(View.GONE);
                signUpPanel.setVisibility(View.GONE);
                signPanel.setVisibility(View.VISIBLE);
                lySocialNetwork.setVisibility(View.VISIBLE);
                rsPanel.setVisibility(View.VISIBLE);

                lyFirst.setBackground(null);
                lyContainer.setBackground(null);
                break;

            // Same layout as sign-in but with the sign-up panel visible instead.
            case R.id.crearCuentaButton:

                loginSocial.setVisibility(View.GONE);
                phonePanel.setVisibility(View.GONE);
                signUpPanel.setVisibility(View.VISIBLE);
                signPanel.setVisibility(View.GONE);
                lySocialNetwork.setVisibility(View.VISIBLE);
                rsPanel.setVisibility(View.VISIBLE);


                lyFirst.setBackground(null);
                lyContainer.setBackground(null);
                break;

            // Leaves maintenance mode, restores the social panels and requests login data again. A
            // new maintenance answer brings the maintenance dialog back through onServiceError.
            case R.id.tryAgain:
                isMaintenance = false;

                loginPanel.setVisibility(View.GONE);
                socialPanel.setVisibility(View.VISIBLE);
                socialPanelContainer.setVisibility(View.VISIBLE);

                setProgressBar(true);
                PangoServices.getDataLogin(Util.getMobileCountryCode(this), this);

                break;

            case R.id.sendCodeButton:


                // Without accepted terms only a dialog is shown and no request is sent.
                if (!tosButton.isChecked()) {
                    AlertUtil.getDecoratedDialog(ChooseLoginActivity.this, 1, R.string.app_name, R.string.confirm_terms_of_use,
                            true, R.string.ok, null, null, null, null, false).show();
                    return;
                }
                setViewsEnabled(false);
                // code is rebuilt from the boxes in order, so 1, 2, 3 and 4 give 1234. It is kept
                // in the field so the PUT_CODE_VALIDATION handler can store it with
                // PangoData.setCode.
                code = "";
                for (EditText et : codeFields)
                    code += et.getText().toString();



                sendCodeButton.setLoading(true);
                // Sends the phone, the code, any extra-field values, the isBusiness flag saved
                // during the account check, the chosen account id and the stored device token.
                PangoServices.sendCode(prefix, phone, code, firstNameParam, lastNameParam, emailParam, zipCodeParam, PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isBusiness", false), PangoData.accountIdSelected, this, PreferenceManager.getDefaultSharedPreferences(this).getString("tokenDevice", ""));

                break;


            case R.id.tosButton:
                // Keeps the disabled look in step with the checked state, then re-evaluates
                // sendCodeButton from codeFilled and the new terms state.
                tosButton.setDisabledDrawable((tosButton.isChecked() ? tosButton.getCheckedDrawable() : tosButton.getUncheckedDrawable()));
                sendCodeButton.setEnabled(codeFilled && tosButton.isChecked());
                break;

            // Requests a fresh code for the number currently in the fields, under the account
            // chosen earlier; the answer returns as PUT_REGISTER_PHONE.
            case R.id.sendCodeAgain:
                setViewsEnabled(false);
                prefix = prefixField.getText().toString();
                phone = phoneField.getText().toString();
                sendCodeButton.setLoading(true);

                PangoServices.registerPhone(prefix, phone, PangoData.accountIdSelected,this);
                break;

            case R.id.okButton:
                // Pide registrar el teléfono (enviar código de verificación)

                if (moreFieldsContainer.getVisibility() == View.VISIBLE) { // More info


                    // Util.checkEmail and Util.isValidZipCode return true for valid input. So
                    // errorEmail and errorZipCode are true when the value is acceptable, and the
                    // condition below requires them to be true while the name flags must be false.
                    boolean errorFirstName = TextUtils.isEmpty(firstName.getText().toString().trim());
                    boolean errorLastName = TextUtils.isEmpty(lastName.getText().toString().trim());
                    boolean errorEmail = Util.checkEmail(email.getText().toString().trim());
                    boolean errorZipCode = Util.isValidZipCode(zipCode.getText().toString().trim());

                    Drawable errorIcon = getResources().getDrawable(R.drawable.error_field);
                    errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());
                    firstName.setError(errorFirstName ? getString(R.string.first_name_required) : null, errorIcon);
                    lastName.setError(errorLastName ? getString(R.string.last_name_required) : null, errorIcon);
                    email.setError(errorEmail ? null : getString(R.string.enter_email_valid), errorIcon);
                    zipCode.setError(errorZipCode ? null : getString(R.string.enter_zip_code_valid), errorIcon);

                    // Only a fully valid form moves on; otherwise the error icons set above stay
                    // on the offending fields.
                    if (!errorFirstName && !errorLastName && errorEmail && errorZipCode) {

                        firstNameParam = firstName.getText().toString().trim();
                        lastNameParam = lastName.getText().toString().trim();
                        emailParam = email.getText().toString().trim();
                        zipCodeParam = zipCode.getText().toString().trim();

                        // Goes straight to the code panel. registerPhone calls showCodePanel(true)
                        // itself, so the call after it resets the boxes once more.
                        registerPhone();
                        showCodePanel(true);
                        showRegisterFields(false);
                    }
                } else {

                    // First step of the phone path: the prefix and number are captured before the
                    // business-account check that decides the registering account.
                    setViewsEnabled(false);
                    prefix = prefixField.getText().toString();
                    phone = phoneField.getText().toString();

                    // For the +1 prefix, a DataLogin without countryInfo receives a default
                    // CountryInfo built from default_country, so the PangoData setters below have
                    // values to read.
                    if( "+1".equals(prefix) && !TextUtils.isEmpty(phone) ) {
                        if( dataLogin != null ) {
                            if( dataLogin.countryInfo == null ) {
                                dataLogin.countryInfo = new CountryInfo();
                                dataLogin.countryInfo.setShowState(true);
                                dataLogin.countryInfo.setCountryName( getString(R.string.default_country ));
                                dataLogin.countryInfo.setCountryCode( getString(R.string.default_country ));
                                dataLogin.countryInfo.setPaymentOption(2);
                            }
                        }
                    }

                    // The country's state display flag, name and payment option are stored
                    // globally before registration continues.
                    PangoData.setShowState(dataLogin.countryInfo.ShowState);
                    PangoData.setState(dataLogin.countryInfo.CountryName);
                    PangoData.setPaymentOption(dataLogin.countryInfo.PaymentOption);

                    setProgressBar(true);
                    // The answer arrives as PUT_CHECK_BUSINESS_ACCOUNT and decides which account
                    // id the phone registers under.
                    PangoServices.checkBusinessAccount(prefix, phone, this);


                }
                break;

            case R.id.loginButton:
                hideKeyboard();
                if (validateFieldsLogin()) {

                    // Marks a login in flight, so the update-check callback keeps the progress bar
                    // up. The country's state settings are stored, and loginEmail's answer arrives
                    // as PUT_LOGIN_EMAIL.
                    isLoadinMasterData = true;
                    setProgressBar(true);
                    PangoData.setShowState(dataLogin.countryInfo.ShowState);
                    PangoData.setState(dataLogin.countryInfo.CountryName);
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                    PangoServices.loginEmail(this, editEmail.getText().toString(), editPassword.getText().toString(), sp.getString("tokenDevice", ""), codeCountrySelected);
                }

                break;

            case R.id.signupButton:
                // Sign-up needs accepted terms and continues in SignUpActivity with the selected
                // login country's code.
                if (checkTerms.isChecked()) {
                    // Montramos la siguiente activity

                    Intent intent = new Intent(ChooseLoginActivity.this, SignUpActivity.class);
                    intent.putExtra("COUNTRY_CODE", dataLogin.countryInfo.CountryCode);
                    startActivity(intent);

                } else {
                    AlertUtil.getDecoratedDialog(ChooseLoginActivity.this, 1, R.string.app_name, getString(R.string.acept_terms)
                            , true, R.string.ok, null, null, null, null, false).show();

                }
                break;

            // The forgot-password screen receives the current login country's code in the same
            // way.
            case R.id.forgotPassword:
                Intent intent = new Intent(ChooseLoginActivity.this, ForgotPasswordActivity.class);
                intent.putExtra("COUNTRY_CODE", dataLogin.countryInfo.CountryCode);
                startActivity(intent);
                break;

            case R.id.linkTerms:
                // Spanish, Catalan, Basque and Galician system languages get the Spanish terms
                // page. A loaded user's sysInformation.TermsOfServiceURL overrides both choices.
                String language = Resources.getSystem().getConfiguration().locale.getLanguage().substring(0, 2);
                String url = "https://www.mypango.com/terms-of-service/";

                if (language.equalsIgnoreCase("ca") || language.equalsIgnoreCase("eu") || language.equalsIgnoreCase("gl")) {
                    url = "https://www.mypango.com/es/terms-of-service/";
                } else if (language.equalsIgnoreCase("es")) {
                    url = "https://www.mypango.com/es/terms-of-service/";
                }

                if(PangoData.getPangoUser() != null && PangoData.getPangoUser().sysInformation != null) {
                    url = PangoData.getPangoUser().sysInformation.TermsOfServiceURL;
                }

                Intent intentTermsWeb = new Intent(this, WebActivity.class);
                intentTermsWeb.putExtra("url", url);
                startActivity(intentTermsWeb);
                break;
        }
    }

    @Override
    public void onServiceSuccess(Services service, String isValid) {
        // Receives the GET_MANDATORY_UPDATE answer as a string; the service argument is not
        // consulted.
        if (isFinishing())  // Fail safe
            return;

        // While isLoadinMasterData is set, the progress bar stays visible because other login
        // follow-ups are still pending.
        if( !isLoadinMasterData )
            setProgressBar(false);

        // Boolean.parseBoolean is case-insensitive and yields false for null or any other text. So
        // only "true" counts as a required update, and everything else marks the check as passed.
        boolean mady = Boolean.parseBoolean(isValid);

        if (mady) {
            // The update dialog cannot simply be dismissed. Both OK and cancel open the store
            // listing and close this screen.
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AlertUtil.openAppInMarket(ChooseLoginActivity.this);
                    dialog.dismiss();
                    finish();
                }
            };
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    AlertUtil.openAppInMarket(ChooseLoginActivity.this);
                    dialog.dismiss();
                    finish();
                }
            };
            AlertUtil.getDecoratedDialog(ChooseLoginActivity.this, 1, R.string.app_name
                    , R.string.mandatory_update_dialog_msg, false, R.string.ok, null, positiveListener, null, cancelListener, false)
                    .show();
        } else {
            updateChecked = true;
            checkLoginDone();
        }
    }

    /**
     * Dispatches list-shaped answers by service. A null result counts as a failure: the temporary
     * phone is dropped, the retry panel is shown and an unknown-error dialog appears.
     */
    @Override
    public void onServiceSuccess(Services service, List<? extends Parseable> result) {
        if (result == null && !isFinishing()) {
            setProgressBar(false);

            PangoData.setTempPhone(null);
            phonePanel.setVisibility(View.GONE);

            socialPanelContainer.setVisibility(View.GONE);
            socialPanel.setVisibility(View.GONE);
            loginPanel.setVisibility(View.VISIBLE);

            AlertUtil.getDecoratedDialog(ChooseLoginActivity.this, 1, R.string.app_name, R.string.unknown_error,
                    true, R.string.ok, null, null, null, null, false).show();
            return;
        }
        switch (service) {
            case GET_DATA_LOGIN: // Data para el Login
                setProgressBar(false);
                // Caches the per-country list for the process, then loadDataLogin builds the
                // spinners and panels from it.
                PangoData.dataLogins = (List<DataLogin>) result;
                loadDataLogin();
                break;

            case PUT_CHECK_BUSINESS_ACCOUNT:
                // Only status 1 continues to registration. The personal and business ids are saved
                // to preferences before the branch that picks which one to use.
                PangoData.checkBusiness = (CheckBusiness) result.get(0);
                if (PangoData.checkBusiness != null && PangoData.checkBusiness.status == 1) {
                    PangoApplication.savePreference("accountPersonalId", PangoData.checkBusiness.businessAccount);
                    PangoApplication.savePreference("accountBusinessId", PangoData.checkBusiness.personalAccount);

                    // A non-zero id counts as an existing account. With both non-zero the user
                    // picks in a dialog; with only a business id that one is used; otherwise the
                    // personal id is used. The choice goes to PangoData.accountIdSelected and the
                    // isBusiness preference, which sendCode and PUT_REGISTER_PHONE read later.
                    if (PangoData.checkBusiness.hasBusiness && PangoData.checkBusiness.businessAccount == 0) {
                        PangoData.accountIdSelected = PangoData.checkBusiness.businessAccount;
                        PangoApplication.savePreference("isBusiness", true);
                        PangoServices.registerPhone(prefix, phone, PangoData.checkBusiness.businessAccount, this);
                    } else if (PangoData.checkBusiness.businessAccount != 0 && PangoData.checkBusiness.personalAccount != 0) {
                        // Tiene ambas cuentas: el usuario elige con cuál registrarse
                        setProgressBar(false);
                        // An empty server message falls back to message_multiple_account.
                        String message = PangoData.checkBusiness.message.isEmpty()
                                ? getString(R.string.message_multiple_account)
                                : PangoData.checkBusiness.message;
                        // The first button registers under the personal account and the second
                        // under the business account. Each re-shows the progress bar and records
                        // the choice before or after its request.
                        AlertUtil.getDecoratedCheckAccountDialog(ChooseLoginActivity.this, 1, R.string.app_name, message,
                                true, R.string.personal, R.string.business,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        setProgressBar(true);
                                        PangoServices.registerPhone(prefix, phone, PangoData.checkBusiness.personalAccount, ChooseLoginActivity.this);
                                        PangoData.accountIdSelected = PangoData.checkBusiness.personalAccount;
                                        PangoApplication.savePreference("isBusiness", false);
                                    }
                                }, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                        setProgressBar(true);
                                        PangoData.accountIdSelected = PangoData.checkBusiness.businessAccount;
                                        PangoApplication.savePreference("isBusiness", true);
                                        PangoServices.registerPhone(prefix, phone, PangoData.checkBusiness.businessAccount, ChooseLoginActivity.this);
                                    }
                                }, true).show();
                    } else if (PangoData.checkBusiness.businessAccount != 0) {
                        PangoData.accountIdSelected = PangoData.checkBusiness.businessAccount;
                        PangoApplication.savePreference("isBusiness", true);
                        PangoServices.registerPhone(prefix, phone, PangoData.checkBusiness.businessAccount, this);
                    } else {
                        PangoData.accountIdSelected = PangoData.checkBusiness.personalAccount;
                        PangoApplication.savePreference("isBusiness", false);
                        PangoServices.registerPhone(prefix, phone, PangoData.checkBusiness.personalAccount, this);
                    }
                }
                break;

            case GET_CITIES_ONLY:
                setProgressBar(false);
                // The first city with isDeafult == 1 becomes the default before
                // Util.calculateDefaultCityUsingCoordinates revisits it. checkLoginDone then tests
                // whether every follow-up has arrived.
                PangoData.cities = (List<City>) result;
                // Revisamos cuál es el default
                for (City c : PangoData.cities) {
                    if (c.isDeafult == 1) {
                        PangoData.defaultCity = c;
                        break;
                    }
                }
                Util.calculateDefaultCityUsingCoordinates();
                checkLoginDone();
                break;

            // Email login and social sign-up both return a PangoUser whose token is stored. They
            // then fire the three follow-up requests checkLoginDone waits for: master data, the
            // mandatory-update check and cities.
            case PUT_LOGIN_EMAIL:  // Descarga el master data y las ciudades
            case PUT_SIGN_UP_SOCIAL:
                setProgressBar(false);
                PangoData.setPangoUser((PangoUser) result.get(0));
                PangoData.setToken(((PangoUser) result.get(0)).token);
                PangoApplication.savePreference("FMCtoken", ((PangoUser) result.get(0)).token);
                PangoServices.sendRequest(Services.GET_MASTER_DATA, null, this, MasterData.class);
                PangoApplication.getRequestQueue().add(PangoServices.createVolleyRequest(Services.GET_MANDATORY_UPDATE, null, this));
                PangoServices.getCities(this, getResources().getString(R.string.appName));
                PangoData.updateSummary();
                Util.setForceLoginSilent(this, Util.getCurrentDate());

                break;

            // Answer to a phone registration. The user is stored, and business registrations or
            // users with a non-zero account_id go straight to code entry; everyone else must first
            // fill in the personal-details form.
            case PUT_REGISTER_PHONE:
                // Guardar datos personales
                setProgressBar(false);
                if(result == null) {
                    return;
                }
                PangoUser pu = (PangoUser) result.get(0);
                PangoData.setPangoUser(pu);

                lyFirst.setBackground(null);

                // Set during the business-account check or by the account dialog.
                boolean isBusiness = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isBusiness", false);

                if(pu != null && isBusiness == true ) {

                    registerPhone();

                }else if(pu != null && pu.account_id != 0) {

                    registerPhone();

                } else {

                    setViewsEnabled(true);

                    showRegisterFields(true);
                }

                break;

            // The token login and code validation share this path. Validation also stores the
            // phone, the code and the token, and logs a Firebase event whose kind depends on
            // whether the personal email field was filled.
            case PUT_LOGIN:
            case PUT_CODE_VALIDATION:
                if (service == Services.PUT_CODE_VALIDATION) {
                    setProgressBar(false);
                    PangoData.setPhone(prefix + phone);
                    PangoApplication.savePreference("FMCtoken", ((PangoUser) result.get(0)).token);
                    PangoData.setCode(code);
                    Util.setForceLoginSilent(this, Util.getCurrentDate());
                    // An empty email field means no personal form was used. Its event carries the
                    // account_id, while the other event carries the email of the user stored at
                    // registration.
                    if (TextUtils.isEmpty(email.getText().toString())) {
                        EventsFirebase.createEvent(EventsFirebase.REGISTER_PHONE, "account_id: ", PangoData.getPangoUser().account_id);
                    } else {
                        EventsFirebase.createEvent(EventsFirebase.REGISTER_PHONE_NEW_USER, "email", PangoData.getPangoUser().email);
                    }
                }

                setProgressBar(false);
                PangoData.setTempPhone(null);
                // Code validation's events above read the user stored by PUT_REGISTER_PHONE; from
                // here on the response's user is the current one.
                PangoData.setPangoUser((PangoUser)result.get(0));
                if( PreferenceManager.getDefaultSharedPreferences(this).getBoolean("isBusiness", false) ) {
                    PangoApplication.savePreference("accountPersonalId", PangoData.getPangoUser().account_id);
                }

                // Same three follow-up requests as the email and social path, each answered
                // separately before checkLoginDone lets the user through.
                PangoServices.sendRequest(Services.GET_MASTER_DATA, null, this, MasterData.class);
                PangoApplication.getRequestQueue().add(PangoServices.createVolleyRequest(Services.GET_MANDATORY_UPDATE, null, this));
                PangoServices.getCities(this, getResources().getString(R.string.appName));

                PangoData.updateSummary();

                Util.setForceLoginSilent(this, Util.getCurrentDate());
                EventsFirebase.createEvent(EventsFirebase.LOGIN, "account_id", PangoData.getPangoUser().account_id);
                break;
            case GET_MASTER_DATA:
                setProgressBar(false);
                MasterData master = (MasterData) result.get(0);
                // A null MasterData leaves the PangoData lists untouched, so checkLoginDone passes
                // only if states and quadrantsMaster were already set.
                if( master != null ) {
                    PangoData.countriesMaster = master.getCountries();
                    PangoData.states = master.getStates();
                    PangoData.typesFuelVehicles = master.getTypesFuelVehicle();
                    PangoData.typesVehicle = master.getTypesVehicle();
                    PangoData.quadrantsMaster = master.getQuadrant();
                    PangoData.citiesCanPayTickets = master.getCitiesCanPayTickets();
                    PangoData.PSA = master.getPSA();
                    PangoData.messages = master.getMessages();
                    PangoData.permitsVersion = master.getPermitsVersion();
                    PangoData.parentQuadrantVersion = master.getParentQuadrantVersion();
                    PangoData.paymentFlow3DS = master.getPaymentFlow3DS();
                    PangoData.universityCards = master.getUniversityCards();
                }

                checkLoginDone();
                break;
            // The new authentication value is Base64 text split at the colon into phone and code,
            // as the format comment says. auth_key is set to -1, the NONE value of
            // LegacyLoginPrefes, and a token login follows.
            case UPGRADE_FROM_OLDER_VERSION:
                setProgressBar(false);
                EventsFirebase.createEvent(EventsFirebase.UPGRADE_FROM_OLDER_VERSION, "account_id", PangoData.getPangoUser().account_id);
                UpgradeVersion uv = (UpgradeVersion) result.get(0);
                byte[] data = null;
                try {
                    data = Base64.decode( uv.newAuthenticationValue, Base64.DEFAULT);
                    String text = null;
                    text = new String(data, "UTF-8");
                    // Formato "telefono:codigo"
                    String[] parts = text.split(":");
                    PangoData.setPhone(parts[0]);
                    PangoData.setCode(parts[1]);
                    PangoData.setTempPhone(null);
                    PangoApplication.savePreference("auth_key", -1);
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                    PangoServices.login(this, sp.getString("tokenDevice", ""));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    setViewsEnabled(true);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Errors are handled in three tiers. A maintenance status takes precedence, then some services
     * show the retry panel, and the rest get a dialog chosen from the error type string.
     */
    @Override
    public void onServiceError(Services service, PangoServiceError error) {
        if (isFinishing()) // Failsafe
            return;

        setProgressBar(false);
        // Status 540 is the maintenance case named by the comment; it bypasses every other error
        // handling below.
        if( error != null && error.getStatus() == 540 ) { // Servicio caído por mantenimiento

            AlertUtil.getDecoratedDialogMaintenance(
                    ChooseLoginActivity.this, 1, R.string.app_name, error.getErrorMessage(),
                    false, R.string.ok, null,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // With a session token, the cached country and login lists are cleared
                            // and PangoInitActivity starts with TRY_AGAIN; without one, this
                            // screen shows its own retry panel.
                            if(PangoData.getToken() != null) {
                                // Elimina las listas de países y de login antes de reiniciar
                                PangoData.countriesInit = null;
                                PangoData.dataLogins = null;
                                Intent intent = new Intent(ChooseLoginActivity.this, PangoInitActivity.class);
                                intent.putExtra("TRY_AGAIN", true);
                                startActivity(intent);
                            } else {

                                codePanel.setVisibility(View.GONE);
                                phonePanel.setVisibility(View.GONE);
                                socialPanel.setVisibility(View.GONE);
                                loginPanel.setVisibility(View.VISIBLE);
                                socialPanelContainer.setVisibility(View.VISIBLE);
                            }
                        }
                    }, null, null, false, false).show();

            return;
        }

        // Estos servicios muestran el panel para reintentar
        boolean showRetryPanel = false;
        // These services are parts of the post-login sequence or the update check, so their
        // failure offers the retry panel along with a network message.
        switch (service) {
            case GET_MASTER_DATA:
            case GET_CITIES_ONLY:
            case PUT_SIGN_UP_SOCIAL:
            case UPGRADE_FROM_OLDER_VERSION:
            case GET_ZONE_COORDINATES:
            case GET_MANDATORY_UPDATE:
                showRetryPanel = true;
                break;
            case PUT_LOGIN:
                // PUT_LOGIN shows the retry panel unless the error type is ServerError, which
                // reaches the server-error dialog further down.
                showRetryPanel = !error.getErrorType().equals("ServerError");
                break;
            default:
                break;
        }

        if (showRetryPanel) {
            loginPanel.setVisibility(View.VISIBLE);
            socialPanel.setVisibility(View.GONE);
            socialPanelContainer.setVisibility(View.GONE);

            AlertUtil.getDecoratedDialog(ChooseLoginActivity.this, 1, R.string.app_name, R.string.network_error_msg
                    , true, R.string.ok, null, null, null, null, false).show();
            return;
        }

        // Network-type failures share one message. Server errors show the error's own text, and
        // unknown types get unknown_error.
        switch (error.getErrorType()) {
            case "NoConnectionError":
            case "NetworkError":
            case "TimeoutError":
                AlertUtil.getDecoratedDialog(ChooseLoginActivity.this, 1, R.string.app_name, R.string.network_error_msg
                        , true, R.string.ok, null, null, null, null, false).show();
                break;
            case "ServerError":
                // A status 500 from code validation outlines the four boxes as wrong instead of
                // opening a dialog.
                if (service == Services.PUT_CODE_VALIDATION && error.getStatus() == 500) {
                    setErronousCode(true, error.getErrorMessage());
                } else {
                    AlertUtil.getDecoratedDialog(ChooseLoginActivity.this, 1, R.string.app_name, error.toString()
                            , true, R.string.ok, null, null, null, null, false).show();
                }
                break;
            default:
                AlertUtil.getDecoratedDialog(ChooseLoginActivity.this, 1, R.string.app_name, R.string.unknown_error,
                        true, R.string.ok, null, null, null, null, false).show();
                break;
        }
        // Non-retry errors end by unlocking the phone step again; the return statements above skip
        // this call.
        setViewsEnabled(true);
    }

    /**
     * Builds dataCountries from every DataLogin and chooses PangoData.selectedDataLogin if none is
     * set. A match with the saved login country wins, then the entry flagged default, then the
     * first one. For example, with A flagged default, B present and saved country B, B is chosen.
     */
    private void setDataLoginSocial() {

        // A missing or empty list leaves both dataCountries and the selection untouched.
        if (PangoData.dataLogins == null || PangoData.dataLogins.size() <= 0) {
            return;
        }

        dataCountries = new ArrayList<Country>();
        DataLogin dataDefault = null;
        for (int i = 0; i < PangoData.dataLogins.size(); i++) {
            DataLogin itemLogin = PangoData.dataLogins.get(i);
            dataCountries.add(new Country(itemLogin.countryInfo.getCountrFlagURL(),
                    itemLogin.countryInfo.getCountryName(), itemLogin.countryInfo.getCountryPrefix(),
                    itemLogin.countryInfo.getCountryCode(), itemLogin.countryInfo.getPaymentOption(),
                    itemLogin.countryInfo.isDefault(), itemLogin.countryInfo.isShowState(), itemLogin.countryInfo.getLoginType()));

            if (itemLogin.countryInfo.isDefault()) {
                dataDefault = itemLogin;
            }
        }

        // Without an entry flagged default, the first entry stands in.
        if (dataDefault == null) {
            dataDefault = PangoData.dataLogins.get(0);
        }
        // A session restored from a stored token never chose a country: the saved login country is used, else the default.
        if (PangoData.selectedDataLogin == null) {
            PangoData.selectedDataLogin = dataDefault;
            for (DataLogin d : PangoData.dataLogins)
                if (d.countryInfo.getCountryCode().equals(PangoData.getLoginCountry())) PangoData.selectedDataLogin = d;
        }
    }

    /**
     * Saves the BaseURL of the entry whose country code matches the given Country, then shows the
     * panel for the current dataLogin's LoginType. dataSelected ends as the last list entry
     * whenever the list is non-empty.
     */
    private void setUrlDataLogin(Country country) {
        DataLogin dataSelected = null;

        if (PangoData.dataLogins != null && PangoData.dataLogins.size() > 0) {
            for (int i = 0; i < PangoData.dataLogins.size(); i++) {
                DataLogin itemLogin = PangoData.dataLogins.get(i);
                dataSelected = itemLogin;

                if (itemLogin.countryInfo.getCountryCode().equals(country.CountryCode)) {
                    PangoApplication.savePreference("baseUrl", itemLogin.BaseURL);
                }
            }
        }

        // LoginTypes 1 and 4 open the phone panel, and 2 and 3 the social panel, as in
        // loadDataLogin; other values leave the panels unchanged.
        if (dataSelected != null) {
            if (dataLogin.countryInfo.LoginType == 1) {
                goTabPhone();
                socialPanelContainer.setVisibility(View.VISIBLE);
            } else if (dataLogin.countryInfo.LoginType == 2) {
                goTabSocial(2);
                socialPanelContainer.setVisibility(View.VISIBLE);
            } else if (dataLogin.countryInfo.LoginType == 3) {
                goTabSocial(2);
                socialPanelContainer.setVisibility(View.VISIBLE);
            } else if (dataLogin.countryInfo.LoginType == 4) {
                goTabPhone();
                socialPanelContainer.setVisibility(View.VISIBLE);
            }
        }
    }



    /**
     * Spinner adapter for login countries. Closed and dropdown rows are inflated from
     * dropdown_spinner with flag and name, and getView also copies the shown flag into the
     * activity's imgFlag.
     */
    class FlagsAdapterSocial  extends ArrayAdapter<Country> {

        Context context;
        List<Country> countries;

        public FlagsAdapterSocial(Context context, int resource, List<Country> objects) {
            super(context, resource, objects);
            this.context = context;
            this.countries = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // This writes the activity's imgFlag field, not the row's own image, so the header
            // flag tracks the position the spinner displays.
            imgFlag.setImageDrawable(context.getResources().getDrawable(
                    Util.getDrawableForLocale(getApplicationContext(), countries.get(position).CountryCode)));
            return createItemView(position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            return createItemView(position, convertView, parent);
        }

        private View createItemView(int position, View convertView,
                                    ViewGroup parent) {
            // A fresh row is inflated on every call; convertView is not reused.
            View rowItem = getLayoutInflater().inflate(R.layout.dropdown_spinner, parent, false);

            ImageView imgFlag = (ImageView)rowItem.findViewById(R.id.imgFlag);

            imgFlag.setImageDrawable(context.getResources().getDrawable(
                    Util.getDrawableForLocale(getApplicationContext(), countries.get(position).CountryCode)));

            TextView tvCountry = (TextView)rowItem.findViewById(R.id.textCountry);

            tvCountry.setText(countries.get(position).CountryName);

            return rowItem;
        }


    }


    /**
     * Turns cached login data into screen state. It picks the country, saves its base URL, fills
     * both spinners, unlocks input and shows the LoginType panel. When a session token exists and
     * maintenance is off, it also starts a token login.
     */
    private void loadDataLogin() {

        setDataLoginSocial();

        // No selectable country means the screen cannot work, so the activity closes.
        if (PangoData.selectedDataLogin == null) {
            finish();
            return;
        }



        dataLogin = PangoData.selectedDataLogin;
        PangoApplication.savePreference("baseUrl", dataLogin.BaseURL);

        // flagSpinner lists the phone countries of the chosen login country and preselects the one
        // whose code matches that country.
        if (dataLogin.countriesPhones != null) {
            flagSpinner.setAdapter(new FlagsAdapter(this, dataLogin.countriesPhones));
            for (int i = 0; i < dataLogin.countriesPhones.size(); i++) {
                if (dataLogin.countriesPhones.get(i).getCountryCode().equals(dataLogin.countryInfo.getCountryCode())) {
                    // isDefaultState marks the selection as programmatic; the listener fills
                    // prefixField from the selected entry.
                    isDefaultState = true;
                    flagSpinner.setSelection(i, true);
                    break;
                }
            }
        }

        // flagLoginSpinner lists every login country and preselects the current one.
        // codeCountrySelected is set here directly as well as in the listener.
        if (dataCountries != null) {
            flagLoginSpinner.setAdapter(new FlagsAdapterSocial(this, R.layout.dropdown_spinner, dataCountries));
            for (int i = 0; i < dataCountries.size(); i++) {
                if (dataCountries.get(i).CountryCode.equals(PangoData.selectedDataLogin.countryInfo.getCountryCode())) {
                    isDefaultState = true;
                    flagLoginSpinner.setSelection(i, true);
                    codeCountrySelected =  dataCountries.get(i).CountryCode;
                    break;
                }
            }
        }


        // Input is unlocked before the panel switch, so whichever panel appears is usable.
        setViewsEnabled(true);

        // LoginTypes 1 and 4 open the phone panel and 2 and 3 the social panel; other values keep
        // the initial layout.
        if(dataLogin != null && dataLogin.countryInfo != null) {

            if(dataLogin.countryInfo.LoginType == 1) {
                goTabPhone();
                socialPanelContainer.setVisibility(View.VISIBLE);
            }else if(dataLogin.countryInfo.LoginType == 2) {
                goTabSocial(2);
                socialPanelContainer.setVisibility(View.VISIBLE);
            } else if(dataLogin.countryInfo.LoginType == 3) {
                goTabSocial(2);
                socialPanelContainer.setVisibility(View.VISIBLE);
            } else if(dataLogin.countryInfo.LoginType == 4) {
                goTabPhone();
                socialPanelContainer.setVisibility(View.VISIBLE);
            }



            // A stored token means an earlier session. It logs in again without user input, and
            // its follow-up requests lead through checkLoginDone to MainActivity.
            if( !isMaintenance ) {
                if (PangoData.getToken() != null) {
                    isLoadinMasterData = true;
                    setProgressBar(true);
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                    PangoServices.login(this, sp.getString("tokenDevice", ""));
                }
            }
        }
    }

    /**
     * Revisa si los datos obtenidos desde el servicio maestro, getCities y la revisión de
     * actualización ya fueron recibidos; en ese caso abre la pantalla principal.
     */
    private synchronized void checkLoginDone() {
        // The three follow-up answers can arrive in any order and each handler calls this method.
        // The test passes once cities, states, quadrantsMaster and a passed update check are all
        // present.
        if (PangoData.cities == null || PangoData.states == null
                || !updateChecked || PangoData.quadrantsMaster == null)
            return;

        // The login flow is complete, so the update-check callback may hide the progress bar
        // again.
        isLoadinMasterData = false;
        // Si SAVE no está habilitado, se desactiva la opción
        if (PangoData.getPangoUser().sysInformation.enableSave == 0) {
            PangoData.getPangoUser().setSettingValue("pango_save_opt_in", "0");
        }

        // MainActivity receives the original data URI, the geofence flag and the notification
        // details collected on this screen.
        Intent i = new Intent(this, MainActivity.class);
        i.setData(originalUri);
        i.putExtra("FromGeofence", isFromGeofence);
        i.putExtra("notification_action", notification_action);
        i.putExtra("notification_message", notification_message);
        i.putExtra("notification_id", notification_id);

        startActivity(i);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mHandler);

        PangoInitActivity.isCloseApp = true;

        finish();
    }


    /**
     * Records the intent's data URI for MainActivity and cancels notification id 1, the same id
     * the geofence path cancels.
     */
    private void clearNotification(Intent intent) {
        originalUri = intent.getData();
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.cancel(1);
    }

    /**
     * Shared end of Google and Twitter sign-in. Without an email a dialog asks for one; with an
     * email, signUpSocial sends the profile, device token and login country, answered as
     * PUT_SIGN_UP_SOCIAL.
     */
    private void goToLoginSocial(String email, String name, String firstSurname,
                                 String secondSurname, String password, String token) {
        if (TextUtils.isEmpty(email)) {
            AlertUtil.getDecoratedDialog(ChooseLoginActivity.this, 1, R.string.app_name, getResources().getString(R.string.social_email_required)
                    , false, R.string.ok, null, null, null, null, false).show();

        }
        else {
            isLoadinMasterData = true;
            setProgressBar(true);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            PangoServices.signUpSocial(this, email, name,
                    firstSurname, secondSurname, password, token, sp.getString("tokenDevice", ""), codeCountrySelected);
        }
    }

    /**
     * Locks or unlocks the phone step. okButton's enabled state follows Util.checkPhone whatever
     * the argument, while clickability, focus, the clear button and sendCodeButton's loading state
     * follow enabled.
     */
    private void setViewsEnabled(boolean enabled) {
        hideKeyboard();
        okButton.setEnabled(Util.checkPhone(phoneField.getText().toString()));
        okButton.setClickable(enabled);
        phoneField.setFocusable(enabled);
        phoneField.setFocusableInTouchMode(enabled);
        clearButton.setVisibility(enabled && Util.checkPhone(phoneField.getText().toString())
                ? View.VISIBLE
                : View.GONE);

        sendCodeButton.setLoading(!enabled);
        sendCodeAgain.setEnabled(enabled);
    }

    /**
     * Shows or hides the overlay and, through enabledFields, blocks or restores the email and
     * social controls.
     */
    private void setProgressBar(boolean isLoading) {
        if( isLoading ) {
            progressBar.setVisibility(View.VISIBLE);
            enabledFields(false);
        } else {
            progressBar.setVisibility(View.GONE);
            enabledFields(true);
        }
    }

    /** Oculta el keyboard virtual */
    public void hideKeyboard() {
        // Any failure from the input method is swallowed, so hiding the keyboard cannot break the
        // caller.
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            View v = getCurrentFocus(); // Para servir en todos los campos de texto
            if( v != null )
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    /**
     * Flag-only adapter for phone prefixes. Views are built in code and convertView is not reused,
     * and all sizes are dp values multiplied by PangoApplication.scaleDensity.
     */
    class FlagsAdapter extends ArrayAdapter<CountryPhone> {

        Context context;
        List<CountryPhone> countries;

        public FlagsAdapter(Context context, List<CountryPhone> objects) {
            super(context, 0, objects);
            this.context = context;
            this.countries = objects;
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FrameLayout fl = new FrameLayout(context);
            // For example, at scaleDensity 3.0 the 5dp padding becomes 15 pixels.
            int padding = (int) (5 * PangoApplication.scaleDensity);
            fl.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            ImageView iv = new ImageView(context);
            RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            rp.addRule(RelativeLayout.CENTER_VERTICAL);
            iv.setLayoutParams(rp);
            iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iv.setImageDrawable(context.getResources().getDrawable(
                    Util.getDrawableForLocale(getApplicationContext(), countries.get(position).getCountryCode())));
            iv.setPadding(padding, padding, padding, padding);
            fl.addView(iv);
            return fl;
        }

        @Override
        public View getDropDownView(int position, View convertView,
                                    ViewGroup parent) {
            // The dropdown uses 7dp padding in a 60 by 45dp cell; at scaleDensity 2.0 that is 14
            // pixels of padding in a 120 by 90 pixel cell.
            int padding = (int) (7 * PangoApplication.scaleDensity);
            ImageView iv = new ImageView(context);

            // Tamaño del spinner desplegado
            iv.setLayoutParams(new AbsListView.LayoutParams(
                    (int) (60 * PangoApplication.scaleDensity),
                    (int) (45 * PangoApplication.scaleDensity)));

            iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
            iv.setImageDrawable(context.getResources().getDrawable(
                    Util.getDrawableForLocale(getApplicationContext(), countries.get(position).getCountryCode())));
            iv.setPadding(padding, padding, padding, padding);
            return iv;
        }

    }

    /**
     * Catalan, Basque and Galician system languages switch this activity's resources to Spanish.
     * It reads the system locale, not the updated app configuration, so a later call sees the same
     * language.
     */
    private void checkLanguage() {
        String language = Resources.getSystem().getConfiguration().locale.getLanguage().substring(0, 2);

        if(language.equalsIgnoreCase("ca") || language.equalsIgnoreCase("eu") || language.equalsIgnoreCase("gl")) {
            Resources res = getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale("es");
            res.updateConfiguration(conf, dm);
        }
    }

    /**
     * While the extra-fields form is open, okButton stays enabled and validation happens on click;
     * otherwise the phone must pass Util.checkPhone.
     */
    private void checkFields(){
        if (moreFieldsContainer.getVisibility() == View.VISIBLE) {
            okButton.setEnabled(true);
        } else {
            okButton.setEnabled(Util.checkPhone(phoneField.getText().toString()));
        }
    }

    /**
     * Shows a foreground notification's title and body with an OK button that only dismisses the
     * dialog.
     */
    private void displayAlert(String title, String message, String notification_action, String id){


        AlertUtil.getDecoratedDialog(this, 1, title, message
                , false, R.string.ok, null, new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }, null, null, false, false, false).show();
    }


    /**
     * Checks only that email and password are non-blank after trimming. It marks each blank field
     * and returns true when both have text.
     */
    private boolean validateFieldsLogin() {

        boolean errorEmail = TextUtils.isEmpty(editEmail.getText().toString().trim());
        boolean errorPassword = TextUtils.isEmpty(editPassword.getText().toString().trim());

        Drawable errorIcon = getResources().getDrawable(R.drawable.error_field);
        errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());
        editEmail.setError(errorEmail ? getString(R.string.enter_email_valid) : null, errorIcon);
        editPassword.setError(errorPassword ? getString(R.string.enter_password_valid) : null, errorIcon);

        return !errorEmail && !errorPassword;
    }

    /**
     * Blocks or restores the email and social controls while a request runs; the phone controls
     * are handled by setViewsEnabled.
     */
    private void enabledFields(boolean isEnabled) {
        loginButton.setClickable(isEnabled);
        signupButton.setClickable(isEnabled);
        btnGoogle.setClickable(isEnabled);
        btnFacebook.setClickable(isEnabled);
        btnTwitter.setClickable(isEnabled);

        forgotPassword.setClickable(isEnabled);
        editEmail.setFocusable(isEnabled);
        editEmail.setFocusableInTouchMode(isEnabled);
        editEmail.setClickable(isEnabled);

        editPassword.setFocusable(isEnabled);
        editPassword.setFocusableInTouchMode(isEnabled);
        editPassword.setClickable(isEnabled);

        lyCountry.setClickable(isEnabled);
        checkTerms.setCheckable(isEnabled);
        linkTerms.setClickable(isEnabled);
    }

    /**
     * Sends no request. It prepares the code panel, formats the terms text with a tappable link,
     * stores prefix + phone as the temporary phone and tells the user a code was sent.
     */
    private void registerPhone() {

        String textTerms = getResources().getString(R.string.tos_text);
        String linkTerms = getResources().getString(R.string.tos_link);
        // tos_text is a format string whose placeholder receives tos_link; the link's position in
        // the result is then found with indexOf.
        String textTos = String.format(textTerms, linkTerms);

        findViewById(R.id.layout_separator_pin).setVisibility(View.GONE);
        tosText.setTextColor(getResources().getColor(R.color.blue_text));
        sendCodeAgain.setTextColor(getResources().getColor(R.color.blue_text));
        tvEnterVerificationCode.setTextColor(getResources().getColor(R.color.blue_text));

        tosText.setText(textTos, TextView.BufferType.SPANNABLE);
        tosText.setMovementMethod(LinkMovementMethod.getInstance());

        Spannable mySpannable = (Spannable) tosText.getText();
        ClickableSpan myClickableSpan = new ClickableSpan() {

            @Override
            public void onClick(View widget) {
                Intent intent = new Intent(ChooseLoginActivity.this, WebActivity.class);
                // Without a loaded user or its sysInformation, tapping the link does nothing.
                if(PangoData.getPangoUser() != null && PangoData.getPangoUser().sysInformation != null) {
                    intent.putExtra("url", PangoData.getPangoUser().sysInformation.TermsOfServiceURL);
                    startActivity(intent);
                }

            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.orange_pango));
                ds.setUnderlineText(false);
            }
        };

        // For example, the text "Accept the Terms" with link text "Terms" gives start 11 and stop
        // 16, so only the link word becomes clickable.
        int startIndex = textTos.indexOf(linkTerms);
        int stopIndex = startIndex + linkTerms.length();
        mySpannable.setSpan(myClickableSpan, startIndex, stopIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        showCodePanel(true);
        setViewsEnabled(true);
        // The temporary phone marks a registration in progress. A back press from the code panel,
        // a null service answer and a successful login each reset it to null.
        PangoData.setTempPhone(prefix + phone);

        AlertUtil.getDecoratedDialog(ChooseLoginActivity.this, 1, R.string.app_name, R.string.verif_code_msg, false, R.string.ok,
                null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }, null, null, false).show();

    }

    /**
     * Muestra el panel para registrar el código de verificación
     */
    private void showCodePanel(boolean show) {
        // Showing the panel resets it: no error marks, the send button disabled, terms unticked
        // and all boxes emptied.
        if (show) {
            phonePanel.setVisibility(View.GONE);
            codePanel.setVisibility(View.VISIBLE);
            setErronousCode(false, null);
            sendCodeButton.setEnabled(false);
            tosButton.setChecked(false);

            // Clearing runs from the last box to the first, so the watcher's step-back moves focus
            // left and ends on the first box.
            for (int i = codeFields.length - 1; i >= 0; i--) {
                codeFields[i].setText("");
            }

        } else {
            phonePanel.setVisibility(View.VISIBLE);
            codePanel.setVisibility(View.GONE);
        }
    }



    /**
     * Switches between phone entry and the personal-details form, and gives the phone panel more
     * layout weight (2.5 rather than 1.5) while the form is shown. checkFields then recomputes
     * okButton.
     */
    private void showRegisterFields(boolean isShow) {

        // Estado default
        okButton.setLoading(false);

        // Escondemos el código de pais y numero, segundo paso registro
        if (isShow) {
            moreFieldsContainer.setVisibility(View.VISIBLE);
            phoneContainer.setVisibility(View.GONE);
            LinearLayout.LayoutParams rp = (LinearLayout.LayoutParams) phonePanel.getLayoutParams();
            rp.weight = 2.5f;
            phonePanel.setLayoutParams(rp);
        } else {
            moreFieldsContainer.setVisibility(View.GONE);
            phoneContainer.setVisibility(View.VISIBLE);
            LinearLayout.LayoutParams rp = (LinearLayout.LayoutParams) phonePanel.getLayoutParams();
            rp.weight = 1.5f;
            phonePanel.setLayoutParams(rp);
        }
        checkFields();
    }

    /**
     * Back steps through the panels. Sign-in and sign-up return to the social chooser, the
     * personal form returns to phone entry, and the code panel drops the temporary phone and
     * returns to phone entry. Only otherwise does the activity finish.
     */
    private void onBackPressedCallBack() {

        // Sign-in and sign-up are tested first because they can be visible together with other
        // panel flags left from earlier steps.
        if(signPanel.getVisibility() == View.VISIBLE || signUpPanel.getVisibility() == View.VISIBLE ) {
            goTabSocial(0);
        } else {
            if (moreFieldsContainer.getVisibility() == View.VISIBLE) { // El caso mas reciente debe revisarse primero
                setViewsEnabled(true);
                showRegisterFields(false);
            } else if (codePanel.getVisibility() == View.VISIBLE) { // Escondemos el panel de código para regresar a teléfono
                // Leaving the code step abandons the pending registration before the phone panel
                // is shown again.
                PangoData.setTempPhone(null);
                showCodePanel(false);
                goTabPhone();
            } else {
                finish();
            }
        }
    }



    /**
     * Shows the social and email chooser with the login background and hides the phone, sign-in,
     * sign-up and code panels. LoginType 2 also removes lyFirst's background.
     */
    public void goTabSocial(int option) {

        loginSocial.setVisibility(View.VISIBLE);
        phonePanel.setVisibility(View.GONE);
        signPanel.setVisibility(View.GONE);
        lySocialNetwork.setVisibility(View.VISIBLE);
        signUpPanel.setVisibility(View.GONE);
        rsPanel.setVisibility(View.GONE);
        lyContainer.setBackground(getDrawable(R.drawable.login_bg));
        codePanel.setVisibility(View.GONE);


        if(dataLogin.countryInfo.LoginType == 2) {
            lyFirst.setBackground(null);
        }

    }

    /**
     * Shows phone entry alone with the login background and hides every social and code panel.
     * LoginType 1 also removes lyFirst's background.
     */
    public void goTabPhone() {

        loginSocial.setVisibility(View.GONE);
        phonePanel.setVisibility(View.VISIBLE);
        rsPanel.setVisibility(View.GONE);
        signPanel.setVisibility(View.GONE);
        lySocialNetwork.setVisibility(View.GONE);
        signUpPanel.setVisibility(View.GONE);
        codePanel.setVisibility(View.GONE);
        lyContainer.setBackground(getDrawable(R.drawable.login_bg));

        if(dataLogin.countryInfo.LoginType == 1) {
            lyFirst.setBackground(null);
        }
    }


    /**
     * Two results arrive here. A resolved Play Services problem retries the one-time location
     * listener, and a Google sign-in result is unpacked so its ID token can go to Firebase.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == GOOGLE_PLAY_SERVICE_RESOLUTION) {
            if (resultCode == RESULT_OK) {
                // Reintentamos la operación
                UserLocation.getInstance().addOneTimeLocationListener(this);
            }
        } else if (requestCode == SIGN_IN_CODE) {
            // Sincronizamos y manejamos los resultados
            Task<GoogleSignInAccount> googleSignInAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in failed or the picker was cancelled.
                // The catch then hides the progress bar, which the Google button had shown.
                GoogleSignInAccount account = googleSignInAccountTask.getResult(ApiException.class);
                BelnenorLogCat.v("Pango", "firebaseAuthWithGoogle:" + account.getId());
                firebaseAuthWithGoogle(account.getIdToken());
            } catch (Exception e) {
                // If Google sign in fails, update UI appropriately
                BelnenorLogCat.v("Pango", "Google sign in failed " + e.toString());
                setProgressBar(false);
            }
        }
    }

    /**
     * Maneja el resultado de iniciar sesión con Google.
     *
     * @param result usuario de Firebase, o null si falló el inicio de sesión
     */
    private void handleGPlusSignInResult(FirebaseUser result) {

        // Reads the email and display name, then signs out of both Google and Firebase. The app's
        // own signUpSocial carries the login on, and the next Google attempt starts from a
        // signed-out client.
        if( result != null ) {
            Log.d("GoogleLogin", "handleSignInResult:" + result.toString());

            String email = result.getEmail();
            String nameToken = result.getDisplayName();

            try {
                // Failures while signing out are only logged and do not stop the social login
                // below.
                googleSignInClient.signOut();
                mAuth.signOut();


            } catch (Exception e) {
                BelnenorLogCat.v("Pango", e.toString());
            }

            goToLoginSocial(email, nameToken, "", "", "", "");
        }else {
            setProgressBar(false);
        }
    }

    /**
     * Handles intents delivered while this activity is running. Geofence intents cancel their
     * notification and return, while others record the data URI and may carry the Twitter
     * callback.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            if (extras.getBoolean("FromGeofence")) {
                isFromGeofence = true;
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                mNotificationManager.cancel(1);
                return;
            }
            clearNotification(intent);

        }

        // Recibe el callback OAuth de Twitter cuando finaliza la autenticación en el navegador
        Uri uri = intent.getData();
        // Same callback check as in onCreate; the task exchanges the verifier using the static
        // client and request token.
        if (uri != null && !TextUtils.isEmpty(CALLBACK_URL) && uri.toString().startsWith(CALLBACK_URL)) {
            String verifier = uri.getQueryParameter("oauth_verifier");
            new TwitterAccessTokenTask().execute(verifier);


        }
    }

    @Override
    public void resolveCodeError(int resultCode) {
        showGenericGooglePlayServicesError(resultCode);
    }

    /**
     * Starts Play Services' own resolution when one exists, returning through onActivityResult
     * with GOOGLE_PLAY_SERVICE_RESOLUTION. Without a resolution, or when starting it fails, an
     * error dialog is shown instead.
     */
    @Override
    public void resolveConnectionError(ConnectionResult result) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(this, GOOGLE_PLAY_SERVICE_RESOLUTION);
            } catch (IntentSender.SendIntentException e) {
                showGenericGooglePlayServicesError(result.getErrorCode());
            }
        } else {
            showGenericGooglePlayServicesError(result.getErrorCode());
        }
    }

    /**
     * Despliega un error de Google Play Services en un alertDialog
     *
     * @param errorCode el código de error para mostrar el error
     */
    private void showGenericGooglePlayServicesError(int errorCode) {
        try {
            if (!isFinishing()) {
                Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, GOOGLE_PLAY_SERVICE_RESOLUTION);

                if (errorDialog == null) {
                    String message = getResources().getString(R.string.common_google_play_services_unknown_issue);
                    AlertUtil.getDecoratedDialog(ChooseLoginActivity.this, 1, R.string.app_name, message + " (" + errorCode + ")"
                            , false, R.string.ok, null, null, null, null, false).show();

                } else {
                    errorDialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Hides okButton after any Play Services error; onResume makes it visible again.
        okButton.setVisibility(View.GONE);
    }

    /**
     * Foreground notification receiver. It stores the broadcast's message, action and id, which
     * checkLoginDone later forwards to MainActivity, and shows the title and body at once.
     */
    private BroadcastReceiver mHandler = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            notification_message = "";

            String title = intent.getStringExtra("title");
            String message = intent.getStringExtra("body");
            String notification_action = intent.getStringExtra("notification_action");
            String notification_id = intent.getStringExtra("notification_id");

            notification_message = message;
            ChooseLoginActivity.this.notification_action = notification_action;
            ChooseLoginActivity.this.notification_id = notification_id;

            displayAlert(title, message, notification_action, notification_id);

        }

    };

    /**
     * Preference key names and auth-type values. The UPGRADE_FROM_OLDER_VERSION handler writes -1,
     * matching NONE, under the auth_key name listed here.
     */
    private class LegacyLoginPrefes {
        public static final String USER_PREF_KEY = "userName";
        public static final String PASSWORD_PREF_KEY = "password";
        public static final String AUTH_TYPE_PREF_KEY = "auth_key";
        public static final String AUTH_TOKEN_PREF_KEY = "auth_token";

        public static final int NONE = -1;
        public static final int FACEBOOK = 0;
        public static final int BASIC = 2;
    }


    /**
     * Loads the consumer key and secret from resources on first use. It sets the callback URI as
     * the package name with the oauth-callback host, which onCreate and onNewIntent compare
     * incoming data against.
     */
    private void signInWithTwitter() {

        if (TextUtils.isEmpty(CONSUMER_KEY)) {
            CONSUMER_KEY = getString(R.string.twitter_key);
            CONSUMER_SECRET = getString(R.string.twitter_key_secret);
            CALLBACK_URL = getPackageName() + "://oauth-callback";
        }

        new TwitterAuthTask().execute();

    }

    /**
     * Requests an OAuth request token on a background thread and returns its authorization URL, or
     * null when the request fails.
     */
    private class TwitterAuthTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            try {
                ConfigurationBuilder builder = new ConfigurationBuilder();
                builder.setOAuthConsumerKey(CONSUMER_KEY)
                        .setOAuthConsumerSecret(CONSUMER_SECRET);

                twitter4j.conf.Configuration configuration = builder.build();
                TwitterFactory factory = new TwitterFactory(configuration);
                // Client and request token go into static fields because TwitterAccessTokenTask
                // needs both after the browser returns.
                twitter = factory.getInstance();

                // Obtiene el request token
                requestToken = twitter.getOAuthRequestToken(CALLBACK_URL);

                // Retorna la URL para autenticar al usuario
                return requestToken.getAuthorizationURL();
            } catch (TwitterException e) {
                BelnenorLogCat.v("Pango", "Error: " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String url) {
            // A URL opens the browser for authorization; null means the token request failed and
            // only a toast is shown.
            if (url != null) {
                // Abre el navegador para autenticar al usuario
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            } else {
                Toast.makeText(ChooseLoginActivity.this, "Error en la autenticación", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Exchanges the stored request token and the callback's verifier for an access token. Any
     * exception, including a missing client, returns null and ends the flow without a message.
     */
    private class TwitterAccessTokenTask extends AsyncTask<String, Void, AccessToken> {
        @Override
        protected AccessToken doInBackground(String... verifiers) {
            try {
                // Obtiene el token de acceso usando el verifier
                return twitter.getOAuthAccessToken(requestToken, verifiers[0]);
            } catch (Exception e) {
                BelnenorLogCat.v("Pango", "Error: " + e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(AccessToken accessToken) {
            // The token, its secret and the screen name are enough for getTwitterUserEmail to
            // request the account email.
            if (accessToken != null) {
                // Obtener correo de usuario Twitter
                getTwitterUserEmail(accessToken.getToken(), accessToken.getTokenSecret(), accessToken.getScreenName());

            }
        }
    }



    /**
     * Empty until signInWithTwitter fills them from resources; that emptiness is what
     * signInWithTwitter tests.
     */
    private static String CONSUMER_KEY = "";
    private static String CONSUMER_SECRET = "";

    /**
     * Signs a credentials request with the user's OAuth1 token via ScribeJava and sends it with
     * OkHttp through the Firebase Performance wrapper on a new single-thread executor. The email
     * from the JSON reply is handed to goToLoginSocial on the UI thread.
     */
    public void getTwitterUserEmail(String token, String tokenSecret, String nameUser) {
        BelnenorLogCat.v("Pango","getUserEmail");

        // Ejecutar la operación en un hilo de background
        ExecutorService executor = Executors.newSingleThreadExecutor();

        Runnable backgroundTask = () -> {
            try {
                // Crear el servicio OAuth
                OAuth10aService service = new ServiceBuilder(CONSUMER_KEY)
                        .apiSecret(CONSUMER_SECRET)
                        .build(TwitterApi.instance());

                // Rebuilds the access token from its two strings, as ScribeJava needs them to sign
                // the request.
                OAuth1AccessToken accessToken = new OAuth1AccessToken(token, tokenSecret);

                String urlCredentials = "https://api.twitter.com/1.1/account/verify_credentials.json?include_email=true";
                // Obtener información del usuario
                OAuthRequest request = new OAuthRequest(Verb.GET, urlCredentials);
                service.signRequest(accessToken, request);

                // Only the Authorization header is copied from the ScribeJava request. The OkHttp
                // URL must match the signed one, query string included, because OAuth1 signatures
                // cover it.
                String authHeader = request.getHeaders().get("Authorization");

                // Realiza la solicitud firmada con OkHttp
                OkHttpClient client = new OkHttpClient();

                Request requestOkHttp = new Request.Builder()
                        .url(urlCredentials)
                        .addHeader("Authorization", authHeader)
                        .build();
                // A blocking call, acceptable here because the task runs on the executor thread,
                // not the UI thread.
                Response response = FirebasePerfOkHttpClient.execute(client.newCall(requestOkHttp));

                if (response.isSuccessful()) {   // Procesar la respuesta

                    String responseBody = response.body().string();
                    BelnenorLogCat.v("Pango","Usuario: " + responseBody);


                    try {
                        JSONObject jsonObject = new JSONObject(responseBody);
                        // getString throws when the reply has no email field. The catch then
                        // continues with an empty email, which goToLoginSocial answers with the
                        // social_email_required dialog.
                        String emailTwitter = jsonObject.getString("email");

                        BelnenorLogCat.v("Pango","Email: " + emailTwitter);

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                goToLoginSocial(emailTwitter, nameUser, "", "", "", "");
                            }
                        });

                    }catch (Exception e){
                        e.printStackTrace();
                        runOnUiThread(() -> goToLoginSocial("", nameUser, "", "", "", ""));
                    }


                } else {
                    // Manejar el error
                    BelnenorLogCat.v("Pango","Error: " + response.code() + " - " + response.message());
                    // A failed reply is only logged and closed; the user sees no message and stays
                    // on this screen.
                    response.close();
                }
            } catch (Exception e) {
                BelnenorLogCat.v("Pango","Error al obtener el email: " + e.toString());
            }
        };

        executor.execute(backgroundTask);
    }

}
