/*
 * Holds a Venmo payment record for an account as public fields: a token, a nonce, activity window
 * timestamps, a username and display labels. Gson fills these fields when it builds the venmoInfo
 * field of UpdateVenmoResponse.
 */
package com.belnenor.pangousa.model;

import com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable;

import java.io.Serializable;

public class VenmoInfo implements Serializable, Descriptable {
    private static final long serialVersionUID = 1L;

    public int Id;
    public int AccountId;
    public boolean Active;
    public String venmoToken;
    public long ActiveFrom;
    public long ActiveTo;
    public String nonce;
    public String username;
    public String typeLabel;
    public String description;

    public VenmoInfo() {
    }

    public VenmoInfo(VenmoInfo venmoInfo) {

    }

    public VenmoInfo(int id, int accountId, boolean active, String venmoToken, long activeFrom, long activeTo, String nonce, String username, String typeLabel, String description) {
        Id = id;
        AccountId = accountId;
        Active = active;
        this.venmoToken = venmoToken;
        ActiveFrom = activeFrom;
        ActiveTo = activeTo;
        this.nonce = nonce;
        this.username = username;
        this.typeLabel = typeLabel;
        this.description = description;
    }

    @Override
    public String getShortDescription() {
        return username;
    }

    @Override
    public String getLongDescription() {
        return username;
    }
}
