/*
 * Shows and edits the signed-in user's account, filling its rows from the user stored in PangoData
 * when the activity is created and on every resume. The driver and vehicle choosers pass edit,
 * delete and add actions to two listener objects, which open DriverFragment or VehicleFragment or,
 * after a confirmation dialog, call a delete service. Saving checks the rows, reverse-geocodes the
 * zip code, and then makes two service calls in a chain: updateAdditionalServices runs first, and
 * its success handler sends updateUserInfo. Every service reply comes back through
 * onServiceSuccess or onServiceError, and the stored user is replaced from there.
 */
package com.belnenor.pangousa.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.PangoInitActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.app.OnAvatarChangedListener;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.RateUsManager;
import com.belnenor.pangousa.firebase.EventsFirebase;
import com.belnenor.pangousa.model.AddressGeocode;
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.DriverInformation;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.PangoUser;
import com.belnenor.pangousa.model.UpdateAdditionalServicesResponse;
import com.belnenor.pangousa.model.VehicleResponse;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.rows.PangoRow;
import com.belnenor.pangousa.ui.rows.PangoToggleableRow;
import com.belnenor.pangousa.ui.rows.choosers.DriverChooser;
import com.belnenor.pangousa.ui.rows.choosers.PangoChooser;
import com.belnenor.pangousa.ui.rows.choosers.VehicleChooser;
import com.belnenor.pangousa.ui.rows.choosers.interfaces.OnItemEditListener;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.ImageUtils;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.ReverseGeoCoding;
import com.belnenor.pangousa.utils.Util;

import java.io.File;
import java.util.List;

public class AccountFragment extends PangoSimpleFragment implements
		View.OnClickListener, PangoData.OnUserInfoChangedListener, PangoServices.PangoModelListener, OnAvatarChangedListener
{
	public static final String ARG_SHOW_VEHICLES = "isShowVehicles";
	private boolean isShowVehicles = false;

	/**
	 * Result of the last reverse-geocoding lookup started by Save; when it has no State, the
	 * profile state from PangoData is written into it.
	 */
	private AddressGeocode geoAddress = null;

	/**
	 * Reassigned on every getChildView and cleared in onDestroyView, so they hold the rows of the
	 * current view only. Static so other classes in the package can reach them.
	 */
	public static PangoRow zipCode;
	public static DriverChooser driverChooser;
	public static VehicleChooser vehicleChooser;
	public static PangoRow fname;
	public static PangoRow lname;
	public static PangoRow email;
	private PangoRow accountNum;
	private PangoRow phone;
	private PangoToggleableRow reminderService;

	private ImageView avatar;
	/**
	 * Set in onAttach and then used without null checks to push child fragments and to switch the
	 * loading indicator.
	 */
	private PangoFragmentActivity parent;

	@Override
	public void onResume() {
		super.onResume();
		// Refills the rows each time the fragment comes back to the foreground, so values changed
		// while another screen was on top are shown.
		updateInfo(PangoData.getPangoUser());
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Any other host is rejected at attach time, because the click and service callbacks all
		// depend on parent.
		if (activity instanceof PangoFragmentActivity) {
			parent = (PangoFragmentActivity) activity;
		}
		else {
			throw new IllegalArgumentException(
					"Activity must implement PangoFragmentActivity");
		}
	}

	@Override
	protected View getChildView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the view is returned to the caller instead of being added
		// to container here.
		View view = inflater.inflate(R.layout.fragment_account, container,
				false);
		Util.calculateShowAdditionalDriver();

		fname = (PangoRow) view.findViewById(R.id.fname);
		lname = (PangoRow) view.findViewById(R.id.lname);
		email = (PangoRow) view.findViewById(R.id.email);
		phone = (PangoRow) view.findViewById(R.id.phone);
		zipCode = (PangoRow) view.findViewById(R.id.zipCode);
		reminderService = (PangoToggleableRow) view.findViewById(R.id.reminderService);

		avatar = (ImageView) view.findViewById(R.id.avatar);
		driverChooser = (DriverChooser) view.findViewById(R.id.driverDetails);
		vehicleChooser = (VehicleChooser) view.findViewById(R.id.vehicleDetails);
		accountNum = (PangoRow) view.findViewById(R.id.accountNum);
		// The account number is set only here and not in updateInfo, so it changes only when the
		// view is rebuilt.
		accountNum.setText(PangoData.getPangoUser().account_num);

		// Limits the zip entry to nine characters; the filter drops extra characters as they are
		// typed.
		zipCode.textEditable.setFilters(
				new InputFilter[] { new InputFilter.LengthFilter(9) });

		// The title shows the per-user vehicle limit, but business admins get the plain title
		// because the limit check in AddItem skips them.
		vehicleChooser.setTitle(String.format(getString(R.string.vehicles_max), PangoData.getPangoUser().sysInformation.maxCarsInMenu));

		if(Util.isBusinessAdmin()){
			vehicleChooser.setTitle(getString(R.string.vehicles));
		}

		// Only logs the new state; the value sent to the server is read from isChecked() when Save
		// is pressed.
		reminderService.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(reminderService.isChecked()){
					Log.d("ReminderResh", "checked");
				}else{
					Log.d("ReminderResh", "not checked");
				}
			}
		});

		// The row keeps its layout visibility unless the service is visible to this user and
		// already enabled (hasReminderService == 1); in that case it is shown checked.
		if((PangoData.getPangoUser()!=null && PangoData.getPangoUser().isReminderServiceVisible()) && PangoData.getPangoUser().hasReminderService == 1){
			reminderService.setChecked(true);
			reminderService.setVisibility(View.VISIBLE);
		}

		avatar.setOnClickListener(this);
		driverChooser.setOnClickListener(this);
		vehicleChooser.setOnClickListener(this);
		view.findViewById(R.id.paymentInfo).setOnClickListener(this);
		view.findViewById(R.id.logOut).setOnClickListener(this);

		// Edit, delete and add actions from each chooser go to the controller objects defined
		// below.
		driverChooser.setOnEditItemListener(driverController);
		vehicleChooser.setOnEditItemListener(vehicleController);

		view.findViewById(R.id.saveButton).setOnClickListener(this);

		// The same login-type test decides, in onServiceSuccess, which of email or phone is sent;
		// the other one is sent as an empty string.
		int loginType = PangoData.getLoginType();
		// Login type 2 logs in with the phone number
		if(loginType == 2){
			email.setEditable(false);
			phone.setEditable(true);
		}
		else{
			email.setEditable(true);
			phone.setEditable(false);
		}

		// Si esta en modo AASAA o Business y es admin=1, mostramos los drivers
		if (PangoData.getPangoUser().isBusiness) {

			// For business accounts, only admins see the driver list, and the avatar is loaded
			// from the business image URL.
			driverChooser.setVisibility(Util.isBusinessAdmin() ? View.VISIBLE : View.GONE);

			if(PangoData.getPangoUser().businessInfo != null && !TextUtils.isEmpty(PangoData.getPangoUser().businessInfo.urlImage)){
				// Spaces are replaced by %20 before loading; other characters in the URL are
				// passed unchanged.
				Glide.with(getActivity())
						.load(PangoData.getPangoUser().businessInfo.urlImage.replace(" ", "%20"))
						.into(avatar);
			}

			// Business accounts return here and never reach the showAdditionalDriver check below.
			return view;
		}

		// Validacion para obtener el valor de si muestra el navigator additional driver
		driverChooser.setVisibility(PangoData.getPangoUser().sysInformation.showAdditionalDriver == 1 ? View.VISIBLE : View.GONE);


		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Registered here and removed in onDestroyView, so callbacks come only while a view
		// exists; the rows are then filled from the current user.
		PangoApplication.addAvatarChangedListener(this);
		PangoData.addUserInfoChangedListener(this);
		updateInfo(PangoData.getPangoUser());
	}

	@Override
	public void onDestroyView() {
		PangoApplication.removeAvatarChangedListener(this);
		PangoData.removeUserInfoChangedListener(this);
		// Clearing the static rows stops them from keeping the destroyed view reachable; any code
		// that reads them after this point gets null.
		zipCode = null;
		driverChooser = null;
		vehicleChooser = null;
		fname = null;
		lname = null;
		email = null;
		super.onDestroyView();
	}

	/**
	 * Returns without change for a null user; otherwise it copies the stored fields into the rows,
	 * joining the phone prefix and number, for example "+1" and "5551234567" become
	 * "+15551234567".
	 */
	private void updateInfo(PangoUser data) {
		if(data == null){
			return;
		}
		fname.setText(data.first_name);
		lname.setText(data.last_name);
		email.setText(data.email);
		phone.setText(data.prefix + data.phoneNumber);
		zipCode.setText(data.zip_code);
	}

	@Override
	public void onDestroy() {
		PangoData.removeUserInfoChangedListener(this);
		super.onDestroy();
	}

	/**
	 * The driver is identified by its full phone number both when it is edited and when it is
	 * deleted; the delete reply is handled under PUT_DELETE_DRIVER.
	 */
	private OnItemEditListener<DriverInformation> driverController = new OnItemEditListener<DriverInformation>() {

		@Override
		public void onItemEdited(PangoChooser caller, DriverInformation data) {
			PangoSimpleFragment fragment = new DriverFragment();
			Bundle args = new Bundle();
			args.putString("phone", data.getFullePhone());
			fragment.setArguments(args);
			parent.addSimpleFragment(fragment, R.string.edit_driver, 0);
		}

		@Override
		public void onItemDeleted(PangoChooser caller, final DriverInformation data) {

			AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, getString(R.string.delete_driver_message, data.getLongDescription()), true,
					R.string.yes, R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							// The loading indicator stays on until onServiceSuccess or
							// onServiceError turns it off.
							parent.setLoading(true);
							PangoServices.deleteDriver(data.getFullePhone(), AccountFragment.this);
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}, true).show();
		}

		@Override
		public void AddItem() {
			parent.addSimpleFragment(new DriverFragment(), R.string.add_driver, 0);
		}
	};

	/**
	 * Vehicles are identified by car_id; the delete reply is handled under PUT_DELETE_VEHICLE.
	 */
	private OnItemEditListener<CarStatus> vehicleController = new OnItemEditListener<CarStatus>() {

		@Override
		public void onItemEdited(PangoChooser caller, CarStatus data) {
			PangoSimpleFragment fragment = new VehicleFragment();
			Bundle args = new Bundle();
			args.putInt("carId", data.car_id);
			// Both editing and adding from this screen pass saveLastPlateAdded as false.
			args.putBoolean("saveLastPlateAdded", false);
			fragment.setArguments(args);
			parent.addSimpleFragment(fragment, R.string.edit_vehicle, 0);
		}

		@Override
		public void onItemDeleted(PangoChooser caller, final CarStatus data) {

			AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, getString(R.string.delete_vehicle_message, data.getLongDescription()), true,
					R.string.yes, R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
							parent.setLoading(true);
							PangoServices.deleteVehicle(data.car_id, AccountFragment.this);
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}, true).show();
		}

		@Override
		public void AddItem() {

			//This will show a dialog saying that the user can't add more vehicles.
			if(!Util.isBusinessAdmin() && PangoData.getCars().size() >= PangoData.getPangoUser().sysInformation.maxCarsInMenu){
				AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name,
						String.format(getString(R.string.maximum_vehicles), PangoData.getPangoUser().sysInformation.maxCarsInMenu), true,
						R.string.ok, null, null, null, null, false).show();

				return;
			}

			PangoSimpleFragment fragment = new VehicleFragment();
			Bundle args = new Bundle();
			args.putBoolean("saveLastPlateAdded", false);
			fragment.setArguments(args);
			parent.addSimpleFragment(fragment, R.string.add_vehicle, 0);
		}

	};

	/**
	 * Checks whether any of the required fields is empty.
	 */
	private boolean hasEmptyFields() {
		// Only zero length counts as empty, so text made only of spaces passes here and is left to
		// the format checks in the Save handler.
		return fname.getText().length() == 0 || lname.getText().length() == 0
				|| email.getText().length() == 0
				|| phone.getText().length() == 0
				|| zipCode.getText().length() == 0;
	}

	@Override
	public void onClick(View target) {
		switch (target.getId()) {
		case R.id.avatar:
			// No se puede cambiar la imagen de los business users
			if (!PangoData.getPangoUser().isBusiness) {
				// The chooser is started on the activity, so the result with request code 1234
				// goes to the activity's onActivityResult and not to this fragment's; the picture
				// is written to temp.jpg in the app's external files directory.
				File dir = getActivity().getExternalFilesDir(null);
				final File imageTemp = new File(dir, "temp.jpg");
				final String selectImage = getResources().getString(
						R.string.select_picture);
				getActivity().startActivityForResult(
						ImageUtils.createImageChooser(getActivity(), imageTemp,
								selectImage, false), 1234);
			}
			break;
		case R.id.driverDetails:
			// If both choosers are checked after this tap, the other one is unchecked, so at most
			// one of the two stays checked.
			if(driverChooser.isChecked() && vehicleChooser.isChecked()){
				vehicleChooser.setChecked(false);
				return;
			}
			break;
		case R.id.vehicleDetails:
			if(driverChooser.isChecked() && vehicleChooser.isChecked()){
				driverChooser.setChecked(false);
				return;
			}
			break;
		case R.id.paymentInfo:
			// Typed names are copied into the stored user without being sent to the server, so the
			// payment screen sees edits that have not been saved.
			PangoData.getPangoUser().first_name = fname.getText().toString();
			PangoData.getPangoUser().last_name = lname.getText().toString();
			parent.addSimpleFragment(new PaymentInfoFragment(),
					R.string.payment_info, R.drawable.pay_icon_head);
			break;
		case R.id.logOut:
			AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, R.string.log_out_message, true,
					R.string.yes, R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();

							//Clears the stored user data
							PangoData.setPhone(null);
							PangoData.setCode(null);
							PangoData.setAskNotif("0");
							PangoData.clearPersistedData(true);
							RateUsManager.reset();
							PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("BTClientToken","").apply();
							PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("permissionTouchID",0).apply();
							PayPermitFragment.permitInfo = null;
							PangoInitActivity.isLogOut = true;
							BelnenorLogCat.IS_DEBUG = false;

							//Opens the PangoInitActivity
							Intent i = new Intent(getActivity(), PangoInitActivity.class);
							startActivity(i);
							getActivity().finish();
						}
					},
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}, true).show();
			break;
		case R.id.saveButton:

			// The checks run in this order: empty fields, email, phone, zip. The first one that
			// fails shows its dialog and stops the save.
			if(hasEmptyFields()){
				//Por campos vacios
				AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, R.string.empties_fields, true,
						R.string.ok, null, null, null, null, false).show();
				return;
			}

			if (!Patterns.EMAIL_ADDRESS.matcher(email.getText()).matches()) {
				//Invalid mail
				AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, R.string.invalid_mail_warning, true,
						R.string.ok, null, null, null, null, false).show();
				return;
			}

			if(!Util.isValidGlobalPhone(phone.getText())){
				//Por invalid phone
				AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, R.string.invalid_phone_warning, true,
						R.string.ok, null, null, null, null, false).show();
				return;
			}

			if(!Util.isValidZipCode(zipCode.getText())){
				//Por invalid zip code
				AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, R.string.zip_not_numeric, true,
						R.string.ok, null, null, null, null, false).show();
				return;
			}

			// Read before the asynchronous lookup starts, so later changes to the toggle do not
			// affect this save.
			int isReminder=reminderService.isChecked()? 1 : 0;

			parent.setLoading(true);
			// The lookup query is the zip, then ",%20", then the default country prefix; for
			// example, zip 90210 with prefix XX gives "90210,%20XX".
			new ReverseGeoCoding() {

				@Override
				protected void onPostExecute(AddressGeocode result) {
					super.onPostExecute(result);
					parent.setLoading(false);
					geoAddress = result;

					// if valid state, continue as normal
					if (TextUtils.isEmpty(geoAddress.State)) {
						// validate zipcode if enabled
						if (PangoData.getPangoUser().sysInformation.validateZipCode == 1) {
							AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, R.string.enter_zip_code_valid, true,
									R.string.ok, null, null, null, null, false).show();
							return;
						}
						// use the user profile state
						if (PangoData.getState() != null){
							geoAddress.State = PangoData.getState();
						}
					}

					// The lookup is asynchronous, so the service call is skipped if the fragment
					// has been removed in the meantime.
					if(!isAdded()) return;

					// Only the additional-services update starts here; the user details are sent
					// after it succeeds.
					PangoServices.updateAdditionalServices(2,isReminder,AccountFragment.this);
				}
			}.execute(zipCode.getText() + ",%20" + PangoData.getPangoUser().sysInformation.defaultCountryPrefix);
			break;

		default:
			break;
		}
	}

	@Override
	public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> models) {
		// Replies that arrive after the fragment has left its activity are ignored, and the
		// loading state is left as it is.
		if(getActivity() == null){
			return;
		}
		if(models == null){
			parent.setLoading(false);
			return;
		}
		switch (service) {
		case PUT_UPDATE_ADDITIONAL_SERVICES:
			// Only the field that matches the login type is sent; the other stays an empty string.
			String phoneTemp = "";
			String mailTemp = "";
			int loginType = PangoData.getLoginType();
			if(loginType == 2){
				phoneTemp = phone.getText().toString().trim();
			}
			else{
				mailTemp = email.getText().toString().trim();
			}
			// This is the second step of Save; its reply is handled under PUT_UPDATE_USER_DETAILS,
			// which turns off the loading indicator.
			PangoServices.updateUserInfo(fname.getText(), lname.getText(), mailTemp,
					phoneTemp, zipCode.getText(),
					this);
			UpdateAdditionalServicesResponse response = (UpdateAdditionalServicesResponse) models.get(0);
			if(!TextUtils.isEmpty(response.getMessage())){
				Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
			}

			// business users that aren't admins and whose payment method isn't 1 are not sent to the wallet
			if (PangoData.getPangoUser().isBusiness
					&& PangoData.getPangoUser().businessInfo != null
					&& ! PangoData.getPangoUser().businessInfo.isAdmin
					&& PangoData.getPangoUser().businessInfo.paymentMethod != 1) {
				break;
			}

			// A reply status of 109 opens wallet settings with the select-fund prompt.
			if (response.getStatus() == 109) {
				((MainActivity)getActivity()).goToWalletSettings(true, getString(R.string.select_fund_wallet));
			}
			break;
		case PUT_UPDATE_USER_DETAILS:
			// This fragment's onUserInfoChanged is empty, so the rows keep the typed text until
			// updateInfo runs again on resume.
			PangoData.setPangoUser((PangoUser) models.get(0));
			Log.d("ReminderResh1",PangoData.getPangoUser().hasReminderService+"");
			parent.setLoading(false);
			Toast.makeText(getActivity(), R.string.user_updated, Toast.LENGTH_LONG).show();
			break;
		case PUT_DELETE_DRIVER:
			EventsFirebase.createEvent(EventsFirebase.DELETE_DRIVER,
					"account_id",
					PangoData.getPangoUser().account_id);

			PangoData.setPangoUser((PangoUser) models.get(0));
			parent.setLoading(false);
			Toast.makeText(getActivity(), R.string.driver_successfully_deleted, Toast.LENGTH_LONG).show();
			driverChooser.setChecked(true);
			//If is not admin and driverInformation is null doesn't show the driver option.
			if(!Util.isBusinessAdmin() && (PangoData.getPangoUser().driverInformation == null || PangoData.getPangoUser().driverInformation.size() <= 0)) {
				driverChooser.setVisibility(View.GONE);
			}
			break;
		case PUT_DELETE_VEHICLE:
			EventsFirebase.createEvent(EventsFirebase.DELETE_VEHICLE,
					"account_id",
					PangoData.getPangoUser().account_id);
			VehicleResponse vehicleResponse = (VehicleResponse) models.get(0);
			// The stored car list is replaced only when status is 1 and carStatus is present; the
			// same user object is then passed back to setPangoUser.
			if (vehicleResponse != null && vehicleResponse.status == 1 && vehicleResponse.carStatus != null) {
				PangoData.getPangoUser().carsStatus = vehicleResponse.getCarStatus();
				PangoData.setPangoUser(PangoData.getPangoUser());
			}

			parent.setLoading(false);
			// The server message is used if there is one, otherwise a default text; a status of -1
			// shows it in a dialog and any other status shows it as a toast.
			String vehicleMessage = TextUtils.isEmpty(vehicleResponse.getMessage()) ? getString(R.string.vehicle_updated) : vehicleResponse.getMessage();
			if(vehicleResponse != null && vehicleResponse.status == -1){
				AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, vehicleMessage,
						true,
						R.string.ok, null, null, null, null, false).show();
			}else{
				Toast.makeText(getActivity(), vehicleMessage, Toast.LENGTH_LONG).show();
			}
			vehicleChooser.setChecked(true);
			break;
		default:
			break;
		}
	}

	// Shows the maintenance dialog (status 540) or the error message
	@Override
	public void onServiceError(PangoServices.Services th, PangoServiceError e) {
		// Loading is turned off before the error is shown, whatever kind it is.
		parent.setLoading(false);
		if (getActivity() != null && e != null && e.getStatus() == 540) {
			AlertUtil.getDecoratedDialogMaintenance(getActivity(), 1, R.string.app_name, e.getErrorMessage(), false,
					R.string.ok, null,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							((MainActivity)getActivity()).goToInit();
						}
					}, null, null, false, false).show();

		}else if(getActivity() != null && !e.getErrorType().equals("TimeoutError")){
			AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name,
					TextUtils.isEmpty(e.toString()) ? e.toString() : e.toString(), true,
					R.string.ok, null, null, null, null, false).show();
		}
	}

	@Override
	public void onAvatarChanged(Bitmap bitmap) {
		// A null bitmap puts back the default avatar drawable.
		if (bitmap == null) {
			avatar.setImageDrawable(getResources().getDrawable(
					R.drawable.avatar));
		} else {
			BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(),
					bitmap);
			avatar.setImageDrawable(bitmapDrawable);
		}
	}

		@Override
		public void onUserInfoChanged(PangoUser data) {
		}

	/**
	 * Detaching and then attaching destroys and rebuilds the view, which runs getChildView again
	 * against the current user; on API 26 and later, reordering is turned off for this
	 * transaction.
	 */
	public void refreshFragment() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mActivity.getSupportFragmentManager().beginTransaction()
					.setReorderingAllowed(false)
					.detach(this).attach(this).commit();
		}
		else {
			mActivity.getSupportFragmentManager().beginTransaction()
					.detach(this).attach(this).commit();
		}
	}

}
