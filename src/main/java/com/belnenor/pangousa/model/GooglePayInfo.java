/*
 * Serializable payment-token record. It holds an id, an account id, an active flag, a token, a
 * pair of long active-from and active-to values, a nonce, and a free-text description that serves
 * as both descriptions.
 */
package com.belnenor.pangousa.model;

import com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable;

import java.io.Serializable;

public class GooglePayInfo implements Serializable, Descriptable {

    public GooglePayInfo() {
    }

    /**
     * Fills every field except description, which stays null until it is assigned directly.
     */
    public GooglePayInfo(int id, int accountId, boolean active, String token, long activeFrom, long activeTo, String nonce) {
        Id = id;
        AccountId = accountId;
        Active = active;
        Token = token;
        ActiveFrom = activeFrom;
        ActiveTo = activeTo;
        this.nonce = nonce;
    }

    public GooglePayInfo(GooglePayInfo googlePayInfo) {

    }
    private static final long serialVersionUID = 1L;

    /**
     * The only source for both descriptions, so they read null until this is set.
     */
    public String description;
    public int Id;
    public int AccountId;
    public boolean Active;
    public String Token;
    public long ActiveFrom;
    public long ActiveTo;
    public String nonce;

    @Override
    public String getShortDescription() {
        return description;
    }

    @Override
    public String getLongDescription() {
        return description;
    }


}
