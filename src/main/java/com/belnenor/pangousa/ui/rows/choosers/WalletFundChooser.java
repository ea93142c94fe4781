/*
 * Chooser holding exactly one item, the current user's walletInfo, wrapped in a one-element list.
 * The list is rebuilt from the user passed to each user-info change while the view is attached.
 * Editing is always allowed, and no append row is added.
 */
package com.belnenor.pangousa.ui.rows.choosers;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.model.PangoUser;
import com.belnenor.pangousa.model.WalletInfo;

import java.util.ArrayList;
import java.util.List;

public class WalletFundChooser extends PangoChooser<WalletInfo> implements PangoData.OnUserInfoChangedListener{

	
	public WalletFundChooser(Context context){
		this(context, null);
		
	}

	public WalletFundChooser(Context context, AttributeSet attrs){
		this(context, attrs, 0);
	}

	public WalletFundChooser(Context context, AttributeSet attrs, int defStyleAttr){
		this(context, attrs, defStyleAttr, 0);
	}

	public WalletFundChooser(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
		super(context, attrs, defStyleAttr, defStyleRes);

		List<WalletInfo> list = new ArrayList<WalletInfo>();
		// The list has one element even when walletInfo is null, in which case that element is
		// null.
		list.add(PangoData.getPangoUser().walletInfo);
		setItems(list);
	}

	@Override
	protected boolean canEdit() {
		return true;
	}
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		PangoData.addUserInfoChangedListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		PangoData.removeUserInfoChangedListener(this);
	}
	@Override
		public void onUserInfoChanged(PangoUser user) {

		List<WalletInfo> list = new ArrayList<WalletInfo>();
		// Reads the wallet from the callback's user rather than from PangoData.getPangoUser().
		list.add(user.walletInfo);
		setItems(list);
	}

	
	@Override
	protected void getAppendableView(ViewGroup appendPlaceHolder) {
		
	}
	
	
}
