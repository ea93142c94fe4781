/*
 * Holds a wallet record (account, active period, amount, auto-recharge flag, id, message, payment
 * method and token) and describes it by its amount, formatted to two decimals with a currency
 * symbol added.
 */
package com.belnenor.pangousa.model;

import com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable;
import com.belnenor.pangousa.utils.Util;

import java.io.Serializable;

public class WalletInfo implements Serializable, Descriptable {
    private static final long serialVersionUID = 1L;

	public int AccountId;
	public boolean Active;
	public String ActiveFrom;
	public String ActiveTo;
	public double Amount;
	public boolean AutoRecharge;
	public int Id;
	public String Message;
	public int PaymentMethod;
	public int TokenId;
	public WalletInfo(){

	}
	/**
	 * Copies every field from obj through the full constructor, so obj must be non-null. The
	 * String fields end up shared, not duplicated.
	 */
	public WalletInfo(WalletInfo obj){
		this(obj.AccountId, obj.Active, obj.ActiveFrom, obj.ActiveTo, obj.Amount,
				obj.AutoRecharge, obj.Id, obj.Message, obj.TokenId, obj.PaymentMethod);
	}
	public WalletInfo(int accountId, boolean active, String activeFrom,
			String activeTo, double amount, boolean autoRecharge, int id,
			String message, int tokenId, int paymentMethod) {
		super();
		this.Message = message;
		this.AccountId = accountId;
		this.Active = active;
		this.ActiveFrom = activeFrom;
		this.ActiveTo = activeTo;
		this.Amount = amount;
		this.AutoRecharge = autoRecharge;
		this.Id = id;
		this.TokenId = tokenId;
		this.PaymentMethod = paymentMethod;
	}
	@Override
	public String getShortDescription() {
		// Formats Amount to two decimals before Util.addCurrencySymbol, so 12.5 becomes 12.50.
		// String.format uses the default locale, so the decimal separator can be a comma. The long
		// description is built identically.
		return Util.addCurrencySymbol(String.format("%.2f", Amount));
	}

	@Override
	public String getLongDescription() {
		return Util.addCurrencySymbol(String.format("%.2f", Amount));
	}

}
