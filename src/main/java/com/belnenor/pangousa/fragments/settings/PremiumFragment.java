/*
 * Drives the premium opt-in settings screen. The user's pango_save_opt_in value decides which
 * buttons show and whether the rows are enabled. The user subscribes or unsubscribes through
 * confirmation dialogs, and the change is sent with PangoServices.updateAdditionalServices. The
 * server's status then sets the new opt-in value, the toggle state and the enabled rows, and is
 * copied into default SharedPreferences. enabledRows and storeValues share those preferences and
 * the five setting rows, and storeValues also refreshes PretimeReminder. Button clicks go through
 * onClick, either to saving settings or to the subscribe dialog.
 */
package com.belnenor.pangousa.fragments.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.firebase.EventsFirebase;
import com.belnenor.pangousa.fragments.PaymentInfoFragment;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.UpdateAdditionalServicesResponse;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.reminder.PretimeReminder;
import com.belnenor.pangousa.ui.rows.PangoToggleableRow;
import com.belnenor.pangousa.ui.rows.settings.PangoSetting;
import com.belnenor.pangousa.ui.rows.settings.PangoToggleWithExplanation;
import com.belnenor.pangousa.ui.rows.settings.SimpleSetting;
import com.belnenor.pangousa.ui.rows.settings.TimePickerSetting;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.Util;

import java.util.List;

public class PremiumFragment extends SettingBaseFragment implements View.OnClickListener {

    /**
     * Argument key. getChildView reads it with a default of true when absent, and the save button
     * passes the result to saveSettings.
     */
    public static final String REMOVE_ALL_FRAGMENTS = "removeAllFragments";

    PangoSetting alertCarMoved;

    PangoSetting timeReminder;

    PangoSetting timeReminderValue;

    PangoSetting alertMyCar;

    PangoSetting alertNearCars;

    PangoSetting getPremiumService;

    /**
     * Set to true only when the opt-in value is "0" at load. The first successful subscribe clears
     * it and saves the row settings once.
     */
    private boolean isFirstTimeEver;

    /**
     * Service type sent to updateAdditionalServices. The ON/OFF values below are its action
     * argument, and the STATUS values are written back to pango_save_opt_in.
     */
    public final int PREIMUM_SERVICE_TYPE = 0;

    public final int PREMIUM_ON_PARAMETER = 1;

    public final int PREMIUM_OFF_PARAMTER = 0;

    public final int PREMIUM_STATUS_ON = 1;

    public final int PREMIUM_STATUS_FIRST_TIME_OFF = 0;

    private ProgressBar premium_progress;

    private Button saveSettings;

    private Button subscribeButton;

    private String statusOfService;

    private Dialog alertDialog;

	private boolean isRemoveAllFragments = false;

    @Override
    protected View getChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	isRemoveAllFragments = getArguments().getBoolean(REMOVE_ALL_FRAGMENTS, true);
        View res = inflater.inflate(R.layout.settings_premium, container, false);
        premium_progress = ((ProgressBar) res.findViewById(R.id.premium_progress));
        saveSettings = ((Button) res.findViewById(R.id.saveButton));
        subscribeButton = ((Button) res.findViewById(R.id.subscribeButton));
        alertCarMoved = ((PangoSetting) res.findViewById(R.id.alertCarMoved));
        timeReminder = ((PangoSetting) res.findViewById(R.id.timeReminder));
        alertMyCar = ((PangoSetting) res.findViewById(R.id.alertMyCar));
        alertNearCars = ((PangoSetting) res.findViewById(R.id.alertNearCars));
        getPremiumService = ((PangoSetting) res.findViewById(R.id.getPremiumService));
        // The duration picker sits inside the time-reminder row and gets its own key, so the
        // duration is stored apart from the reminder's on/off state.
        timeReminderValue = ((TimePickerSetting) timeReminder).getTimePicker();
        
        ((PangoToggleWithExplanation) getPremiumService).setOnClick(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
				statusOfService = PangoData.getPangoUser().getSettingValue("pango_save_opt_in");
				// The click only resets the icon. The final state comes from updateServiceStatus
				// or from a dialog's cancel button, so the toggle shows a change only after the
				// server confirms it.
				if (((PangoToggleableRow) getPremiumService).isChecked()) {
					((PangoToggleableRow) getPremiumService).setIconCheck(false);
					// Users whose canPark is not 1 are sent to add a payment method instead of
					// seeing the subscribe dialog.
					if (PangoData.getPangoUser().canPark != 1) {
						AlertUtil.getDecoratedDialog(mActivity, 1, R.string.app_name,
								R.string.configure_payment_method, false, R.string.ok, null,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										PaymentInfoFragment fragment = new PaymentInfoFragment();
										fragment.setArguments(new Bundle());
										parent.addSimpleFragment(fragment, R.string.add_payment_title, R.drawable.pay_icon_head);
									}
								}, null, null, false).show();
									
					} else {
						showEnableServiceDialog();
					}
					
				} else {
					((PangoToggleableRow) getPremiumService).setIconCheck(true);
					showDisableServiceDialog();
				}
                            
                    
            }
        });
        
		
		alertCarMoved.setKey("pango_save_alert_car_moved");
		timeReminder.setKey("pango_save_time_reminder");
		alertMyCar.setKey("pango_save_alert_my_car");
		alertNearCars.setKey("pango_save_alert_cars_near_me");
		timeReminderValue.setKey("pango_save_time_reminder_duration");
		
		settings = new PangoSetting[] { alertCarMoved, timeReminder, alertMyCar, alertNearCars, timeReminderValue};
		
		
		// mirror the user's opt-in status into the preferences as an int
		statusOfService = PangoData.getPangoUser().getSettingValue("pango_save_opt_in");
		
		// Integer.valueOf needs the opt-in string to be numeric. commit() writes synchronously.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
			.putInt("statusOfPangoSave", Integer.valueOf(statusOfService)).commit();
		
		// enabledRows, called below in each branch, unchecks the four alert and reminder rows
		// after these values are loaded.
		updateFromUserInfo(PangoData.getPangoUser());

		// Three opt-in values set the first screen. "0" shows only the subscribe button with rows
		// disabled. "1" shows only save with rows enabled. "2" hides both buttons and the
		// explanation, with rows disabled. Any other value keeps the layout's defaults.
		if (statusOfService.equals("0")) {
			isFirstTimeEver = true;
			enabledRows(false);
			subscribeButton.setVisibility(View.VISIBLE);
			saveSettings.setVisibility(View.INVISIBLE);
			((PangoToggleWithExplanation) getPremiumService).setRightImage(null);
			
		} else if (statusOfService.equals("1")) {
			isFirstTimeEver = false;
			subscribeButton.setVisibility(View.INVISIBLE);
			saveSettings.setVisibility(View.VISIBLE);
			enabledRows(true);
			
		} else if (statusOfService.equals("2")) {
			subscribeButton.setVisibility(View.INVISIBLE);
			saveSettings.setVisibility(View.INVISIBLE);
			isFirstTimeEver = false;
			((PangoToggleWithExplanation) getPremiumService).hideExplanation();
			enabledRows(false);
		}

		saveSettings.setOnClickListener(this);
		subscribeButton.setOnClickListener(this);
		return res;
	}
    
    /**
     * Uses the server-supplied message if there is one. Otherwise it uses the local string with
     * _PRICE_ turned into <price>, so both sources share one placeholder.
     */
    private void showEnableServiceDialog() {
    	String msg = PangoData.getPangoUser().sysInformation.WalletSaveMessage;
    	if (TextUtils.isEmpty(msg)) {
    		msg = getResources().getString(R.string.premium_service_message);
    		msg = msg.replace("_PRICE_", "<price>");
    	}
    	// The price starts as the service price. An active wallet swaps in LowSavePrice, and any
    	// exception in that lookup, such as a null walletInfo, keeps the starting price.
    	double price = PangoData.getPangoUser().getPangoSaveServicePrice();
    	try {
    	if (PangoData.getPangoUser().walletInfo.Active) {
    		price = (double)(PangoData.getPangoUser().sysInformation.LowSavePrice);
    	} else {
    		price = PangoData.getPangoUser().getPangoSaveServicePrice();
    	}
    	} catch (Exception e) {}
    	// For example, a price of 4.5 becomes the text "4.5" before the currency symbol is added,
    	// and this replaces every <price> in the message.
    	msg = msg.replace("<price>", Util.addCurrencySymbol(String.valueOf(price)));
    	alertDialog = AlertUtil
				.getDecoratedDialog(mActivity, 1, R.string.premium_service_title, msg,
						false, R.string.confirm_button, R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Confirm sends the ON action and disables the subscribe button
								// while the request runs. onServiceError enables it again.
								updateServiceStatus(PREIMUM_SERVICE_TYPE,
										PREMIUM_ON_PARAMETER);
								subscribeButton.setEnabled(false);
								subscribeButton.setBackgroundResource(R.drawable.save_button_off);
								dialog.cancel();
							}

						}, 
						
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								((PangoToggleableRow) getPremiumService).setIconCheck(false);
								dialog.cancel();
							}
						}
						
				, true);
		alertDialog.show();
    }
    
    private void showDisableServiceDialog() {
    	// Mirrors the enable dialog: confirm sends the OFF action and cancel puts the checked icon
    	// back.
    	alertDialog = AlertUtil.getDecoratedDialog(mActivity, 3,
    			R.string.premium_service_title, R.string.premium_quit_service_message, false, R.string.confirm_button,
    			R.string.cancel, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					updateServiceStatus(PREIMUM_SERVICE_TYPE, PREMIUM_OFF_PARAMTER);
    					dialog.cancel();
    				}

    			}, new DialogInterface.OnClickListener() {
    				public void onClick(DialogInterface dialog, int which) {
    					((PangoToggleableRow) getPremiumService).setIconCheck(true);
    					dialog.cancel();
    				}
    			}

   , true);
    	alertDialog.show();
    }

	private void updateServiceStatus(final int serviceType, final int action) {
		// The progress bar is shown while the request runs, and the callbacks below hide it.
		premium_progress.setVisibility(View.VISIBLE);
		PangoServices.updateAdditionalServices(serviceType, action, new PangoServices.PangoModelListener() {

			@Override
			public void onServiceSuccess(PangoServices.Services servicesResponse, List<? extends Parseable> results) {
				// The callback can arrive after the fragment has left its activity, so nothing
				// runs unless the activity exists and is not finishing.
				if (getActivity() != null && !getActivity().isFinishing()) {
					if (serviceType == PREIMUM_SERVICE_TYPE && action == PREMIUM_ON_PARAMETER) {
						// Only the premium service type with ON or OFF logs a Firebase event with
						// the account id.
						EventsFirebase.createEvent(EventsFirebase.SUBSCRIBE_PANGO_SAVE_AD, "account_id",
								PangoData.getPangoUser().account_id);
					} else if (serviceType == PREIMUM_SERVICE_TYPE && action == PREMIUM_OFF_PARAMTER) {
						EventsFirebase.createEvent(EventsFirebase.UNSUBSCRIBE_PANGO_SAVE_AD, "account_id",
								PangoData.getPangoUser().account_id);
					}
					if (getActivity() != null) {
						// The first result is read as UpdateAdditionalServicesResponse, and its
						// status is stored as statusOfPangoSave before any UI change.
						PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
						.putInt("statusOfPangoSave", ((UpdateAdditionalServicesResponse) results.get(0)).getStatus()).commit();
					}
					UpdateAdditionalServicesResponse response = (UpdateAdditionalServicesResponse) results.get(0);
					// A non-empty server message is shown whatever the status.
					if (!TextUtils.isEmpty(response.getMessage())) {
						AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name,
								response.getMessage(), true, R.string.ok, null, null, null, null, false).show();
					}
					// Status 1 sets opt-in to "1", enables the rows and checks the toggle. On a
					// first subscription it also stores the reminder duration and calls
					// saveSettings(false) to save the rows.
					if (response.getStatus() == 1) {
						subscribeButton.setVisibility(View.INVISIBLE);
						PangoData.getPangoUser().setSettingValue("pango_save_opt_in",
								String.valueOf(PREMIUM_STATUS_ON));
						enabledRows(true);
						((PangoToggleableRow) getPremiumService).setIconCheck(true);
						if (isFirstTimeEver) {
							isFirstTimeEver = false;
							storeValues(true);
							saveSettings(false);
						}
					} else if (response.getStatus() == 0) {
						// Status 0 writes opt-in "0" and disables the rows, the same state the "0"
						// branch sets at load.
						subscribeButton.setVisibility(View.INVISIBLE);
						PangoData.getPangoUser().setSettingValue("pango_save_opt_in",
								String.valueOf(PREMIUM_STATUS_FIRST_TIME_OFF));
						((PangoToggleableRow) getPremiumService).setIconCheck(false);
						enabledRows(false);
					} else {
						// Any other status is treated like opt-in "2": the explanation is hidden
						// and the rows are disabled.
						subscribeButton.setVisibility(View.INVISIBLE);
						((PangoToggleWithExplanation) getPremiumService).hideExplanation();
						PangoData.getPangoUser().setSettingValue("pango_save_opt_in", "2");
						((PangoToggleableRow) getPremiumService).setIconCheck(false);
						enabledRows(false);
						
						// Business users who are not admins and whose paymentMethod is not 1
						// return here, so they are never sent to wallet settings.
						if ((PangoData.getPangoUser().isBusiness) && (PangoData.getPangoUser().businessInfo != null))
							if ((!PangoData.getPangoUser().businessInfo.isAdmin) && (PangoData.getPangoUser().businessInfo.paymentMethod != 1))
								return;
						
						// Status 109 opens wallet settings with a prompt to fund the wallet.
						if (response.getStatus() == 109) {
							((MainActivity) mActivity).goToWalletSettings(true,
									getString(R.string.select_fund_wallet));
						}
           
					}

					premium_progress.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onServiceError(PangoServices.Services servicesResponse, PangoServiceError error) {
				if (getActivity() != null && !getActivity().isFinishing()) {
					// Status 540 shows a maintenance dialog whose OK sends the app back to its
					// init flow, and skips the general failure handling below.
					if (error != null && error.getStatus() == 540) {
						AlertUtil.getDecoratedDialogMaintenance(getActivity(), 1, R.string.app_name, error.getErrorMessage(),
								false, R.string.ok, null, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										((MainActivity) getActivity()).goToInit();
									}
								}, null, null, false, false).show();
						return;
					}
					Toast.makeText(mActivity, getString(R.string.unable_change_service), Toast.LENGTH_LONG).show();
					premium_progress.setVisibility(View.INVISIBLE);
					// Inverts the toggle's checked state. The subscribe button, disabled by the
					// enable dialog's confirm, is enabled again so the user can retry.
					if (((PangoToggleableRow) getPremiumService).isChecked()) {
						((PangoToggleableRow) getPremiumService).setChecked(false, false);
					} else {
						((PangoToggleableRow) getPremiumService).setChecked(true, false);
					}
					subscribeButton.setEnabled(true);
					subscribeButton.setBackgroundResource(R.drawable.save_button);
				}
			}
		});
	}

	/**
	 * Switches the screen between active and inactive premium. The toggle, the save button, the
	 * PangoSaveState preference and the explanation container all follow isBoolean; the container
	 * shows only when inactive.
	 */
	private void enabledRows(boolean isBoolean) {
            
		((PangoToggleWithExplanation) getPremiumService).setChecked(isBoolean, false);
		saveSettings.setEnabled(isBoolean);
		if (isBoolean) {
			saveSettings.setVisibility(View.VISIBLE);
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
					.putBoolean("PangoSaveState", true)
					.commit();
		} else {
			saveSettings.setVisibility(View.INVISIBLE);
			PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
					.putBoolean("PangoSaveState", false)
					.commit();
		}

		((PangoToggleWithExplanation) getPremiumService).setBottomContainerVisible(!isBoolean);

		((SimpleSetting) alertMyCar).setChecked(false);
		((SimpleSetting) alertCarMoved).setChecked(false);
		((SimpleSetting) alertNearCars).setChecked(false);
		((TimePickerSetting) timeReminder).setChecked(false);
            
		((SimpleSetting) alertMyCar).setEnabled(isBoolean);
		((SimpleSetting) alertCarMoved).setEnabled(isBoolean);
		((SimpleSetting) alertNearCars).setEnabled(isBoolean);
		((TimePickerSetting) timeReminder).setEnabled(isBoolean);

		// Every call has just unchecked the four rows, so storeValues records the reminder flag
		// from that cleared state. Passing false leaves the stored duration as it was.
		storeValues(false);
          
    }

	@Override
	public void onClick(View view) {
		// Save stores the reminder duration and flag first, then saves the rows, passing the
		// REMOVE_ALL_FRAGMENTS value read at creation.
		if (view == saveSettings) {
			storeValues(true);
			saveSettings(isRemoveAllFragments);
		} else if (view == subscribeButton) {
			showEnableServiceDialog();
		}
	}

    /**
     * Writes the reminder on/off flag, and when storeId is true also the picker's value as an int.
     * commit() is synchronous, so both writes are done before PretimeReminder.updateReminders
     * runs.
     */
    private void storeValues(boolean storeId) {
        String checked = ((TimePickerSetting) timeReminder).getValue();
        if (storeId) {
            String reminderValue = ((TimePickerSetting) timeReminder).getTimePicker().getValue();
            // Integer.valueOf needs the picker value to be a numeric string.
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("reminderTimePangoSaveValue", Integer.valueOf(reminderValue)).commit();
        }
        // The reminder counts as on whenever the row's value is anything other than "0".
        PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("reminderTimePangoSaveState", !checked.equals("0")).commit();
        PretimeReminder.updateReminders();
    }
}
