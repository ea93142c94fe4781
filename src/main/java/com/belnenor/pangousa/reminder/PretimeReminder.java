/*
 * Schedules wake-up alarms for each parked car before its pretime parking runs out. There are two
 * kinds of alarm, a "Pango save" one and a seven-minute one, and their lead times come from shared
 * preferences. init must set the static context before any other call. updateReminders then fills
 * the minute fields in setMinutes before setAlarmsForCars reads them, logging in first with the
 * stored phone and code when no user is loaded. When an alarm fires, PretimeReminderReceiver may
 * send an SMS and then hands the car's intent data to PretimeReminderService under a wake lock.
 */
package com.belnenor.pangousa.reminder;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.PangoUser;
import com.belnenor.pangousa.model.Zone;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.StringUtils;
import com.belnenor.pangousa.utils.Util;

import java.util.List;

public class PretimeReminder {

    public static boolean SEVEN_MINUTES_ON;
    /**
     * Lead time in minutes for the seven-minute alarm, and the remaining-time floor below which no
     * seven-minute alarm is scheduled.
     */
    public static int MINUTES_TO_ALERT = 7;
    /**
     * Holds 7 or -1 after setMinutes. Only the -1 check uses it; the trigger time uses
     * MINUTES_TO_ALERT.
     */
    private static int SEVEN_MINUTES_TO_ALERT;
    /**
     * Minutes before the end at which the save alarm fires, or -1 when it is off. It is 0 until
     * setMinutes first runs.
     */
    private static int PANGO_SAVE_MINUTES_TO_ALERT;
    /**
     * PendingIntent matching ignores extras, so these two request codes are what keep a car's save
     * alarm and seven-minute alarm apart.
     */
    static final int SEVEN_MINUTES_REQUEST = 100, PANGO_SAVE_REQUEST = 200;
    /**
     * Every method below reads this, so calling anything before init throws a
     * NullPointerException.
     */
    private static Context context;

    private PretimeReminder(){}

    public static void init(Context context){
        PretimeReminder.context = context;
    }

    public static void updateReminders(){
        updateReminders(false);
    }

    /**
     * With ignoreLeftTime true, alarms are renewed even when little or no parking time is left. If
     * there is neither a user nor both a stored phone and code, nothing happens.
     */
    public static void updateReminders(final boolean ignoreLeftTime){

        PangoUser user = PangoData.getPangoUser();

        if(user != null) { //logged
            setMinutes();
            setAlarmsForCars(user, ignoreLeftTime);
        }else if(PangoData.getPhone() != null && PangoData.getCode() != null){ //try login
            PangoServices.login(new PangoServices.PangoModelListener() {
                @Override
                public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> models) {

                    // A null model list is treated like a failed login, so no alarms are set.
                    if(models == null) {
                        onServiceError(service, null);
                        return;
                    }
                    // Get Pango user
                    PangoUser user = (PangoUser) models.get(0);

                    PangoData.setPangoUser(user);
                    setMinutes();
                    setAlarmsForCars(user, ignoreLeftTime);

                    PangoData.persistUserInfo();
                }

                @Override
                public void onServiceError(PangoServices.Services service, PangoServiceError error) {
                    BelnenorLogCat.v("Pango", String.valueOf(error));

                    // Only status 540 reaches the user, as a maintenance dialog on the stored
                    // context. Other errors are just logged, and any failure to show the dialog is
                    // logged instead of thrown.
                    if(error != null && error.getStatus() == 540) {

                        try {

                            AlertUtil.getDecoratedDialogMaintenance(context, 1, R.string.app_name, error.getErrorMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }, null, null, false, false).show();

                        } catch(Exception e) { BelnenorLogCat.v("Pango", e.toString()); }
                    }
                }
            }, PreferenceManager.getDefaultSharedPreferences(context).getString("tokenDevice", ""));
        }
    }

    /**
     * Save minutes are read only when both PangoSaveState and reminderTimePangoSaveState are true,
     * with 0 if no value is stored; otherwise they are -1. The seven-minute value is 7 when
     * SevenMinutesState is true and -1 otherwise.
     */
    private static void setMinutes(){
        boolean isPangoSaveActived = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PangoSaveState", false),
                isPangoNotifyActived = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("reminderTimePangoSaveState", false);

        if(isPangoSaveActived && isPangoNotifyActived){
            PANGO_SAVE_MINUTES_TO_ALERT = PreferenceManager.getDefaultSharedPreferences(context).getInt("reminderTimePangoSaveValue", 0);
        }else{
            PANGO_SAVE_MINUTES_TO_ALERT = -1;
        }

        boolean isSevenActive = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SevenMinutesState", false);

        if(isSevenActive){
            SEVEN_MINUTES_TO_ALERT = 7;
        }else{
            SEVEN_MINUTES_TO_ALERT = -1;
        }
    }

    /**
     * Each car gets at most one alarm kind per pass. Cars that are not parked, not pretime, or
     * have alerts off get both alarms cancelled.
     */
    private static void setAlarmsForCars(PangoUser user, boolean ignoreLeftTime){

        if(user == null || user.carsStatus == null) return;

        boolean isPangoSaveActived = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PangoSaveState", false);

        for(CarStatus car : user.carsStatus){

            if(car.parked && Zone.isPretime(car.parkingType) && car.isAlertEnbled()) {

                // Remaining time is in milliseconds. For example, with 10 save minutes and 15
                // minutes left, 900000 > 600000, so the save alarm is renewed. When save minutes
                // are -1 the limit is -60000, so this branch is taken, and renewAlarmForCar then
                // only cancels the old alarm.
                if(isPangoSaveActived &&
                        (ignoreLeftTime || StringUtils.getValidLocalParkingTime(car.getParkingEndTime(), false) > PANGO_SAVE_MINUTES_TO_ALERT * 60 * 1000)) {

                    // When ignoreLeftTime is false and the save check fails, a car with 7 minutes
                    // or less left (420000 ms) keeps whatever alarms it already has.
                    renewAlarmForCar(car, true);
                } else if(!ignoreLeftTime && StringUtils.getValidLocalParkingTime(car.getParkingEndTime(), false) <= MINUTES_TO_ALERT * 60 * 1000){

                    // Do nothing
                }else{
                    // Se completan los minutos necesarios
                    renewAlarmForCar(car, false);
                }
            }else{
                cancelAlarmForCar(car);
            }
        }
    }

    /**
     * The PendingIntents are rebuilt from the same request codes and per-car intents, so they
     * match the ones renewAlarmForCar registered and the cancel takes effect.
     */
    private static void cancelAlarmForCar(CarStatus car){
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, SEVEN_MINUTES_REQUEST, getIntentForCar(car, false), Util.getPendingIntentFlags());
        PendingIntent pingoSavePendingIntent = PendingIntent.getBroadcast(context, PANGO_SAVE_REQUEST, getIntentForCar(car, true), Util.getPendingIntentFlags());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        alarmManager.cancel(pingoSavePendingIntent);
    }

    /**
     * Each call cancels the earlier alarm of the same kind first, so repeated calls leave exactly
     * one alarm per car and kind. The alarm is then set for now plus the remaining time minus the
     * lead time. For example, 20 minutes left with a 7-minute lead fires 13 minutes from now.
     */
    private static void renewAlarmForCar(CarStatus car, boolean isPangoSave){

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        BelnenorLogCat.v("Zeus", "AlarmInfo" +
                "isPangoSave: " + isPangoSave +
                "\nPango Save minutes amount: " + PANGO_SAVE_MINUTES_TO_ALERT +
                "\nSeven minutes amount: " + SEVEN_MINUTES_TO_ALERT);

        if(isPangoSave) {

            PendingIntent pingoSavePendingIntent = PendingIntent.getBroadcast(context, PANGO_SAVE_REQUEST, getIntentForCar(car, true), Util.getPendingIntentFlags());

            if(pingoSavePendingIntent != null)
                alarmManager.cancel(pingoSavePendingIntent);

            if (PANGO_SAVE_MINUTES_TO_ALERT != -1) {

                BelnenorLogCat.v("Pango", "AlarmInfo set alert for pango save time: " + Util.getDateWithFormat(System.currentTimeMillis() + StringUtils.getValidLocalParkingTime(car.getParkingEndTime(), false) - MINUTES_TO_ALERT * 60 * 1000, Util.dateEuropeanFormat));

                // If the remaining time is shorter than the lead, the trigger lies in the past,
                // and AlarmManager then fires the alarm at once.
                Long ALARM_TRIGGER_DELAY = System.currentTimeMillis() + StringUtils.getValidLocalParkingTime(car.getParkingEndTime(), false) - PANGO_SAVE_MINUTES_TO_ALERT * 60 * 1000;

                alarmManager.set(AlarmManager.RTC_WAKEUP, ALARM_TRIGGER_DELAY, pingoSavePendingIntent);
            }
        } else {

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, SEVEN_MINUTES_REQUEST, getIntentForCar(car, false), Util.getPendingIntentFlags());

            if(pendingIntent != null)
                alarmManager.cancel(pendingIntent);

            if (SEVEN_MINUTES_TO_ALERT != -1) {

                BelnenorLogCat.v("Pango", "AlarmInfo set alert for seven minutes time: " + Util.getDateWithFormat(System.currentTimeMillis() + StringUtils.getValidLocalParkingTime(car.getParkingEndTime(), false) - MINUTES_TO_ALERT * 60 * 1000, Util.dateEuropeanFormat));

                // The seven-minute alarm uses MINUTES_TO_ALERT as its lead, and it is set only
                // when SEVEN_MINUTES_TO_ALERT is not -1.
                Long ALARM_TRIGGER_DELAY = System.currentTimeMillis() + StringUtils.getValidLocalParkingTime(car.getParkingEndTime(),false) - MINUTES_TO_ALERT * 60 * 1000;

                alarmManager.set(AlarmManager.RTC_WAKEUP, ALARM_TRIGGER_DELAY, pendingIntent);
            }
        }
    }

    /**
     * The data URI carries the car number, for example pango:/car/12345, which keeps each car's
     * PendingIntent distinct. The isPangoSave extra does not count toward that match.
     */
    private static Intent getIntentForCar(CarStatus car, boolean isPangoSave){
        Intent activityIntent = new Intent(context, PretimeReminderReceiver.class);
        activityIntent.setData(Uri.parse("pango:/car/" + car.car_no));
        activityIntent.putExtra("isPangoSave", isPangoSave);

        return activityIntent;
    }

    /**
     * Runs when an alarm fires. If PangoSaveState is on, it sends an SMS whichever alarm kind
     * fired, and then it always starts the reminder service, unless something throws before that
     * point.
     */
    public static class PretimeReminderReceiver extends WakefulBroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            try {

                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PangoSaveState", false)) {

                    // The prefix and the number are each fetched separately so that a failure on
                    // one leaves that part empty instead of aborting the SMS.
                    String prefix = "";
                    try {
                        prefix = PangoData.getPangoUser().getPrefix();
                    } catch (Exception e) {
                        BelnenorLogCat.v("Pango", e.toString());
                    }

                    String phoneNumber = "";
                    try {
                        phoneNumber = PangoData.getPangoUser().getPhoneNumber();
                    } catch (Exception e) {
                        BelnenorLogCat.v("Pango", e.toString());
                    }

                    String phone = prefix + phoneNumber;
                    int type = context.getResources().getInteger(R.integer.type_sms);
                    String additionalInfo = Util.getDateWithFormat("yyyy-MM-dd");

                    String nro = "";
                    // The save reminder minutes are read from preferences; when none are set,
                    // "7" is sent.
                    int saveMinutes = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("reminderTimePangoSaveState", false)
                            ? PreferenceManager.getDefaultSharedPreferences(context).getInt("reminderTimePangoSaveValue", 0) : -1;
                    // Zero or less, including -1 when the notify setting is off, sends "7". A
                    // stored 15 sends "15".
                    if (saveMinutes <= 0) {
                        nro = "7";
                    } else {
                        nro = saveMinutes + "";
                    }

                    // A null user here throws into the outer catch, so the service below is not
                    // started either.
                    PangoServices.sendSMSType(phone, PangoData.getPangoUser().account_id, type, additionalInfo, nro, "", "", null);
                }

                Intent service = new Intent(context, PretimeReminderService.class);
                service.setData(intent.getData());
                // getIntentForCar always puts this extra, so the alarm intent's extras are
                // present.
                service.putExtra("isPangoSave", intent.getExtras().getBoolean("isPangoSave"));

                // The wake lock taken here is held until completeWakefulIntent is called with this
                // service intent.
                startWakefulService(context, service);

            } catch (Exception e) {
                BelnenorLogCat.v("Pango", e.toString());
            }
        }
    }
}
