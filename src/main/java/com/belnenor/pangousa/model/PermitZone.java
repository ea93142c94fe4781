/*
 * Keeps the offer as a plain bean that parse fills from JSON through the shared Gson instance,
 * accepting either a single object or an array. Every getter returns its field except
 * getPeriod_start, which always returns 1, so the stored period_start is visible only through
 * toString. The two overloaded setConvenience_fee_percent methods write different fields, chosen
 * by argument type, and the nineteen-argument constructor assigns each argument to the field of
 * the same name.
 */
package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Per-zone permit offer with pricing and period data.
 */
public class PermitZone implements Serializable, Parseable<PermitZone>{

    public PermitZone() {
    }

    /**
     * Neighbouring parameters such as convenience_fee and convenience_fee_percent, or
     * period_length and period_start, share a type, so swapped values compile without warning.
     */
    public PermitZone(String additionalDescription, int can_auto_renew, String cityPermit, float convenience_fee, float convenience_fee_percent, long end_to, boolean isConvenience_fee_percent, boolean isReadOnly, String locationName, int max_periods, int period_length, int period_start, char period_units, int permitId, String permitName, int permit_type, float price, long start_from, int validity) {
        this.additionalDescription = additionalDescription;
        this.can_auto_renew = can_auto_renew;
        this.cityPermit = cityPermit;
        this.convenience_fee = convenience_fee;
        this.convenience_fee_percent = convenience_fee_percent;
        this.end_to = end_to;
        this.isConvenience_fee_percent = isConvenience_fee_percent;
        this.isReadOnly = isReadOnly;
        this.locationName = locationName;
        this.max_periods = max_periods;
        this.period_length = period_length;
        this.period_start = period_start;
        this.period_units = period_units;
        this.permitId = permitId;
        this.permitName = permitName;
        this.permit_type = permit_type;
        this.price = price;
        this.start_from = start_from;
        this.validity = validity;
    }

    private String additionalDescription;
    private int can_auto_renew;
    private String cityPermit;
    private float convenience_fee;
    private float convenience_fee_percent;
    private long end_to;
    private boolean isConvenience_fee_percent;
    private boolean isReadOnly;
    private String locationName;
    private int max_periods;
    private int period_length;
    private int period_start;
    /**
     * A single char; Gson reads it from a JSON string of exactly one character and throws
     * otherwise, which parse turns into a null result.
     */
    private char period_units;
    private int permitId;
    private String permitName;
    private int permit_type;
    /**
     * price, convenience_fee and convenience_fee_percent are floats, so amounts such as 0.1 are
     * held approximately, and sums of them can drift by a small fraction.
     */
    private float price;
    private long start_from;
    private int validity;

    public String getAdditionalDescription() {
        return additionalDescription;
    }

    public void setAdditionalDescription(String additionalDescription) {
        this.additionalDescription = additionalDescription;
    }

    public int getCan_auto_renew() {
        return can_auto_renew;
    }

    public void setCan_auto_renew(int can_auto_renew) {
        this.can_auto_renew = can_auto_renew;
    }

    public String getCityPermit() {
        return cityPermit;
    }

    public void setCityPermit(String cityPermit) {
        this.cityPermit = cityPermit;
    }

    public float getConvenience_fee() {
        return convenience_fee;
    }

    public void setConvenience_fee(float convenience_fee) {
        this.convenience_fee = convenience_fee;
    }

    public float getConvenience_fee_percent() {
        return convenience_fee_percent;
    }

    public void setConvenience_fee_percent(float convenience_fee_percent) {
        this.convenience_fee_percent = convenience_fee_percent;
    }

    public long getEnd_to() {
        return end_to;
    }

    public void setEnd_to(long end_to) {
        this.end_to = end_to;
    }

    public boolean isConvenience_fee_percent() {
        return isConvenience_fee_percent;
    }

    /**
     * Overload of the float setter above: a boolean argument sets isConvenience_fee_percent and a
     * float sets convenience_fee_percent, so setConvenience_fee_percent(3f) leaves the flag
     * unchanged.
     */
    public void setConvenience_fee_percent(boolean convenience_fee_percent) {
        isConvenience_fee_percent = convenience_fee_percent;
    }

    public boolean isReadOnly() {
        return isReadOnly;
    }

    public void setReadOnly(boolean readOnly) {
        isReadOnly = readOnly;
    }

    public String getLocationName() {
        return locationName;
    }

    public void setLocationName(String locationName) {
        this.locationName = locationName;
    }

    public int getMax_periods() {
        return max_periods;
    }

    public void setMax_periods(int max_periods) {
        this.max_periods = max_periods;
    }

    public int getPeriod_length() {
        return period_length;
    }

    public void setPeriod_length(int period_length) {
        this.period_length = period_length;
    }

    /**
     * Returns the constant 1 whatever was stored: after setPeriod_start(5) this still returns 1
     * while toString shows period_start=5.
     */
    public int getPeriod_start() {
        return 1;
    }

    public void setPeriod_start(int period_start) {
        // The stored value reaches callers only through toString, since getPeriod_start ignores
        // it.
        this.period_start = period_start;
    }

    public char getPeriod_units() {
        return period_units;
    }

    public void setPeriod_units(char period_units) {
        this.period_units = period_units;
    }

    public int getPermitId() {
        return permitId;
    }

    public void setPermitId(int permitId) {
        this.permitId = permitId;
    }

    public String getPermitName() {
        return permitName;
    }

    public void setPermitName(String permitName) {
        this.permitName = permitName;
    }

    public int getPermit_type() {
        return permit_type;
    }

    public void setPermit_type(int permit_type) {
        this.permit_type = permit_type;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public long getStart_from() {
        return start_from;
    }

    public void setStart_from(long start_from) {
        this.start_from = start_from;
    }

    public int getValidity() {
        return validity;
    }

    public void setValidity(int validity) {
        this.validity = validity;
    }

    @Override
    public String toString() {
        // Prints the stored period_start, not the getter's value, and period_units as its raw
        // character.
        return "PermitZone{" +
                "additionalDescription='" + additionalDescription + '\'' +
                ", can_auto_renew=" + can_auto_renew +
                ", cityPermit='" + cityPermit + '\'' +
                ", convenience_fee=" + convenience_fee +
                ", convenience_fee_percent=" + convenience_fee_percent +
                ", end_to=" + end_to +
                ", isConvenience_fee_percent=" + isConvenience_fee_percent +
                ", isReadOnly=" + isReadOnly +
                ", locationName='" + locationName + '\'' +
                ", max_periods=" + max_periods +
                ", period_length=" + period_length +
                ", period_start=" + period_start +
                ", period_units=" + period_units +
                ", permitId=" + permitId +
                ", permitName='" + permitName + '\'' +
                ", permit_type=" + permit_type +
                ", price=" + price +
                ", start_from=" + start_from +
                ", validity=" + validity +
                '}';
    }

    /**
     * A null json throws at startsWith; that and any Gson error are caught, printed and turned
     * into a null return.
     */
    @Override
    public List<PermitZone> parse(String json) {
        synchronized (PangoApplication.gson) {
            try {
                // The check is on the raw first character with no trimming, so input with a space
                // before '[' gets wrapped into a nested array, which Gson cannot map to
                // PermitZone, and the result is null.
                String jsonToParse = json;
                // wrap a single object so it parses as a list
                if (!jsonToParse.startsWith("["))
                    jsonToParse = "[" + json + "]";
                // The TypeToken subclass preserves the PermitZone element type through erasure, so
                // Gson builds PermitZone objects with their private fields set by reflection.
                Type collectionType = new TypeToken<ArrayList<PermitZone>>() {
                }.getType();
                return PangoApplication.gson.fromJson(jsonToParse, collectionType);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
