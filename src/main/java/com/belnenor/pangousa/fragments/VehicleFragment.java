/*
 * Builds the add/edit vehicle form, validates it on save, sends an add or update request and
 * handles the reply. getChildView inflates the rows, shows or hides the state, vehicle-type and
 * fuel-type rows according to the user's sysInformation flags, and, when the carId argument
 * matches a car, fills the form and records oldPlate and oldState. onClick uses oldPlate to choose
 * between updating and adding, and passes this fragment as listener so that onServiceSuccess or
 * onServiceError receives the outcome. On success the user's car list is replaced with the
 * server's, the pay screens reload when saveLastPlateAdded is set, and the fragment then either
 * opens the pay fragment or pops itself.
 */
package com.belnenor.pangousa.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.firebase.EventsFirebase;
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.CountryMaster;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.State;
import com.belnenor.pangousa.model.TypesVehicle;
import com.belnenor.pangousa.model.VehicleResponse;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.rows.PangoCountryStateRow;
import com.belnenor.pangousa.ui.rows.PangoRow;
import com.belnenor.pangousa.ui.rows.choosers.TypeVehicleChooser;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.Util;

import java.util.List;

/**
 * This fragment lets the user add or edit a vehicle
 */
public class VehicleFragment extends PangoSimpleFragment implements View.OnClickListener, PangoServices.PangoModelListener {

	private PangoRow plate;
	private PangoRow nickname;
	private Button saveButton;
	public static final String ARG_CAR_ID = "carId";
	public static final String ARG_SAVE_LAST_PLATE_ADDED = "saveLastPlateAdded";
	/**
	 * Plate part of the loaded car's car_no; it stays null for a new vehicle, and onClick relies
	 * on that null to call addVehicle instead of updateVehicle.
	 */
	private String oldPlate;
	private String oldState;
	/**
	 * Car found through ARG_CAR_ID; it is null when the argument is absent (the lookup then uses
	 * 0) or when no car matches.
	 */
	private CarStatus oldCar;
	private PangoCountryStateRow countryStateRow;
	private TypeVehicleChooser vehicleTypeChooser;
	private PangoRow vehicleFuelType;
	/**
	 * Read from ARG_SAVE_LAST_PLATE_ADDED; when true, a newly added plate is written to the
	 * "lastPlateAdded" preference, and after success both pay fragments reload their vehicle
	 * lists.
	 */
	private boolean saveLastPlateAdded = false;

	/**
	 * @see com.belnenor.pangousa.fragments.PangoSimpleFragment#getChildView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	protected View getChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_vehicle, container, false);

		plate = (PangoRow) view.findViewById(R.id.plate);
		vehicleFuelType = (PangoRow) view.findViewById(R.id.vehicleFuelType);
		nickname = (PangoRow) view.findViewById(R.id.nickname);
		saveButton = (Button) view.findViewById(R.id.saveButton);
		countryStateRow = (PangoCountryStateRow) view.findViewById(R.id.countryStateRow);
		vehicleTypeChooser = (TypeVehicleChooser) view.findViewById(R.id.vehicleTypeChooser);
		vehicleTypeChooser.setRowProportion(1, 1);

		//Plates are limited to 12 characters
		plate.textEditable.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });

		//country default for new cars
		CountryMaster defaultCountry = Util.getCountryByShortName(getString(R.string.default_country));
		// The default country's id with empty state names, so a new car starts with a country but
		// no state; when states are asked for, hasEmptyFields reports this empty short name as
		// missing.
		State defaultState = new State(defaultCountry.getId(), "", "");
		countryStateRow.setState(defaultState);

		saveButton.setOnClickListener(this);

		setFieldsEnabled(true);

		//Hide state chooser if it is not needed
		if (PangoData.getPangoUser() != null && PangoData.getPangoUser().sysInformation != null &&
			!PangoData.getPangoUser().sysInformation.AskForStates)
		{
			countryStateRow.setVisibility(View.GONE);
		}

		//show vehicle chooser only if is needed
		if (PangoData.getPangoUser() != null && PangoData.getPangoUser().sysInformation != null &&
			PangoData.getPangoUser().sysInformation.showVehicleType == 1)
		{
			// When the type row is shown, hasEmptyFields requires a selected item before saving.
			vehicleTypeChooser.reset(false);
			vehicleTypeChooser.setItems(PangoData.typesVehicle);
			vehicleTypeChooser.setVisibility(View.VISIBLE);
		}
		else
		{
			//hide type vehicle chooser
			vehicleTypeChooser.setItem(new TypesVehicle(0, "", false));
			// The placeholder type with id 0 set just before hiding gives onClick a selected item
			// to read, so a hidden chooser sends vehicle type 0.
			vehicleTypeChooser.setVisibility(View.GONE);
		}

		//hide/show fuel type vehicle
		vehicleFuelType.setVisibility(PangoData.getPangoUser() != null && PangoData.getPangoUser().sysInformation != null &&
				PangoData.getPangoUser().sysInformation.showVehicleFuelType == 1 ?	View.VISIBLE : View.GONE);
		// getArguments() is used without a null check, so the fragment has to be created with an
		// arguments Bundle; a missing flag reads as false.
		saveLastPlateAdded = getArguments().getBoolean(ARG_SAVE_LAST_PLATE_ADDED);

		oldCar = PangoData.getPangoUser().findCarById((getArguments().getInt(ARG_CAR_ID, 0)));

		if (oldCar != null && oldCar.car_no != null)
		{
			// car_no holds "plate,state", e.g. "ABC123,NY" gives plate "ABC123" and oldState "NY";
			// when getShowState() is false or there is no part after the comma, oldState falls
			// back to PangoData.getState().
			String str[] = oldCar.car_no.split(",");
			plate.setText(oldPlate = str[0]);
			oldState = PangoData.getShowState() && str.length > 1 ? str[1] : PangoData.getState();
			nickname.setText(oldCar.nickName);
			vehicleTypeChooser.setTypeVehicle(oldCar.vehicleType, PangoData.typesVehicle);
			vehicleFuelType.setText(Util.getVehicleFuelTypeNameFromId(mActivity, oldCar.vehicleFuelType));
			// A countryId of 0 is treated as unset, and the default country's id is written back
			// into oldCar itself before the state is looked up.
			if(oldCar.countryId == 0)
			{
				// if there is no country we should get the default country for this car
				CountryMaster country = Util.getCountryByShortName(getString(R.string.default_country));
				oldCar.countryId = country.getId();
			}
			State cState = Util.getState(oldCar.countryId, oldState);
			countryStateRow.setState(cState);
		}
		else
		{
			// For a new car the fuel type row is hidden even when showVehicleFuelType is 1,
			// overriding the visibility set above.
			vehicleFuelType.setVisibility(View.GONE);
		}

		//set next listener
		plate.setActionNextListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning true consumes Next so the keyboard does not move focus itself; any
				// other action returns false and keeps its default handling.
				if (actionId == EditorInfo.IME_ACTION_NEXT) {
					//open the country/state chooser
					countryStateRow.onClick(null);
					return true;
				}
				return false;
			}
		});

		//set country/state selection listener
		countryStateRow.setOnCountryStateSelectedListener(new AlertUtil.OnCountryStateSelectedListener() {

			//show next field if a country/state was selected
			@Override
			public void onCountryStateSelected(State state) {
				nickname.focusTextField();
				nickname.requestFocus();
			}
		});

		//mandatory fields
		plate.setMandatoryVisible(true);
		countryStateRow.setMandatoryVisible(true);
		vehicleTypeChooser.setMandatoryVisible(true);

		return view;
	}

	/**
	 * Change enable mode of the fields
	 * @param enabled
	 */
	private void setFieldsEnabled (boolean enabled) {
		plate.setEnabled(enabled);
		nickname.setEnabled(enabled);
		vehicleTypeChooser.setEnabled(enabled);
		saveButton.setEnabled(enabled);
	}

	/**
	 * Checks if all fields are filled
	 * @return true if a mandatory field is empty
	 */
	private boolean hasEmptyFields () {
		// True when the plate is empty, when states are asked for and the selected state has no
		// short name (as with the default state built in getChildView), or when the type row is
		// required and nothing is selected.
		return 	plate.getText().length() == 0 ||
				(PangoData.getPangoUser().sysInformation.AskForStates && TextUtils.isEmpty(countryStateRow.getState().getStateShortName())) || 

				(PangoData.getPangoUser().sysInformation.showVehicleType == 1 && vehicleTypeChooser.getSelectedItem() == null);
	}

	/**
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick (View v) {

		switch (v.getId()) {
			case R.id.saveButton:
				// Checks run in order (empty fields, plate format, duplicate plate), and the first
				// failure shows a dialog and breaks out without sending anything.
				if (hasEmptyFields()) {
					AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, R.string.empties_fields, true, R.string.ok, null, null, null, null, false).show();
					break;
				}

				if (!Util.checkPlate(plate.getText())) {
					AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, R.string.invalid_plate, true, R.string.ok, null, null, null, null, false).show();
					break;
				}

				State state = ((PangoCountryStateRow) countryStateRow).getState();
				int countryId = state.getCountryID();

				//get vehicle type selected
				int vehicleType = ((TypeVehicleChooser) vehicleTypeChooser).getSelectedItem().getId();

				String stateShortName = state.getStateShortName();

				// Looks the car up with the same "plate,state" key format that car_no uses.
				CarStatus car = PangoData.getPangoUser().findCarByNo(plate.getText() + "," + stateShortName );

				// The duplicate check is skipped when the plate equals oldPlate ignoring case, so
				// an edit that keeps its plate is not rejected as a duplicate of itself; a new car
				// (oldPlate null) is rejected whenever a match exists.
				if (!plate.getText().equalsIgnoreCase(oldPlate) && car != null) {
					AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, R.string.vehicle_already_added, true, R.string.ok, null, null, null, null, false).show();
					break;
				}

				// Cleared again in onServiceSuccess or onServiceError.
				parent.setLoading(true);

				if (oldPlate != null)
					PangoServices.updateVehicle(oldCar.car_id, plate.getText(), state.getStateShortName(), nickname.getText(), countryId, vehicleType, this);
				else {
					// The preference is written with commit() before the request is sent, so it is
					// kept even if adding fails.
					if (saveLastPlateAdded)
						PreferenceManager.getDefaultSharedPreferences(mActivity).edit().putString("lastPlateAdded", plate.getText() + "," + state.getStateShortName()).commit();
					PangoServices.addVehicle(plate.getText(), state.getStateShortName(), nickname.getText(), countryId, vehicleType, this);
				}

				break;
		}
	}

	/**
	 * @see com.belnenor.pangousa.utils.PangoServices.PangoModelListener#onServiceSuccess(com.belnenor.pangousa.utils.PangoServices.Services, java.util.List)
	 */
	@Override
	public void onServiceSuccess (PangoServices.Services service, List<? extends Parseable> objects) {

		parent.setLoading(false);
		switch (service) {

			case PUT_ADD_VEHICLE:
				// Each operation logs its own analytics event tagged with the account id; other
				// services log nothing.
				EventsFirebase.createEvent(EventsFirebase.ADD_VEHICLE_INFO, "account_id", PangoData.getPangoUser().account_id);
				break;

			case PUT_UPDATE_VEHICLE:
				EventsFirebase.createEvent(EventsFirebase.UPDATE_VEHICLE, "account_id", PangoData.getPangoUser().account_id);
				break;

			default:
				break;
		}

		// Only the first object is read and cast to VehicleResponse; status 1 is the only case
		// that replaces the car list.
		if (objects != null) {

			VehicleResponse response = (VehicleResponse) objects.get(0);

			if (response != null && response.status == 1) {
				if (response.carStatus != null)
				{
					// The server's car list replaces the user's, and the same user object is then
					// passed back to setPangoUser.
					PangoData.getPangoUser().carsStatus = response.getCarStatus();
					PangoData.setPangoUser(PangoData.getPangoUser());
					PangoData.getPangoUser().setSettingValue("showPayingTickets", "" + response.getShowPayingTickets());
					// Each MainActivity access is wrapped on its own, so any exception is only
					// logged and the remaining updates and navigation still run.
					try {
						((MainActivity)mActivity).parkingTicketsRow.setBadgeNumber(response.getUnpaidParkingTickets());
					} catch (Exception e) {
						BelnenorLogCat.v("Pango",e.toString());
					}

					if(saveLastPlateAdded)
					{
						try {
							((MainActivity)mActivity).payFragment.loadVehicles(PangoData.getCarsNotParked());
						} catch (Exception e) {
							BelnenorLogCat.v("Pango",e.toString());
						}
						try {
							((MainActivity)mActivity).payQrScanFragment.loadVehicles(PangoData.getCarsNotParked());
						} catch (Exception e) {
							BelnenorLogCat.v("Pango",e.toString());
						}
					}
				}
			}

			// Feedback and navigation are skipped when the fragment is no longer attached to an
			// activity.
			if (getActivity() != null) {

				// With no response or an empty message, the vehicle_updated text is shown; status
				// -1 gets a dialog and any other status a long toast.
				String message = response == null || TextUtils.isEmpty(response.getMessage()) ? getString(R.string.vehicle_updated) : response.getMessage();

				if (response != null && response.status == -1)
					AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, message, true, R.string.ok, null, null, null, null, false).show();
				else
					Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

				if (AccountFragment.vehicleChooser != null)
					AccountFragment.vehicleChooser.setChecked(true);

				// The "payWizard" argument decides whether saving leads on to the pay fragment or
				// returns to the previous screen.
				if (getArguments().getBoolean("payWizard", false))
					parent.addPayFragment();
				else
					parent.popFragment();

			}
		}
	}

	/**
	 * @see com.belnenor.pangousa.utils.PangoServices.PangoModelListener#onServiceError(com.belnenor.pangousa.utils.PangoServices.Services, com.belnenor.pangousa.model.PangoServiceError)
	 */
	@Override
	public void onServiceError (PangoServices.Services service, PangoServiceError error) {

		parent.setLoading(false);

		// Status 540 means maintenance: the dialog's OK button dismisses it and sends MainActivity
		// back to its initial screen.
		if (getActivity() != null && error != null && error.getStatus() == 540) {
			//Maintenance alert
			AlertUtil.getDecoratedDialogMaintenance(getActivity(), 1, R.string.app_name, error.getErrorMessage(), false, R.string.ok, null, new android.content.DialogInterface.OnClickListener() {

				@Override
				public void onClick (DialogInterface dialog, int which) {
					dialog.dismiss();
					 ((MainActivity) getActivity()).goToInit();
				}
			}, null, null, false, false).show();
		}
		else {
			// Other errors are shown in a dialog, except the "TimeoutError" type, which shows
			// nothing.
			if (getActivity() != null && error != null && !error.getErrorType().equals("TimeoutError"))
				AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, error.toString(), true, R.string.ok, null, null, null, null, false).show();
		}
	}
}
