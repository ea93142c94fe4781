/*
 * Carries an account's card record as public fields: activity window timestamps, a type number, a
 * session key and a name. Gson fills them directly when it builds the univCardInfo field of
 * UpdateUnivCardResponse.
 */
package com.belnenor.pangousa.model;

import com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable;

import java.io.Serializable;

public class UnivCardInfo implements Serializable, Descriptable {
    private static final long serialVersionUID = 1L;

    public int Id;
    public int AccountId;
    public boolean Active;
    public long ActiveFrom;
    public long ActiveTo;
    public int UnivCardType;
    public String SessionKey;
    public String UnivCardName;

    public UnivCardInfo() {
    }

    public UnivCardInfo(UnivCardInfo univCardInfo)
    {

    }

    public UnivCardInfo(int id, int accountId, boolean active, long activeFrom, long activeTo, int univCardType, String sessionKey, String univCardName) {
        Id = id;
        AccountId = accountId;
        Active = active;
        ActiveFrom = activeFrom;
        ActiveTo = activeTo;
        UnivCardType = univCardType;
        SessionKey = sessionKey;
        UnivCardName = univCardName;
    }

    /**
     * Both descriptions render Id as decimal text through string concatenation, so Id 42 yields
     * "42" and no other field is used.
     */
    @Override
    public String getShortDescription() {
        return "" + Id;
    }

    @Override
    public String getLongDescription() {
        return "" + Id;
    }
}
