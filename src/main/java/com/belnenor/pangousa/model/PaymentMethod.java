/*
 * A selectable payment option with a numeric type, a label, a default flag, a token id and a
 * session key. parse reads a JSON array of these through the shared Gson instance, holding its
 * lock. Both descriptions return the label, so a chooser shows the same text in short and long
 * form.
 */
package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PaymentMethod implements Serializable, Parseable<PaymentMethod>, Descriptable {

    private static final long serialVersionUID = 1L;
    /**
     * Read only through the accessors; there is no mapping from numbers to kinds in this type.
     */
    private int type;
    private String text;
    private boolean isDefault;
    private int tokenId;
    private String sessionKey;

    public PaymentMethod() {
    }

    public PaymentMethod(int type, String text, boolean isDefault, int tokenId, String sessionKey) {
        super();
        this.type = type;
        this.text = text;
        this.isDefault = isDefault;
        this.tokenId = tokenId;
        this.sessionKey = sessionKey;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }

    public int getTokenId() {
        return tokenId;
    }

    public void setTokenId(int tokenId) {
        this.tokenId = tokenId;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    @Override
    public String toString() {
        return "PaymentMethod{" +
                "type=" + type +
                ", text='" + text + '\'' +
                ", isDefault=" + isDefault +
                ", tokenId=" + tokenId +
                ", sessionKey=" + sessionKey +
                '}';
    }

    /**
     * Needs a top-level JSON array; a single object or malformed input makes Gson throw, and the
     * method returns null. Holding the shared Gson lock serializes this parse with those of the
     * other models.
     */
    @Override
    public List<PaymentMethod> parse(String json) {

        synchronized (PangoApplication.gson) {
            try {
                Type listType = new TypeToken<ArrayList<PaymentMethod>>() {
                }.getType();

                List<PaymentMethod> paymentMethods = PangoApplication.gson.fromJson(json, listType);

                return paymentMethods;
            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Returns the label, which is null when the JSON lacked it.
     */
    @Override
    public String getShortDescription() {
        return this.text;
    }

    /**
     * Identical to the short description.
     */
    @Override
    public String getLongDescription() {
        return this.text;
    }
}
