/*
 * Holds the system configuration returned for the app: service URLs, phone numbers and messages,
 * prepaid and balance limits, payment method switches, date formats and many feature flags. Most
 * switches are ints rather than booleans, and the helper methods read them as off at 0 and on
 * otherwise. isMapDataProvider and setMapDataProvider convert one flag in both directions. Fields
 * are public and are read or written directly, and several are preset so that an instance that
 * never receives a value keeps a usable default. toString prints every field.
 */
package com.belnenor.pangousa.model;

import java.io.Serializable;
import java.util.Arrays;

public class SysInfo implements Serializable {

    /**
     * The only boolean among the switches; the others that act as on/off flags are ints.
     */
    public boolean AskForStates;
    /**
     * Kept at 1 so serialized instances still load after fields are added. A field missing from
     * the stream then takes Java's zero value rather than its initializer, because deserializing a
     * Serializable class does not run its field initializers.
     */
    private static final long serialVersionUID = 1L;
    public int Code;
    public String CountryCode;
    public String FAQUrl;
    public String Message;
    public String TermsOfServiceURL;
    public String couponsUrl;
    public String currencySymbol;
    public String defaultCountryPrefix;
    /**
     * Starts as an empty string rather than null, so calling string methods on it does not throw
     * before a value is set.
     */
    public String garagesInfoURL = "";
    public String helpDeskPhoneNumber;
    public String infoWebsiteUrl;
    public double maxPrepaidAmount;
    public int mapDataProvider;
    /**
     * The prepaid bounds and step are plain doubles; nothing in this class checks that
     * minPrepaidAmount is below maxPrepaidAmount, or that stepPrepaid is positive.
     */
    public double minPrepaidAmount;
    public int parkoMode;
    public int payGarageMode;
    public String paymentURL;
    public int permitsMode;
    public int prepaidMode;
    public int receiveNotifications;
    public int reminderServiceMode;
    public double reminderServicePrice;
    public String reminderServiceURL;
    public String servicePhoneNumber;
    public double stepPrepaid;
    public String supportEmailAddress;
    public int useNumericKeypad;
    public String valetParkingInfoUrl;
    /**
     * Independent of valetParkingStepsCount: nothing keeps that count equal to the array length,
     * and the array may be null.
     */
    public int[] valetParkingSteps;
    public int valetParkingStepsCount;
    public int valetParkingStepsInterval;
    public double minBalanceToRecharge;
    public String WalletPromoMessage;
    public String WalletSaveMessage;
    public double LowSavePrice;
    public String WalletConfirmTopUp;
    public int MaxCC;
    public int paymentOptions;
    public int showVehicleType;
    public int currencyPosition = 0;
    public int validateZipCode;
    public int mapZoomAvailability;
    /**
     * Venmo and PayPal default to on (1), while the other payment switches below default to off
     * (0), so an instance built by the constructor that gets no value for them keeps that split.
     */
    public int enableVenmo = 1;
    public int enablePaypal = 1;
    public int enableUnivCards = 0;
    public int enableTopUpUnivCards = 0;
    public int enableACH = 0;
    /**
     * A range held as text; this class never splits or checks it.
     */
    public String amountRangeACH = "35-1100";
    public String urlACH;
    /**
     * Written in java.text.SimpleDateFormat pattern letters: MM month, dd day, yyyy year, hh
     * 12-hour hour, mm minutes and a the AM/PM marker. timeFormat has no default and stays null
     * until set.
     */
    public String dateFormat = "MM/dd/yyyy";
    public String datetimeFormat = "MM/dd/yyyy hh:mm a";
    public String timeFormat;
    public int enableSave = 1;
    public int showBalanceInRed = 0;
    public int showDefaultPreselectValue = 0;
    public int showSAT = 0;
    public int minPsaDistance = 0;
    public int showAdditionalDriver = 0;
    public int showPretime;
    public long preTimeRefresh;
    public int enableGooglePay = 0;
    public int showMenuPermitApp = 0;
    public int showMenuReservationApp = 0;
    public double maxRadiusPopUpZone = 0;
    public double minRadiusPopUpZone = 0;
    public int authSessionTime = 0;
    public int enable3DS = 0;
    public int enable3DSVerifyCC = 0;
    public int challenge3DRequested = 0;
    public int showVehicleFuelType = 0;
    public int reviewAPPStore = 0;
    public int maxCarsInMenu = 0;
    public String chatJira = "";
    public int allowPangoExtras = 0;
    public int forceLoginMin = 0;
    /**
     * The leading underscore lets these names start with "3DS", since a Java identifier cannot
     * begin with a digit.
     */
    public String _3DSWebTopUp = "";
    public String _3DSWebVerify = "";
    public String _3DSWebSale = "";

    public boolean isPermitsMode()
    {
        // Any nonzero value counts as on, so 2 or -1 both give true, as in the other is-methods.
        return permitsMode != 0;
    }
    public boolean isMapDataProvider()
    {
        return mapDataProvider != 0;
    }

    public void setMapDataProvider(boolean isMapDataProvider)
    {
        // Writes back 1 or 0, so a later isMapDataProvider returns what was set; any other nonzero
        // value stored earlier is replaced.
        mapDataProvider = isMapDataProvider ? 1 : 0;
    }

    public boolean isReceiveNotifications() {
        return receiveNotifications != 0;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the valetParkingSteps elements, such as [1, 2], where plain
        // concatenation would give the array's type and hash; a null array prints as null.
        return "SysInfo{" +
                "AskForStates=" + AskForStates +
                ", Code=" + Code +
                ", CountryCode='" + CountryCode + '\'' +
                ", FAQUrl='" + FAQUrl + '\'' +
                ", Message='" + Message + '\'' +
                ", TermsOfServiceURL='" + TermsOfServiceURL + '\'' +
                ", couponsUrl='" + couponsUrl + '\'' +
                ", currencySymbol='" + currencySymbol + '\'' +
                ", defaultCountryPrefix='" + defaultCountryPrefix + '\'' +
                ", garagesInfoURL='" + garagesInfoURL + '\'' +
                ", helpDeskPhoneNumber='" + helpDeskPhoneNumber + '\'' +
                ", infoWebsiteUrl='" + infoWebsiteUrl + '\'' +
                ", mapDataProvider=" + mapDataProvider +
                ", minPrepaidAmount=" + minPrepaidAmount +
                ", maxPrepaidAmount=" + maxPrepaidAmount +
                ", parkoMode=" + parkoMode +
                ", payGarageMode=" + payGarageMode +
                ", paymentURL='" + paymentURL + '\'' +
                ", permitsMode=" + permitsMode +
                ", prepaidMode=" + prepaidMode +
                ", receiveNotifications=" + receiveNotifications +
                ", reminderServiceMode=" + reminderServiceMode +
                ", reminderServicePrice=" + reminderServicePrice +
                ", reminderServiceURL='" + reminderServiceURL + '\'' +
                ", servicePhoneNumber='" + servicePhoneNumber + '\'' +
                ", stepPrepaid=" + stepPrepaid +
                ", supportEmailAddress='" + supportEmailAddress + '\'' +
                ", useNumericKeypad=" + useNumericKeypad +
                ", valetParkingInfoUrl='" + valetParkingInfoUrl + '\'' +
                ", valetParkingSteps=" + Arrays.toString(valetParkingSteps) +
                ", valetParkingStepsCount=" + valetParkingStepsCount +
                ", valetParkingStepsInterval=" + valetParkingStepsInterval +
                ", minBalanceToRecharge=" + minBalanceToRecharge +
                ", WalletPromoMessage='" + WalletPromoMessage + '\'' +
                ", WalletSaveMessage='" + WalletSaveMessage + '\'' +
                ", LowSavePrice=" + LowSavePrice +
                ", WalletConfirmTopUp='" + WalletConfirmTopUp + '\'' +
                ", MaxCC=" + MaxCC +
                ", paymentOptions=" + paymentOptions +
                ", showVehicleType=" + showVehicleType +
                ", validateZipCode=" + validateZipCode +
                ", mapZoomAvailability=" + mapZoomAvailability +
                ", currencyPosition=" + currencyPosition +
                ", enableVenmo =" + enableVenmo +
                ", enablePaypal =" + enablePaypal +
                ", enableUnivCards =" + enableUnivCards +
                ", enableTopUpUnivCards =" + enableTopUpUnivCards +
                ", enableACH =" + enableACH +
                ", amountRangeACH =" + amountRangeACH +
                ", urlACH =" + urlACH +
                ", dateFormat =" + dateFormat +
                ", datetimeFormat =" + datetimeFormat +
                ", enableSave =" + enableSave +
                ", timeFormat =" + timeFormat +
                ", showPretime =" + showPretime +
                ", preTimeRefresh =" + preTimeRefresh +
                ", enable3DS =" + enable3DS +
                ", enable3DSVerifyCC =" + enable3DSVerifyCC +
                ", challenge3DRequested =" + challenge3DRequested +
                ", showVehicleFuelType =" + showVehicleFuelType +
                ", reviewAPPStore =" + reviewAPPStore +
                ", maxCarsInMenu =" + maxCarsInMenu +
                ", chatJira =" + chatJira +
                ", allowPangoExtras =" + allowPangoExtras +
                ", forceLoginMin =" + forceLoginMin +
                ", _3DSWebTopUp =" + _3DSWebTopUp +
                ", _3DSWebVerify =" + _3DSWebVerify +
                ", _3DSWebSale =" + _3DSWebSale +
                '}';
    }
}
