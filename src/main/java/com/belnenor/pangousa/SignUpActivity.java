/*
 * Runs the email sign-up screen. It collects first and last name, email, zip code, password twice
 * and a phone number, checks each field as it is typed and again on submit, then sends everything
 * through PangoServices.signUpEmail. A country spinner is filled by a countries service call
 * answered in onServiceSuccess, and a phone-prefix spinner is filled from a language-specific JSON
 * asset. Both are preselected from the incoming country code, and picking a country moves the
 * phone spinner to the same code. setProgressBar locks the inputs while a request is pending, and
 * every service callback unlocks them.
 */
package com.belnenor.pangousa;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.Country;
import com.belnenor.pangousa.model.GenericResponse;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.buttons.PangoButton;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the Next button and both country rows, and as the listener
 * for both PangoServices callback styles.
 */
public class SignUpActivity extends AppCompatActivity implements View.OnClickListener, PangoServices.PangoModelListener, PangoServices.PangoServiceListener {

    private PangoButton btnNext;
    private ImageView pangoLogo;
    private LinearLayout lyContainer;
    private LinearLayout lyCountry, lyCountryPhone;
    private EditText editFirstName, editLastName,
            editEmail, editZipCode, editPassword,editConfirmPassword, editPhoneNumber;
    private LinearLayout progressBar;
    private Spinner flagLoginSpinner, flagPhoneSpinner;
    private ImageView imgFlag, imgFlagPhone;
    /**
     * countries backs the residence spinner and arrives from the service; countriesPhone backs the
     * phone spinner and comes from the asset. Spinner positions index straight into these lists.
     */
    private List<Country> countries, countriesPhone;
    private TextView textCountry;
    /**
     * Country code sent with the sign-up request. It starts as the passed-in code and is replaced
     * whenever the residence spinner reports a selection.
     */
    private String codeCountrySelected = "";
    private String countryCode = "";
    /**
     * Dialing prefix put in front of the typed phone number on submit. It stays empty until a
     * phone-spinner entry is selected.
     */
    private String prefixPhone = "";
    /**
     * Raised just before the residence spinner is preselected from countryCode, and lowered by the
     * next selection callback.
     */
    private boolean isDefaultState;
    private boolean locationFound;

    private static final long LOCATION_TIMEOUT = 7000;
    private static final int LOCATION_PERMISSION_REQUEST = 1;
    private static final int GOOGLE_PLAY_SERVICE_RESOLUTION = 9000;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores countryCode so that onCreate can restore it from the bundle after recreation
        // instead of reading the intent again.
        outState.putString("COUNTRY_CODE", countryCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signup);


        // A fresh start reads the intent extra and leaves countryCode null when there are no
        // extras. A recreated activity reads the key written in onSaveInstanceState; the String
        // comes back through getSerializable because String is Serializable.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                countryCode = null;
            } else {
                countryCode = extras.getString("COUNTRY_CODE");
            }
        } else {
            countryCode = (String) savedInstanceState.getSerializable("COUNTRY_CODE");
        }

        pangoLogo = findViewById(R.id.pango_top_logo_img);

        // Uses the system configuration language rather than the app locale, cut to two letters.
        // Spanish, Catalan, Basque and Galician all switch to the Spanish welcome logo.
        String lang = Resources.getSystem().getConfiguration().locale.getLanguage().substring(0,2);
        if(lang.equalsIgnoreCase("es") || lang.equalsIgnoreCase("ca") ||
                lang.equalsIgnoreCase("eu") || lang.equalsIgnoreCase("gl")){
            pangoLogo.setImageResource(R.drawable.welcome_to_pango_es);
        }

        // Until the user picks a country, the request carries the passed-in code.
        codeCountrySelected = countryCode;

        editFirstName = findViewById(R.id.editFirstName);
        editLastName = findViewById(R.id.editLastName);
        editEmail = findViewById(R.id.editEmail);
        editZipCode = findViewById(R.id.editZipCode);
        editPassword = findViewById(R.id.editPassword);
        editConfirmPassword = findViewById(R.id.editConfirmPassword);
        editPhoneNumber = findViewById(R.id.editPhoneNumber);
        btnNext = findViewById(R.id.nextButton);
        lyContainer = findViewById(R.id.container);
        progressBar = findViewById(R.id.progressBar);
        flagLoginSpinner = findViewById(R.id.flagLoginSpinner);
        textCountry = findViewById(R.id.txtCountry);

        lyCountry = findViewById(R.id.lyCountry);
        imgFlag = findViewById(R.id.imgFlag);

        flagPhoneSpinner = findViewById(R.id.flagPhoneSpinner);

        lyCountryPhone = findViewById(R.id.lyCountryPhone);
        imgFlagPhone = findViewById(R.id.imgFlagPhone);

        // Password input types tend to render in monospace, so resetting the typeface keeps both
        // password fields matching the other inputs.
        editPassword.setTypeface(Typeface.DEFAULT);
        editConfirmPassword.setTypeface(Typeface.DEFAULT);

        btnNext.setOnClickListener(this);
        lyCountry.setOnClickListener(this);
        lyCountryPhone.setOnClickListener(this);

        // Tapping the empty container area closes the soft keyboard, using the tapped view's
        // window token.
        lyContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager inputManager = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });

        // For example, choosing an entry whose CountryCode is "US" shows its name, stores "US" for
        // the request and calls selectionFlagPhone("US"). That moves the phone spinner to the
        // matching entry and copies its prefix.
        flagLoginSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                textCountry.setText(countries.get(position).CountryName);
                codeCountrySelected = countries.get(position).CountryCode;
                selectionFlagPhone(countries.get(position).CountryCode);
                if(isDefaultState) isDefaultState = false;

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The only other place prefixPhone changes besides selectionFlagPhone, which also triggers
        // this callback through setSelection.
        flagPhoneSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                prefixPhone = countriesPhone.get(position).CountryPrefix;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Each watcher below re-runs the same check that validateFields applies to its field on
        // every keystroke. The field's error and error_field icon are set or cleared, so feedback
        // is live while submit still re-checks everything.
        editFirstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean mediumOK = !TextUtils.isEmpty(editFirstName.getText().toString().trim());
                // setError with an icon needs the drawable's bounds set first, otherwise the icon
                // has no size to draw at.
                Drawable mDrawable = getResources().getDrawable(R.drawable.error_field);
                mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
                editFirstName.setError(mediumOK ? null : getString(R.string.first_name_required), mDrawable);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editLastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean mediumOK = !TextUtils.isEmpty(editLastName.getText().toString().trim());
                Drawable mDrawable = getResources().getDrawable(R.drawable.error_field);
                mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
                editLastName.setError(mediumOK ? null : getString(R.string.last_name_required), mDrawable);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean mediumOK = Util.checkEmail((editEmail.getText().toString().trim()));
                Drawable mDrawable = getResources().getDrawable(R.drawable.error_field);
                mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
                editEmail.setError(mediumOK ? null : getString(R.string.enter_email_valid), mDrawable);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editZipCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean mediumOK = Util.isValidZipCode(editZipCode.getText().toString().trim());
                Drawable mDrawable = getResources().getDrawable(R.drawable.error_field);
                mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
                editZipCode.setError(mediumOK ? null : getString(R.string.enter_zip_code_valid), mDrawable);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean mediumOK = Util.checkPassword(editPassword.getText().toString().trim());
                Drawable mDrawable = getResources().getDrawable(R.drawable.error_field);
                mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
                editPassword.setError(mediumOK ? null : getString(R.string.enter_password_valid), mDrawable);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editConfirmPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the password rule is checked here. Whether the two passwords match is
                // checked only in validateFields.
                boolean mediumOK = Util.checkPassword(editConfirmPassword.getText().toString().trim());
                Drawable mDrawable = getResources().getDrawable(R.drawable.error_field);
                mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
                editConfirmPassword.setError(mediumOK ? null : getString(R.string.enter_password_valid), mDrawable);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editPhoneNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean mediumOK = Util.checkPhone(editPhoneNumber.getText().toString().trim());
                Drawable mDrawable = getResources().getDrawable(R.drawable.error_field);
                mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());
                editPhoneNumber.setError(mediumOK ? null : getString(R.string.invalid_phone_warning), mDrawable);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Tints both spinner backgrounds gray so their arrows match the form.
        flagLoginSpinner.getBackground().setColorFilter(getResources().getColor(R.color.gray_pango), PorterDuff.Mode.SRC_ATOP);
        flagPhoneSpinner.getBackground().setColorFilter(getResources().getColor(R.color.gray_pango), PorterDuff.Mode.SRC_ATOP);

        // The asset is chosen by the default locale's language, so "en" reads CountryCode_en.json.
        // This differs from the system configuration language used for the logo.
        String file = "CountryCode_" + Locale.getDefault().getLanguage() + ".json";

        // Any exception while reading or parsing the asset, or while binding the phone spinner, is
        // printed, and onCreate carries on to request the countries.
        try {
            String jsonString = AssetJSONFile(file, this);
            countriesPhone = countryParse(jsonString);
            flagPhoneSpinner.setAdapter(new FlagsPhoneAdapter(this, R.layout.dropdown_spinner, countriesPhone));
            selectionFlagPhone(countryCode);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The reply arrives in onServiceSuccess under GET_COUNTRIES_EMAIL, which fills and
        // preselects the residence spinner.
        PangoServices.getCountriesEmail(this);
    }

    /**
     * Scans countriesPhone for the first entry whose CountryCode equals the given code, selects it
     * and copies its prefix. An empty code or no match leaves both selection and prefix unchanged.
     * It does nothing if the phone list has not been loaded.
     */
    public void selectionFlagPhone(String countryCode) {

        if (countriesPhone == null) return;
        for (int i = 0; i < countriesPhone.size();i++) {
            if(!countryCode.isEmpty() && countryCode.equals(countriesPhone.get(i).CountryCode) ){
                flagPhoneSpinner.setSelection(i,true);
                prefixPhone = countriesPhone.get(i).CountryPrefix;
                return;
            }
        }
    }

    /**
     * Reads the whole asset into a buffer sized by available() and decodes it with the platform
     * default charset. The stream is closed after the single read.
     */
    public static String AssetJSONFile(String filename, Context context) throws IOException {
        AssetManager manager = context.getAssets();
        InputStream file = manager.open(filename);
        byte[] formArray = new byte[file.available()];
        file.read(formArray);
        file.close();

        return new String(formArray);
    }

    /**
     * Dispatches on the clicked view's id: Next submits the form, and the two country rows open
     * their spinners.
     */
    @Override
    public void onClick(View view) {

        String phone="";
        switch (view.getId()) {
            case R.id.nextButton:

                // Nothing is sent unless every field passes. The progress overlay goes up before
                // the request, so fields stay locked until a callback calls setProgressBar(false).
                if(validateFields()) {
                    setProgressBar(true);
                    // The prefix is joined to the untrimmed field text, while validation trims it.
                    // For example, prefix "+34" and typed "600111222" give "+34600111222".
                    phone = prefixPhone + editPhoneNumber.getText().toString();

                    // The device token comes from the default shared preferences under
                    // "tokenDevice", or an empty string when it was never stored. The country code
                    // is whatever the residence spinner last reported, or the passed-in code.
                    PangoServices.signUpEmail(this,
                            editEmail.getText().toString(),
                            editPassword.getText().toString(),
                            editFirstName.getText().toString(),
                            editLastName.getText().toString(),
                            phone,
                            editZipCode.getText().toString(),
                            PreferenceManager.getDefaultSharedPreferences(this).getString("tokenDevice", ""),
                            codeCountrySelected);
                }

                break;

            case R.id.lyCountry:
                // Sizes the dropdown to the country row before opening it programmatically, since
                // the spinner itself is not the tapped view.
                flagLoginSpinner.setDropDownWidth(lyCountry.getWidth());
                flagLoginSpinner.performClick();
                break;

            case R.id.lyCountryPhone:
                // The phone dropdown takes the email field's width rather than the width of its
                // own row.
                flagPhoneSpinner.setDropDownWidth(editEmail.getWidth());
                flagPhoneSpinner.performClick();
                break;

        }
    }

    /**
     * Computes every flag with the same checks as the watchers, then sets or clears all seven
     * errors in one pass so every problem shows at once. Returns true only when all seven pass.
     * The checks trim, but the match test compares raw text, so "abc1 " and "abc1" fail even if
     * both pass checkPassword.
     */
    private boolean validateFields() {

        boolean first_nameOK = !TextUtils.isEmpty(editFirstName.getText().toString().trim());
        boolean last_nameOK = !TextUtils.isEmpty(editLastName.getText().toString().trim());
        boolean emailOK = Util.checkEmail((editEmail.getText().toString().trim()));
        boolean zip_codeOK = Util.isValidZipCode((editZipCode.getText().toString().trim()));
        boolean passwordOK = Util.checkPassword(editPassword.getText().toString().trim());
        boolean passwordConfirmOK = Util.checkPassword(editConfirmPassword.getText().toString().trim());
        boolean phoneOK = Util.checkPhone(editPhoneNumber.getText().toString().trim());


        Drawable mDrawable = getResources().getDrawable(R.drawable.error_field);
        mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(), mDrawable.getIntrinsicHeight());

        // A mismatch marks both password fields invalid, not only the confirmation.
        if(!editPassword.getText().toString().equals( editConfirmPassword.getText().toString())) {
            passwordOK = passwordConfirmOK = false;
        }

        editFirstName.setError(first_nameOK ? null : getString(R.string.first_name_required), mDrawable);
        editLastName.setError(last_nameOK ? null : getString(R.string.last_name_required), mDrawable);
        editEmail.setError(emailOK ? null : getString(R.string.enter_email_valid), mDrawable);
        editZipCode.setError(zip_codeOK ? null : getString(R.string.enter_zip_code_valid), mDrawable);
        editConfirmPassword.setError(passwordConfirmOK?null:getString(R.string.enter_password_valid), mDrawable);
        editPassword.setError(passwordOK?null:getString(R.string.enter_password_valid), mDrawable);
        editPhoneNumber.setError(phoneOK?null:getString(R.string.invalid_phone_warning), mDrawable);


        return (first_nameOK && last_nameOK && emailOK && zip_codeOK && passwordOK && passwordConfirmOK && phoneOK);

    }

    /**
     * The overlay is hidden before any other check, so the inputs unlock even when the result is
     * ignored because the activity is finishing or the list is null.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> list) {
        setProgressBar(false);
        if (!isFinishing() && list != null) {
            switch (service) {
                case GET_COUNTRIES_EMAIL:
                    // The unchecked cast relies on this service returning Country items.
                    countries = (List<Country>) list;
                    flagLoginSpinner.setAdapter(new FlagsAdapter(this, R.layout.dropdown_spinner, countries));
                    // Preselects the entry whose code equals countryCode and records it as the
                    // request country. isDefaultState is raised before setSelection so the
                    // listener can lower it. A null or empty code leaves the spinner at its first
                    // entry.
                    for (int i = 0; i < countries.size();i++) {
                        if(countryCode != null && !countryCode.isEmpty() && countryCode.equals(countries.get(i).CountryCode) ){
                            isDefaultState = true;
                            flagLoginSpinner.setSelection(i,true);
                            codeCountrySelected = countries.get(i).CountryCode;
                            break;
                        }
                    }
                    break;

                case PUT_SIGN_UP_EMAIL:

                    // Only the first element is read and treated as the sign-up reply.
                    GenericResponse genericResponse = (GenericResponse) list.get(0);
                    if (genericResponse == null) {

                        AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, R.string.unknown_error, true,
                                R.string.ok, null,
                                null, null, null, false).show();
                    } else {

                        // A status of -1 shows the server message with a plain OK, so the user
                        // stays on the form to correct it.
                        if (genericResponse.getStatus() == -1) {
                            AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, genericResponse.getMessage(), true,
                                    R.string.ok, null,
                                    null, null, null, false).show();

                        } else {
                            // Any other status counts as success. Confirming the dialog sets
                            // ChooseLoginActivity.isSignUpOk and closes this screen.
                            AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, genericResponse.getMessage(), true,
                                    R.string.ok, null,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                            ChooseLoginActivity.isSignUpOk = true;
                                            finish();
                                        }
                                    }, null, true).show();
                        }
                    }

                    break;
            }
        }

    }

    /**
     * String replies carry nothing this screen uses; only the overlay is cleared.
     */
    @Override
    public void onServiceSuccess(PangoServices.Services service, String s) {
        setProgressBar(false);
    }

    /**
     * The inputs are unlocked before the finishing check, so a closing activity still leaves them
     * enabled.
     */
    @Override
    public void onServiceError(PangoServices.Services service, PangoServiceError pangoServiceError) {
        setProgressBar(false);
        if (isFinishing()) return;
        // 540: service under maintenance
        if(pangoServiceError != null && pangoServiceError.getStatus() == 540) {
            AlertUtil.getDecoratedDialogMaintenance(this, 1, R.string.app_name, pangoServiceError.getErrorMessage(), false,
                    R.string.ok, null, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }, null, null, false,false).show();
        } else {
            // Errors other than 540, including a null error object, go to the generic dialog,
            // which is built from the error itself.
            AlertUtil.getDecoratedDialog(this, 1, R.string.app_name, pangoServiceError, true,
                    R.string.ok, null, null, null, null, false).show();
        }
    }

    /**
     * The overlay and the field lock always move together: visible means locked, gone means
     * editable.
     */
    private void setProgressBar(boolean state) {
        if (state) {
            progressBar.setVisibility(View.VISIBLE);
            enabledFields(false);
        } else {
            progressBar.setVisibility(View.GONE);
            enabledFields(true);
        }
    }
    /**
     * Toggles focus, touch focus and clicks on all seven inputs, and clicks on Next, so a pending
     * request cannot be edited or sent twice. The two country rows are not toggled and can still
     * open their spinners.
     */
    private void enabledFields(boolean state){
        editEmail.setFocusable(state);
        editEmail.setFocusableInTouchMode(state);
        editEmail.setClickable(state);

        editZipCode.setFocusable(state);
        editZipCode.setFocusableInTouchMode(state);
        editZipCode.setClickable(state);

        editPassword.setFocusable(state);
        editPassword.setFocusableInTouchMode(state);
        editPassword.setClickable(state);

        editFirstName.setFocusable(state);
        editFirstName.setFocusableInTouchMode(state);
        editFirstName.setClickable(state);

        editLastName.setFocusable(state);
        editLastName.setFocusableInTouchMode(state);
        editLastName.setClickable(state);

        editConfirmPassword.setFocusable(state);
        editConfirmPassword.setFocusableInTouchMode(state);
        editConfirmPassword.setClickable(state);

        editPhoneNumber.setFocusable(state);
        editPhoneNumber.setFocusableInTouchMode(state);
        editPhoneNumber.setClickable(state);

        btnNext.setClickable(state);

    }

    /**
     * Expects a JSON object whose "CountryCode" key holds an array, such as {"CountryCode":[...]}.
     * Gson turns that array into an ArrayList of Country. Any parse failure prints the error and
     * returns null. The lock on the shared gson instance keeps other users of it out during
     * conversion.
     */
    public List<Country> countryParse(String jsonObject) {
        List<Country> list = null;
        synchronized (PangoApplication.gson) {
            try {
                Type typeMultiObject = new TypeToken<ArrayList<Country>>() {}.getType();
                JSONObject object = new JSONObject(jsonObject);
                JSONArray jsonArray = object.getJSONArray("CountryCode");
                list = PangoApplication.gson.fromJson(jsonArray.toString(), typeMultiObject);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        return list;
    }


    /**
     * Phone-prefix spinner adapter. Each entry's flag drawable is named after its lowercased
     * CountryCode, so "FR" looks up "fr". A lookup that returns 0 leaves the image unchanged.
     */
    class FlagsPhoneAdapter extends ArrayAdapter<Country> {
        Context context;
        List<Country> countriesPhone;

        public FlagsPhoneAdapter(Context context, int textViewResourceId,
                                 List<Country> objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.countriesPhone = objects;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int resourceId = 0;
            // "do" is a Java keyword and can't be a resource name
            if(countriesPhone.get(position).CountryCode.equals("DO"))
                resourceId = getResources().getIdentifier("dominicana", "drawable", getPackageName());
            else resourceId = getResources().getIdentifier(countriesPhone.get(position).CountryCode.toLowerCase(), "drawable", getPackageName());

            if (resourceId != 0) {
                Drawable  drawable = getResources().getDrawable(resourceId);
                imgFlagPhone.setImageDrawable(drawable);
            }
            return createItemView(position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView,ViewGroup parent) {
            return createItemView(position, convertView, parent);
        }

        /**
         * Inflates a new dropdown_spinner view on every call instead of reusing convertView, then
         * fills the flag and country name for the position.
         */
        private View createItemView(int position, View convertView,ViewGroup parent){
            final LayoutInflater inflater = getLayoutInflater();
            View itemView = inflater.inflate(R.layout.dropdown_spinner, parent, false);
            final ImageView imgFlag = itemView.findViewById(R.id.imgFlag);
            int resourceId = 0;
            if(countriesPhone.get(position).CountryCode.equals("DO"))
                resourceId = getResources().getIdentifier("dominicana", "drawable", getPackageName());
            else resourceId = getResources().getIdentifier(countriesPhone.get(position).CountryCode.toLowerCase(), "drawable", getPackageName());

            if (resourceId != 0) {
                Drawable  drawable = getResources().getDrawable(resourceId);
                imgFlag.setImageDrawable(drawable);
            }

            TextView textTitle = itemView.findViewById(R.id.textCountry);
            textTitle.setText(countriesPhone.get(position).CountryName);

            return itemView;
        }

    }

    /**
     * Residence-country spinner adapter. Its flags come from Util.getDrawableForLocale rather than
     * the name lookup used by the phone adapter.
     */
    class FlagsAdapter extends ArrayAdapter<Country> {
        Context context;
        List<Country> countries;

        public FlagsAdapter(Context context, int textViewResourceId,
                            List<Country> objects) {
            super(context, textViewResourceId, objects);
            this.context = context;
            this.countries = objects;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            imgFlag.setImageDrawable(context.getResources().getDrawable(Util.getDrawableForLocale(getApplicationContext(),countries.get(position).CountryCode)));
            return createItemView(position, convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView,ViewGroup parent) {

            return createItemView(position, convertView, parent);
        }

        /**
         * Like the phone adapter, this inflates a new row each time and sets the flag and
         * CountryName for the position.
         */
        private View createItemView(int position, View convertView,ViewGroup parent){
            final LayoutInflater inflater = getLayoutInflater();
            View itemView = inflater.inflate(R.layout.dropdown_spinner, parent, false);
            final ImageView imgFlag = itemView.findViewById(R.id.imgFlag);
            imgFlag.setImageDrawable(context.getResources().getDrawable(Util.getDrawableForLocale(getApplicationContext(),countries.get(position).CountryCode)));
            TextView textTitle = itemView.findViewById(R.id.textCountry);
            textTitle.setText(countries.get(position).CountryName);

            return itemView;
        }
    }

}
