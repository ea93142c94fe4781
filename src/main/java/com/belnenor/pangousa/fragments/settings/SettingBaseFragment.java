/*
 * Shared base for settings screens: it keeps an array of setting rows in step with the current
 * user and sends the rows' values to the server. While the fragment is resumed, user-info changes
 * reach updateFromUserInfo, which writes each row's value by key. saveSettings turns on the
 * loading state and makes an asynchronous request. The request ends in onServiceSuccess or
 * onServiceError, and both of them turn the loading state off. On success the returned user is
 * stored and a confirmation dialog opens, whose button can pop all fragments if the save asked for
 * it.
 */
package com.belnenor.pangousa.fragments.settings;

import android.content.DialogInterface;

import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.fragments.PangoSimpleFragment;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.PangoUser;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.rows.settings.PangoSetting;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;

import java.util.HashMap;
import java.util.List;

public abstract class SettingBaseFragment extends PangoSimpleFragment
	implements PangoData.OnUserInfoChangedListener, PangoServices.PangoModelListener
{
	/**
	 * Subclasses must fill this before updateFromUserInfo or saveSettings runs, because both loop
	 * over it directly.
	 */
	protected PangoSetting[] settings;
	
	/**
	 * Holds the saveSettings argument until the asynchronous reply arrives, where the success
	 * dialog's button reads it. Each save overwrites it, so overlapping saves use the last value.
	 */
	private boolean isRemoveAllFragments;

	@Override
	public void onResume()
	{
		super.onResume();
		// The listener is registered only between onResume and onPause, so user changes update the
		// rows only while the screen is in the foreground.
		PangoData.addUserInfoChangedListener(this);
	}

	@Override
	public void onPause()
	{
		PangoData.removeUserInfoChangedListener(this);
		super.onPause();
	}
	
	protected void updateFromUserInfo(PangoUser info)
	{
		// Each row looks up its own value by its key.
		for (PangoSetting setting : settings)
			setting.setValue(info.getSettingValue(setting.getKey()));
	}
	
	protected void saveSettings(boolean isRemoveAllFragments)
	{
		this.isRemoveAllFragments = isRemoveAllFragments;
		// The local map hides the field of the same name, so the loop must use this.settings. If a
		// key repeats in the array, the row that comes last wins.
		HashMap<String, String> settings = new HashMap<>();
		for (PangoSetting setting : this.settings)
			settings.put(setting.getKey(), setting.getValue());
		
		// Cleared again by whichever service callback answers.
		parent.setLoading(true);
		PangoServices.setSetting(settings, this, mActivity);
	}
	
	// ************************************************************************
	// Listeners...
	// ************************************************************************
	
	@Override
	public void onUserInfoChanged(PangoUser info)
	{
		updateFromUserInfo(info);
	}
	
	@Override
	public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> data)
	{
		// The reply may arrive after the fragment has left its activity, and then there is nothing
		// to update or show.
		if (getActivity() == null)
			return;
		
		parent.setLoading(false);
		if (data != null)
		{
			// The reply's first element must be the updated user.
			PangoData.setPangoUser((PangoUser) data.get(0));
			AlertUtil.getDecoratedDialog(
				getActivity(),
				1,
				R.string.app_name, getString(R.string.settings_updated),
				false,
				R.string.ok, null,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						// Reads the flag stored by the latest saveSettings call.
						if (isRemoveAllFragments)
							parent.popAllFragments();
					}
				},
				null,
				null,
				false
			).show();
		}
	}
	
	@Override
	public void onServiceError(PangoServices.Services service, PangoServiceError error)
	{
		if (getActivity() == null)
			return;
		
		parent.setLoading(false);
		// 540: server is under maintenance
		if (error != null && error.getStatus() == 540)
		{
			// The OK button sends the app back to its init screen through MainActivity.
			AlertUtil.getDecoratedDialogMaintenance(
				getActivity(),
				1,
				R.string.app_name, error.getErrorMessage(),
				false,
				R.string.ok, null,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						((MainActivity) getActivity()).goToInit();
					}
				},
				null,
				null,
				false, false
			).show();
		}
		else if (error != null && !error.getErrorType().equals("TimeoutError"))
		{
			// A null error or a TimeoutError shows no dialog, so in those cases only the loading
			// state is cleared.
			AlertUtil.getDecoratedDialog(
				getActivity(),
				1,
				R.string.app_name, error.toString(),
				true,
				R.string.ok, null, null, null, null, false
			).show();
		}
	}
	
}
