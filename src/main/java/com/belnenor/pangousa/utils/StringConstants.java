/*
 * Shared string constants: flow names, key names for stored values such as alert timestamps, touch
 * ID data, client token flags and URL state, plus three query-string templates for the 3-D Secure
 * requests.
 */
package com.belnenor.pangousa.utils;

public class StringConstants {

    /**
     * The six general flow names are plain upper-case words, and any comparison against them is
     * case-sensitive.
     */
    public static final String FLOW_REDSYS_GENERAL_PAYTICKET = "PAYTICKET";
    public static final String FLOW_REDSYS_GENERAL_VERIFY = "VERIFY";
    public static final String FLOW_REDSYS_GENERAL_PERMIT = "PERMIT";
    public static final String FLOW_REDSYS_GENERAL_TOPUP = "TOPUP";
    public static final String FLOW_REDSYS_GENERAL_PARKING = "PARKING";
    public static final String FLOW_REDSYS_GENERAL_DEFAULT = "DEFAULT";

    /**
     * This is an int flow code, unlike the string flow names above; no other constant in this
     * class shares its value.
     */
    public static final int FLOW_REDSYS = 2;

    public static final String LAST_PSA_URL = "lastPsaUrl";
    public static final String TIME_PSA_URL = "timePsaUrl";

    public static final String PANGO_SAVE_STATE = "PangoSaveState";
    public static final String REMINDER_TIME_PANGO_SAVE_STATE = "reminderTimePangoSaveState";
    public static final String REMINDER_TIME_PANGO_SAVE_VALUE = "reminderTimePangoSaveValue";

    public static final String ON_STREET_MODE = "onStreetMode";
    public static final String GEO_FENCE_STARTED = "geofenceStarted";

    public static final String IS_FROM_GEO_FENCE = "FromGeofence";
    public static final String IS_SCAN_SCREEN = "isScanScreen";
    public static final String LAST_ALERT_FILL_WALLET = "lastAlertFillWallet";
    public static final String LAST_ALERT_FILL_ZIP_CODE = "lastAlertFillZipCode";
    public static final String LAST_ALERT_FILL_EMAIL = "lastAlertFillEmail";
    public static final String LAST_ALERT_NOTIFICATIONS = "lastAlertFillNotifications";
    public static final String LAST_ALERT_SHOW_GPS_OFF = "lastAlertShowGpsOff";
    public static final String LAST_UPLOAD_DEBUG_FILE = "lastUploadDebugFile";
    public static final String SHOW_POPUP_TERMS_V_6_3_6 = "show_popup_terms_v_6_3_6";

    public static final String TOUCH_ID_KEYNAME = "touchIDKeyName";
    public static final String TOUCH_ID_CODE = "touchIDCode";
    public static final String TOUCH_ID_LAST = "touchIDLast";
    public static final String TOKEN_DEVICE = "tokenDevice";

    public static final String SEVEN_MINUTES_STATE = "SevenMinutesState";

    public static final String BT_CLIENT_TOKEN_KEY = "BTClientToken";
    public static final String SHOULD_REQUEST_BT_CLIENT_TOKEN_KEY = "shouldRequestBTClientToken";
    public static final String SHOULD_FORCE_LOGIN_SILENT_KEY = "shouldForceLoginSilent";

    public static final String PERMISSION_TOUCH_ID = "permissionTouchID";


// THREE DS
    public static final  String THREE_DS_SALE_DATA = "cardTokenize=%s&amount=%s&firstName=%s&lastName=%s&zipCode=%s&challengeRequested=%s";
    /**
     * It has the same six fields in the same order as the sale template, so the two can be filled
     * with identical argument lists.
     */
    public static final  String THREE_DS_TOPUP_DATA = "cardTokenize=%s&amount=%s&firstName=%s&lastName=%s&zipCode=%s&challengeRequested=%s";
    /**
     * This template puts cardBin where the other two put amount. String.format fills the six %s
     * slots in order and inserts each argument as given, with no URL encoding.
     */
    public static final  String THREE_DS_CCINFO_DATA = "cardTokenize=%s&cardBin=%s&firstName=%s&lastName=%s&zipCode=%s&challengeRequested=%s";
}
