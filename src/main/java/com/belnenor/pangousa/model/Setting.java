/*
 * Holds string constants used as setting keys and as on/off values, and getDefault maps each known
 * key constant to a default string. getDefault tests its argument against the constants in a fixed
 * order and returns the first match's value; unknown keys get null.
 */
package com.belnenor.pangousa.model;

import java.io.Serializable;

public class Setting implements Serializable {

	private static final long serialVersionUID = 1L;
	public final static String TRAFFIC_ALERTS = "traffic_alerts";
	public final static String SEVEN_MINUTES_ALERT = "7_min_alert";
	public final static String GOVERNMENT_ALERTS = "government_alerts";
	public final static String ENFORCEMENTT_ALERT = "enforcement_alerts";
	
	/**
	 * getDefault needs a branch for any new key constant, or it returns null for that key;
	 * PREMIUM_ALERTS and REMINDER_SERVICE have no branch today.
	 */
	public final static String RECEIVE_NOTIFICATIONS = "receiveNotifications";
	public final static String PARKING_AVAILABILITY = "parkingAvailability";
	public final static String RATE_APP = "rateAPP";
	public final static String BEST_PARKING = "bestParkingMode";
	public final static String SHOW_COUPONS = "show_coupons";
	public final static String LAST_PARKED_CITY = "last_parked_city";
	public final static String STOP_REAL_TIME_REMINDER = "StopRealTimeReminder";
	public final static String SHOW_PAYING_TICKETS = "showPayingTickets";
	public final static String REMINDER_SERVICE = "reminderService";
	public final static String REMINDER_DURATION = "reminder_before_duration";
	public final static String SHOW_PERMIT_QR = "showPermitQR";
	public final static String SHOW_PERMIT_ASSOCIATED = "showPermitAssociated";
	public final static String FIND_MY_CAR = "enable_find_my_car";
	public final static String ASK_FOR_EMAIL1 = "ask_for_email1";
	public final static String ASK_FOR_EMAIL2 = "ask_for_email2";
	public final static String ASK_FOR_WALLET1 = "ask_for_wallet1";
	public final static String ASK_FOR_WALLET2 = "ask_for_wallet2";
	public final static String DEBUG_FILE = "debugFile";

	public final static String PREMIUM_ALERTS = "premium_alerts";
	public final static String PREMIUM_ENABLED = "pango_save_opt_in";
	public final static String PREMIUM_FIRST_REGION = "pango_save_first_region";
	public final static String PREMIUM_SECOND_REGION = "pango_save_second_region";
	public final static String PREMIUM_ALERT_MY_CAR = "pango_save_alert_my_car";
	public final static String PREMIUM_CAR_MOVED = "pango_save_alert_car_moved";
	public final static String PREMIUM_ALERT_CARS_NEAR_ME = "pango_save_alert_cars_near_me";
	public final static String PREMIUM_TIME_REMINDER = "pango_save_time_reminder";
	public final static String PREMIUM_TIME_REMINDER_VALUE = "pango_save_time_reminder_duration";

	//ON or OFF
	public final static String ON = "1";
	public final static String OFF = "0";

	//Pango Premium
	public final static String PREMIUM_ON = "1";
	/**
	 * Premium state has three values, and PREMIUM_ON shares the string "1" with ON, so a stored
	 * "1" reads the same under either set.
	 */
	public final static String PREMIUM_FIRST_TIME_OFF = "0";
	public final static String PREMIUM_OFF = "2";


	public String k = "";
	public String v = "";

	public Setting(){}

	/**
	 * Values come back as strings: on/off keys give "1" or "0", while numeric ones give strings
	 * such as "5" for REMINDER_DURATION and "200" for PREMIUM_FIRST_REGION. A null argument throws
	 * NullPointerException at the first test, because every test calls equals on it.
	 */
	public static String getDefault(String k) {

		// Branches are tested top to bottom and the first match wins; no key string appears in two
		// different branches, so reordering them does not change any result.
		if (k.equals(SHOW_COUPONS))
		{
			return "1";
		}
		else if ((k.equals(SHOW_PAYING_TICKETS))||(k.equals(FIND_MY_CAR))||(k.equals(SHOW_PERMIT_QR))||
				(k.equals(STOP_REAL_TIME_REMINDER))||(k.equals(DEBUG_FILE))||
				(k.equals(RECEIVE_NOTIFICATIONS))||(k.equals(PREMIUM_ENABLED))||(k.equals(SEVEN_MINUTES_ALERT))||
				(k.equals(STOP_REAL_TIME_REMINDER)))
		{
			return "0";
		}
		else if (k.equals(SHOW_PERMIT_ASSOCIATED))
		{
			// An empty string is a real default here, distinct from the null returned for unknown
			// keys, so callers can tell a known blank key from an unrecognised one.
			return "";
		}
		else if(k.equals(REMINDER_DURATION))
		{
			return "5";
		}
		else if (k.equals(PREMIUM_FIRST_REGION))
		{
			return "200";
		}
		else if (k.equals(PREMIUM_SECOND_REGION))
		{
			return "1000";
		}
		else if (k.equals(PREMIUM_TIME_REMINDER_VALUE))
		{
			return "15";
		}
		else if ((k.equals(PREMIUM_ALERT_CARS_NEAR_ME))||(k.equals(PREMIUM_ALERT_MY_CAR))||(k.equals(PREMIUM_TIME_REMINDER))||
				(k.equals(PREMIUM_CAR_MOVED))||(k.equals(PARKING_AVAILABILITY)))
		{
			return "1";
		}
		else if (k.equals(BEST_PARKING))
		{
			return "1";
		}
		else if (k.equals(GOVERNMENT_ALERTS))
		{
			return "7";
		}
		else if (k.equals(ENFORCEMENTT_ALERT))
		{
			return "1";
		}
		else if ((k.equals(LAST_PARKED_CITY))||(k.equals(ASK_FOR_EMAIL1))||(k.equals(ASK_FOR_EMAIL2))||
				(k.equals(ASK_FOR_WALLET1))||(k.equals(ASK_FOR_WALLET2))||(k.equals(RATE_APP)))
		{
			return "";
		}
		else if ((k.equals(TRAFFIC_ALERTS)))
		{
			return "1";
		}
		else 
			return null;
	}

	@Override
	public String toString() {
		return "Setting [k=" + k + ", v=" + v + "]";
	}

}
