/*
 * Shows two alert setting rows, binds them to the keys "government_alerts" and
 * "StopRealTimeReminder", fills them from the current user, and saves them through the base class
 * when the save button is tapped. After the base class handles a successful save, the reminders
 * are refreshed.
 */
package com.belnenor.pangousa.fragments.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.reminder.PretimeReminder;
import com.belnenor.pangousa.ui.rows.settings.PangoSetting;
import com.belnenor.pangousa.utils.PangoServices;

import java.util.List;

public class AlertsFragment extends SettingBaseFragment implements View.OnClickListener {

	private PangoSetting governmentSetting;
	private PangoSetting realTimeReminders;

	@Override
    protected View getChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
    	View view = inflater.inflate(R.layout.settings_alerts, container, false);
    	
    	governmentSetting = (PangoSetting) view.findViewById(R.id.governmentSetting);
    	realTimeReminders = (PangoSetting) view.findViewById(R.id.realTimeReminders);
    	
    	governmentSetting.setKey("government_alerts");
    	realTimeReminders.setKey("StopRealTimeReminder");
    	
    	// The array is set before updateFromUserInfo is called, so both rows are already in it
    	// when the user's values are applied.
    	settings = new PangoSetting [] {governmentSetting,realTimeReminders};
    	
    	updateFromUserInfo(PangoData.getPangoUser());
    	
		//set listeners
		view.findViewById(R.id.saveButton).setOnClickListener(this);
		
		return view;
	}
	
	@Override
	public void onClick(View v)
	{
		saveSettings(false);
	}

	@Override
	public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> objects) {
		super.onServiceSuccess(service, objects);
		// Runs after the base class has handled the result, so reminders are refreshed only once
		// the saved values are in place.
		PretimeReminder.updateReminders();
	}
}
