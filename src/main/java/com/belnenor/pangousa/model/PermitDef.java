/*
 * Describes one purchasable permit type: identity, pricing with discount, convenience fee and VAT,
 * validity and period settings, a date range, per-account and car limits, a linked city and zone,
 * and nested parameter and question lists. parse builds a list of instances from a JSON array
 * through the shared Gson instance, which fills the private fields by reflection; the getters and
 * setters then read and adjust them. Both Descriptable methods expose the name, and clone produces
 * a shallow copy.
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

/**
 * Implementing Cloneable is what lets super.clone in clone succeed, and Serializable also covers
 * the nested lists (see pparamdef).
 */
public class PermitDef implements Serializable , Parseable<PermitDef>, Descriptable , Cloneable {
    private static final long serialVersionUID = 1L;

    private int id;
    private String name;
    private String description;
    private double discount;
    private int validity;
    private String period_units;
    private int period_length;
    private int period_start;
    /**
     * start_date and end_date are plain long values; nothing in this class converts them or checks
     * their order, so an end before the start is kept as given.
     */
    private long start_date;
    private long end_date;
    private float price;
    private int admin_approve;
    private boolean active;
    private int per_account;
    private int max_cars;
    private int business;
    private int allow_car_change;
    private int auto_renew;
    private int max_periods;
    private float permit_convenience_fee; /* The permit's convenience fee */
    private boolean isConvenience_fee_percent; /* True if the convenience fee is percentage and not money */
    private float convenience_fee_percent; /* The convenience fee as a percentage */
    private int type;
    private int prepaid;
    private int cityPermit;
    private String cityPermitName;
    private int zonePermit;
    private String zonePermitName;
    /**
     * Gson matches JSON keys to field names by reflection, so this capitalised spelling, like
     * QuestionForm below, decides which key fills it unless the shared Gson instance sets a naming
     * policy.
     */
    private String ExtraWeekEnd;
    private String lastPurchaseDay;
    /**
     * Written out with the object, so Java serialization of a PermitDef whose list holds elements
     * succeeds only if PParamDef is Serializable; an empty or null list writes no elements.
     */
    private ArrayList<PParamDef> pparamdef;


    private int offset;
    private boolean isReservation;
    /**
     * An int, unlike the float price, so any fractional amount is dropped by whatever conversion
     * the caller applies before calling the setter.
     */
    private int calculatedPrice;
    private boolean showVAT;
    private float VAT ;
    private ArrayList<QuestionForm> QuestionForm;
    private boolean onlyExtend;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public int getValidity() {
        return validity;
    }

    public void setValidity(int validity) {
        this.validity = validity;
    }

    public String getPeriod_units() {
        return period_units;
    }

    public void setPeriod_units(String period_units) {
        this.period_units = period_units;
    }

    public int getPeriod_length() {
        return period_length;
    }

    public void setPeriod_length(int period_length) {
        this.period_length = period_length;
    }

    public int getPeriod_start() {
        return period_start;
    }

    public void setPeriod_start(int period_start) {
        this.period_start = period_start;
    }

    public long getStart_date() {
        return start_date;
    }

    public void setStart_date(long start_date) {
        this.start_date = start_date;
    }

    public long getEnd_date() {
        return end_date;
    }

    public void setEnd_date(long end_date) {
        this.end_date = end_date;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public int getAdmin_approve() {
        return admin_approve;
    }

    public void setAdmin_approve(int admin_approve) {
        this.admin_approve = admin_approve;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getPer_account() {
        return per_account;
    }

    public void setPer_account(int per_account) {
        this.per_account = per_account;
    }

    public int getMax_cars() {
        return max_cars;
    }

    public void setMax_cars(int max_cars) {
        this.max_cars = max_cars;
    }

    public int getBusiness() {
        return business;
    }

    public void setBusiness(int business) {
        this.business = business;
    }

    public int getAllow_car_change() {
        return allow_car_change;
    }

    public void setAllow_car_change(int allow_car_change) {
        this.allow_car_change = allow_car_change;
    }

    public int getAuto_renew() {
        return auto_renew;
    }

    public void setAuto_renew(int auto_renew) {
        this.auto_renew = auto_renew;
    }

    public int getMax_periods() {
        return max_periods;
    }

    public void setMax_periods(int max_periods) {
        this.max_periods = max_periods;
    }

    public float getPermit_convenience_fee() {
        return permit_convenience_fee;
    }

    public void setPermit_convenience_fee(float permit_convenience_fee) {
        this.permit_convenience_fee = permit_convenience_fee;
    }

    public boolean isConvenience_fee_percent() {
        return isConvenience_fee_percent;
    }

    /**
     * Overloaded with the float setter below, and Java picks the overload by argument type:
     * setConvenience_fee_percent(true) sets the flag, while setConvenience_fee_percent(2.5f) sets
     * the percentage value.
     */
    public void setConvenience_fee_percent(boolean convenience_fee_percent) {
        isConvenience_fee_percent = convenience_fee_percent;
    }

    public float getConvenience_fee_percent() {
        return convenience_fee_percent;
    }

    public void setConvenience_fee_percent(float convenience_fee_percent) {
        this.convenience_fee_percent = convenience_fee_percent;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getPrepaid() {
        return prepaid;
    }

    public void setPrepaid(int prepaid) {
        this.prepaid = prepaid;
    }

    public int getCityPermit() {
        return cityPermit;
    }

    public void setCityPermit(int cityPermit) {
        this.cityPermit = cityPermit;
    }

    public String getCityPermitName() {
        return cityPermitName;
    }

    public void setCityPermitName(String cityPermitName) {
        this.cityPermitName = cityPermitName;
    }

    public int getZonePermit() {
        return zonePermit;
    }

    public void setZonePermit(int zonePermit) {
        this.zonePermit = zonePermit;
    }

    public String getZonePermitName() {
        return zonePermitName;
    }

    public void setZonePermitName(String zonePermitName) {
        this.zonePermitName = zonePermitName;
    }

    public String getExtraWeekEnd() {
        return ExtraWeekEnd;
    }

    public void setExtraWeekEnd(String extraWeekEnd) {
        ExtraWeekEnd = extraWeekEnd;
    }

    public String getLastPurchaseDay() {
        return lastPurchaseDay;
    }

    public void setLastPurchaseDay(String lastPurchaseDay) {
        this.lastPurchaseDay = lastPurchaseDay;
    }

    /**
     * Returns the stored list itself, so changes made through it also change this object and any
     * shallow clone sharing it.
     */
    public ArrayList<PParamDef> getPparamdef() {
        return pparamdef;
    }

    public void setPparamdef(ArrayList<PParamDef> pparamdef) {
        this.pparamdef = pparamdef;
    }

    public int getOffset() {
        return offset;
    }

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public boolean isReservation() {
        return isReservation;
    }

    public void setReservation(boolean reservation) {
        isReservation = reservation;
    }

    public int getCalculatedPrice() {
        return calculatedPrice;
    }

    public void setCalculatedPrice(int calculatedPrice) {
        this.calculatedPrice = calculatedPrice;
    }

    public boolean isShowVAT() {
        return showVAT;
    }

    public void setShowVAT(boolean showVAT) {
        this.showVAT = showVAT;
    }

    public float getVAT() {
        return VAT;
    }

    public void setVAT(float VAT) {
        this.VAT = VAT;
    }

    public ArrayList<QuestionForm> getQuestionForm() {
        return QuestionForm;
    }

    public void setQuestionForm(ArrayList<QuestionForm> questionForm) {
        QuestionForm = questionForm;
    }

    public boolean isOnlyExtend() {
        return onlyExtend;
    }

    public void setOnlyExtend(boolean onlyExtend) {
        this.onlyExtend = onlyExtend;
    }

    /**
     * Lists the fields from id through pparamdef, then onlyExtend; offset, isReservation,
     * calculatedPrice, showVAT, VAT and QuestionForm do not appear in the output.
     */
    @Override
    public String toString() {
        return "PermitDef{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", discount=" + discount +
                ", validity=" + validity +
                ", period_units='" + period_units + '\'' +
                ", period_length=" + period_length +
                ", period_start=" + period_start +
                ", start_date=" + start_date +
                ", end_date=" + end_date +
                ", price=" + price +
                ", admin_approve=" + admin_approve +
                ", active=" + active +
                ", per_account=" + per_account +
                ", max_cars=" + max_cars +
                ", business=" + business +
                ", allow_car_change=" + allow_car_change +
                ", auto_renew=" + auto_renew +
                ", max_periods=" + max_periods +
                ", permit_convenience_fee=" + permit_convenience_fee +
                ", isConvenience_fee_percent=" + isConvenience_fee_percent +
                ", convenience_fee_percent=" + convenience_fee_percent +
                ", type=" + type +
                ", prepaid=" + prepaid +
                ", cityPermit=" + cityPermit +
                ", cityPermitName='" + cityPermitName + '\'' +
                ", zonePermit=" + zonePermit +
                ", zonePermitName='" + zonePermitName + '\'' +
                ", ExtraWeekEnd='" + ExtraWeekEnd + '\'' +
                ", lastPurchaseDay='" + lastPurchaseDay + '\'' +
                ", pparamdef=" + pparamdef +
                ", onlyExtend=" + onlyExtend +
                '}';
    }

    /**
     * Returns the constant 0 and does not read the offset field, so setOffset has no effect on
     * this value.
     */
    public int getOffsetMilis() {
        return 0;
    }

    /**
     * Expects a JSON array of permit definition objects and returns one PermitDef per element; a
     * bare object, malformed text or a type mismatch makes Gson throw, and the catch below handles
     * it.
     */
    @Override
    public List<PermitDef> parse(String json) {
        // Locks the application-wide Gson object, so parses in these model classes, and any other
        // code holding that lock, run one at a time.
        synchronized (PangoApplication.gson) {
            try {
                // The anonymous TypeToken subclass keeps the generic argument PermitDef, which a
                // plain ArrayList.class would lose to erasure, so Gson builds PermitDef elements
                // rather than generic maps.
                Type collectionType = new TypeToken<ArrayList<PermitDef>>() {
                }.getType();
                return PangoApplication.gson.fromJson(json, collectionType);
            } catch (Exception e) {
                e.printStackTrace();
                // Failure is reported only as a printed stack trace and a null result, so callers
                // must check for null before using the list.
                return null;
            }
        }
    }

    /**
     * Both descriptions return the name unchanged, so a null name yields null for either.
     */
    @Override
    public String getShortDescription() {
        return name;
    }

    @Override
    public String getLongDescription() {
        return name;
    }

    /**
     * Object.clone copies each field value, so strings and numbers are independent afterwards, but
     * pparamdef and QuestionForm remain the same list objects in both copies.
     */
    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            // On CloneNotSupportedException the result is a new PermitDef with every field at its
            // default, not a copy of this one.
            PermitDef defClon = new PermitDef();
            return defClon;
        }
    }
}
