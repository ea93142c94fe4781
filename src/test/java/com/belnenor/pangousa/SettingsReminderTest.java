/*
 * Drives the settings screens, the premium subscription, the system-settings prompts, the
 * pre-paid-time reminder and the car-moved geofence through the real screens and Robolectric
 * shadows, then checks the Backend's stored settings, charges and SMS. Each test starts from
 * SessionTest.newProcess and logs in with its own number, which is kept in phone so setting can
 * read that account. The helpers build preconditions in order: carAndWallet adds a vehicle, a card
 * and a $20 wallet, and park pays ahead in zone 102 through chooseTime. Because the shadows only
 * record alarms and service starts, alarmFor, startedService and fireReminder find those records
 * and run them by hand.
 */
package com.belnenor.pangousa;

import static com.belnenor.pangousa.AppRun.field;
import static com.belnenor.pangousa.AppRun.tap;
import static com.belnenor.pangousa.AppRun.texts;
import static com.belnenor.pangousa.AppRun.waitFor;
import static com.belnenor.pangousa.HelpInboxTest.started;
import static com.belnenor.pangousa.HelpInboxTest.tapIn;
import static com.belnenor.pangousa.HelpInboxTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.fragments.PaymentInfoFragment;
import com.belnenor.pangousa.fragments.PayFragment;
import com.belnenor.pangousa.fragments.SelectTimeFragment;
import com.belnenor.pangousa.fragments.settings.PremiumFragment;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.PaymentMethod;
import com.belnenor.pangousa.model.WalletInfo;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.reminder.PretimeReminderBootReceiver;
import com.belnenor.pangousa.reminder.PretimeReminderService;
import com.belnenor.pangousa.utils.GeofenceIntentService;
import com.belnenor.pangousa.utils.GeofenceManager;
import com.belnenor.pangousa.utils.PangoServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

import backend.Backend;

/** Settings, the premium service, prompts, the pre-paid-time reminder, boot and the car-moved geofence. */
@RunWith(RobolectricTestRunner.class)
public class SettingsReminderTest {

    /**
     * Phone number of the current login without the leading 1, which setting adds itself.
     */
    String phone;

    @Before
    public void freshProcess() {
        SessionTest.newProcess();
    }

    MainActivity login(String p) {
        phone = p;
        return AppRun.loginByPhone(p);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The newest showing dialog over the activity that says text, once it appears. */
    static Dialog dialog(Activity a, String text) {
        // A one-slot array lets the lambda keep the dialog it found; waitFor polls until it is
        // non-null, and the assert names the text if it never shows.
        Dialog[] d = new Dialog[1];
        waitFor(() -> (d[0] = HelpInboxTest.dialog(a, text)) != null);
        assertNotNull("no dialog saying " + text, d[0]);
        return d[0];
    }

    /**
     * The account's settings are an array of k/v objects: the first one with the key wins, and a
     * missing key gives null. For example, 5551700101 is read from account 15551700101.
     */
    static String setting(String phone, String key) {
        for (JsonElement e : Backend.account("1" + phone).getAsJsonArray("settings"))
            if (e.getAsJsonObject().get("k").getAsString().equals(key)) return e.getAsJsonObject().get("v").getAsString();
        return null;
    }

    static JsonObject lastCharge() {
        // Takes the last entry as the newest charge; with no charges, get(-1) throws.
        List<JsonObject> c = Backend.charges();
        return c.get(c.size() - 1);
    }

    /** Precondition through the app's own service calls: a vehicle, a card, a wallet opened with $20 from it as the default payment. */
    static void carAndWallet(MainActivity main, String plate) {
        // The vehicle and card come first, because the wallet below draws on that card's token.
        ParkingMapTest.carAndCard(main, plate);
        // Both service calls share one counter that goes up on each success, so 1 and then 2 mark
        // the wallet and the payment method in turn; any error fails the test at once.
        int[] done = {0};
        PangoServices.PangoModelListener l = new PangoServices.PangoModelListener() {
            public void onServiceSuccess(PangoServices.Services s, List<? extends Parseable> m) { done[0]++; }
            public void onServiceError(PangoServices.Services s, PangoServiceError e) { throw new AssertionError(s + " " + e); }
        };
        assertTrue(PangoData.getPangoUser().ccInfo != null && !PangoData.getPangoUser().ccInfo.isEmpty());
        WalletInfo w = new WalletInfo();
        w.AccountId = PangoData.getPangoUser().account_id;
        w.Active = true;
        w.Amount = 20;
        // The same method value 1 is then made the default and checked on the user below.
        w.PaymentMethod = 1;
        w.TokenId = PangoData.getPangoUser().ccInfo.get(0).tokenId;
        PangoServices.addOrUpdateWalletInfo(main, w, "", "", l);
        assertTrue(waitFor(() -> done[0] == 1));
        PangoServices.updatePaymentMethod(main, new PaymentMethod(1, "", true, 0, ""), l);
        assertTrue(waitFor(() -> done[0] == 2));
        // Reloading the user info is what brings the new default and canPark into PangoData.
        main.callWSGetUserInfo();
        assertTrue(waitFor(() -> PangoData.getPangoUser().defaultPaymentMethod == 1 && PangoData.getPangoUser().canPark == 1));
        // Closes the screens opened on the way, so park starts from the map.
        main.popAllFragments();
    }

    /** The user pays ahead in the pretime zone 102 through the pay screen and the time picker. */
    static void park(MainActivity main, String plate, int minutes) {
        // map is a private field of MainActivity, read through AppRun.field.
        GoogleMap map = (GoogleMap) field(main, "map");
        // Keeps the current zoom and waits until the camera reports the exact latitude before the
        // pay button is tapped.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.7250, -74.0000), map.getCameraPosition().zoom));
        waitFor(() -> map.getCameraPosition().target.latitude == 40.7250);
        tap(main.findViewById(R.id.payButton));
        assertTrue(waitFor(() -> top(main) instanceof PayFragment && top(main).getView() != null));
        View pay = top(main).getView(), zone = pay.findViewById(R.id.zoneSpaceChooser);
        tap(zone);
        TextView code = zone.findViewById(R.id.search);
        code.setText("102");
        // Setting the text alone does not search; the search editor action does, and the zone name
        // appears once 102 is found.
        code.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        assertTrue(waitFor(() -> texts(pay).contains("City Hall Meters")));
        tap(pay.findViewById(R.id.parkButton));
        chooseTime(main, plate, minutes, "Parking session");
        assertTrue(waitFor(() -> PangoData.getCarByName(plate) != null && PangoData.getCarByName(plate).parked));
    }

    /** On the time picker: the minutes, confirm, and the paid charge. */
    static void chooseTime(MainActivity main, String plate, int minutes, String charge) {
        assertTrue(waitFor(() -> top(main) instanceof SelectTimeFragment && top(main).getView() != null));
        SelectTimeFragment picker = (SelectTimeFragment) top(main);
        assertTrue(waitFor(() -> field(picker, "currentZone") != null));
        View time = picker.getView();
        SeekBar bar = time.findViewById(R.id.seekBar);
        // The seek bar is zero-based: progress 29 gives 30 minutes, and 14 gives 15, as the dialog
        // text below confirms.
        bar.setProgress(minutes - 1);
        tap(time.findViewById(R.id.confirmButton));
        // The confirmation text starts, for example, as Park J17G03 in City Hall Meters for 30.
        tapIn(dialog(main, "Park " + plate + " in City Hall Meters for " + minutes), R.id.okButton);
        // The charge argument is a prefix of the charge's what text, so one helper serves both a
        // parking session and an extension.
        assertTrue(waitFor(() -> lastCharge().get("what").getAsString().startsWith(charge)));
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    static ShadowAlarmManager.ScheduledAlarm alarmFor(String plate) {
        // Matches on the data URI of the alarm's pending intent, pango:/car/ plus the plate;
        // alarms without an operation are skipped, and no match gives null.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms())
            if (a.operation != null && ("pango:/car/" + plate).equals(shadowOf(a.operation).getSavedIntent().getDataString())) return a;
        return null;
    }

    /** The next service the app started of the given class, its intent. */
    static Intent startedService(Class<?> type) {
        // Each call takes entries from the shadow's queue of started services, so earlier intents
        // of other classes are dropped and the next call finds the next match.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        return null;
    }

    /** The alarm goes off: its broadcast reaches the receiver, which hands the car to the reminder service, run here. */
    static void fireReminder(String plate) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor(plate);
        assertNotNull("no reminder alarm for " + plate, alarm);
        // fireAlarm delivers the pending broadcast; waiting on an always-true condition gives
        // queued work a turn, so the receiver can start its service.
        alarms().fireAlarm(alarm);
        waitFor(() -> true);
        Intent service = startedService(PretimeReminderService.class);
        assertNotNull("the receiver started no reminder service", service);
        // The recorded start never ran, so the service is built with the receiver's intent and
        // started here.
        Robolectric.buildService(PretimeReminderService.class, service).create().startCommand(0, 1);
    }

    @Test
    public void generalAndAlertSettingsAreSaved() {
        MainActivity main = login("5551700101");
        tap(main.findViewById(R.id.meSettings));
        tap(main.findViewById(R.id.general));
        // Tapping the checked show-coupons box turns it off, which is stored as 0.
        tap(main.findViewById(R.id.showCoupons).findViewById(R.id.checkbox));
        tap(main.findViewById(R.id.saveButton));
        tapIn(dialog(main, main.getString(R.string.settings_updated)), R.id.okButton);
        assertEquals("0", setting(phone, "show_coupons"));
        main.popFragment();
        tap(main.findViewById(R.id.alerts));
        // The real-time reminders box stores a stop flag, so one tap saves StopRealTimeReminder as
        // 1.
        tap(top(main).getView().findViewById(R.id.realTimeReminders).findViewById(R.id.checkbox));
        tap(top(main).getView().findViewById(R.id.saveButton));
        dialog(main, main.getString(R.string.settings_updated));
        assertEquals("1", setting(phone, "StopRealTimeReminder"));
    }

    @Test
    public void premiumNeedsAPaymentMethodFirst() {
        MainActivity main = login("5551700102");
        tap(main.findViewById(R.id.meSettings));
        tap(main.findViewById(R.id.premium));
        // With no payment method, the $4.99 offer leads to the payment info screen instead of
        // subscribing, so neither the opt-in nor a premium charge follows.
        tapIn(dialog(main, "$4.99"), R.id.okButton);
        assertTrue(top(main) instanceof PaymentInfoFragment);
        assertFalse("1".equals(setting(phone, "pango_save_opt_in")));
        assertTrue(Backend.charges().stream().noneMatch(c -> c.get("what").getAsString().equals("Premium service")));
    }

    /** Subscribe from the balance, keep the car-moved alert and turn another off, park, drive off, stop from the alert; then unsubscribe. */
    @Test
    public void premiumPaidFromBalanceCarMovedAlertStopsParkingThenUnsubscribe() {
        MainActivity main = login("5551700103");
        carAndWallet(main, "J17G03");
        // The expected balance after subscribing is this value minus 3.99, within a tenth of a
        // cent.
        double before = Backend.balance("15551700103");
        tap(main.findViewById(R.id.meSettings));
        tap(main.findViewById(R.id.premium));
        assertTrue(waitFor(() -> top(main) instanceof PremiumFragment && top(main).getView() != null));
        View premium = top(main).getView();
        tap(premium.findViewById(R.id.subscribeButton));
        // With a wallet in place the offer shows $3.99, against the $4.99 seen without a payment
        // method.
        tapIn(dialog(main, "$3.99"), R.id.okButton);
        tapIn(dialog(main, main.getString(R.string.settings_updated)), R.id.okButton);
        assertEquals("1", setting(phone, "pango_save_opt_in"));
        assertEquals(before - 3.99, Backend.balance("15551700103"), 0.001);
        assertEquals("Premium service", lastCharge().get("what").getAsString());
        // The near-cars alert starts on, so one tap turns it off while car-moved stays on; one
        // save stores both.
        tap(premium.findViewById(R.id.alertNearCars).findViewById(R.id.checkbox));
        tap(premium.findViewById(R.id.saveButton));
        tapIn(dialog(main, main.getString(R.string.settings_updated)), R.id.okButton);
        assertEquals("0", setting(phone, "pango_save_alert_cars_near_me"));
        assertEquals("1", setting(phone, "pango_save_alert_car_moved"));
        main.popAllFragments();

        park(main, "J17G03", 30);
        Intent[] geofence = new Intent[1];
        // Parking with the car-moved alert on starts GeofenceManager, whose intent is kept so the
        // service can be run by hand below.
        assertTrue("parking started no geofence", waitFor(() -> (geofence[0] = startedService(GeofenceManager.class)) != null));
        // The premium time reminder (15 minutes by default) replaces the 7-minute one and also goes out by SMS.
        assertEquals(15 * 60_000, alarmFor("J17G03").triggerAtTime - System.currentTimeMillis(), 60_000);
        // Due 15 minutes ahead, within a minute of tolerance; once fired, the dialog is declined
        // and the SMS ends with the 15 minutes left.
        fireReminder("J17G03");
        tapIn(dialog(main, "Your parking ends in 15 minutes. Extend it?"), R.id.cancelButton);
        assertTrue(Backend.smsOutbox().stream().anyMatch(m -> m.get("to").getAsString().equals("15551700103") && m.get("text").getAsString().endsWith(" 15")));
        // Running GeofenceManager with its intent sets up the fence around the parked car.
        Robolectric.buildService(GeofenceManager.class, geofence[0]).create().startCommand(0, 1);
        waitFor(() -> true);
        // Location is granted only after the fence exists, so this fix produces the transitions
        // counted below.
        AppRun.grantLocation(40.7228, -74.0060); // the car is 1 km away
        waitFor(() -> true);
        // Play services delivers each transition (the first fix inside, then the exit) to the app's service.
        int transitions = 0;
        // Runs each recorded start of GeofenceIntentService until none are left, and the count
        // must be exactly two.
        for (Intent event; (event = startedService(GeofenceIntentService.class)) != null; transitions++)
            Robolectric.buildService(GeofenceIntentService.class, event).create().startCommand(0, 1);
        assertEquals(2, transitions);
        // The car-moved alert names the plate; dismissing it leads to the offer to stop the paid
        // parking, and OK stops it on the Backend.
        Dialog alert = dialog(main, "J17G03");
        tap(alert.findViewById(R.id.dismissButton));
        tapIn(dialog(main, main.getString(R.string.pretime_stop_popup_title)), R.id.okButton);
        // This account has one car, so index 0 is J17G03.
        assertTrue(waitFor(() -> !Backend.account("15551700103").getAsJsonArray("carsStatus").get(0).getAsJsonObject().get("parked").getAsBoolean()));

        main.popAllFragments();
        tap(main.findViewById(R.id.meSettings));
        tap(main.findViewById(R.id.premium));
        assertTrue(waitFor(() -> top(main) instanceof PremiumFragment && top(main).getView() != null));
        // Once subscribed, getPremiumService is the way out; the confirmation clears the opt-in
        // both on the Backend and in the user kept in PangoData.
        tap(top(main).getView().findViewById(R.id.getPremiumService));
        tapIn(dialog(main, main.getString(R.string.premium_quit_service_message)), R.id.okButton);
        assertTrue(waitFor(() -> "0".equals(setting(phone, "pango_save_opt_in"))));
        assertTrue(waitFor(() -> "0".equals(PangoData.getPangoUser().getSettingValue("pango_save_opt_in"))));
    }

    @Test
    public void notificationAndGpsPromptsOpenTheirSettingsOncePerDay() {
        login("5551700104");
        // Both shadows report their feature off before a new MainActivity starts, and each state
        // leads to one prompt.
        shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tapIn(dialog(main, main.getString(R.string.enable_notifications)), R.id.okButton);
        // The notification settings intent must name this app's package to open its page.
        Intent notifications = started(main);
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals(main.getPackageName(), notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        tapIn(dialog(main, main.getString(R.string.location_service_disabled)), R.id.okButton);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started(main).getAction());
        // A second MainActivity on the same day shows neither prompt, since each is offered once
        // per day.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> true);
        assertNull(HelpInboxTest.dialog(again, main.getString(R.string.enable_notifications)));
        assertNull(HelpInboxTest.dialog(again, main.getString(R.string.location_service_disabled)));
    }

    @Test
    public void reminderInTheAppOffersTheExtension() {
        MainActivity main = login("5551700105");
        carAndWallet(main, "J17R05");
        park(main, "J17R05", 30);
        // The photo of the spot, taken earlier, opens full screen from the find-my-car popup.
        android.graphics.Bitmap photo = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(new java.io.File(main.getFilesDir(), "FMC.jpg"))) {
            photo.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        } catch (java.io.IOException e) { throw new IllegalStateException(e); }
        View fmc = main.findViewById(R.id.markerPopupLayer);
        assertTrue(waitFor(() -> fmc.getVisibility() == View.VISIBLE && fmc.findViewById(R.id.fmcPicture) != null));
        tap(fmc.findViewById(R.id.fmcPicture));
        // The tap only records the ImageActivity intent; building the activity with it shows the
        // picture.
        ImageActivity image = Robolectric.buildActivity(ImageActivity.class, started(main)).setup().get();
        android.graphics.drawable.BitmapDrawable shown = (android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) image.findViewById(R.id.image)).getDrawable();
        assertEquals(40, shown.getBitmap().getWidth());
        ShadowAlarmManager.ScheduledAlarm alarm = alarmFor("J17R05");
        assertNotNull(alarm);
        // Without premium, a 30-minute payment gives an alarm 23 minutes ahead, which is 7 minutes
        // before the end, within a minute.
        assertEquals(23 * 60_000, alarm.triggerAtTime - System.currentTimeMillis(), 60_000);
        fireReminder("J17R05");
        // OK on the reminder opens the time picker for an extension.
        tapIn(dialog(main, "J17R05"), R.id.okButton);
        chooseTime(main, "J17R05", 15, "Extension of parking session");
        // The 15 minutes chosen are charged 0.75.
        assertEquals(0.75, lastCharge().get("amount").getAsDouble(), 0.001);
    }

    @Test
    public void reminderNotificationOpensTheAppAtTheExtension() {
        MainActivity main = login("5551700106");
        carAndWallet(main, "J17R06");
        park(main, "J17R06", 30);
        // Stopping the activity sends the app to the background, so the reminder comes as a
        // notification rather than a dialog.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(main);
        fireReminder("J17R06");
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(waitFor(() -> shadowOf(nm).getNotification(PretimeReminderService.IN_APP_NOTIFICATION) != null));
        Notification reminder = shadowOf(nm).getNotification(PretimeReminderService.IN_APP_NOTIFICATION);
        // The notification's tap intent carries the car's URI; replayed into PangoInitActivity
        // after a new process, it leads to the map at the extension picker.
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals("pango:/car/J17R06", tap.getDataString());
        SessionTest.newProcess();
        PangoInitActivity init = Robolectric.buildActivity(PangoInitActivity.class, tap).setup().get();
        assertTrue(waitFor(init::isFinishing));
        MainActivity reopened = (MainActivity) AppRun.next(init);
        chooseTime(reopened, "J17R06", 15, "Extension of parking session");
    }

    @Test
    public void bootReArmsTheReminderAndTheGeofence() {
        MainActivity main = login("5551700107");
        carAndWallet(main, "J17B07");
        park(main, "J17B07", 30);
        // The phone restarts: its alarms are gone and the app's process starts anew.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms())
            ((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).cancel(a.operation);
        assertNull(alarmFor("J17B07"));
        // geofenceStarted is kept in the default preferences, which outlive newProcess, so the
        // boot receiver still finds it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("geofenceStarted", true).commit();
        SessionTest.newProcess();
        // Drains earlier service starts, so the check below sees only what the boot broadcast
        // started.
        while (shadowOf(app()).getNextStartedService() != null) { }
        // An explicit boot broadcast to the receiver must arm the parked car's alarm again and
        // start GeofenceManager.
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(app(), PretimeReminderBootReceiver.class));
        assertTrue(waitFor(() -> alarmFor("J17B07") != null));
        assertNotNull(startedService(GeofenceManager.class));
    }
}
