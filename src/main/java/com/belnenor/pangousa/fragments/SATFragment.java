/*
 * Fetches the user's invoice data on screen creation, fills four text rows and a monthly switch
 * with it, and sends the edited values back on save after local validation. The fragment is both
 * the click listener and the service listener, so every request it starts reports back to
 * onServiceSuccess or onServiceError, branched by service type. The host activity's loading
 * indicator is shared state: it is switched on before each request and switched off at the top of
 * both callbacks. onAttach must run before getChildView, because the view setup already calls the
 * host through parent.
 */
package com.belnenor.pangousa.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;

import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.model.GenericResponse;
import com.belnenor.pangousa.model.InvoiceSat;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.rows.PangoRow;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.Util;

import java.util.List;

public class SATFragment extends PangoSimpleFragment implements View.OnClickListener, PangoServices.PangoModelListener {

    /**
     * Host activity, set in onAttach and used to show and hide the loading indicator; it is null
     * until the fragment is attached.
     */
    private PangoFragmentActivity parent;
    private PangoRow rfc;
    private PangoRow name;
    private PangoRow email;
    private PangoRow zip;
    private Button saveButton;
    private Switch monthlyInvoice;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A wrong host fails here at attach time, so later calls through parent need no null or
        // type check.
        if(activity instanceof PangoFragmentActivity) {
            parent = (PangoFragmentActivity) activity;
        } else {
            throw new IllegalArgumentException("Activity must implement PangoFragmentActivity");
        }
    }

    @Override
    protected View getChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sat, container, false);

        rfc = (PangoRow) v.findViewById(R.id.rfc);
        name = (PangoRow) v.findViewById(R.id.name);
        zip = (PangoRow) v.findViewById(R.id.zip);
        email = (PangoRow) v.findViewById(R.id.email);
        saveButton = (Button) v.findViewById(R.id.saveButton);
        monthlyInvoice = (Switch) v.findViewById(R.id.monthlyInvoice);

        saveButton.setOnClickListener(this);

        // The request runs asynchronously, so the rows are empty at first and are filled only when
        // the GET_INVOICE_MEX success arrives; loading stays on until one of the callbacks clears
        // it.
        PangoServices.sendRequest(PangoServices.Services.GET_INVOICE_MEX, null, this, InvoiceSat.class);
        parent.setLoading(true);

        rfc.setMandatoryVisible(true);
        name.setMandatoryVisible(true);
        zip.setMandatoryVisible(true);
        email.setMandatoryVisible(true);

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.saveButton:
                // The checks run in order and only the first failure shows a dialog: empty fields,
                // then the trimmed email, then zip length. For example, zip "1234" has length 4
                // and is rejected, while "12345" passes; the zip length is taken untrimmed, so
                // spaces count.
                if(hasEmptyFields()) {
                    Dialog dialog = AlertUtil.getDecoratedDialog(getActivity(),
                            1,
                            R.string.app_name,
                            R.string.empties_fields, true,
                            R.string.ok, null, null, null, null, false);
                    dialog.show();
                } else if (!Util.checkEmail(email.getText().trim())){
                    Dialog dialog = AlertUtil.getDecoratedDialog(getActivity(),
                            1,
                            R.string.app_name,
                            R.string.invalid_mail_warning, true,
                            R.string.ok, null, null, null, null, false);
                    dialog.show();
                } else if (zip.getText().length() < 5 || zip.getText().length() > 9){
                    Dialog dialog = AlertUtil.getDecoratedDialog(getActivity(),
                            1,
                            R.string.app_name,
                            R.string.enter_zip_code_valid, true,
                            R.string.ok, null, null, null, null, false);
                    dialog.show();
                } else {
                    parent.setLoading(true);
                    // Values are sent as typed, without trimming, even though the email check
                    // above used the trimmed text.
                    PangoServices.addUpdateInvoiceMex(
                            rfc.getText(),
                            name.getText(),
                            zip.getText(),
                            email.getText(),
                            monthlyInvoice.isChecked(),
                            this);
                }
                break;
        }
    }

    private boolean hasEmptyFields() {
        // Only a length of zero counts as empty, so a field holding just spaces passes this check.
        if (rfc.getText().length() == 0
                || name.getText().length() == 0
                || email.getText().length() == 0
                || zip.getText().length() == 0) {

            return true;
        }
        return false;
    }

    @Override
    public void onServiceSuccess(PangoServices.Services service, List<?extends Parseable> response) {
        // A null list clears the loading state, shows a generic error and returns.
        if(response == null) {
            // Loading must be cleared here, before the early return, or the indicator would stay
            // on after a null response.
            parent.setLoading(false);
            Dialog dialog = AlertUtil.getDecoratedDialog(getActivity(),
                    1,
                    R.string.app_name,
                    R.string.unknown_error, true,
                    R.string.ok, null, null, null, null, false);
            dialog.show();
            return;
        }
        // Loading is cleared before the activity check, so the indicator stops even when the
        // fragment has been detached and nothing else is shown.
        parent.setLoading(false);

        if (getActivity() != null) {
            switch (service) {
                case ADD_UPDATE_INVOICE_MEX:
                    // Only the first element is read and cast to GenericResponse; a dialog appears
                    // only when its message is non-empty, otherwise a successful save shows
                    // nothing.
                    GenericResponse genericResp = (GenericResponse) response.get(0);
                    if(genericResp.getMessage() != null && !genericResp.getMessage().isEmpty()) {
                        Dialog dialog = AlertUtil.getDecoratedDialog(getActivity(),
                                1,
                                R.string.app_name,
                                genericResp.getMessage(), true,
                                R.string.ok, null, null, null, null, false);
                        dialog.show();
                    }
                    break;
                case GET_INVOICE_MEX:
                    // The first element is cast to InvoiceSat; a null element leaves the rows as
                    // they are.
                    InvoiceSat invoice = (InvoiceSat) response.get(0);
                    if(invoice != null) {
                        rfc.setText(invoice.getRFC());
                        name.setText(invoice.getName());
                        email.setText(invoice.getEmail());
                        zip.setText(invoice.getZipCode());
                        monthlyInvoice.setChecked(invoice.isMonthlyActive());
                    }
                    break;
            }
        }
    }

    @Override
    public void onServiceError(PangoServices.Services service, PangoServiceError error) {
        parent.setLoading(false);

        // 540 Maintenance Mode
        if(error != null && error.getStatus() == 540) {
            // The OK button dismisses the dialog and sends the app back to its start through
            // goToInit, which relies on the host being a MainActivity because of the cast. This
            // branch does not check getActivity for null, unlike the branches below.
            Dialog decoratedDialog = AlertUtil.getDecoratedDialogMaintenance(getActivity(),
                    1,
                    R.string.app_name,
                    error.getErrorMessage(), false,
                    R.string.ok, null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ((MainActivity)getActivity()).goToInit();
                        }
                    },
                    null, null, false, false);
            decoratedDialog.show();
            return;
        }

        // Errors whose type is "TimeoutError" produce no dialog. Other errors show their toString
        // text, but only while the fragment is attached.
        if (getActivity() != null && error != null && !error.getErrorType().equals("TimeoutError")) {

            TextUtils.isEmpty(error.toString());
            Dialog dialog = AlertUtil.getDecoratedDialog(getActivity(),
                    1,
                    R.string.app_name,
                    error.toString(), true,
                    R.string.ok, null, null, null, null, false);
            dialog.show();
        }
    }
}
