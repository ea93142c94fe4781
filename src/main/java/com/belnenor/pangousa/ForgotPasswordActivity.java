/*
 * Screen where a user asks for a password reset by email. The country code comes from the
 * launching intent, or from saved state after recreation, and is sent with the email to
 * PangoServices.forgotPasswd. Pressing Next validates the email first, then shows the progress
 * overlay and locks the input. The reply comes back through the listener callbacks, which hide the
 * overlay and show a dialog. Only a reply whose status is not -1 finishes the screen, from that
 * dialog's click listener.
 */
package com.belnenor.pangousa;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.belnenor.pangousa.model.GenericResponse;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.buttons.PangoButton;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.Util;

import java.util.List;

public class ForgotPasswordActivity extends AppCompatActivity implements View.OnClickListener,
        PangoServices.PangoModelListener, PangoServices.PangoServiceListener {

    private EditText editEmail;
    private PangoButton btnNext;

    private LinearLayout progressBar;
    private LinearLayout lyContainer;
    private ImageView pangoLogo;
    /**
     * Country code sent with the reset request. It is null when the activity starts without
     * extras, and it is carried across recreation by onSaveInstanceState.
     */
    private String countryCode;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);

        // A fresh start reads the intent extras. After recreation the saved value is used, so the
        // code from the first intent survives rotation.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                countryCode = null;
            } else {
                countryCode = extras.getString("COUNTRY_CODE");
            }
        } else {
            // The cast holds because onSaveInstanceState stores this String with putSerializable
            // under the same key, and a saved null comes back as null.
            countryCode = (String) savedInstanceState.getSerializable("COUNTRY_CODE");
        }

        pangoLogo = (ImageView) findViewById(R.id.pango_top_logo_img);

        // Only the first two letters of the system locale's language are compared. The codes es,
        // ca, eu and gl get the welcome_to_pango_es image, and any other language keeps the
        // layout's default logo.
        String deviceLanguage = Resources.getSystem().getConfiguration().locale.getLanguage().substring(0, 2);
        if (deviceLanguage.equalsIgnoreCase("es") || deviceLanguage.equalsIgnoreCase("ca") ||
                deviceLanguage.equalsIgnoreCase("eu") || deviceLanguage.equalsIgnoreCase("gl")) {
            pangoLogo.setImageResource(R.drawable.welcome_to_pango_es);
        }

        editEmail = (EditText) findViewById(R.id.editEmail);
        btnNext = (PangoButton) findViewById(R.id.nextButton);
        lyContainer = (LinearLayout) findViewById(R.id.container);
        progressBar = (LinearLayout) findViewById(R.id.progressBar);

        btnNext.setOnClickListener(this);
        // Tapping the background container hides the soft keyboard, using that container's window
        // token.
        lyContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) ForgotPasswordActivity.this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        });
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("COUNTRY_CODE", countryCode);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.nextButton:
                // On click Next Button
                if (validateFields()) {
                    // The overlay goes up before the request, so the field and button stay locked
                    // until a callback calls setProgressBar(false).
                    setProgressBar(true);
                    PangoServices.forgotPasswd(this, editEmail.getText().toString(), countryCode);
                }
                break;
        }
    }

    /**
     * Returns true only when Util.checkEmail accepts the trimmed text. On failure it attaches
     * enter_email_valid with the error icon, and on success it passes null, which clears any
     * earlier error.
     */
    private boolean validateFields() {
        boolean flag;
        boolean bContinue;
        flag = Util.checkEmail(editEmail.getText().toString().trim());

        Drawable errorField = getResources().getDrawable(R.drawable.error_field);
        // TextView.setError with a Drawable needs bounds that are already set, or the icon is
        // drawn with zero size.
        errorField.setBounds(0, 0, errorField.getIntrinsicWidth(), errorField.getIntrinsicHeight());

        editEmail.setError(flag ? null : getString(R.string.enter_email_valid), errorField);

        bContinue = flag;

        return bContinue;
    }

    @Override
    public void onServiceSuccess(PangoServices.Services service, String response) {
        setProgressBar(false);
    }

    @Override
    public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> models) {
        setProgressBar(false);

        // When the activity is already closing, no dialog is shown, so none is attached to a
        // window that is going away.
        if (isFinishing()) {
            return;
        }

        // Only the first model is read, cast to GenericResponse. A null list shows nothing. A null
        // first element shows the generic unknown_error dialog.
        if (models != null) {
            GenericResponse model = (GenericResponse) models.get(0);
            if (model == null) {
                Dialog dlg = AlertUtil.getDecoratedDialog(
                        this,
                        AlertDialog.THEME_TRADITIONAL,
                        R.string.app_name,
                        R.string.unknown_error,
                        true,
                        R.string.ok,
                        null,
                        null,
                        null,
                        null,
                        false
                );
                dlg.show();
            } else if (model.getStatus() == -1) {
                Dialog dlg = AlertUtil.getDecoratedDialog(
                        this,
                        AlertDialog.THEME_TRADITIONAL,
                        R.string.app_name,
                        model.getMessage(),
                        true,
                        R.string.ok,
                        null,
                        null,
                        null,
                        null,
                        false
                );
                dlg.show();
            } else {
                // Any other status shows the message with a listener that cancels the dialog and
                // then finishes this activity.
                Dialog dlg = AlertUtil.getDecoratedDialog(
                        this,
                        AlertDialog.THEME_TRADITIONAL,
                        R.string.app_name,
                        model.getMessage(),
                        true,
                        R.string.ok,
                        null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                ForgotPasswordActivity.this.finish();
                            }
                        },
                        null,
                        true);

                dlg.show();
            }
        }
    }

    @Override
    public void onServiceError(PangoServices.Services service, PangoServiceError error) {
        setProgressBar(false);
        if (isFinishing()) {
            return;
        }
        // Status 540 gets the maintenance dialog with the server's message, and its listener only
        // dismisses it. The return stops the generic dialog below from also showing.
        if (error != null && error.getStatus() == 540) {
            Dialog dlg = AlertUtil.getDecoratedDialogMaintenance(this, AlertDialog.THEME_TRADITIONAL, R.string.app_name, error.getErrorMessage(), false, R.string.ok, null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    },
                    null, null, false, false);
            dlg.show();
            return;
        }

        // Any other error uses error.toString() as the text. A null error falls back to
        // unknown_error.
        Dialog dlg;
        dlg = AlertUtil.getDecoratedDialog(
                this,
                AlertDialog.THEME_TRADITIONAL,
                R.string.app_name,
                error == null ? getString(R.string.unknown_error) : error.toString(),
                true,
                R.string.ok,
                null,
                null,
                null,
                null,
                false
        );

        dlg.show();
    }

    /**
     * Shows or hides the overlay and sets the inputs to the opposite state, so the two cannot
     * disagree.
     */
    private void setProgressBar(boolean inProgress) {
        if (inProgress) {
            progressBar.setVisibility(LinearLayout.VISIBLE);
            enabledFields(false);
        } else {
            progressBar.setVisibility(LinearLayout.GONE);
            enabledFields(true);
        }
    }

    /**
     * Turning off focusability as well as clickability keeps the email field from taking focus by
     * touch or keyboard while a request runs.
     */
    private void enabledFields(boolean trueFalse) {
        editEmail.setFocusable(trueFalse);
        editEmail.setFocusableInTouchMode(trueFalse);
        editEmail.setClickable(trueFalse);
        btnNext.setClickable(trueFalse);
    }
}
