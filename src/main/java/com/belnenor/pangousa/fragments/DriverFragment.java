/*
 * Edits an existing driver or adds a new one on the signed-in user's account. getChildView picks
 * the mode from the phone argument: when it is present, the matching cached driver fills the rows
 * and oldPhone keeps that number as the key for an update. onClick checks the form in a fixed
 * order and then calls the service with this fragment as listener. Both callbacks clear the
 * loading state; on success the cached user is replaced and the screen is popped.
 */
package com.belnenor.pangousa.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.firebase.EventsFirebase;
import com.belnenor.pangousa.model.DriverInformation;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.PangoUser;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.rows.PangoRow;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.Util;

import java.util.List;

public class DriverFragment extends PangoSimpleFragment implements View.OnClickListener, PangoServices.PangoModelListener {

    public static final String ARG_DRIVER_PHONE = "phone";
    private PangoRow fname;
    private PangoRow lname;
    private PangoRow phone;
    private Button saveButton;
    /**
     * Phone of the driver being edited, as prefix plus number, or null in add mode, which is what
     * onClick tests to choose update over add. It stays set even when no cached driver matched, so
     * saving still sends an update.
     */
    private String oldPhone;

    @Override
    protected View getChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_driver, container, false);

        fname = (PangoRow) rootView.findViewById(R.id.fname);
        lname = (PangoRow) rootView.findViewById(R.id.lname);
        phone = (PangoRow) rootView.findViewById(R.id.phone);
        saveButton = (Button) rootView.findViewById(R.id.saveButton);
        saveButton.setOnClickListener(this);

        // getArguments() must return a bundle, so the fragment needs arguments even in add mode;
        // there the phone key is left out.
        if ((oldPhone = getArguments().getString(ARG_DRIVER_PHONE)) != null) {

            for (DriverInformation item : PangoData.getPangoUser().driverInformation) {
                // Cached drivers store prefix and number apart, so they are joined before
                // comparing: prefix "+1" and phone "5551234" match the argument "+15551234".
                if (oldPhone.equals(item.prefix + item.phone)) {
                    fname.setText(item.FirstName);
                    lname.setText(item.LastName);
                    phone.setText(oldPhone);
                    break;
                }
            }
        }

        setFieldsEnabled(true);

        fname.setMandatoryVisible(true);
        lname.setMandatoryVisible(true);
        phone.setMandatoryVisible(true);

        return rootView;
    }

    private void setFieldsEnabled(boolean b) {
        fname.setEnabled(b);
        lname.setEnabled(b);
        phone.setEnabled(b);
        saveButton.setEnabled(b);
    }

    /**
     * True when any row is empty; only length is checked, so whitespace counts as content.
     */
    private boolean hasEmptyFields() {

        return fname.getText().length() == 0 ||
                lname.getText().length() == 0 ||
                phone.getText().length() == 0;
    }

    @Override
    public void onClick(View v) {

        // The duplicate search is skipped when the number is unchanged, so an edited driver does
        // not collide with its own entry. In add mode oldPhone is null, equalsIgnoreCase returns
        // false, and the search always runs.
        if (!phone.getText().equalsIgnoreCase(oldPhone))
            for (DriverInformation item : PangoData.getPangoUser().driverInformation) {
                // A number is taken in either form: with a stored driver "+1" / "5551234", both
                // "5551234" and "+15551234" are rejected.
                if (phone.getText().equals(item.prefix + item.phone) || phone.getText().equals(item.phone)) {
                    AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, R.string.driver_phone_illegal, true, R.string.ok, null, null, null, null, false).show();
                    return;
                }
            }
        // The account holder's own number, with or without prefix, is refused. Each check shows
        // one dialog and stops, so only the first failing rule is reported: duplicate, own number,
        // empty rows, then Util.checkPhone.
        if (phone.getText().equals(PangoData.getPangoUser().prefix + PangoData.getPangoUser().phoneNumber) || phone.getText().equals(PangoData.getPangoUser().phoneNumber)) {

            AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, R.string.driver_phone_illegal, true, R.string.ok, null, null, null, null, false).show();
        } else if (hasEmptyFields()) {

            AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, R.string.empties_fields, true, R.string.ok, null, null, null, null, false).show();
        } else if (!Util.checkPhone(phone.getText())) {

            AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, R.string.invalidPhone, true, R.string.ok, null, null, null, null, false).show();
        } else {

            parent.setLoading(true);

            if (oldPhone != null) {

                // oldPhone goes along as the lookup key next to the new number, so a driver's
                // phone can be changed in place.
                PangoServices.updateDriver(fname.getText(), lname.getText(), "", oldPhone, phone.getText(), this);
            } else {

                PangoServices.addDriver(fname.getText(), lname.getText(), "", phone.getText(), this);
            }
        }
    }

    @Override
    public void onServiceSuccess(PangoServices.Services whichMethod, List<? extends Parseable> model) {

        parent.setLoading(false);
        // Each of the two save calls records its own analytics event tagged with the account id;
        // any other service value logs nothing.
        switch (whichMethod) {
            case PUT_ADD_DRIVER:
                EventsFirebase.createEvent(EventsFirebase.ADD_DRIVER, "account_id", PangoData.getPangoUser().account_id);
                break;
            case PUT_UPDATE_DRIVER:
                EventsFirebase.createEvent(EventsFirebase.UPDATE_DRIVER, "account_id", PangoData.getPangoUser().account_id);
                break;
        }

        if (model != null) {
            // The reply's first element is taken as the refreshed user and replaces the cached
            // one, so the driver list is current for other screens.
            PangoData.setPangoUser((PangoUser) model.get(0));

            // UI steps run only while attached; after detaching, the cache is still updated, but
            // there is no toast and no navigation.
            if (getActivity() != null) {

                Toast.makeText(getActivity(), R.string.driver_updated, Toast.LENGTH_LONG).show();

                if (AccountFragment.driverChooser != null) {
                    AccountFragment.driverChooser.setChecked(true);
                }

                parent.popFragment();
            }
        }
    }

    @Override
    public void onServiceError(PangoServices.Services whichMethod, PangoServiceError error) {

        parent.setLoading(false);
        // Status 540 is handled before any other error. The dialog's OK listener dismisses it and
        // sends MainActivity back to its init flow, and the return stops a second dialog.
        if (getActivity() != null && error != null && error.getStatus() == 540) { //Maintenance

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
                    null, null, false, false).show();
            return;
        }

        // Other errors show error.toString() unless their type is TimeoutError; a null error or a
        // detached fragment shows nothing.
        if (getActivity() != null && error != null && !error.getErrorType().equals("TimeoutError")) {

            AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, error.toString(), true, R.string.ok, null, null, null, null, false).show();
        }
    }
}
