/*
 * Holds one account's profile as Gson builds it from a server reply, plus the helpers that read
 * its feature flags, settings, restrictions and cars. parse unwraps an optional
 * "getParkingInfoResult" wrapper and deserializes the user. It then merges the reply's settings
 * into a static list that every instance shares, and saves the normalized base URLs as
 * preferences. Setting lookups read only that static list and fall back to Setting.getDefault.
 * Most feature checks first test a server capability in sysInformation, then the user's own
 * setting. Setting writes are dropped until the first parse has created the shared list.
 */
package com.belnenor.pangousa.model;

import android.content.Context;
import android.text.TextUtils;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class PangoUser implements Serializable, Parseable<PangoUser> {

    private static final long serialVersionUID = 1L;

    public String token;
    public int account_id;
    public AuthenticationData authentication_data;
    public String account_num = "";
    public String address = "";
    public float balance;
    public String baseURL = "";
    public String baseUrlAvailability = "";
    public int canPark;
    public int canParkToken;
    public String cannotParkMessage;
    public List<CarStatus> carsStatus;
    public String city = "";
    public String contact_id;
    public String country = "";
    public ArrayList<DriverInformation> driverInformation;
    public String email = "";
    public String expiry_date = "";
    public String first_name = "";
    public boolean hasCars;
    public int hasReminderService;
    public int isFirstTime;
    public boolean isRegistrationFinished;
    public String last_4_digits = "";
    public String last_name = "";
    public WalletInfo walletInfo;
    public List<Permit> permits;
    public String phoneNumber = "";
    public String prefix = "";
    public String prepaid_card_id = "";
    public String prepaid_expiry;
    public int prepaid_status;
    public double reminderServicePrice;
    public ArrayList<Restriction> restrictions;
    /**
     * The settings exactly as deserialized; parse copies each pair into settingsInternal, and
     * getSettingValue never reads this field.
     */
    public ArrayList<Setting> settings;
    /**
     * Shared by every instance and kept across parses: it is created by the first successful parse
     * and never cleared, so a later reply only overwrites or adds keys.
     */
    public static ArrayList<Setting> settingsInternal;
    public String state;
    public SysInfo sysInformation;
    public int web_user_id;
    public String zip_code;
    public int defaultPaymentMethod;
    public int numberOfDaysForSaveTrial;
    public double pangoSaveServicePrice;
    public PayingTickets payingTickets;
    public ArrayList<WalletPackage> walletPackage;
    public ArrayList<CCInfo> ccInfo;
    public String lat;
    public String lng;
    public VenmoInfo venmoInfo;
    public PaypalInfo paypalInfo;
    public ACHInfo ACHInfo;
    public GooglePayInfo googlePayInfo;
    public UnivCardInfo univCardInfo;
    public boolean isBusiness;
    public BusinessInfo businessInfo;


    public PangoUser() {
    }

    public SysInfo getSysInformation() {
        return sysInformation;
    }

    public void setSysInformation(SysInfo sysInformation) {
        this.sysInformation = sysInformation;
    }

    public double getPangoSaveServicePrice() {
        return pangoSaveServicePrice;
    }

    public void setPangoSaveServicePrice(double pangoSaveServicePrice) {
        this.pangoSaveServicePrice = pangoSaveServicePrice;
    }

    public String getBaseURL() {
        if (baseURL == null) {
            return "";
        }
        return baseURL.replaceAll("\\\\/", "/").replace("http://", "https://").trim();
    }

    /**
     * Unlike getBaseURL, this writes "" back into the field when it is null and leaves the scheme
     * as it is; it only unescapes "\/" and trims.
     */
    public String getBaseUrlAvailability() {
        if (baseUrlAvailability == null) {
            baseUrlAvailability = "";
        }

        return baseUrlAvailability.replaceAll("\\\\/", "/").trim();
    }

    public String getPhoneNumber() {
        return phoneNumber == null ? "" : phoneNumber;
    }

    public String getPrefix() {
        return prefix == null ? "" : prefix;
    }

    /**
     * Expects sysInformation to be set. Any nonzero mode counts as visible, while
     * isPangoSaveVisible needs exactly mode 2.
     */
    public boolean isReminderServiceVisible() {
        return sysInformation.reminderServiceMode != 0;
    }

    /**
     * Both values are compared as strings. The reminder is on only when the time-reminder setting
     * is anything but "0" and the opt-in setting is exactly "1". A missing key falls back to
     * Setting.getDefault.
     */
    public boolean isPangoSaveReminderOn() {
        return !getSettingValue("pango_save_time_reminder").equals("0") &&
                getSettingValue("pango_save_opt_in").equals("1");
    }

    /**
     * Integer.valueOf throws NumberFormatException when the stored or default value is not a
     * decimal integer; the result is unboxed to int.
     */
    public int getPangoSaveTimeReminderValue() {
        return Integer.valueOf(getSettingValue("pango_save_time_reminder_duration"));
    }

    public boolean isPangoSaveVisible() {
        return sysInformation.reminderServiceMode == 2; //Pango Save
    }

    public boolean isPangoSaveOn() {
        return getSettingValue("pango_save_opt_in").equals("1");
    }

    /**
     * Reads the app name string resource and checks, case-sensitively, whether it contains either
     * of two fixed substrings.
     */
    public boolean is7MinsAlertVisible(Context context) {
        return context.getResources().getString(R.string.appName).contains("meterUp") || context.getResources().getString(R.string.appName).contains("Pango");
    }

    public boolean is7MinutesOn(Context context) {
        return is7MinsAlertVisible(context) && !getSettingValue("7_min_alert").equals("0");
    }

    /**
     * Returns false unless sysInformation exists and parkoMode is exactly 1. Only then does the
     * user's own setting decide.
     */
    public boolean getParkingAvailability() {
        if (sysInformation == null || (sysInformation != null && sysInformation.parkoMode != 1)) {
            return false;
        }

        return isOn("parkingAvailability");
    }

    /**
     * Expects sysInformation to be set. The server capability gates the user setting, so a user
     * value of "1" still yields false when the map data provider is off.
     */
    public boolean getBestParkingMode() {
        if (!sysInformation.isMapDataProvider()) {
            return false;
        }

        return isOn("bestParkingMode");
    }

    public boolean getReceiveNotifications() {
        if (!sysInformation.isReceiveNotifications()) {
            return false;
        }

        return isOn("receiveNotifications");
    }

    /**
     * Any value other than exactly "0" counts as on, including null or an empty string.
     */
    public boolean isOn(String key) {
        return !"0".equals(getSettingValue(key));
    }


    /**
     * Returns the value of the first restriction whose type matches. When the list is null or has
     * no match, the result comes from Restriction.getDefault.
     */
    public int getRestrictionValue(int type) {
        if (restrictions != null) {
            for (Restriction r : restrictions) {
                if (r.type == type) {
                    return r.value;
                }
            }
        }
        return Restriction.getDefault(type);
    }

    /**
     * Matches on name, not type, and updates only the first match in place. When the list is null
     * or nothing matches, this does nothing and adds no entry.
     */
    public void setRestrictionValue(String name, int value) {
        if (restrictions != null) {
            for (Restriction r : restrictions) {
                if (r.name.equals(name)) {
                    r.value = value;
                    return;
                }
            }
        }
    }

    /**
     * Linear scan of the static list, first key match wins. This covers settings merged from any
     * earlier parse, not just this instance's reply.
     */
    public String getSettingValue(String key) {
        if (settingsInternal != null) {
            for (Setting s : settingsInternal) {
                if (s.k.equals(key)) {
                    return s.v;
                }
            }
        }

        return Setting.getDefault(key);
    }

    /**
     * Overwrites an existing key or appends a new pair. Before parse has created settingsInternal
     * the call is silently ignored, and so is any later getSettingValue fallback change.
     */
    public void setSettingValue(String k, String v) {
        if (settingsInternal != null) {
            for (Setting s : settingsInternal) {
                if (s.k.equals(k)) {
                    s.v = v;
                    return;
                }
            }

            Setting setting = new Setting();
            setting.k = k;
            setting.v = v;

            settingsInternal.add(setting);
        }
    }

    @Override
    public List<PangoUser> parse(String json) {
        // Locks the shared Gson instance so that concurrent parses run one at a time. The lock
        // also serializes the updates that parse makes to the static settings list.
        synchronized (PangoApplication.gson) {
            try {

                JSONObject jsonObj = new JSONObject(json);

                PangoUser pangoUserObj;

                // The reply may come wrapped in a "getParkingInfoResult" object or arrive bare;
                // both forms yield the same user.
                if (jsonObj.has("getParkingInfoResult")) {
                    pangoUserObj = PangoApplication.gson.fromJson(jsonObj.getJSONObject("getParkingInfoResult").toString(), PangoUser.class);
                } else {
                    pangoUserObj = PangoApplication.gson.fromJson(json, PangoUser.class);
                }

                // On success the list always has exactly one element.
                List<PangoUser> pangoUsers = new ArrayList<PangoUser>();
                pangoUsers.add(pangoUserObj);

                // Must run before the merge, because setSettingValue drops every write while the
                // list is null.
                if (settingsInternal == null) {
                    settingsInternal = new ArrayList<>();
                }

                // Reply values overwrite matching keys and new keys are appended. Keys missing
                // from this reply keep their earlier values.
                if (pangoUserObj.settings != null) {
                    for (Setting s : pangoUserObj.settings) {
                        setSettingValue(s.k, s.v);
                    }
                }

                // A preference is saved only when the normalized URL is non-empty, so a reply
                // without a URL leaves the stored one in place.
                if (!TextUtils.isEmpty(pangoUserObj.getBaseURL())) {
                    PangoApplication.savePreference("baseUrl", pangoUserObj.getBaseURL());
                }

                if (!TextUtils.isEmpty(pangoUserObj.getBaseUrlAvailability())) {
                    PangoApplication.savePreference("baseUrlAvailability", pangoUserObj.getBaseUrlAvailability());
                }

                return pangoUsers;

            } catch (Exception ex) {
                ex.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Expects carsStatus to be non-null. The plate match is an exact, case-sensitive string
     * comparison; the first match is returned, or null when nothing matches.
     */
    public CarStatus findCarByNo(String car_no) {
        for (CarStatus cs : carsStatus) {
            if (cs.car_no.equals(car_no)) {
                return cs;
            }
        }
        return null;
    }

    /**
     * Same scan as findCarByNo, but by numeric id; returns null when no car has that id.
     */
    public CarStatus findCarById(int car_id) {
        for (CarStatus cs : carsStatus) {
            if (car_id == cs.car_id) {
                return cs;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return "PangoUser{" +
                "token='" + token + '\'' +
                ", account_id=" + account_id +
                ", account_num='" + account_num + '\'' +
                ", address='" + address + '\'' +
                ", balance=" + balance +
                ", baseURL='" + baseURL + '\'' +
                ", canPark=" + canPark +
                ", canParkToken=" + canParkToken +
                ", cannotParkMessage='" + cannotParkMessage + '\'' +
                ", carsStatus=" + carsStatus +
                ", city='" + city + '\'' +
                ", country='" + country + '\'' +
                ", driverInformation=" + driverInformation +
                ", email='" + email + '\'' +
                ", expiry_date='" + expiry_date + '\'' +
                ", first_name='" + first_name + '\'' +
                ", hasCars=" + hasCars +
                ", hasReminderService=" + hasReminderService +
                ", isFirstTime=" + isFirstTime +
                ", isRegistrationFinished=" + isRegistrationFinished +
                ", last_4_digits='" + last_4_digits + '\'' +
                ", last_name='" + last_name + '\'' +
                ", permits=" + permits +
                ", phoneNumber='" + phoneNumber + '\'' +
                ", prefix='" + prefix + '\'' +
                ", prepaid_card_id='" + prepaid_card_id + '\'' +
                ", prepaid_expiry='" + prepaid_expiry + '\'' +
                ", prepaid_status=" + prepaid_status +
                ", reminderServicePrice=" + reminderServicePrice +
                ", restrictions=" + restrictions +
                ", settings=" + settings +
                ", state='" + state + '\'' +
                ", sysInformation=" + sysInformation +
                ", web_user_id=" + web_user_id +
                ", zip_code='" + zip_code + '\'' +
                ", numberOfDaysForSaveTrial=" + numberOfDaysForSaveTrial +
                ", pangoSaveServicePrice=" + pangoSaveServicePrice +
                ", payingTickets=" + payingTickets +
                ", walletInfo=" + walletInfo +
                ", walletPackage=" + walletPackage +
                ", ccInfo=" + ccInfo +
                ", lat=" + lat +
                ", lng=" + lng +
                ", defaultPaymentMethod=" + defaultPaymentMethod +
                '}';
    }

    public List<Permit> getPermits() {
        return permits;
    }

    public void setPermits(List<Permit> permits) {
        this.permits = permits;
    }

    public PayingTickets getPayingTickets() {
        return payingTickets;
    }

    public void setPayingTickets(PayingTickets payingTickets) {
        this.payingTickets = payingTickets;
    }
}
