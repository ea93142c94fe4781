/*
 * Serializable record of an email, a name, an RFC value, a zip code and a monthly flag. Its string
 * getters turn null into an empty string. parse decodes one JSON object into a one-element list.
 */
package com.belnenor.pangousa.model;

import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InvoiceSat implements Serializable , Parseable<InvoiceSat> {

    private String Email;
    private String Name;
    private String RFC;
    private String ZipCode;
    private boolean  MonthlyActive;

    @Override
    public String toString() {
        return "InvoiceSat{" +
                "Email='" + Email + '\'' +
                ", Name='" + Name + '\'' +
                ", RFC='" + RFC + '\'' +
                ", ZipCode='" + ZipCode + '\'' +
                ", MonthlyActive=" + MonthlyActive +
                '}';
    }

    /**
     * Reads a single object through the class literal, so no TypeToken is needed. For example
     * {"Name":"A"} gives a list holding one InvoiceSat whose other strings read back as empty.
     */
    @Override
    public List<InvoiceSat> parse(String data) {
        List<InvoiceSat> ret = null;
        synchronized (PangoApplication.gson) {
            try {
                // Gson returns null for null text, so null data gives a list holding one null
                // entry rather than null.
                InvoiceSat invoiceSat = PangoApplication.gson.fromJson(data,InvoiceSat.class);
                ret = new ArrayList<>();
                ret.add(invoiceSat);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * The stored field stays null. Only the value read back is replaced by an empty string, and
     * the same applies to the other string getters.
     */
    public String getEmail() {
        return Email == null ? "" : Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    public String getName() {
        return Name == null ? "" : Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getRFC() {
        return RFC == null ? "" : RFC;
    }

    public void setRFC(String RFC) {
        this.RFC = RFC;
    }

    public String getZipCode() {
        return ZipCode == null ? "" : ZipCode;
    }

    public void setZipCode(String zipCode) {
        ZipCode = zipCode;
    }

    /**
     * Reads false when the JSON had no such key.
     */
    public boolean isMonthlyActive() {
        return MonthlyActive;
    }

    public void setMonthlyActive(boolean monthlyActive) {
        MonthlyActive = monthlyActive;
    }
}
