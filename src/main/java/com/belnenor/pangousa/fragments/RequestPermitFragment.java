/*
 * Builds, validates and submits a permit request form from the questions in wkfRequest. When the
 * view is created, WKFQuestionToForms expands those questions into the flat list arrForms, filling
 * profile values and hidden extra slots for repeatable groups. selectTypeOk then hands arrForms to
 * formChooser, and createForm attaches listeners that write user input back into the same
 * WKFPermitFormData objects and revalidate through enableButtonStartParking. On submit, onClick
 * either saves directly for a new permit (PermitId 0) or compares against snapshots taken at load
 * and asks for confirmation. btnPayPressed may fetch AWS keys before callWSSavePermitRequestData
 * uploads files and posts the JSON. The caller must set wkfRequest, typePermitId and idCity before
 * the view is created, because getChildView reads them at once.
 */
package com.belnenor.pangousa.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.model.AWSKeys;
import com.belnenor.pangousa.model.Document;
import com.belnenor.pangousa.model.GenericResponse;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.WKFPermitFormData;
import com.belnenor.pangousa.model.WKFPermitRequestData;
import com.belnenor.pangousa.model.WKFQuestionOptionDTO;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.buttons.PangoButton;
import com.belnenor.pangousa.ui.buttons.PangoNextButton;
import com.belnenor.pangousa.ui.rows.PangoExpendableRow;
import com.belnenor.pangousa.ui.rows.PangoToggleableRow;
import com.belnenor.pangousa.ui.rows.choosers.PangoWFKQuestionChooser;
import com.belnenor.pangousa.ui.rows.choosers.WFKFormChooser;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.ImageUtils;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to its own buttons and chooser row and receives both service callbacks, so every network
 * result comes back through onServiceSuccess or onServiceError.
 */
public class RequestPermitFragment extends PangoSimpleFragment implements PangoServices.PangoModelListener, View.OnClickListener {

    private PangoNextButton okButton;
    /**
     * typePermitId preselects the permit checkbox option whose Value equals it in
     * WKFQuestionToForms; idCity is only passed on to the file upload.
     */
    public int typePermitId, idCity;
    /**
     * Source of the questions; PermitId 0 means a new request and sends onClick straight to
     * saving, while a positive PermitId takes the change-detection path and the update message.
     */
    public WKFPermitRequestData wkfRequest;
    /**
     * Expanded working list that every listener mutates in place; it includes hidden extra slots
     * for Multiple questions and is what gets serialized on save.
     */
    public ArrayList<WKFPermitFormData> arrForms;

    /**
     * Holds only formChooser; onClick walks it to uncheck every row other than the one clicked.
     */
    private PangoExpendableRow choosers[];
    private WFKFormChooser formChooser;
    private Button btnOnPay;

    private TextView permitMessage;

    private PangoFragmentActivity parent;

    private Context ctx;

    /**
     * File name in the external files dir read by onActivityResult when the result intent carries
     * no data URI; fileNameOnly also falls back to it.
     */
    public static String RP_TEMP_FILE = "rptemp.jpg";
    /**
     * The file question whose field was last tapped; onActivityResult writes the copied file into
     * it, so a file field must be tapped before a result arrives.
     */
    WKFPermitFormData doc;
    /**
     * areFiles becomes true when any file question is parsed and is never reset; skipApproval is
     * sent with the save request and is recomputed on each update submit.
     */
    private boolean areFiles, skipApproval = false;
    /**
     * Snapshots taken in WKFQuestionToForms and getChildView: prevAllData holds every Title:Value
     * pair, prevUserData excludes plate titles and Multiple questions, prevVehicles is the
     * unsorted plate list shown to the user, and prevVehiclesSorted is used to detect removals.
     */
    private String prevAllData = "", prevUserData = "", prevVehicles = "", prevVehiclesSorted = "";
    /**
     * Empty until the GET_AWS_KEYS response fills them; btnPayPressed uses that emptiness to
     * decide whether to fetch keys first.
     */
    private String AWSAccessKey = "", AWSSecretKey = "";

    /**
     * Set by WKFQuestionToForms when any question is Multiple; it picks the plural update message.
     */
    private boolean areMultiple;

    /**
     * Keeps the activity as the context and, through parent, as the target of popAllFragments
     * after a successful save; any activity that is not a PangoFragmentActivity makes the attach
     * throw.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        ctx = activity;
        if (activity instanceof PangoFragmentActivity) {
            parent = (PangoFragmentActivity) activity;
        } else {
            throw new IllegalArgumentException("Activity must implement PangoFragmentActivity");
        }
    }

    /**
     * The order matters: views are bound before reset styles them, and WKFQuestionToForms must
     * fill arrForms before the plate snapshots and selectTypeOk read it.
     */
    @Override
    protected View getChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_request_permit, container, false);
        okButton = (PangoNextButton) view.findViewById(R.id.okButton);
        permitMessage = (TextView) view.findViewById(R.id.permitMessage);
        formChooser = (WFKFormChooser) view.findViewById(R.id.formChooser);
        btnOnPay = (Button) view.findViewById(R.id.btnOnPay);
        btnOnPay.setOnClickListener(this);

        okButton.setOnClickListener(this);

        // reset runs before WKFQuestionToForms, so formChooser starts with the fill_data
        // placeholder and a disabled button until selectTypeOk revalidates.
        reset();

        choosers = new PangoExpendableRow[]{formChooser};
        for (PangoExpendableRow r : choosers) {
            r.setOnClickListener(this);
        }

        // Create temp array for forms data
        WKFQuestionToForms();
        // These plate snapshots are taken before any listener is attached, so they hold the plates
        // as loaded, for comparison in onClick.
        prevVehicles = getFormPlates(arrForms, false);
        prevVehiclesSorted = getFormPlates(arrForms, true);

        selectTypeOk();
        // A new permit shows permit_message and an existing one shows an update message; fromHtml
        // plus LinkMovementMethod makes any links in the string clickable.
        String message = ctx.getString(R.string.permit_message);
        if (wkfRequest.PermitId > 0) {
            message = ctx.getString(areMultiple ? R.string.update_plate_permit_multiple : R.string.update_plate_permit);
        }
        permitMessage.setText(Html.fromHtml(message));
        permitMessage.setMovementMethod(LinkMovementMethod.getInstance());

        return view;
    }

    public void onStart() {
        super.onStart();
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Disables the OK button and puts the fill_data placeholder in the chooser; because the text
     * then equals fill_data, checkChooseForm applies the bold italic 17sp style.
     */
    private void reset() {
        okButton.setEnable(false);
        okButton.setTextButton(ctx.getString(R.string.next));
        formChooser.reset(false);
        setChooserEnabled(formChooser, true);
        formChooser.setText(ctx.getString(R.string.fill_data));
        formChooser.setTitleTypeFaceBold();
        checkChooseForm();
        formChooser.lyRightIcon.setVisibility(View.GONE);
    }

    /**
     * A click on the chooser row only unchecks the other rows; the two submit buttons share one
     * path that validates, then saves or confirms.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();
        if (id == R.id.formChooser) {
            // CLEAR OTHERS CHOOSERS
            for (PangoExpendableRow r : choosers) {
                if (r != v)
                    r.setChecked(false, false, false);
            }
        } else if (id == R.id.btnOnPay || id == R.id.okButton) {
            // Validation runs with checkItems false, so no duplicate dialog appears here; any
            // failure shows the generic empties_fields dialog instead.
            if (enableButtonStartParking(false)) {
                if (wkfRequest.PermitId == 0) {
                    btnPayPressed();
                } else {
                    // Current state is built the same way the load snapshots were:
                    // getFormData(false) is all data, getFormData(true) skips plate titles and
                    // Multiple questions, and getFormPlates gives the plate list unsorted and
                    // sorted.
                    String
                            prevFormUser = getFormData(arrForms, false),
                            prevFormUserWithPlates = getFormData(arrForms, true),
                            newFormUser = getFormPlates(arrForms, false),
                            newFormUserWithPlates = getFormPlates(arrForms, true);

                    // A case-insensitive match of all current data against the load snapshot means
                    // nothing changed, so only a notice is shown and nothing is sent.
                    if (prevAllData.equalsIgnoreCase(prevFormUser)) {
                        AlertUtil.getDecoratedDialog(
                                mActivity,
                                1,
                                R.string.app_name,
                                R.string.no_changes_detected,
                                true,
                                R.string.ok,
                                null, null, null, null, false).show();
                    } else {
                        // Treated as a removal when the sorted plate list changed and the new list
                        // is a substring of the old one; for example old "A<br>B<br>" and new
                        // "A<br>" qualifies, while old "A<br>B<br>C<br>" and new "A<br>C<br>" does
                        // not and falls to the else branch.
                        if (!prevVehiclesSorted.equalsIgnoreCase(newFormUserWithPlates) && prevVehiclesSorted.contains(newFormUserWithPlates)) {
                            // User deleted plate/s
                            skipApproval = prevUserData.equalsIgnoreCase(prevFormUserWithPlates);
                            BelnenorLogCat.v("Pango", "Remove plate/s skipApproval: " + skipApproval);

                            // The message lists the old and new plates unsorted, then states
                            // whether the change takes effect immediately or needs approval, then
                            // asks for confirmation.
                            String message = String.format(ctx.getString(R.string.current_new_list_plates), prevVehicles, newFormUser);
                            message += skipApproval ? String.format("%s", getString(R.string.effective_immediately)) : String.format("%s", getString(R.string.request_must_be_approved));
                            message += String.format("%s", getString(R.string.sure_want_proceed));

                            AlertUtil.getDecoratedDialog(
                                    ctx,
                                    1,
                                    R.string.app_name,
                                    message,
                                    true,
                                    R.string.yes,
                                    R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface pDialogInterface, int i) {
                                            // Yes dismisses the dialog and submits; Cancel has no
                                            // listener and sends nothing, though skipApproval
                                            // keeps the value just computed.
                                            pDialogInterface.cancel();
                                            btnPayPressed();
                                        }
                                    },
                                    null,
                                    true).show();
                        } else {
                            // Any other change, such as added or swapped plates or edited fields,
                            // always goes through approval.
                            skipApproval = false;
                            BelnenorLogCat.v("Pango", "Else skipApproval: " + skipApproval);

                            String message = String.format(ctx.getString(R.string.current_new_list_plates), prevVehicles, newFormUser);
                            message += String.format("%s", getString(R.string.request_must_be_approved));
                            message += String.format("%s", getString(R.string.sure_want_proceed));

                            AlertUtil.getDecoratedDialog(
                                    ctx,
                                    1,
                                    R.string.app_name,
                                    message,
                                    true,
                                    R.string.yes,
                                    R.string.cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface pDialogInterface, int i) {
                                            pDialogInterface.cancel();
                                            btnPayPressed();
                                        }
                                    },
                                    null,
                                    true).show();
                        }
                    }
                }
            } else {
                AlertUtil.getDecoratedDialog(
                        getActivity(),
                        1,
                        R.string.app_name,
                        getString(R.string.empties_fields),
                        true,
                        R.string.ok,
                        null, null, null, null, false).show();

            }
        }
    }

    /**
     * Keys are fetched only when file questions exist and both keys are still empty; the
     * GET_AWS_KEYS response stores them and then calls the save itself, so the upload never runs
     * before the fetch finishes.
     */
    private void btnPayPressed() {
        if (areFiles && (TextUtils.isEmpty(AWSAccessKey) && TextUtils.isEmpty(AWSSecretKey))) // check if access keys are loaded
            callWSGetAWSKeys();
        else // Else save the data
            callWSSavePermitRequestData();
    }

    /**
     * Ignores results that arrive after the fragment is detached; a null list only clears the
     * loading state, and each case reads just the first element.
     */
    @Override
    public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> objList) {

        if (getActivity() == null)
            return;

        setLoading(false);

        if (objList != null) {
            switch (service) {
                case SAVE_PERMIT_REQUEST_DATA: {

                    // Shows the server's message in a dialog that cannot be cancelled; its OK
                    // button dismisses it and pops all fragments from the host activity.
                    final GenericResponse response = (GenericResponse) objList.get(0);
                    AlertUtil.getDecoratedDialog(
                            ctx,
                            1,
                            R.string.app_name,
                            response.getMessage(),
                            false,
                            R.string.ok,
                            null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface pDialogInterface, int i) {
                                    pDialogInterface.dismiss();
                                    parent.popAllFragments();
                                }
                            },
                            null,
                            null,
                            false, false, false).show();
                    break;
                }
                case GET_AWS_KEYS: {

                    // The keys are cached in fields, so later submits in this fragment skip the
                    // fetch, and then the save proceeds.
                    AWSKeys wsKeys = (AWSKeys) objList.get(0);
                    AWSAccessKey = wsKeys.getAWSAccessKey();
                    AWSSecretKey = wsKeys.getAWSSecretKey();

                    callWSSavePermitRequestData();
                    break;
                }
            }
        }
    }

    /**
     * Every error resets the OK button label and clears loading; a null error ends there with no
     * dialog.
     */
    @Override
    public void onServiceError(PangoServices.Services service, PangoServiceError error) {

        if (getActivity() == null)
            return;

        okButton.setEnabled(false);
        okButton.setTextButton(ctx.getString(R.string.next));

        setLoading(false);

        // Status 540 shows the maintenance dialog, whose OK sends the user to the start screen
        // through MainActivity, and returns early so the generic dialog is not also shown.
        if(error!=null && error.getStatus()==540){
            AlertUtil.getDecoratedDialogMaintenance(
                    getActivity(),
                    1,
                    R.string.app_name,
                    error.getErrorMessage(),
                    false,
                    R.string.ok,
                    null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ((MainActivity) getActivity()).goToInit();
                        }
                    },
                    null,
                    null,
                    false, false).show();
            return;
        }
        // Errors of type TimeoutError show nothing; every other non-null error shows its toString
        // text.
        if (error != null && !error.getErrorType().equals("TimeoutError")) {
            AlertUtil.getDecoratedDialog(
                    getActivity(),
                    1,
                    R.string.app_name,
                    error.toString(),
                    true,
                    R.string.ok,
                    null, null, null, null, false).show();

            // Send to wallet_settings
            if ((!PangoData.getPangoUser().isBusiness || PangoData.getPangoUser().businessInfo == null ||
                    PangoData.getPangoUser().businessInfo.isAdmin || PangoData.getPangoUser().businessInfo.paymentMethod == 1) &&
                    error.getErrorCode() == 109) {
                ((MainActivity) mActivity).goToWalletSettings(true,
                        ctx.getString(R.string.select_fund_wallet));
            }
        }
    }

    /**
     * Sets the enabled (black) state of a chooser row
     */
    private void setChooserEnabled(PangoToggleableRow row, boolean enable) {
        row.setEnabledBlack(enable);
    }

    /**
     * Check if fill_data string & set typeface italic. Otherwise set not italic
     */
    private void checkChooseForm() {
        try {
            if (ctx.getString(R.string.fill_data).equals(formChooser.getText())) {
                formChooser.setEditColor(getResources().getColor(R.color.blue_text));
                formChooser.setEditTypeFaceBoldItalic();
                formChooser.setEditFontSize(17f);
            } else {
                formChooser.setEditColor(getResources().getColor(R.color.blue_text));
                formChooser.setEditTypeFaceBold();
                formChooser.setEditFontSize(15f);
            }
        } catch (Exception e) {
            BelnenorLogCat.v("Pango", e.toString());
        }
    }

    /**
     * Creates and loads data for form
     */
    private void createForm() {
        // Relies on formChooser.setItems having already built one child view per visible question,
        // with id formID and the question as its tag; selectTypeOk guarantees that order.
        if (arrForms == null || arrForms.size() == 0)
            return;

        ViewGroup view = formChooser.list;
        EditText text;

        for (final WKFPermitFormData form : arrForms) {

            // Hidden extra slots have no listeners attached, so revealing them later needs another
            // pass through selectTypeOk.
            if (form.isHidden())
                continue;

            if (form.WKFQuestionType == PangoWFKQuestionChooser.WKF_FORM_TYPE_CHECKBOX
                    || form.WKFQuestionType == PangoWFKQuestionChooser.WKF_FORM_TYPE_CHECKBOX_PERMITS) {
                // Checkbox state mirrors whether Value is non-empty; permit checkboxes are set not
                // checkable, and a click on a plain one stores DefaultValue ("1" from
                // WKFQuestionToForms) or an empty string.
                PangoButton checkButton = (PangoButton) view.findViewById(form.formID);
                final WKFPermitFormData finalQuestion = (WKFPermitFormData) checkButton.getTag();
                checkButton.setChecked(!TextUtils.isEmpty(form.Value));
                checkButton.setCheckable(form.WKFQuestionType != PangoWFKQuestionChooser.WKF_FORM_TYPE_CHECKBOX_PERMITS);
                checkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (((PangoButton) view).isChecked())
                            finalQuestion.Value = form.DefaultValue;
                        else
                            finalQuestion.Value = "";

                        // Checking a box in a Multiple group makes the whole group required, and
                        // revalidation runs without the duplicate dialog.
                        setGroupOrderMandatory(form);
                        enableButtonStartParking(false);
                    }
                });

            } else if (form.WKFQuestionType == PangoWFKQuestionChooser.WKF_FORM_TYPE_DROPDOWN
                    || form.WKFQuestionType == PangoWFKQuestionChooser.WKF_FORM_TYPE_DROPDOWN_CARS
                    || form.WKFQuestionType == PangoWFKQuestionChooser.WKF_FORM_TYPE_DROPDOWN_STATES) {
                // The chosen text is shown in a companion TextView whose id is formID + 50, and
                // the list position indexes both getLstTexts and getLstValues, so those two lists
                // must stay aligned.
                Spinner spDropdown = (Spinner) view.findViewById(form.formID);
                final TextView finalText = (TextView) view.findViewById(form.formID + 50);
                finalText.setText(TextUtils.isEmpty(form.Value) ? "" : form.Value);
                final WKFPermitFormData finalQuestion = (WKFPermitFormData) spDropdown.getTag();
                spDropdown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                        // Position 0 is never written to Value, so picking it leaves the previous
                        // selection in place rather than clearing it.
                        if (position > 0) {
                            finalText.setText(finalQuestion.getLstTexts().get(position));
                            finalText.setTextColor(getResources().getColor(R.color.blue_text));
                            finalQuestion.Value = finalQuestion.getLstValues().get(position);
                            setGroupOrderMandatory(form);
                            // Selection revalidates with checkItems true, so picking a plate
                            // already chosen in another slot of the group shows the is_duplicated
                            // dialog.
                            enableButtonStartParking(true);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
            } else if (form.WKFQuestionType == PangoWFKQuestionChooser.WKF_FORM_TYPE_FILE) {
                // The field is not focusable, so it cannot be typed into; a tap records the tagged
                // question in doc and asks MainActivity to start the file picker, whose result
                // comes back in onActivityResult.
                text = (EditText) view.findViewById(form.formID);
                final WKFPermitFormData finalQuestion = (WKFPermitFormData) text.getTag();
                text.setFocusable(false);
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        doc = (WKFPermitFormData) view.getTag();
                        ((MainActivity) mActivity).requestPermitFilePressed();
                    }
                });

            } else if (form.WKFQuestionType == PangoWFKQuestionChooser.WKF_FORM_TYPE_PHONE) {
                // Each edit revalidates: empty input counts as valid only for Optional questions,
                // valid input is stored trimmed and makes its group required, and invalid input
                // clears Value so checkFormOk fails.
                final EditText et = (EditText) view.findViewById(form.formID);
                final WKFPermitFormData finalQuestion = (WKFPermitFormData) et.getTag();
                et.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        boolean isValid = Util.checkPhone(et.getText().toString().trim());
                        if (TextUtils.isEmpty(et.getText().toString().trim()) && finalQuestion.Optional)
                            isValid = true;

                        Drawable icError = getResources().getDrawable(R.drawable.error_field);
                        icError.setBounds(0, 0, icError.getIntrinsicWidth(), icError.getIntrinsicHeight());
                        et.setError(isValid ? null : ctx.getString(R.string.invalid_phone_warning), icError);

                        if (isValid) {
                            finalQuestion.Value = et.getText().toString().trim();
                            setGroupOrderMandatory(form);
                        } else
                            finalQuestion.Value = "";

                        enableButtonStartParking(true);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                // A one-time check of text already present, such as the profile phone number, so a
                // prefilled field counts as filled before the user edits it.
                if (!TextUtils.isEmpty(et.getText().toString().trim())) {
                    if (Util.checkPhone(et.getText().toString().trim())) {
                        finalQuestion.Value = et.getText().toString().trim();
                        setGroupOrderMandatory(form);
                    } else
                        finalQuestion.Value = "";
                }

                enableButtonStartParking(false);

            } else if (form.WKFQuestionType == PangoWFKQuestionChooser.WKF_FORM_TYPE_EMAIL) {
                // Same pattern as the phone field, with Util.checkEmail and the enter_email_valid
                // message.
                final EditText et = (EditText) view.findViewById(form.formID);
                final WKFPermitFormData finalQuestion = (WKFPermitFormData) et.getTag();
                et.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        boolean isValid = Util.checkEmail(et.getText().toString().trim());
                        if (TextUtils.isEmpty(et.getText().toString().trim()) && finalQuestion.Optional)
                            isValid = true;

                        Drawable icError = getResources().getDrawable(R.drawable.error_field);
                        icError.setBounds(0, 0, icError.getIntrinsicWidth(), icError.getIntrinsicHeight());
                        et.setError(isValid ? null : ctx.getString(R.string.enter_email_valid), icError);
                        if (isValid) {
                            finalQuestion.Value = et.getText().toString().trim();
                            setGroupOrderMandatory(form);
                        } else
                            finalQuestion.Value = "";

                        enableButtonStartParking(true);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                if (!TextUtils.isEmpty(et.getText().toString().trim())) {
                    if (Util.checkEmail(et.getText().toString().trim())) {
                        finalQuestion.Value = et.getText().toString().trim();
                        setGroupOrderMandatory(form);
                    } else
                        finalQuestion.Value = "";
                }

                enableButtonStartParking(false);

            } else if (form.WKFQuestionType == PangoWFKQuestionChooser.WKF_FORM_TYPE_EDITTEXT) {
                // Any non-blank text is valid; the required-field error with the question Title is
                // shown only for non-optional questions, though Value is updated either way.
                final EditText et = (EditText) view.findViewById(form.formID);
                final WKFPermitFormData finalQuestion = (WKFPermitFormData) et.getTag();
                et.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                        boolean isValid = !TextUtils.isEmpty(et.getText().toString().trim());
                        if (!finalQuestion.Optional) {
                            Drawable icError = getResources().getDrawable(R.drawable.error_field);
                            icError.setBounds(0, 0, icError.getIntrinsicWidth(), icError.getIntrinsicHeight());
                            et.setError(isValid ? null : String.format(getString(R.string.is_required), finalQuestion.Title), icError);
                        }
                        if (isValid) {
                            finalQuestion.Value = et.getText().toString().trim();
                            setGroupOrderMandatory(form);
                        } else
                            finalQuestion.Value = "";

                        enableButtonStartParking(true);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }
                });

                // Copies prefilled non-blank text into Value at bind time, the same as the phone
                // and email branches.
                if (!TextUtils.isEmpty(et.getText().toString().trim())) {
                    if (!TextUtils.isEmpty(et.getText().toString().trim())) {
                        finalQuestion.Value = et.getText().toString().trim();
                        setGroupOrderMandatory(form);
                    } else
                        finalQuestion.Value = "";
                }

                enableButtonStartParking(false);

            }
        }
    }

    /**
     * Check if the form data is completed to enable the button start parking
     */
    private boolean checkFormOk(boolean checkItems) {

        if (arrForms == null || arrForms.size() == 0)
            return true;

        boolean isOk = true, isChecked = false;
        ArrayList<String> duplicationList = new ArrayList<>();
        for (WKFPermitFormData f : arrForms) {
            // Optional questions left empty are skipped entirely, including the duplicate check;
            // setGroupOrderMandatory clears Optional once a group is touched.
            if (f.Optional && TextUtils.isEmpty(f.Value))
                continue;

            // Verificar duplicados para formularios
            if (f.Multiple && !TextUtils.isEmpty(f.Value)) {
                // Two Multiple entries with the same GroupOrder, Value and Title produce the same
                // key, for example "2-ABC-Plate" twice, which fails the form and, when checkItems
                // is true, names the question in a dialog.
                String duplicationString = f.GroupOrder + "-" + f.Value + "-" + f.Title;
                if (duplicationList.contains(duplicationString)) {
                    if (checkItems) {
                        AlertUtil.getDecoratedDialog(
                                getActivity(),
                                1,
                                R.string.app_name,
                                String.format(ctx.getString(R.string.is_duplicated), f.Title),
                                true,
                                R.string.ok,
                                null, null, null, null, false).show();
                    }
                    isOk = false;
                }
                duplicationList.add(duplicationString);
            }

            int fType = f.WKFQuestionType;
            // Plain checkboxes add no requirement, while phone and email values must pass Util
            // checks and every remaining type needs a non-empty Value.
            if (PangoWFKQuestionChooser.WKF_FORM_TYPE_CHECKBOX == fType) // Not needed, it has already value
                continue;
            else if (PangoWFKQuestionChooser.WKF_FORM_TYPE_CHECKBOX_PERMITS == fType) {
                // We Need one question of type checkbox_Permits
                if (!TextUtils.isEmpty(f.Value))
                    isChecked = true;
            } else if (PangoWFKQuestionChooser.WKF_FORM_TYPE_PHONE == fType) {
                if (!Util.checkPhone(f.Value))
                    isOk = false;
            } else if (PangoWFKQuestionChooser.WKF_FORM_TYPE_EMAIL == fType) {
                if (!Util.checkEmail(f.Value))
                    isOk = false;
            } else if (TextUtils.isEmpty(f.Value))
                isOk = false;
        }
        return isOk && isChecked;
    }

    /**
     * Enables/Disables start parking own button, according to form data OK
     */
    private boolean enableButtonStartParking(boolean checkItems) {

        boolean isOk = checkFormOk(checkItems);

        if (isOk) {
            formChooser.setText("");
            okButton.setEnable(true);
        } else {
            formChooser.setText(ctx.getString(R.string.fill_data));
            okButton.setEnable(false);
            okButton.setTextButton(ctx.getString(R.string.next));
        }

        checkChooseForm();
        return isOk;
    }

    /**
     * Builds the rows from arrForms, binds listeners, expands the chooser 500 ms later through a
     * Handler, refreshes the message, and validates with the duplicate dialog enabled.
     * onActivityResult calls it again to rebuild the rows after a file is attached.
     */
    public void selectTypeOk() {

        formChooser.setItems(arrForms);

        // Create the form!
        createForm();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                formChooser.setChecked(true);
            }
        }, 500);

        String message = ctx.getString(R.string.permit_message);
        if (wkfRequest.PermitId > 0) {
            message = ctx.getString(areMultiple ? R.string.update_plate_permit_multiple : R.string.update_plate_permit);
        }
        permitMessage.setText(Html.fromHtml(message));
        permitMessage.setMovementMethod(LinkMovementMethod.getInstance());

        enableButtonStartParking(true);
    }

    /**
     * Returns the activity captured in onAttach, so it is null before the fragment is attached.
     */
    public PangoFragmentActivity getParent() {
        return parent;
    }

    /**
     * Call service to save permit request data
     */
    private void callWSSavePermitRequestData() {

        setLoading(true);

        // Save File via AWS
        if (areFiles)
            Util.uploadRequestPermitFilesToAWS(ctx, AWSAccessKey, AWSSecretKey, idCity, arrForms);

        JSONArray jsonForms = convertWKFForms(arrForms);
        PangoServices.savePermitRequestData(wkfRequest.WKFPermitDefId, wkfRequest.PermitId, jsonForms, skipApproval, this);
    }

    /**
     * Set proper value for Value for Checkboxes + Create JSONArray with proper format
     */
    public JSONArray convertWKFForms(ArrayList<WKFPermitFormData> arrForms) {
        JSONArray jsonArray = new JSONArray();

        if (arrForms != null && arrForms.size() != 0) {
            try {
                boolean isCheckAdded = false;
                for (WKFPermitFormData form : arrForms) {
                    if (form.WKFQuestionType == PangoWFKQuestionChooser.WKF_FORM_TYPE_CHECKBOX_PERMITS) {
                        if (isCheckAdded)
                            continue;
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("Title", form.TitleParent);
                        jsonObj.put("Value", getWKFQuestionTypeValues(arrForms));
                        jsonObj.put("WKFQuestionType", form.WKFQuestionType);
                        jsonArray.put(jsonObj);
                        isCheckAdded = true;
                        continue;
                    } else if (form.WKFQuestionType == PangoWFKQuestionChooser.WKF_FORM_TYPE_CHECKBOX && TextUtils.isEmpty(form.Value))
                        form.Value = "0";

                    JSONObject jsonObj = new JSONObject();
                    if (form.Multiple) {
                        // Extra slots have GroupLocal like "2#2" against GroupOrder "2", so they
                        // are skipped here and their values reach the server only through
                        // getAllValuesFor on the base row.
                        if (form.GroupOrder.equalsIgnoreCase(form.GroupLocal))
                            jsonObj.put("Value", getAllValuesFor(form));
                        else
                            continue;
                    } else
                        jsonObj.put("Value", form.Value);

                    jsonObj.put("Title", form.Title);
                    jsonObj.put("WKFQuestionType", form.WKFQuestionType);

                    jsonArray.put(jsonObj);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonArray;
    }

    /**
     * Builds a "TitleParent:Value;" string for comparison with the load snapshots; withoutPlates
     * drops titles containing "License Plate" and every Multiple entry. A Multiple base row
     * contributes its joined values, and a null Value prints as "null" through String.format.
     */
    public String getFormData(ArrayList<WKFPermitFormData> arrForms, boolean withoutPlates) {
        String alldata = "";
        if (arrForms != null && arrForms.size() != 0) {
            for (WKFPermitFormData form : arrForms) {
                if (withoutPlates && (form.TitleParent.contains("License Plate") || form.Multiple))
                    continue;

                if (form.Multiple) {
                    if (form.GroupOrder.equalsIgnoreCase(form.GroupLocal))
                        alldata = String.format("%s%s:%s;", alldata, form.TitleParent, getAllValuesFor(form));
                } else {
                    alldata = String.format("%s%s:%s;", alldata, form.TitleParent, form.Value);
                }
            }
        }
        return alldata;
    }

    /**
     * Get the plates as a string (Vehicles WKF: 1 per field), Example: ABC-123(FL)<br>XYZ-456(CA)<br>NLP-123(TX)
     */
    public static String getFormPlates(ArrayList<WKFPermitFormData> arrForms, boolean sorted) {
        String plates = "";
        if (arrForms != null && arrForms.size() != 0) {
            ArrayList<String> lstPlates = new ArrayList<>();
            for (WKFPermitFormData form : arrForms) {
                if (form.WKFQuestionType == PangoWFKQuestionChooser.WKF_FORM_TYPE_DROPDOWN_CARS && !TextUtils.isEmpty(form.Value))
                    lstPlates.add(form.Value);
            }

            // Sort the array
            if (sorted)
                Collections.sort(lstPlates);

            for (String pl : lstPlates)
                plates = String.format("%s%s<br>", plates, pl);
        }
        return plates;
    }

    /**
     * Return string with all the checkpermit values checked, separated by comma. <br>
     * Example: 1,4,5,6
     */
    public static String getWKFQuestionTypeValues(ArrayList<WKFPermitFormData> formData) {
        String valuesResult = "";
        for (WKFPermitFormData d : formData) {
            if (d.WKFQuestionType == PangoWFKQuestionChooser.WKF_FORM_TYPE_CHECKBOX_PERMITS
                    && !TextUtils.isEmpty(d.Value)) {
                if (!TextUtils.isEmpty(valuesResult)) {
                    valuesResult += ",";
                }
                valuesResult += d.Value;
            }
        }
        return valuesResult;
    }

    /**
     * Parse WKFQuestions from WKFPermitRequestData set, to create WKFPermitFormDatas
     */
    private void WKFQuestionToForms() {

        if (wkfRequest == null || wkfRequest.WKFQuestion == null || wkfRequest.WKFQuestion.size() == 0)
            return;

        ArrayList<WKFPermitFormData> lstFormData = new ArrayList<>();
        ArrayList<WKFPermitFormData> duplicationList = new ArrayList<>();
        ArrayList<String> multipleGroupOrderList = new ArrayList<>();
        areMultiple = false;
        prevAllData = "";
        prevUserData = "";
        for (WKFPermitFormData wkfQuestion : wkfRequest.WKFQuestion) {

            // A null or empty GroupOrder becomes "" in both fields, so the equalsIgnoreCase calls
            // in later group checks never see null.
            wkfQuestion.TitleParent = wkfQuestion.Title;
            wkfQuestion.GroupLocal = wkfQuestion.GroupOrder;
            if (TextUtils.isEmpty(wkfQuestion.GroupOrder)) {
                wkfQuestion.GroupOrder = "";
                wkfQuestion.GroupLocal = "";
            }
            wkfQuestion.IsHidden = false;
            wkfQuestion.ShowAdd = false;
            wkfQuestion.ShowDelete = false;

            // The snapshots are appended before the profile prefill and value splitting below, so
            // they record values exactly as received.
            prevAllData = String.format("%s%s:%s;", prevAllData, wkfQuestion.TitleParent, wkfQuestion.Value);
            if (!wkfQuestion.TitleParent.contains("License Plate") && !wkfQuestion.Multiple)
                prevUserData = String.format("%s%s:%s;", prevUserData, wkfQuestion.TitleParent, wkfQuestion.Value);

            // Each permit checkbox question expands to one entry per option, but only for options
            // whose Value equals typePermitId or the question's current Value. For example, with
            // typePermitId 4 and options "3" and "4", only "4" is kept, with Value "4".
            if (wkfQuestion.WKFQuestionType == PangoWFKQuestionChooser.WKF_FORM_TYPE_CHECKBOX_PERMITS) {
                for (WKFQuestionOptionDTO op : wkfQuestion.Options) {
                    String fieldValue = op.Value.equalsIgnoreCase("" + typePermitId) ? op.Value : "";
                    if (TextUtils.isEmpty(fieldValue) && op.Value.equalsIgnoreCase(wkfQuestion.Value)) {
                        fieldValue = wkfQuestion.Value;
                    }
                    if (!TextUtils.isEmpty(fieldValue)) {
                        lstFormData.add(new WKFPermitFormData(wkfQuestion.WKFQuestionType, op.Text, fieldValue, op.Value, false, wkfQuestion.Optional, null, wkfQuestion.MinItems, wkfQuestion.MaxItems, wkfQuestion.GroupOrder, wkfQuestion.GroupOrder, wkfQuestion.Title, wkfQuestion.IsHidden, wkfQuestion.ShowAdd, wkfQuestion.ShowDelete));
                    }
                }
            } else {
                // Profile data overwrites the received Value for First Name and Last Name text
                // fields and for every email and phone question.
                if (wkfQuestion.WKFQuestionType == PangoWFKQuestionChooser.WKF_FORM_TYPE_EDITTEXT &&
                        "First Name".equalsIgnoreCase(wkfQuestion.Title)) {
                    wkfQuestion.Value = PangoData.getPangoUser().first_name;
                } else if (wkfQuestion.WKFQuestionType == PangoWFKQuestionChooser.WKF_FORM_TYPE_EDITTEXT &&
                        "Last Name".equalsIgnoreCase(wkfQuestion.Title)) {
                    wkfQuestion.Value = PangoData.getPangoUser().last_name;
                } else if (wkfQuestion.WKFQuestionType == PangoWFKQuestionChooser.WKF_FORM_TYPE_EMAIL) {
                    wkfQuestion.Value = PangoData.getPangoUser().email;
                } else if (wkfQuestion.WKFQuestionType == PangoWFKQuestionChooser.WKF_FORM_TYPE_PHONE) {
                    wkfQuestion.Value = PangoData.getPangoUser().phoneNumber;
                } else if (wkfQuestion.WKFQuestionType == PangoWFKQuestionChooser.WKF_FORM_TYPE_CHECKBOX) {
                    wkfQuestion.DefaultValue = "1";
                } else if (wkfQuestion.WKFQuestionType == PangoWFKQuestionChooser.WKF_FORM_TYPE_FILE) {
                    areFiles = true;
                } else if (wkfQuestion.WKFQuestionType == PangoWFKQuestionChooser.WKF_FORM_TYPE_DROPDOWN_CARS) {
                    // If there's just one vehicle, it should be the value of the field, instead of select a plate.
                    if (TextUtils.isEmpty(wkfQuestion.Value) && wkfQuestion.Options.size() == 1)
                        wkfQuestion.Value = wkfQuestion.Options.get(0).Value;
                }

                // Only the first question seen for each GroupOrder gets ShowAdd; later questions
                // in the same group get false.
                if (wkfQuestion.Multiple) {
                    areMultiple = true;
                    if(multipleGroupOrderList.contains(wkfQuestion.GroupOrder)){
                        wkfQuestion.ShowAdd = false;
                    } else {
                        wkfQuestion.ShowAdd = true;
                        multipleGroupOrderList.add(wkfQuestion.GroupOrder);
                    }
                }
                // Add "normal" question
                lstFormData.add(wkfQuestion);

                // With MinItems 1, MaxItems 3 and Value "A¬B", the value is split on U+00AC: the
                // base keeps "A", slot #2 gets "B" and slot #3 gets "". Each slot is optional,
                // hidden and has GroupLocal GroupOrder#n.
                if (wkfQuestion.Multiple && wkfQuestion.MinItems < wkfQuestion.MaxItems) {

                    String values[] = new String[]{};
                    if (!TextUtils.isEmpty(wkfQuestion.Value) && wkfQuestion.Value.contains("\u00ac")) {
                        values = wkfQuestion.Value.split("\u00ac");
                        wkfQuestion.Value = values[0];
                    }

                    for (int i = 0; i < wkfQuestion.MaxItems - wkfQuestion.MinItems; i++) {
                        String title = "#" + (i + 2) + " " + wkfQuestion.Title;
                        String valueOrder = wkfQuestion.GroupOrder + "#" + (i + 2);
                        String value = values.length > i + 1 ? values[i + 1] : "";
                        // The base question is queued once for each slot that already holds a
                        // value, which later drives how many slots are revealed.
                        if (!TextUtils.isEmpty(value))
                            duplicationList.add(wkfQuestion);

                        lstFormData.add(new WKFPermitFormData(wkfQuestion.WKFQuestionType, wkfQuestion.Title, value, "", wkfQuestion.Multiple, true, wkfQuestion.Options, wkfQuestion.MinItems, wkfQuestion.MaxItems, wkfQuestion.GroupOrder, valueOrder, title, true, false, false));
                    }
                }
            }
        }
        // The previous list is replaced, so listeners from any earlier createForm pass still point
        // at the old objects.
        arrForms = lstFormData;

        // Show the first hidden group for questions that already have extra values
        if(!duplicationList.isEmpty()) {
            // Each queued entry reveals one more hidden slot through setFirstGroupVisible, and
            // only the group's ShowAdd question triggers it, so two stored extra values reveal two
            // slots.
            for (WKFPermitFormData f : duplicationList) {
                if(f.ShowAdd)
                    setFirstGroupVisible(f);
            }
        }
    }

    /**
     * Call service to get AWS keys
     */
    private void callWSGetAWSKeys() {

        PangoServices.getAWSKeys(0, this);
    }

    /**
     * With no data URI, the temp capture file in the external files dir is used; otherwise the
     * picked file's name is resolved and stripped to its last component. The file is then copied
     * asynchronously into the internal files dir under that name.
     */
    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {

        final String filenamePango;
        Uri path = null;
        if (data == null || data.getData() == null) {
            File from = new File(ctx.getExternalFilesDir(null), RP_TEMP_FILE);
            path = Uri.fromFile(from);
            filenamePango = path.getLastPathSegment();
        } else {
            path = data.getData();
            filenamePango = fileNameOnly(Util.getFileName(ctx, path));
        }

        final Uri pathPango = Uri.fromFile(new File(ctx.getFilesDir(), filenamePango));

        new ImageUtils.copyFileAsync() {

            @Override
            protected void onPreExecute() {

                setLoading(true);
            }

            @Override
            protected void onPostExecute(Boolean bool) {
                setLoading(false);

                // Runs on completion of the copy: it attaches the file name and Document to doc,
                // makes its group required, and rebuilds the form so the field shows the new
                // value.
                doc.Value = filenamePango;
                doc.Doc = new Document(filenamePango, pathPango, doc.formID);

                setGroupOrderMandatory(doc);

                // Rebuild formulario.
                selectTypeOk();
            }
        }.execute(path, pathPango);
    }

    /**
     * Returns only the last path component of the given name, so the copy stays inside the files dir.
     */
    private static String fileNameOnly(String name) {
        // Null passes through unchanged; File.getName keeps only the text after the last
        // separator, so "a/b/c.jpg" gives "c.jpg", while empty, "." or ".." become RP_TEMP_FILE.
        if (name == null)
            return null;
        String base = new File(name).getName();
        if (TextUtils.isEmpty(base) || ".".equals(base) || "..".equals(base))
            return RP_TEMP_FILE;
        return base;
    }

    /**
     * Method to set visible groups of the same field.
     */
    private void setFirstGroupVisible(WKFPermitFormData actualField) {
        // Reveals at most one slot per call: the first hidden Multiple entry with the same Title
        // and GroupOrder. That slot gets ShowDelete and its whole GroupLocal is made visible.
        if (actualField.Multiple) {
            for (WKFPermitFormData f : arrForms) {
                if (f.Multiple && actualField.Title.equalsIgnoreCase(f.Title) && f.GroupOrder.equalsIgnoreCase(actualField.GroupOrder)) {
                    if (f.IsHidden) {
                        f.ShowDelete = true;
                        setGroupLocalVisible(f);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Method to show all items within the same GroupLocal
     */
    private void setGroupLocalVisible(WKFPermitFormData actualField) {
        // Unhides every Multiple entry whose GroupLocal matches case-insensitively, so all
        // questions sharing a slot number appear together.
        if (actualField.Multiple) {
            for (WKFPermitFormData f : arrForms) {
                if (f.Multiple && f.GroupLocal.equalsIgnoreCase(actualField.GroupLocal))
                    f.IsHidden = false;
            }
        }
    }

    /**
     * Method to set mandatory all items within the same GroupLocal
     */
    private void setGroupOrderMandatory(WKFPermitFormData actualField) {
        // Matches on GroupLocal, not GroupOrder, so filling slot "2#2" makes only the entries of
        // that slot required. After that, checkFormOk no longer skips them when they are empty.
        if (actualField.Multiple) {
            for (WKFPermitFormData f : arrForms) {
                if (f.Multiple && actualField.GroupLocal.equalsIgnoreCase(f.GroupLocal)) {
                    f.Optional = false;
                }
            }
        }
    }

    /**
     * Method to get all value saved on form of multiple fields
     */
    private String getAllValuesFor(WKFPermitFormData actualField) {
        // Joins, in list order and separated by U+00AC, the non-empty values of entries sharing
        // Title, question type and GroupOrder, so "A", "" and "B" give "A¬B". This is the reverse
        // of the split in WKFQuestionToForms, but empty slots drop out and the later values shift
        // forward.
        String value = "";
        for (WKFPermitFormData f : arrForms) {
            if (!TextUtils.isEmpty(f.Value) && actualField.Title.equalsIgnoreCase(f.Title) && actualField.WKFQuestionType == f.WKFQuestionType && actualField.GroupOrder.equalsIgnoreCase(f.GroupOrder)) {
                if(!TextUtils.isEmpty(value))
                    value += "\u00ac" + f.Value;
                else
                    value = f.Value;
            }
        }
        return value;
    }
}
