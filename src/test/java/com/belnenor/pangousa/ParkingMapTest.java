/*
 * Exercises the map home and the parking flows from the map screen. Each test logs in by phone,
 * adds a vehicle and a card through the app's own service calls, then drives the map, fragments,
 * dialogs and result intents. Helpers move the map camera, wait for the zone pointer, tap enabled
 * park buttons, answer the zxing scan request, and play the browser's side of the bank page, with
 * a WebView shadow that records what the app posts. Results are checked against backend records
 * (charges, events, outbox, balances) and against PangoData, and each test uses its own phone
 * number and plate.
 */
package com.belnenor.pangousa;

import static com.belnenor.pangousa.AppRun.dialogWith;
import static com.belnenor.pangousa.AppRun.field;
import static com.belnenor.pangousa.AppRun.shown;
import static com.belnenor.pangousa.AppRun.top;
import static com.belnenor.pangousa.AppRun.tap;
import static com.belnenor.pangousa.AppRun.texts;
import static com.belnenor.pangousa.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.fragments.ParkingSessionsFragment;
import com.belnenor.pangousa.fragments.PayFragment;
import com.belnenor.pangousa.fragments.PayQrScanFragment;
import com.belnenor.pangousa.fragments.QRAccessFragment;
import com.belnenor.pangousa.fragments.SelectTimeFragment;
import com.belnenor.pangousa.fragments.WalletSettingsFragment;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.PaymentMethod;
import com.belnenor.pangousa.model.WalletInfo;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.buttons.PangoButton;
import com.belnenor.pangousa.ui.rows.choosers.PangoChooser;
import com.belnenor.pangousa.utils.PangoServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Backend;

/** The map home and parking sessions, run from the map screen after the app's own login. */
@RunWith(RobolectricTestRunner.class)
public class ParkingMapTest {

    /** The finger drags the map: the stand-in map moves its camera and tells the app's camera listeners. */
    static void panMap(MainActivity main, double lat, double lng) {
        // Reads the activity's own map member through AppRun.field.
        GoogleMap map = (GoogleMap) field(main, "map");
        // Keeps the current zoom and moves only the camera target.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), map.getCameraPosition().zoom));
        // Latitude is compared with ==, so the camera must report exactly the value passed in.
        waitFor(() -> map.getCameraPosition().target.latitude == lat);
    }

    /** Drags the map until the pointer names the zone. */
    static void panToZone(MainActivity main, double lat, double lng, String zone) {
        panMap(main, lat, lng);
        TextView pointer = main.findViewById(R.id.tvCamera);
        // The pointer text must begin with the zone's name followed by " (", as in "Selected zone
        // Broadway North (New York)." The text itself is the failure message.
        assertTrue(pointer.getText().toString(), waitFor(() -> pointer.getText().toString().startsWith("Selected zone " + zone + " (")));
    }

    /** Precondition through the app's own service calls: a vehicle and a card on the account, then the app reloads the user. */
    static void carAndCard(MainActivity main, String plate) {
        // A one-element array, so the anonymous listener can count successes.
        int[] done = {0};
        PangoServices.PangoModelListener l = new PangoServices.PangoModelListener() {
            public void onServiceSuccess(PangoServices.Services s, List<? extends Parseable> m) { done[0]++; }
            // Any service error fails the test at once, naming the service and the error.
            public void onServiceError(PangoServices.Services s, PangoServiceError e) { throw new AssertionError(s + " " + e); }
        };
        PangoServices.addVehicle(plate, "NY", "", 1, 1, l);
        PangoServices.UpdateCreditCard("Ana", "Lopez", "4111111111111111", "12/35", "10007", "1 Main St", "", "New York", "US", "NY", "ana@example.com", "123", 0, "", l);
        // Both calls, the vehicle and the card, must have answered with success.
        assertTrue(waitFor(() -> done[0] == 2));
        main.callWSGetUserInfo();
        // The reloaded user must be allowed to park and must list at least one vehicle status.
        assertTrue(waitFor(() -> PangoData.getPangoUser().canPark == 1 && !PangoData.getPangoUser().carsStatus.isEmpty()));
        // Closes any open fragments, so each test goes on from the bare map.
        main.popAllFragments();
        waitFor(() -> main.getTopFragment() == null);
    }

    /** Taps the screen's park button once the screen has enabled it. */
    static void park(View screen) {
        PangoButton button = screen.findViewById(R.id.parkButton);
        // isEnable is the button's own enabled flag, and the test waits for it as well as for
        // visibility before tapping.
        assertTrue(waitFor(() -> button.isEnable() && button.getVisibility() == View.VISIBLE));
        tap(button);
    }

    /**
     * Reads the newest charge the backend recorded. With no charges, get(-1) throws
     * IndexOutOfBoundsException.
     */
    static JsonObject lastCharge() { List<JsonObject> c = Backend.charges(); return c.get(c.size() - 1); }

    /** The scanner's answer to the request the screen made (the host plays zxing's capture activity). */
    static void scan(MainActivity main, String contents) {
        // Takes the latest request made for a result, which must carry the zxing SCAN action.
        ShadowActivity.IntentForResult scanner = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", scanner.intent.getAction());
        // Replies as the scanner would, with the read text and the QR_CODE format in the standard
        // extras.
        shadowOf(main).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
    }

    /** The host's WebView keeps what the app posts to it, so the test can play the bank's pages. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * These are static, so they are shared by every test in the JVM, and only postUrl writes
         * them.
         */
        static String url, body;

        /**
         * Records the URL and body instead of loading anything. The body is decoded with the
         * platform default charset.
         */
        @Implementation
        protected void postUrl(String url, byte[] postData) { PostingWebView.url = url; body = new String(postData); }
    }

    /** The browser's part: sends a request and returns the page. */
    static String browse(String url, String form) throws Exception {
        // A plain form POST; getInputStream throws IOException on an HTTP error status, which
        // fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.getBytes());
        try (InputStream in = c.getInputStream()) { return new String(in.readAllBytes()); }
    }

    /**
     * Returns group 1 of the first match. For example, "id='next' href='([^']+)'" on "<a id='next'
     * href='x'>" gives "x". With no match, the assert shows both the regex and the page.
     */
    static String find(String page, String regex) {
        Matcher m = Pattern.compile(regex).matcher(page);
        assertTrue(regex + " in " + page, m.find());
        return m.group(1);
    }

    /** The quadrant's zones are drawn, the zone under the pointer shows its name and free spaces, a location PSA opens near its point, and the coupon tag filter hides and shows coupon pins. */
    @Test
    public void mapShowsZonesAvailabilityAndLocationPsa() {
        MainActivity main = AppRun.loginByPhone("5551200101");
        carAndCard(main, "J12A01");
        // Kept as Object, because only its polygons and markers members are read, by reflection.
        Object map = field(main, "map");
        LatLng corner = new LatLng(40.7140, -74.0075);
        // Waits until a drawn polygon has this exact corner among its points.
        assertTrue(waitFor(() -> ((List<?>) field(map, "polygons")).stream().anyMatch(p -> ((List<?>) field(p, "points")).contains(corner))));
        panToZone(main, 40.7134, -74.0065, "Broadway North");
        TextView pointer = main.findViewById(R.id.tvCamera);
        // (?s) lets the dot match line breaks. The text must end with "(New York).", a line break,
        // then "<n> of 40 free".
        assertTrue(pointer.getText().toString(), pointer.getText().toString().matches("(?s).*\\(New York\\)\\.\n\\d+ of 40 free"));
        View psa = main.findViewById(R.id.popupLayerPSA);
        assertEquals(View.GONE, psa.getVisibility());
        // Moving away from the zone, the PSA layer hidden above must appear.
        panMap(main, 40.7100, -74.0100);
        assertTrue(waitFor(() -> psa.getVisibility() == View.VISIBLE));
        // The backend must have logged an app event with eventId 1 whose JSON carries "id":7.
        assertTrue(waitFor(() -> Backend.events().stream().anyMatch(e -> e.get("kind").getAsString().equals("event") && e.get("eventId").getAsInt() == 1 && e.get("json").getAsString().contains("\"id\":7"))));
        // The map's live marker list, so its size reflects the filter at once.
        List<?> markers = (List<?>) field(map, "markers");
        // Waits for coupon pins before the marker count is taken as the baseline.
        assertTrue(waitFor(() -> !((List<?>) field(main, "couponsMarkers")).isEmpty()));
        int shown = markers.size();
        assertTrue(waitFor(() -> main.findViewById(R.id.showCouponFilter) != null));
        assertTrue(shadowOf(main).clickMenuItem(R.id.showCouponFilter));
        View filter = ((PopupWindow) field(main, "bubble")).getContentView();
        assertTrue(texts(filter).toString(), texts(filter).contains("Food"));
        // Takes the checkbox in the row at the same index as "Food" in texts(filter), which relies
        // on texts listing the rows in child order.
        CheckBox food = (CheckBox) ((ViewGroup) filter.findViewById(R.id.filter_coupon_ll)).getChildAt(texts(filter).indexOf("Food")).findViewById(R.id.coupon_filter_checkbox);
        tap(food);
        // Unticking Food must remove pins, and ticking it again must restore the exact count.
        assertTrue(markers.size() < shown);
        tap(food);
        assertEquals(shown, markers.size());
    }

    /** Park in the zone picked on the map by card, validate it with a merchant code, stop it, then e-mail its receipt from the history. */
    @Test
    public void parkInMapZoneValidateStopAndMailReceipt() {
        MainActivity main = AppRun.loginByPhone("5551200102");
        carAndCard(main, "J12B02");
        panToZone(main, 40.7134, -74.0065, "Broadway North");
        tap(main.findViewById(R.id.payButton));
        // The pay screen must show the card added in carAndCard, masked down to its last four
        // digits, 1111.
        assertTrue(waitFor(() -> main.getTopFragment() instanceof PayFragment && texts(main.getTopFragment().getView()).contains("**** **** **** 1111")));
        park(main.getTopFragment().getView());
        Dialog confirm = dialogWith("Park J12B02 in Broadway North?");
        tap(confirm.findViewById(R.id.okButton));
        assertTrue(waitFor(() -> PangoData.getNumParkedVehicles() == 1));
        tap(main.findViewById(R.id.tvShowSessions));
        // Both codes are entered before any answer is dismissed. The two result dialogs are then
        // handled in the same order.
        for (String code : new String[]{"NOPE1", "SHOP10"}) {
            tap(main.findViewById(R.id.validationButton));
            Dialog validation = dialogWith("Validation");
            ((TextView) validation.findViewById(R.id.validationCode)).setText(code);
            tap(validation.findViewById(R.id.validateButton));
        }
        tap(dialogWith("The validation code NOPE1 is not valid.").findViewById(R.id.okButton));
        tap(dialogWith("Validated: $1.00 off the parking of J12B02.").findViewById(R.id.okButton));
        tap(main.findViewById(R.id.parkingButton));
        tap(dialogWith("Stop parking of J12B02").findViewById(R.id.okButton));
        Dialog receipt = dialogWith("Parking details");
        // After the $1.00 validation, the receipt total is $0.35, and the card charge below
        // matches it.
        assertTrue(shown(receipt), shown(receipt).contains("Total | $0.35"));
        JsonObject charge = lastCharge();
        assertEquals("card", charge.get("source").getAsString());
        assertEquals(0.35, charge.get("amount").getAsDouble(), 0.001);
        tap(receipt.findViewById(R.id.okButton));
        tap(main.findViewById(R.id.meParkingSessions));
        assertTrue(waitFor(() -> main.getTopFragment() instanceof ParkingSessionsFragment && main.getTopFragment().getView().findViewById(R.id.checkbox) != null));
        View history = main.getTopFragment().getView();
        assertTrue(shadowOf(main).clickMenuItem(R.id.sendSessions));
        assertTrue(waitFor(() -> history.findViewById(R.id.checkbox).getVisibility() == View.VISIBLE));
        tap(history.findViewById(R.id.checkbox));
        tap(history.findViewById(R.id.sendSessionsToEmail));
        String email = PangoData.getPangoUser().email;
        tap(dialogWith(email).findViewById(R.id.send));
        // Builds the expected line from the digits of the charge's "what" text, two spaces, then
        // the plate. For example, "Parking session 42" gives "Session 42  J12B02".
        assertTrue(waitFor(() -> Backend.outbox().stream().anyMatch(m -> m.get("to").getAsString().equals(email) && m.get("body").getAsString().contains("Session " + charge.get("what").getAsString().replaceAll("\\D", "") + "  J12B02"))));
    }

    /** With a typed zone code (SelectTimeFragment): pay 30 minutes ahead in a pretime zone, keep a note and a photo of where the car is, extend from the reminder's link. */
    @Test
    public void prepayTypedZoneFindMyCarThenExtendFromLink() throws Exception {
        MainActivity main = AppRun.loginByPhone("5551200103");
        carAndCard(main, "J12C03");
        panMap(main, 40.7250, -74.0000);
        tap(main.findViewById(R.id.payButton));
        View pay = top(main, PayFragment.class).getView();
        tap(pay.findViewById(R.id.parkButton));
        // Parking with no zone chosen shows a dialog about the zone first.
        tap(dialogWith("zone").findViewById(R.id.okButton));
        View zone = pay.findViewById(R.id.zoneSpaceChooser);
        tap(zone);
        TextView code = zone.findViewById(R.id.search);
        code.setText("102");
        // Sends the search action, as the keyboard's search key would, to look up zone 102.
        code.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(waitFor(() -> texts(pay).contains("City Hall Meters")));
        park(pay);
        View time = top(main, SelectTimeFragment.class).getView();
        SeekBar bar = time.findViewById(R.id.seekBar);
        // A maximum of 119 gives 120 steps. Each progress value p is p+1 minutes, so 29 means 30
        // minutes in the dialog below.
        assertTrue(waitFor(() -> bar.getMax() == 119));
        bar.setProgress(29);
        assertEquals("$1.50", ((TextView) time.findViewById(R.id.infoPrice)).getText().toString());
        tap(time.findViewById(R.id.confirmButton));
        Dialog confirm = dialogWith("Park J12C03 in City Hall Meters for 30");
        tap(confirm.findViewById(R.id.okButton));
        assertTrue(waitFor(() -> lastCharge().get("what").getAsString().startsWith("Parking session")));
        // The charge is 1.85, while the time screen showed $1.50 for the 30 minutes.
        assertEquals(1.85, lastCharge().get("amount").getAsDouble(), 0.001);
        View fmc = main.findViewById(R.id.markerPopupLayer);
        assertTrue(waitFor(() -> fmc.getVisibility() == View.VISIBLE && texts(fmc).contains("New York City Hall Meters")));
        tap(fmc.findViewById(R.id.fmcAddNote));
        ((TextView) fmc.findViewById(R.id.note)).setText("Level 2, next to the pillar");
        // The note is stored in the FMCnote preference as it is typed, with no save tap.
        assertEquals("Level 2, next to the pillar", PangoApplication.getStringPref("FMCnote", ""));
        tap(fmc.findViewById(R.id.fmcAddPicture));
        // The photo button first asks for the camera permission with request code 101. The grant
        // is then delivered by hand.
        assertEquals(101, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        main.onRequestPermissionsResult(101, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(101, camera.requestCode);
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // The photo is written as temp.jpg in the external files directory before the result
        // arrives. The app must then produce a non-empty FMC.jpg in its files directory.
        try (FileOutputStream out = new FileOutputStream(new File(main.getExternalFilesDir(null), "temp.jpg"))) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        assertTrue(waitFor(() -> PangoApplication.getBooleanPref("FMCpic", false)));
        assertTrue(new File(main.getFilesDir(), "FMC.jpg").length() > 0);
        tap(fmc.findViewById(R.id.closeFmcPopup));
        assertEquals(View.GONE, fmc.getVisibility());
        // The reminder's link pango:/car/<plate> must open the time screen again for that car.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("pango:/car/J12C03")));
        View more = top(main, SelectTimeFragment.class).getView();
        SeekBar extra = more.findViewById(R.id.seekBar);
        assertTrue(waitFor(() -> extra.getMax() == 119));
        extra.setProgress(119);
        tap(more.findViewById(R.id.confirmButton));
        Dialog tooLong = dialogWith("for 2 hours");
        // The status list object is kept, so that a reload is detected by identity.
        Object cars = PangoData.getPangoUser().carsStatus;
        tap(tooLong.findViewById(R.id.okButton));
        tap(dialogWith("The longest parking time here is 120 minutes.").findViewById(R.id.okButton));
        assertTrue(waitFor(() -> PangoData.getPangoUser().carsStatus != cars)); // the app reloads the parking data after the refusal
        // Progress 14 means 15 minutes, charged at 0.75.
        extra.setProgress(14);
        tap(more.findViewById(R.id.confirmButton));
        Dialog extend = dialogWith("Park J12C03 in City Hall Meters for 15");
        tap(extend.findViewById(R.id.okButton));
        assertTrue(waitFor(() -> lastCharge().get("what").getAsString().startsWith("Extension of parking session")));
        assertEquals(0.75, lastCharge().get("amount").getAsDouble(), 0.001);
        // End minus start must be 45 minutes, the 30 prepaid plus the 15 extra: 45 × 60000 =
        // 2,700,000 ms.
        assertTrue(waitFor(() -> main.getTopFragment() == null && PangoData.getCarByName("J12C03").getParkingEndTime() - PangoData.getCarByName("J12C03").getParkingStartTime() == 45 * 60000));
    }

    /** The account QR from the drawer, then its Scan button reads the garage's QR code and the ticket is paid by card; the pass is shown again. */
    @Test
    public void accountQrScanGarageCodeAndPayTicket() {
        MainActivity main = AppRun.loginByPhone("5551200104");
        carAndCard(main, "J12D04");
        carAndCard(main, "J12D14"); // a second card, made the default
        assertTrue(waitFor(() -> PangoData.getPangoUser().ccInfo.size() > 1));
        boolean[] made = {false};
        // Makes the second card the default through the app's service call. The user is then
        // reloaded to see it.
        PangoServices.updatePaymentMethod(main, new PaymentMethod(0, "", true, PangoData.getPangoUser().ccInfo.get(1).tokenId, ""), PermitTest.listener(made, 0));
        assertTrue(waitFor(() -> made[0]));
        main.callWSGetUserInfo();
        assertTrue(waitFor(() -> PangoData.getPangoUser().ccInfo.get(1).isDefault));
        tap(main.findViewById(R.id.mePid));
        View pass = top(main, QRAccessFragment.class).getView();
        // The account pass counts as shown once its QR image has a drawable.
        assertTrue(waitFor(() -> ((ImageView) pass.findViewById(R.id.ivQR)).getDrawable() != null));
        tap(pass.findViewById(R.id.btnScan));
        // setSys returns the previous value. The finally block restores it even if the scan or the
        // fragment check fails.
        int options = Backend.setSys("paymentOptions", 0); // the garage offers one card
        try {
            scan(main, "QR-103");
            // Checked inside the try, so the ticket screen is opened while the single-card setting
            // is still in force.
            top(main, PayQrScanFragment.class);
        } finally {
            Backend.setSys("paymentOptions", options);
        }
        View ticket = top(main, PayQrScanFragment.class).getView();
        assertTrue(waitFor(() -> texts(ticket).contains("Chambers St Garage")));
        park(ticket);
        assertTrue(waitFor(() -> lastCharge().get("what").getAsString().startsWith("Garage ticket")));
        assertEquals(0.42, lastCharge().get("amount").getAsDouble(), 0.001);
        // The charge's card token must be the second card's, the one just made default.
        assertEquals(PangoData.getPangoUser().ccInfo.get(1).tokenId, lastCharge().get("tokenId").getAsInt()); // the default card, not the first
        // After paying, the account pass must be on top again.
        top(main, QRAccessFragment.class);
    }

    /** The garage's barcode: a ticket of another garage is refused; one of this garage entered three hours ago charges more than the $10 wallet holds; the server's 109 opens the wallet settings. */
    @Test
    public void garageTicketTheWalletCannotPayOpensWallet() {
        MainActivity main = AppRun.loginByPhone("5551200105");
        carAndCard(main, "J12E05");
        // A $10 wallet funded by the first card, saved through the app's own service call.
        WalletInfo wallet = new WalletInfo();
        wallet.AccountId = PangoData.getPangoUser().account_id;
        wallet.Active = true;
        wallet.Amount = 10;
        wallet.PaymentMethod = 1;
        wallet.TokenId = PangoData.getPangoUser().ccInfo.get(0).tokenId;
        boolean[] open = {false};
        PangoServices.addOrUpdateWalletInfo(main, wallet, "", "", new PangoServices.PangoModelListener() {
            public void onServiceSuccess(PangoServices.Services s, List<? extends Parseable> m) { open[0] = true; }
            public void onServiceError(PangoServices.Services s, PangoServiceError e) { throw new AssertionError(s + " " + e); }
        });
        assertTrue(waitFor(() -> open[0]));
        main.callWSGetUserInfo();
        // A non-zero account id shows the reloaded user now holds the wallet.
        assertTrue(waitFor(() -> PangoData.getPangoUser().walletInfo.AccountId != 0));
        panToZone(main, 40.7140, -74.0042, "Chambers St Garage");
        tap(main.findViewById(R.id.payButton));
        View pay = top(main, PayFragment.class).getView();
        assertTrue(waitFor(() -> texts(pay).contains("Chambers St Garage")));
        PangoChooser<?> methods = pay.findViewById(R.id.paymentMethodChooser);
        tap(methods);
        // Picks every row whose text mentions Wallet, so that the wallet pays.
        for (int i = 0; i < methods.list.getChildCount(); i++)
            if (texts(methods.list.getChildAt(i)).toString().contains("Wallet")) tap(methods.list.getChildAt(i));
        park(pay);
        // The ticket text is a G-prefixed code, a dash, and the entry time in epoch seconds, three
        // hours ago. Only the prefix differs from the accepted ticket below.
        scan(main, "G999-" + (System.currentTimeMillis() / 1000 - 3 * 3600));
        dialogWith("This ticket does not belong to this garage.");
        park(pay);
        scan(main, "G103-" + (System.currentTimeMillis() / 1000 - 3 * 3600));
        View ticket = top(main, PayQrScanFragment.class).getView();
        park(ticket);
        // The server's refusal must open the wallet settings with a toast saying the wallet cannot
        // pay, and the balance must stay at 10.
        top(main, WalletSettingsFragment.class);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("cannot pay"));
        assertEquals(10.0, Backend.balance("15551200105"), 0.001);
    }

    /** Space and RedSys variant: a typed space number in a city whose card payments go through the bank's page; the session starts once the bank authorises it. */
    @Test
    @Config(shadows = PostingWebView.class)
    public void bankAuthorisedParkingInRedSysCity() throws Exception {
        MainActivity main = AppRun.loginByPhone("5551200106");
        carAndCard(main, "J12F06");
        panMap(main, 40.7250, -74.0000);
        tap(main.findViewById(R.id.payButton));
        View pay = top(main, PayFragment.class).getView();
        View zone = pay.findViewById(R.id.zoneSpaceChooser);
        tap(zone);
        TextView code = zone.findViewById(R.id.search);
        code.setText("3005");
        code.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertTrue(waitFor(() -> texts(pay).contains("3005")));
        park(pay);
        View time = top(main, SelectTimeFragment.class).getView();
        SeekBar bar = time.findViewById(R.id.seekBar);
        assertTrue(waitFor(() -> bar.getMax() == 119));
        // Progress 59 means 60 minutes, which the dialog shows as "for 1".
        bar.setProgress(59);
        tap(time.findViewById(R.id.confirmButton));
        tap(dialogWith("Park J12F06 in 3005 for 1").findViewById(R.id.okButton));
        WebView bank = time.findViewById(R.id.webView);
        // The app must have posted to the bank page and shown its WebView.
        assertTrue(waitFor(() -> PostingWebView.url != null && bank.getVisibility() == View.VISIBLE));
        // Charges are counted before the bank pages, to show that those pages charge nothing.
        int charges = Backend.charges().size();
        String page = browse(PostingWebView.url, PostingWebView.body);
        assertTrue(page, page.contains("Pay $1.55"));
        // Reads the form's action and paymentId from the first page and posts the paymentId there.
        // It then takes the href of the link with id 'next' and turns &amp; back into &.
        String done = find(browse(find(page, "action='([^']+)'"), "paymentId=" + find(page, "name='paymentId' value='(\\d+)'")), "id='next' href='([^']+)'").replace("&amp;", "&");
        assertEquals(charges, Backend.charges().size());
        // Hands the bank's return URL to the app's WebViewClient, which must take it over instead
        // of loading it.
        assertTrue(shadowOf(bank).getWebViewClient().shouldOverrideUrlLoading(bank, done));
        assertTrue(waitFor(() -> PangoData.getNumParkedVehicles() == 1));
        assertEquals("3005", PangoData.getFirstParkedVehicle().location.space_number);
        // Once the bank has authorised it, the session is charged 1.55 to the card, the same
        // amount the bank page asked for.
        assertEquals(1.55, lastCharge().get("amount").getAsDouble(), 0.001);
        assertEquals("card", lastCharge().get("source").getAsString());
    }
}
