/*
 * Runs the screen where a user creates a personal account, then hands off to MainActivity once the
 * server accepts it. onCreate may switch the locale, inflates the layout, copies notification
 * fields from the launch extras, registers a local broadcast receiver and pre-fills fields from
 * the PangoUser held by PangoData. onClick checks the four fields, then calls
 * PangoServices.createPersonalAccount with this activity as listener, so the result comes back
 * through onServiceSuccess or onServiceError. The notification fields are shared state: both the
 * launch extras and incoming broadcasts overwrite them, and the success path forwards their latest
 * values to MainActivity.
 */
package com.belnenor.pangousa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.PangoUser;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.buttons.PangoButton;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.Util;

import java.util.List;
import java.util.Locale;

public class CreatePersonalAccountActivity extends AppCompatActivity implements View.OnClickListener, PangoServices.PangoModelListener {

    private EditText firstName, lastName, email, zipCode;
    /**
     * Trimmed field values captured at submit time, so the request sends exactly what was checked.
     */
    private String firstNameParam = "", lastNameParam = "", emailParam = "", zipCodeParam = "";
    private TextView welcome2;
    private ImageView pangoLogo;
    private PangoButton okButton;


    boolean codeFilled = false;

    private View phonePanel;

    /**
     * Hold the latest notification data, from either the launch extras or a broadcast; they start
     * as empty strings so the extras put on the MainActivity intent are never left unset by this
     * class.
     */
    private String notification_action = "";
    private String notification_message = "";
    private String notification_id = "";

    /**
     * Overwrites the stored notification fields with each broadcast before showing it, so a
     * broadcast that arrives after launch replaces whatever the launch extras supplied.
     */
    private BroadcastReceiver mHandler = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            notification_message ="";
            String notification_title = intent.getStringExtra("title");
            notification_message = intent.getStringExtra("body");
            String notification_notification_action = intent.getStringExtra("notification_action");
            String notification_notification_id = intent.getStringExtra("notification_id");
            notification_action = notification_notification_action;
            notification_id = notification_notification_id;

            displayAlert(notification_title, notification_message, notification_notification_action, notification_notification_id);
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PangoData.setLoginType(1);
        // Runs before setContentView so that a forced Spanish locale is already in the resources
        // when the layout is inflated.
        checkLanguage();
        setContentView(R.layout.activity_create_personal_account);
        // Only the keys "action", "id" and "message" are kept; all other extras are ignored.
        if (getIntent().getExtras() != null) {
            for (String key : getIntent().getExtras().keySet()) {
                Object value = getIntent().getExtras().get(key);

                if (key.equals("action")) {notification_action = value.toString();}
                else if (key.equals("id")) {notification_id= value.toString();}
                else if(key.equals("message")) { notification_message = value.toString();}
            }
        }
        // The action name is the package name plus "_FOREGROUND_NOTIFICATION". In this class the
        // receiver is unregistered on the success path, just before finish(), and in onDestroy().
        LocalBroadcastManager.getInstance(this).registerReceiver(mHandler,
                new IntentFilter(getApplicationContext().getPackageName()+"_FOREGROUND_NOTIFICATION"));

        pangoLogo = (ImageView) findViewById(R.id.pango_top_logo_img);
        // Reads the first two letters of the system language, so "es", "ca", "eu" and "gl" all get
        // the Spanish logo.
        String languageToLoad  = Resources.getSystem().getConfiguration().locale.getLanguage().substring(0,2);

        if(languageToLoad.equalsIgnoreCase("es")||
                languageToLoad.equalsIgnoreCase("ca")||
                languageToLoad.equalsIgnoreCase("eu")||
                languageToLoad.equalsIgnoreCase("gl")){
            pangoLogo.setImageResource(R.drawable.welcome_to_pango_es);}
        // When the appName string is exactly "Pango", the powered-by container and welcome2 are
        // made invisible, which keeps their layout space.
        welcome2 = (TextView) findViewById(R.id.welcome2);if (getResources().getString(R.string.appName).equals("Pango")) { getResources().getColor(R.color.blue_text);
        findViewById(R.id.powered_by_container).setVisibility(View.INVISIBLE);
        welcome2.setVisibility(View.INVISIBLE);
        }
        okButton = (PangoButton) findViewById(R.id.okButton);
        phonePanel = findViewById(R.id.phonePanel);

        firstName = findViewById(R.id.firstName);
        lastName = findViewById(R.id.lastName);
        email = findViewById(R.id.email);
        zipCode = findViewById(R.id.zipCode);

        // Each field watcher switches the text size: 12dp when the trimmed text is empty, 18dp
        // otherwise. For example, typing "A" gives 18dp, and clearing it or leaving only spaces
        // gives 12dp again.
        firstName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (firstName.getText().toString().trim().length() == 0) {
                    firstName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12F);
                } else {
                    firstName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F);
                }
            }
        });

        lastName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (lastName.getText().toString().trim().length() == 0) {
                    lastName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12F);

                } else {
                    lastName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F);

                }
            }
        });

        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (email.getText().toString().trim().length() == 0) {
                    email.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12F);
                } else {
                    email.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F);
                }
            }
        });

        zipCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Checks the zip code on every keystroke: a passing value clears the error, and a
                // failing one shows the message with the error_field icon.
                boolean isValid = Util.isValidZipCode(zipCode.getText().toString().trim());
                Drawable errorDrawable = getResources().getDrawable(R.drawable.error_field);
                errorDrawable.setBounds(0, 0, errorDrawable.getIntrinsicWidth(), errorDrawable.getIntrinsicHeight());
                zipCode.setError(isValid ? null : getString(R.string.enter_zip_code_valid), errorDrawable);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (zipCode.getText().toString().trim().length() == 0) {
                    zipCode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12F);
                } else {
                    zipCode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18F);
                }
            }
        });

        okButton.setOnClickListener(this);

        // Pre-fills the names from the stored user's businessInfo when it is present.
        if (PangoData.getPangoUser().businessInfo != null)
            firstName.setText(PangoData.getPangoUser().businessInfo.firstBusinessName);
        if (PangoData.getPangoUser().businessInfo != null)
            lastName.setText(PangoData.getPangoUser().businessInfo.lastBusinessName);

        if (PangoData.getPangoUser()!=null) zipCode.setText(PangoData.getPangoUser().zip_code);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The button is made visible again each time the screen resumes.
        okButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mHandler);
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.okButton) {
            // The two name checks are true when a field is empty. emailError and zipCodeError are
            // true when the entry passes, as their use in setError shows.
            boolean firstNameError = TextUtils.isEmpty(firstName.getText().toString().trim());
            boolean lastNameError = TextUtils.isEmpty(lastName.getText().toString().trim());
            boolean emailError = Util.checkEmail(email.getText().toString().trim());
            boolean zipCodeError = Util.isValidZipCode(zipCode.getText().toString().trim());

            Drawable errorDrawable = getResources().getDrawable(R.drawable.error_field);
            errorDrawable.setBounds(0, 0, errorDrawable.getIntrinsicWidth(), errorDrawable.getIntrinsicHeight());

            // Every field gets its error set or cleared on each tap, so marks from an earlier
            // attempt go away once a field is fixed.
            firstName.setError(firstNameError ? getString(R.string.first_name_required) : null, errorDrawable);
            lastName.setError(lastNameError ? getString(R.string.last_name_required) : null, errorDrawable);
            email.setError(emailError ? null : getString(R.string.enter_email_valid), errorDrawable);
            zipCode.setError(zipCodeError ? null : getString(R.string.enter_zip_code_valid), errorDrawable);

            // Submits only when both names are present and both the email and the zip code pass.
            if (!firstNameError && !lastNameError && emailError && zipCodeError) {
                firstNameParam = firstName.getText().toString().trim();
                lastNameParam = lastName.getText().toString().trim();
                emailParam = email.getText().toString().trim();
                zipCodeParam = zipCode.getText().toString().trim();

                hideKeyboard();
                okButton.setLoading(true);

                // Phone number and prefix come from the stored PangoUser. The device token is read
                // from default preferences under "tokenDevice" and is "" when it was never saved.
                PangoServices.createPersonalAccount(
                        this.firstNameParam, this.lastNameParam, this.emailParam, this.zipCodeParam, PangoData.getPangoUser().phoneNumber, PangoData.getPangoUser().prefix,

                        PreferenceManager.getDefaultSharedPreferences(this).getString("tokenDevice", ""), this);
            }
        }
    }

    /**
     * Used with true after an error: it hides the keyboard and stops the button's loading state,
     * so the user can submit again.
     */
    private void setViewsEnabled(boolean enable) {
        hideKeyboard();
        okButton.setLoading(!enable);
    }

    @Override
    public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> serviceResponses) {

        // Results that arrive after the activity has started finishing are ignored.
        if (!isFinishing()) {
            // A null response list counts as a failure: loading stops, the phone panel is hidden
            // and a generic error is shown.
            if (serviceResponses == null) {
                okButton.setLoading(false);
                phonePanel.setVisibility(View.GONE);
                AlertUtil.getDecoratedDialog(this,
                        1,
                        R.string.app_name,
                        R.string.unknown_error,
                        true, R.string.ok, null, null, null, null, false
                ).show();
                return;
            }

            switch (service) {
                case PUT_CREATE_PERSONAL_ACCOUNT:

                    okButton.setLoading(false);
                    // The first response element is taken to be the new PangoUser. Its account id
                    // becomes the selected account and is saved as a non-business account.
                    PangoUser pangoUser = (PangoUser) serviceResponses.get(0);
                    PangoData.setPangoUser(pangoUser);
                    PangoData.accountIdSelected = pangoUser.account_id;
                    PangoApplication.savePreference("isBusiness", false);
                    PangoApplication.savePreference("accountBusinessId", pangoUser.account_id);
                    // The new user's token is stored both in PangoData and in preferences under
                    // "FMCtoken".
                    PangoData.setToken(((PangoUser)serviceResponses.get(0)).token);
                    PangoApplication.savePreference("FMCtoken",((PangoUser)serviceResponses.get(0)).token);
                    PangoData.updateSummary();
                    // These flags are set on PangoData before MainActivity starts, so that
                    // activity can read them.
                    PangoData.isShowCreatedPersonalAccount = true;
                    PangoData.isRecreate = true;
                    Intent mainActivityIntent = new Intent(this, MainActivity.class);
                    mainActivityIntent.putExtra("notification_action", notification_action);
                    mainActivityIntent.putExtra("notification_message", notification_message);
                    mainActivityIntent.putExtra("notification_id", notification_id);
                    startActivity(mainActivityIntent);
                    // The receiver is unregistered here before finish(), so no broadcast reaches
                    // this activity once it has handed off.
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(mHandler);
                    finish();
                    break;
            }
        }
    }

    @Override
    public void onServiceError(PangoServices.Services service, PangoServiceError error) {

        if (isFinishing()) return;

        // Status 540 gets a maintenance dialog that shows the server's own message and returns
        // early, so setViewsEnabled is not called on this path.
        if (error != null && error.getStatus() == 540) {
            AlertUtil.getDecoratedDialogMaintenance(
                    this,
                    1,
                    R.string.app_name,
                    error.getErrorMessage(),
                    false, R.string.ok, null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();

                            // When PangoData holds both a phone and a code, PangoInitActivity is
                            // started with TRY_AGAIN set. Otherwise only the phone panel is
                            // hidden.
                            if (PangoData.getPhone() != null && PangoData.getCode() != null) {
                                Intent intent = new Intent(CreatePersonalAccountActivity.this, PangoInitActivity.class);
                                intent.putExtra("TRY_AGAIN", true);
                                startActivity(intent);
                            } else {
                                phonePanel.setVisibility(View.GONE);
                            }
                        }
                    }, null, null, false, false).show();
            return;
        }

        // Three error types share the network message, "ServerError" shows the error's own text,
        // and every other type shows the generic unknown-error message.
        switch (error.getErrorType()) {
            case "TimeoutError":
            case "NoConnectionError":
            case "NetworkError":
                AlertUtil.getDecoratedDialog(this, 1, R.string.app_name,
                                R.string.network_error_msg,
                                true, R.string.ok, null, null, null, null, false)
                        .show();
                break;
            case "ServerError":
                TextUtils.isEmpty(error.toString());
                AlertUtil.getDecoratedDialog(this, 1, R.string.app_name,
                                error.toString(), true, R.string.ok, null, null, null, null, false)
                        .show();
                break;
            default:
                AlertUtil.getDecoratedDialog(this, 1, R.string.app_name,
                                R.string.unknown_error,
                                true, R.string.ok, null, null, null, null, false)
                        .show();
                break;
        }

        // Runs after any non-540 error, so the form can be submitted again.
        setViewsEnabled(true);
    }


    /**
     * Does nothing when no view has focus; any exception thrown while hiding the keyboard is
     * caught and ignored.
     */
    public void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View v = getCurrentFocus();
            if (v != null)
                inputManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
        } catch (Exception e) {
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Only Catalan, Basque and Galician are switched, by updating the app's resource configuration
     * in place. Spanish itself needs no change, and other languages keep their own resources.
     */
    private void checkLanguage() {
        String languageToLoad  = Resources.getSystem().getConfiguration().locale.getLanguage().substring(0,2);
        // Catalan, Basque and Galician fall back to Spanish
        if(languageToLoad.equalsIgnoreCase("ca")||
                languageToLoad.equalsIgnoreCase("eu")||
                languageToLoad.equalsIgnoreCase("gl")){
            android.content.res.Resources res = getResources();

            DisplayMetrics dm = res.getDisplayMetrics();
            android.content.res.Configuration conf = res.getConfiguration();
            conf.locale = new Locale("es");
            res.updateConfiguration(conf, dm);
        }
    }
    /**
     * Shows one broadcast notification with its title and message; the OK button only dismisses
     * the dialog.
     */
    private void displayAlert(String notification_title, String notification_message,
                              String notification_notification_action, String notification_notification_id) {
        AlertUtil.getDecoratedDialog(this, 1,
                notification_title,
                notification_message,
                false, R.string.ok, null, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                    }
                }, null, null, false, false,false
        ).show();
    }
}
