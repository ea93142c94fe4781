/*
 * Holds one account's wallet-style payment record: ids, an active flag and period, a token and
 * nonce, and contact and address details. It has no logic beyond construction. For display it
 * describes itself by its email address.
 */
package com.belnenor.pangousa.model;

import com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable;

import java.io.Serializable;

public class PaypalInfo implements Serializable, Descriptable {
    private static final long serialVersionUID = 1L;

    public int Id;
    public int AccountId;
    public boolean Active;
    public String paypalToken;
    public long ActiveFrom;
    public long ActiveTo;
    public String nonce;
    public String email;
    public String firstName;
    public String lastName;
    public String phone;
    public String billingAddress;
    public String shippingAddress;

    public PaypalInfo () {

    }

    /**
     * Assigns each argument to the field of the same name, in declaration order.
     */
    public PaypalInfo(int id, int accountId, boolean active, String paypalToken, long activeFrom, long activeTo, String nonce, String email, String firstName, String lastName, String phone, String billingAddress, String shippingAddress) {
        Id = id;
        AccountId = accountId;
        Active = active;
        this.paypalToken = paypalToken;
        ActiveFrom = activeFrom;
        ActiveTo = activeTo;
        this.nonce = nonce;
        this.email = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.phone = phone;
        this.billingAddress = billingAddress;
        this.shippingAddress = shippingAddress;
    }

    public PaypalInfo (PaypalInfo paypal) {

    }

    /**
     * Both descriptions return the email, which is null until it is set.
     */
    @Override
    public String getShortDescription() {
        return this.email;
    }

    @Override
    public String getLongDescription() {
        return this.email;
    }
}
