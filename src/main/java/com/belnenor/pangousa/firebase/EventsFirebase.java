/*
 * Holds the analytics event names as string constants and logs one event to Firebase Analytics
 * with at most one parameter. It uses the analytics instance stored on PangoApplication when that
 * is set, and otherwise fetches one from the application context. Any exception while getting the
 * instance or logging is caught and written to the log, so callers never see a failure and the
 * event is simply lost.
 */
package com.belnenor.pangousa.firebase;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.utils.BelnenorLogCat;

/**
 * Analytics event names and the call that logs them to Firebase Analytics.
 */
public class EventsFirebase {

    /**
     * Each value is sent as the event name itself, so changing a value logs that event under a
     * different name from then on.
     */
    public static final String INSTALL = "install";
    public static final String LOGIN = "login";
    public static final String REGISTER_PHONE = "register_phone";
    public static final String REGISTER_PHONE_NEW_USER = "register_phone_new_user";
    public static final String UPGRADE_FROM_OLDER_VERSION = "upgrade_from_older_version";
    public static final String START_PARKING = "start_parking";
    public static final String START_PARKING_QR_CODE = "start_parking_qr_code";
    public static final String STOP_PARKING = "stop_parking";
    public static final String FIRST_TIME_PARKING = "first_time_parking";
    public static final String PAY_FOR_TICKET = "pay_for_ticket";
    public static final String PREPAID_TOP_UP = "prepaid_top_up";
    public static final String PURCHASE_PERMIT_APP = "purchase_permit_app";
    public static final String ADD_DRIVER = "add_driver";
    public static final String UPDATE_DRIVER = "update_driver";
    public static final String DELETE_DRIVER = "delete_driver";
    public static final String ADD_VEHICLE_INFO = "add_vehicle_info";
    public static final String UPDATE_VEHICLE = "update_vehicle";
    public static final String DELETE_VEHICLE = "delete_vehicle";
    public static final String ADD_OR_UPDATE_CREDIT_CARD = "add_or_update_credit_card";
    public static final String DELETE_CREDIT_CARD = "delete_credit_card";
    public static final String ADD_OR_UPDATE_PAYPAL = "add_or_update_paypal";
    public static final String DELETE_PAYPAL = "delete_paypal";
    public static final String ADD_OR_UPDATE_VENMO = "add_or_update_venmo";
    public static final String DELETE_VENMO = "delete_venmo";
    public static final String ADD_OR_UPDATE_UNIV_CARD = "add_or_update_univ_card";
    public static final String DELETE_UNIV_CARD = "delete_univ_card";
    public static final String DELETE_ACH = "delete_ach";
    public static final String ADD_OR_UPDATE_WALLET = "add_or_update_wallet";
    public static final String UPDATE_PAYMENT_METHOD = "update_payment_method";
    public static final String PROCESS_PAYMENT_ADD_OR_UPDATE_CC = "process_payment_add_or_update_cc";
    public static final String PROCESS_PAYMENT_ADD_OR_UPDATE_CC_3DS = "process_payment_add_or_update_cc_3ds";
    public static final String REDSYS_PROCESS_PAYMENT_PARKING = "redsys_process_payment_parking";
    public static final String REDSYS_PROCESS_PAYMENT_PARKING_WITH_3DS = "redsys_process_payment_parking_with_3ds";
    public static final String SHOW_PANGO_SAVE_AD = "show_pango_save_ad";
    public static final String SUBSCRIBE_PANGO_SAVE_AD = "subscribe_pango_save_ad";
    public static final String UNSUBSCRIBE_PANGO_SAVE_AD = "unsubscribe_pango_save_ad";
    public static final String USER_RATING = "user_rating";

    /**
     * Passes a null key, so the event is logged with an empty parameter bundle.
     */
    public static void createEvent(String event) {
        createEvent(event, null, null);
    }

    /**
     * Logs the event with one parameter; numbers go as long values, anything else as text.
     */
    public static void createEvent(String event, String key, Object value) {
        try {
            // The stored instance can still be null when this runs; the fallback asks the library
            // for the instance of the application context instead.
            FirebaseAnalytics analytics = PangoApplication.mFirebaseAnalytics != null
                    ? PangoApplication.mFirebaseAnalytics
                    : FirebaseAnalytics.getInstance(PangoApplication.application);
            Bundle params = new Bundle();
            // Without a key the bundle stays empty and any value passed is ignored.
            if (key != null) {
                // Every Number goes through longValue(), which drops fractions: an Integer 5 is
                // sent as 5, a Double 12.75 as 12.
                if (value instanceof Number)
                    params.putLong(key, ((Number) value).longValue());
                else
                    params.putString(key, String.valueOf(value));
            }
            analytics.logEvent(event, params);
        } catch (Exception e) {
            // Only the exception's text is logged, at verbose level.
            BelnenorLogCat.v("Pango", e.toString());
        }
    }
}
