package com.belnenor.pangousa;

import static com.belnenor.pangousa.AppRun.dialogWith;
import static com.belnenor.pangousa.AppRun.tap;
import static com.belnenor.pangousa.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.fragments.AccountFragment;
import com.belnenor.pangousa.fragments.PayFragment;
import com.belnenor.pangousa.fragments.PaymentInfoFragment;
import com.belnenor.pangousa.fragments.WalletSettingsFragment;
import com.belnenor.pangousa.ui.buttons.PangoButton;
import com.belnenor.pangousa.ui.rows.PangoRow;
import com.belnenor.pangousa.ui.rows.PangoToggleableRow;
import com.belnenor.pangousa.utils.Util;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import backend.Backend;

/** The account jobs reached from the map's drawer and its start-up prompts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AccountTest.HostGeocoder.class)
public class AccountTest {

    /** The platform geocoder, played by the test: it knows the states of a few ZIP codes. */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        static final Map<String, String> STATES = Map.of("10007", "New York", "07030", "New Jersey");

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            List<Address> found = new ArrayList<>();
            String state = STATES.get(name.split(",")[0].trim());
            if (state != null) {
                Address a = new Address(Locale.US);
                a.setAdminArea(state);
                a.setCountryCode("US");
                found.add(a);
            }
            return found;
        }
    }

    String phone;

    @Before
    public void freshProcess() { SessionTest.newProcess(); }

    /** AppRun registers every new phone with one e-mail, which the stand-in gives to one account only: each test frees it. */
    @After
    public void freeTheEmail() throws Exception { if (phone != null && account(phone) != null) Backend.setAccount("1" + phone, "email", phone + "@example.com"); }

    static Fragment top(MainActivity m) {
        m.getSupportFragmentManager().executePendingTransactions();
        return m.getSupportFragmentManager().findFragmentById(R.id.fragmentsContainer);
    }

    /** Taps OK on the dialog that says text. */
    static void answer(String text) {
        tap(dialogWith(text).findViewById(R.id.okButton));
    }

    static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    static void ok() { tap(dialog().findViewById(R.id.okButton)); }

    /** Taps the first visible view under root whose text is text. */
    static boolean tapText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) return false;
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) { tap(root); return true; }
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) if (tapText(((ViewGroup) root).getChildAt(i), text)) return true;
        return false;
    }

    static void type(View form, int id, String text) { ((PangoRow) form.findViewById(id)).setText(text); }

    static JsonObject account(String phone) { return Backend.account("1" + phone); }

    /** The map once loaded: for an account that cannot pay yet the app opens the payment screen by itself, and the user goes back. */
    static MainActivity ready(MainActivity main) {
        assertTrue(waitFor(() -> top(main) instanceof PaymentInfoFragment));
        main.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(waitFor(() -> top(main) == null));
        return main;
    }

    /** A day passes for the app's once-a-day prompts (the host's clock cannot be moved, so their last times are). */
    static void aDayLater(Context c) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        String yesterday = new SimpleDateFormat(Util.dateEuropeanFormat, Locale.US).format(new Date(System.currentTimeMillis() - 25 * 3600_000L));
        for (String k : p.getAll().keySet()) if (k.startsWith("lastAlert")) p.edit().putString(k, yesterday).commit();
    }

    /** The app started again in a new process: the stored session opens the map. */
    static MainActivity reopen() {
        SessionTest.newProcess();
        PangoInitActivity init = Robolectric.buildActivity(PangoInitActivity.class).setup().get();
        assertTrue(waitFor(init::isFinishing));
        return (MainActivity) AppRun.next(init);
    }

    @Test
    public void editProfile() {
        phone = "5551100001";
        MainActivity main = ready(AppRun.loginByPhone(phone));
        tap(main.findViewById(R.id.meAccount));
        View form = top(main).getView();
        // An empty field, then a ZIP code the geocoder cannot place, are refused and nothing is saved.
        type(form, R.id.lname, "");
        tap(form.findViewById(R.id.saveButton));
        answer(main.getString(R.string.empties_fields));
        type(form, R.id.lname, "Lopez");
        type(form, R.id.zipCode, "99999");
        tap(form.findViewById(R.id.saveButton));
        answer(main.getString(R.string.enter_zip_code_valid));
        assertEquals("10007", account(phone).get("zip_code").getAsString());
        type(form, R.id.fname, "Anna");
        type(form, R.id.email, "anna" + phone + "@example.com");
        type(form, R.id.zipCode, "07030");
        tap(form.findViewById(R.id.saveButton));
        assertTrue(waitFor(() -> main.getString(R.string.user_updated).equals(ShadowToast.getTextOfLatestToast())));
        JsonObject saved = account(phone);
        assertEquals("Anna", saved.get("first_name").getAsString());
        assertEquals("anna" + phone + "@example.com", saved.get("email").getAsString());
        assertEquals("07030", saved.get("zip_code").getAsString());
    }

    @Test
    public void turnTheReminderServiceOff() throws Exception {
        phone = "5551100002";
        AppRun.loginByPhone(phone);
        Backend.setAccount("1" + phone, "reminder", "1");
        MainActivity main = ready(reopen());
        tap(main.findViewById(R.id.meAccount));
        View form = top(main).getView();
        PangoToggleableRow reminder = form.findViewById(R.id.reminderService);
        assertTrue(reminder.getVisibility() == View.VISIBLE && reminder.isChecked());
        tap(reminder);
        tap(form.findViewById(R.id.saveButton));
        assertTrue(waitFor(() -> main.getString(R.string.user_updated).equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(0, account(phone).get("hasReminderService").getAsInt());
        // Turned on again with no card on file: the server refuses it and says why.
        tap(reminder);
        tap(form.findViewById(R.id.saveButton));
        assertTrue(waitFor(() -> ShadowToast.showedToast("No valid credit card on file.")));
        assertEquals(0, account(phone).get("hasReminderService").getAsInt());
    }

    @Test
    public void changeTheAvatarFromTheDrawer() throws Exception {
        phone = "5551100003";
        MainActivity main = AppRun.loginByPhone(phone);
        tap(main.findViewById(R.id.meAvatar));
        // The host asks for the camera permission and the user grants it.
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(105, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1234, chooser.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The gallery answers with a picture.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/42");
        shadowOf(main.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));
        ImageView avatar = main.findViewById(R.id.meAvatar);
        // The default avatar is a bitmap too, so the copy is waited for first.
        File saved = new File(main.getFilesDir(), "avatar.jpg");
        assertTrue(waitFor(() -> saved.length() == png.size()));
        assertTrue(waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable));
    }

    @Test
    public void startUpPromptsOnTheMap() throws Exception {
        phone = "5551100004";
        MainActivity main = AppRun.loginByPhone(phone);
        // New terms, shown once: their link opens the terms page.
        Dialog terms = dialogWith(main.getString(R.string.new_terms_link));
        tapText(terms.getWindow().getDecorView(), main.getString(R.string.new_terms_link));
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(AppRun.backend.baseUrl() + "/info/terms", web.getStringExtra("url"));
        // The next day the server asks for a wallet: the prompt leads to the payment screen.
        Backend.setAccount("1" + phone, "settings.ask_for_wallet1", "Fund a wallet to park faster.");
        aDayLater(main);
        main = ready(reopen());
        answer("Fund a wallet to park faster.");
        assertTrue(top(main) instanceof PaymentInfoFragment);
        // No ZIP code on the account: the prompt leads to the account screen.
        Backend.setAccount("1" + phone, "zip", "");
        main = ready(reopen());
        answer(main.getString(R.string.zip_code_empty));
        assertTrue(top(main) instanceof AccountFragment);
        // Location is off: the prompt opens the system's location settings.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        main = ready(reopen());
        answer(main.getString(R.string.location_service_disabled));
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void walletFundingSourceGonePrompt() throws Exception {
        phone = "5551100005";
        AppRun.loginByPhone(phone);
        int id = account(phone).get("account_id").getAsInt();
        // The next day the wallet is funded by a card that is no longer on the account.
        aDayLater(PangoApplication.application);
        Backend.setAccount("1" + phone, "wallet", "{\"Id\": 77, \"AccountId\": " + id + ", \"Active\": true, \"Amount\": 20, \"AutoRecharge\": true, \"PaymentMethod\": 1, \"TokenId\": 999}");
        MainActivity main = reopen();
        answer(main.getString(R.string.wallet_new_funding_source));
        assertTrue(top(main) instanceof WalletSettingsFragment);
    }

    @Test
    public void drawerSummaryLeadsToPayment() throws Exception {
        phone = "5551100006";
        AppRun.loginByPhone(phone);
        Backend.setAccount("1" + phone, "balance", "12.5");
        MainActivity main = ready(reopen());
        TextView balance = main.findViewById(R.id.durationMonth);
        assertTrue(waitFor(() -> "$12.50".equals(balance.getText().toString())));
        assertEquals(main.getString(R.string.wallet_amount), ((TextView) main.findViewById(R.id.tvDurationMonth)).getText().toString());
        assertEquals("$0.00", ((TextView) main.findViewById(R.id.priceMonth)).getText().toString());
        // No wallet yet: the amount leads to the payment screen.
        tap(balance);
        assertTrue(top(main) instanceof PaymentInfoFragment);
    }

    @Test
    public void shareTheApp() {
        phone = "5551100007";
        MainActivity main = AppRun.loginByPhone(phone);
        tap(main.findViewById(R.id.share));
        Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(main.getString(R.string.share_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(main.getString(R.string.share_body) + "\n" + main.getString(R.string.share_link), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void exportTheRequestLog() {
        phone = "5551100008";
        PangoApplication.LOG_ENABLED = true;
        try {
            MainActivity main = ready(AppRun.loginByPhone(phone));
            for (int i = 0; i < 4; i++) tap(main.findViewById(R.id.pango_logo));
            assertEquals(null, shadowOf(main).peekNextStartedActivity());
            tap(main.findViewById(R.id.pango_logo));
            Intent mail = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            Uri uri = mail.getData();
            assertEquals("mailto", uri.getScheme());
            String body = Uri.decode(uri.getEncodedSchemeSpecificPart().replaceFirst(".*&body=", ""));
            // The log holds the requests since the map opened, with their answers.
            assertTrue(body, body.contains("Service: " + AppRun.backend.baseUrl() + "/getCouponsListV3?") && body.contains("Service result: GET_COUPONS."));
        } finally {
            PangoApplication.LOG_ENABLED = false;
        }
    }

    @Test
    public void uploadTheDebugLog() throws Exception {
        phone = "5551100009";
        AppRun.loginByPhone(phone);
        Backend.setAccount("1" + phone, "settings.debugFile", "1");
        MainActivity main = reopen();
        String prefix = "debug/" + account(phone).get("account_num").getAsString() + "_" + phone + "_";
        // On the payment screen the user picks a way to pay: the log goes up, keys first, ten seconds later.
        assertTrue(waitFor(() -> top(main) instanceof PaymentInfoFragment));
        shadowOf((ListView) top(main).getView().findViewById(R.id.paymentInfoList)).clickFirstItemContainingText("Credit / debit card");
        assertTrue(waitFor(() -> Backend.uploads().stream().anyMatch(k -> k.startsWith(prefix))));
        String key = Backend.uploads().stream().filter(k -> k.startsWith(prefix)).findFirst().get();
        assertTrue(key.endsWith("_debugLog.txt"));
        assertTrue(new String(Backend.upload(key), java.nio.charset.StandardCharsets.UTF_8).contains("Pango"));
    }

    @Test
    public void billingDataForInvoices() throws Exception {
        phone = "5551100010";
        MainActivity main = ready(AppRun.loginByPhone(phone));
        tap(main.findViewById(R.id.meFacturacion));
        answer(main.getString(R.string.option_not_available));
        Backend.setAccount("1" + phone, "sys.showSAT", "1");
        main = ready(reopen());
        tap(main.findViewById(R.id.meFacturacion));
        View form = top(main).getView();
        type(form, R.id.rfc, "LOAA8001");
        type(form, R.id.name, "Ana Lopez");
        type(form, R.id.zip, "06600");
        type(form, R.id.email, "facturas" + phone + "@example.com");
        tap(form.findViewById(R.id.saveButton));
        answer("The RFC is not valid.");
        type(form, R.id.rfc, "LOAA800101AB1");
        ((Switch) form.findViewById(R.id.monthlyInvoice)).setChecked(true);
        tap(form.findViewById(R.id.saveButton));
        answer("Your invoice data was saved.");
        // Opened again, the form shows what the server kept.
        main.getOnBackPressedDispatcher().onBackPressed();
        tap(main.findViewById(R.id.meFacturacion));
        View again = top(main).getView();
        assertTrue(waitFor(() -> "LOAA800101AB1".equals(((PangoRow) again.findViewById(R.id.rfc)).getText())));
        assertTrue(((Switch) again.findViewById(R.id.monthlyInvoice)).isChecked());
    }

    /** Parks the car in Broadway North from the pay button, then closes the find-my-car popup the parking opens. */
    static void park(MainActivity main, String plate) {
        tap(main.findViewById(R.id.payButton));
        tapText(dialogWith("Zones near you").getWindow().getDecorView(), "Broadway North");
        assertTrue(waitFor(() -> top(main) instanceof PayFragment && ((PangoButton) top(main).getView().findViewById(R.id.parkButton)).isEnable()));
        tap(top(main).getView().findViewById(R.id.parkButton));
        answer("Park " + plate + " in Broadway North?");
        View[] close = {null};
        assertTrue(waitFor(() -> (close[0] = main.findViewById(R.id.closeFmcPopup)) != null && close[0].isShown()));
        tap(close[0]);
    }

    @Test
    public void rateTheAppAfterTheSecondParking() {
        phone = "5551100104";
        MainActivity main = AppRun.loginByPhone(phone);
        tap(main.findViewById(R.id.meAddVehicle));
        VehicleDriverTest.fillVehicle(top(main).getView(), "RT1104", "New York");
        assertTrue(waitFor(() -> top(main) == null));
        park(main, "RT1104");
        tap(main.findViewById(R.id.tvShowSessions));
        tap(main.findViewById(R.id.parkingButton));
        answer("Stop parking of RT1104");
        answer("Parking details");
        // The second parking asks for a rating; under four stars the app asks what went wrong.
        park(main, "RT1104");
        Dialog rate = dialogWith(main.getString(R.string.rate_us_title));
        tap(rate.findViewById(R.id.star2));
        tap(rate.findViewById(R.id.rateButton));
        Dialog feedback = dialogWith(main.getString(R.string.submit));
        tap(feedback.findViewById(R.id.okButton));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.feedback_is_empty)));
        ((TextView) feedback.findViewById(R.id.feedback)).setText("The zone list is slow.");
        tap(feedback.findViewById(R.id.okButton));
        int id = account(phone).get("account_id").getAsInt();
        assertTrue(waitFor(() -> Backend.events().stream().anyMatch(e -> "rating".equals(e.get("kind").getAsString()) && e.get("accountId").getAsInt() == id
                && e.get("starLevel").getAsInt() == 2 && "The zone list is slow.".equals(e.get("description").getAsString()))));
    }

    /** A business member who is not an admin (seeded): the drawer leaves out the rows the business turned off; a parking the member's
     *  wallet cannot pay is refused (109) with no wallet screen, which opens once its paymentMethod is 1. */
    @Test
    public void businessMemberWhoIsNotAnAdmin() throws Exception {
        phone = "5552300001";
        AppRun.startBackend();
        // The member's wallet, funded by its card, is empty and is its default way to pay.
        int card = Backend.payments("1" + phone).getAsJsonArray("cards").get(0).getAsJsonObject().get("tokenId").getAsInt();
        Backend.setAccount("1" + phone, "wallet", "{\"Id\": 78, \"AccountId\": " + account(phone).get("account_id").getAsInt()
                + ", \"Active\": true, \"Amount\": 20, \"AutoRecharge\": false, \"PaymentMethod\": 1, \"TokenId\": " + card + "}");
        Backend.setAccount("1" + phone, "defaultPaymentMethod", "1");
        MainActivity main = AppRun.loginByPhone(phone);
        for (int row : new int[]{R.id.meMyReservations, R.id.meExtras, R.id.meParkingTickets, R.id.mePaymentInfo, R.id.meSettings, R.id.lyAmount})
            assertEquals(main.getResources().getResourceEntryName(row), View.GONE, main.findViewById(row).getVisibility());
        for (int row : new int[]{R.id.meAccount, R.id.meParkingSessions, R.id.meInbox, R.id.meAddVehicle, R.id.meLogOut})
            assertEquals(main.getResources().getResourceEntryName(row), View.VISIBLE, main.findViewById(row).getVisibility());
        tap(main.findViewById(R.id.meAddVehicle));
        VehicleDriverTest.fillVehicle(top(main).getView(), "BM2301", "New York");
        assertTrue(waitFor(() -> top(main) == null));
        tap(main.findViewById(R.id.payButton));
        tapText(dialogWith("Zones near you").getWindow().getDecorView(), "Broadway North");
        assertTrue(waitFor(() -> top(main) instanceof PayFragment && ((PangoButton) top(main).getView().findViewById(R.id.parkButton)).isEnable()));
        // The member does not choose how to pay.
        assertEquals(View.GONE, top(main).getView().findViewById(R.id.paymentMethodChooser).getVisibility());
        tap(top(main).getView().findViewById(R.id.parkButton));
        answer("Park BM2301 in Broadway North?");
        // The wallet cannot pay and the server refuses the parking (109): the app stays on the parking screen, with no wallet screen.
        assertTrue(top(main) instanceof PayFragment);
        // With paymentMethod 1 (the member pays from the wallet) the same refusal opens the wallet settings.
        Backend.setAccount("1" + phone, "businessInfo", "{\"isAdmin\": false, \"paymentMethod\": 1}");
        MainActivity again = reopen();
        tap(again.findViewById(R.id.payButton));
        tapText(dialogWith("Zones near you").getWindow().getDecorView(), "Broadway North");
        assertTrue(waitFor(() -> top(again) instanceof PayFragment && ((PangoButton) top(again).getView().findViewById(R.id.parkButton)).isEnable()));
        tap(top(again).getView().findViewById(R.id.parkButton));
        answer("Park BM2301 in Broadway North?");
        assertTrue(top(again) instanceof WalletSettingsFragment);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("cannot pay"));
        assertTrue(Backend.charges().stream().noneMatch(c -> c.get("accountId").getAsInt() == account(phone).get("account_id").getAsInt()));
    }
}
