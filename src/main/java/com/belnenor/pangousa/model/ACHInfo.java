/*
 * Serializable holder for one bank account's owner, address, routing and status details, shown in
 * choosers through its short and long descriptions.
 */
package com.belnenor.pangousa.model;

import com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable;

import java.io.Serializable;

public class ACHInfo implements Serializable, Descriptable
{
	/**
	 * Fixing the version keeps earlier serialized instances readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;
	
	public int AccountId;
	public String AccountNumber;
	public String AccountType;
	public boolean Active;
	public boolean AllowPurchase;
	public String BillingAddress;
	public String BusinessName;
	public boolean CanConfirm;
	public boolean CanRetry;
	public String City;
	public String FirstName;
	public boolean HasPendingPayment;
	public int Id;
	public boolean IsVerified;
	public String LastName;
	public String Nonce;
	public String OwnershipType;
	public String RoutingNumber;
	public String State;
	public String ZipCode;

	
	public ACHInfo()
	{	}
	
	/**
	 * Copies each argument into the field with the matching name, without any checks.
	 */
	public ACHInfo(int accountId, String accountNumber, String accountType, boolean active, boolean allowPurchase, String billingAddress,
		String businessName, boolean canConfirm, boolean canRetry, String city, String firstName, boolean hasPendingPayment, int id,
		boolean isVerified, String lastName, String nonce, String ownershipType, String routingNumber, String state, String zipCode)
	{
		AccountId = accountId;
		AccountNumber = accountNumber;
		AccountType = accountType;
		Active = active;
		AllowPurchase = allowPurchase;
		BillingAddress = billingAddress;
		BusinessName = businessName;
		CanConfirm = canConfirm;
		CanRetry = canRetry;
		City = city;
		FirstName = firstName;
		HasPendingPayment = hasPendingPayment;
		Id = id;
		IsVerified = isVerified;
		LastName = lastName;
		Nonce = nonce;
		OwnershipType = ownershipType;
		RoutingNumber = routingNumber;
		State = state;
		ZipCode = zipCode;
	}

	// Copies none of the given instance's fields.
	public ACHInfo(ACHInfo achInfo)
	{
	}

	/**
	 * Concatenating with the empty string turns the int into text, so Id 42 gives "42".
	 */
	@Override
	public String getShortDescription()
	{ return "" + Id; }

	/**
	 * Null names print as "null", so FirstName null with LastName "Lee" gives "null Lee".
	 */
	@Override
	public String getLongDescription()
	{ return FirstName + " " + LastName; }
	
}
