/*
 * Robolectric tests that drive the app's permit and reservation flows end to end against the
 * in-process Backend. Each test logs in with its own phone number and adds a vehicle and a card
 * through PangoServices. It then opens a permit screen, fills its choosers and date pickers, and
 * walks the resulting chain of dialogs. Results are checked on Backend: its charges, outbox,
 * uploads, permit requests and account records. The helpers keep no state of their own; they read
 * Robolectric's dialog list, its started-activity queue and PangoData, and they poll with waitFor
 * because service replies arrive asynchronously.
 */
package com.belnenor.pangousa;

import static com.belnenor.pangousa.AppRun.shown;
import static com.belnenor.pangousa.AppRun.top;
import static com.belnenor.pangousa.AppRun.tap;
import static com.belnenor.pangousa.AppRun.texts;
import static com.belnenor.pangousa.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.fragments.MyReservationsFragment;
import com.belnenor.pangousa.fragments.PayPermitFragment;
import com.belnenor.pangousa.fragments.QRAccessFragment;
import com.belnenor.pangousa.fragments.RequestPermitFragment;
import com.belnenor.pangousa.model.MyReservation;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.rows.choosers.PangoChooser;
import com.belnenor.pangousa.utils.PangoServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class PermitTest {

    /**
     * Wraps AppRun.waitFor so that a condition which never turns true fails the test with the
     * given message instead of letting it continue.
     */
    static void await(String what, BooleanSupplier c) { assertTrue(what, waitFor(c)); }

    /**
     * The most recently created dialog, which may already be dismissed, so callers compare
     * identities taken before and after an action.
     */
    static Dialog dialog() { return ShadowDialog.getLatestDialog(); }

    /** Waits for a showing dialog (other than the one given, newest first) whose texts contain the words. */
    static Dialog dialogWith(Dialog old, String words) { return newDialogWith(java.util.Collections.singletonList(old), words); }

    /**
     * Scans the shown dialogs from newest to oldest and returns the first one that is not in old,
     * is still showing and has the given words in its texts. The one-element array lets the lambda
     * hand its result out. dialogWith(null, …) passes a list holding only null, so no dialog is
     * excluded.
     */
    static Dialog newDialogWith(List<Dialog> old, String words) {
        Dialog[] found = new Dialog[1];
        // The failure message carries the texts of the latest dialog to show what appeared
        // instead.
        await("no dialog with " + words + "; last: " + (dialog() == null ? null : shown(dialog())), () -> {
            List<Dialog> all = ShadowDialog.getShownDialogs();
            for (int i = all.size() - 1; i >= 0; i--)
                if (!old.contains(all.get(i)) && all.get(i).isShowing() && shown(all.get(i)).contains(words)) { found[0] = all.get(i); return true; }
            return false;
        });
        return found[0];
    }

    /**
     * Confirms a dialog through its R.id.okButton, so every dialog passed here must contain that
     * view.
     */
    static void ok(Dialog d) { tap(d.findViewById(R.id.okButton)); }

    /**
     * Matches by substring over the chooser list's current child views, and the first hit wins. A
     * plain TextView row is clicked directly; a composite row is clicked through its R.id.text
     * child.
     */
    static void pick(PangoChooser<?> c, String text) {
        for (int i = 0; i < c.list.getChildCount(); i++) {
            View v = c.list.getChildAt(i);
            if (v instanceof TextView && ((TextView) v).getText().toString().contains(text)) { v.performClick(); waitFor(() -> true); return; }
            if (v instanceof ViewGroup && texts(v).toString().contains(text)) { v.findViewById(R.id.text).performClick(); waitFor(() -> true); return; }
        }
        // Reaching here means no row matched; the message lists every text in the list.
        throw new AssertionError("no " + text + " in " + texts(c.list));
    }

    /** Opens the date button's picker, sets the day (days from today) and presses OK. */
    static void date(View button, int days) {
        // Kept so the check below can prove that tapping the button opened a new dialog rather
        // than finding an older one.
        Dialog before = dialog();
        tap(button);
        Dialog d = dialog();
        assertTrue("no date picker", d != before && d.findViewById(R.id.datePicker) != null);
        // Calendar.add rolls over month and year ends, so days=3 near the last day of a month
        // still yields a valid date.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        ((DatePicker) d.findViewById(R.id.datePicker)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        ok(d);
    }

    /** The user's setup done through the app's services: a vehicle and a card, then the refreshed user, back on the map. */
    static void carAndCard(MainActivity main, String plate) {
        // The vehicle comes first, then the card. The later await relies on both being on the
        // server before the user info is fetched.
        add(main, plate);
        boolean[] done = new boolean[1];
        // Only the success callback is awaited; an error reply fails the test through the
        // listener.
        PangoServices.UpdateCreditCard("Ana", "Lopez", "4111111111111111", "12/35", "10007", "1 Main St", "", "New York", "US", "NY",
                "ana@example.com", "123", 0, "", listener(done, 0));
        await("card", () -> done[0]);
        // The user refresh lands in PangoData asynchronously, hence the await for a car and
        // canPark == 1 before returning to the map.
        main.callWSGetUserInfo();
        await("user info", () -> PangoData.getAllCars().size() > 0 && PangoData.getPangoUser().canPark == 1);
        main.popAllFragments();
    }

    /**
     * Sets done[i] on success. On a service error it throws AssertionError from whatever thread
     * delivers the callback.
     */
    static PangoServices.PangoModelListener listener(boolean[] done, int i) {
        return new PangoServices.PangoModelListener() {
            @Override public void onServiceSuccess(PangoServices.Services s, List<? extends Parseable> l) { done[i] = true; }
            @Override public void onServiceError(PangoServices.Services s, PangoServiceError e) { throw new AssertionError(s + ": " + e); }
        };
    }

    /** The host has the wallet-pass app installed (a launcher activity of the package). */
    static void installApp(android.app.Activity a, String pkg) {
        // Registers pkg + ".Main" with a MAIN/LAUNCHER filter in the shadow package manager, so
        // the app finds a launchable activity for that package.
        android.content.ComponentName c = new android.content.ComponentName(pkg, pkg + ".Main");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(c);
        android.content.IntentFilter f = new android.content.IntentFilter(android.content.Intent.ACTION_MAIN);
        f.addCategory(android.content.Intent.CATEGORY_LAUNCHER);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(c, f);
    }

    /**
     * Reads the whole response body from the URL; used for the stream URI carried by the pass
     * intent.
     */
    static byte[] fetch(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) { return in.readAllBytes(); }
    }

    /**
     * Walks the zip entries in order. ZipInputStream.readAllBytes reads only the current entry,
     * which is decoded as UTF-8; a missing entry fails the test.
     */
    static String zipEntry(byte[] zip, String name) throws Exception {
        java.util.zip.ZipInputStream z = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zip));
        for (java.util.zip.ZipEntry e; (e = z.getNextEntry()) != null; ) if (e.getName().equals(name)) return new String(z.readAllBytes(), "UTF-8");
        throw new AssertionError("no " + name);
    }

    /**
     * Waits until the top fragment is a PayPermitFragment with its view created, because the
     * callers look up its choosers in that view.
     */
    static PayPermitFragment openPermitScreen(MainActivity main, int row) {
        tap(main.findViewById(row));
        await("no permit screen", () -> main.getTopFragment() instanceof PayPermitFragment && main.getTopFragment().getView() != null);
        return (PayPermitFragment) main.getTopFragment();
    }

    /**
     * Only adds the vehicle on the server; PangoData is not refreshed here, so callers call
     * callWSGetUserInfo when they need the new car.
     */
    static void add(MainActivity main, String plate) {
        boolean[] done = new boolean[1];
        PangoServices.addVehicle(plate, "NY", "", 1, 1, listener(done, 0));
        await("vehicle " + plate, () -> done[0]);
    }

    /** Picks city, zone and the zone's only type, then the dates (days from today) and presses Next; returns the price dialog. */
    static Dialog choose(PayPermitFragment f, String zoneName, String plate, int fromDays, int toDays) { return choose(f, zoneName, plate, null, fromDays, toDays); }

    /**
     * The order of steps is required. The city is auto-selected first; the vehicle, if given, is
     * picked before the zone; the permit type is auto-selected after the zone, and the period row
     * then expands. After that come the payment method, the from date and the to date. A null
     * plate or payment keeps the screen's default.
     */
    static Dialog choose(PayPermitFragment f, String zoneName, String plate, String payment, int fromDays, int toDays) {
        View v = f.getView();
        PangoChooser<?> city = v.findViewById(R.id.cityChooser), zone = v.findViewById(R.id.zoneSpaceChooser), type = v.findViewById(R.id.permitTypeChooser);
        await("city not chosen", () -> city.getSelectedItem() != null);
        if (plate != null) pick(v.findViewById(R.id.vehicleChooser), plate);
        pick(zone, zoneName);
        await("type not chosen: " + texts(v), () -> type.getSelectedItem() != null);
        com.belnenor.pangousa.ui.rows.PangoExpendableRow period = v.findViewById(R.id.permitChooser);
        await("period row not opened", period::isChecked);
        if (payment != null) pick(v.findViewById(R.id.paymentMethodChooser), payment);
        date(v.findViewById(R.id.fromBtn), fromDays);
        date(v.findViewById(R.id.toBtn), toDays);
        // The copy of the shown dialogs taken before OK lets the price dialog be found as the new
        // one that names the selected permit type.
        List<Dialog> before = new java.util.ArrayList<>(ShadowDialog.getShownDialogs());
        tap(v.findViewById(R.id.okButton));
        return newDialogWith(before, ((com.belnenor.pangousa.model.PermitDef) type.getSelectedItem()).getName());
    }

    /**
     * The amount of the newest Backend charge, or 0 when there are none; tests pair it with a
     * charge-count check because 0 alone proves nothing.
     */
    static double lastCharge() {
        List<com.google.gson.JsonObject> c = Backend.charges();
        return c.isEmpty() ? 0 : c.get(c.size() - 1).get("amount").getAsDouble();
    }

    /** A garage reservation for three days paid by card, then from My reservations its e-mail, its QR, the wallet pass and a new plate. */
    @Test
    public void reserveGarageSpaceThenMailQrWalletAndPlate() throws Exception {
        // Each test uses a different phone number so accounts on the shared Backend do not
        // collide.
        String phone = "5551300001";
        MainActivity main = AppRun.loginByPhone(phone);
        carAndCard(main, "RES1301");
        // A second vehicle is added for the plate change at the end of the test.
        add(main, "RES1302");
        main.callWSGetUserInfo();
        await("two cars", () -> PangoData.getAllCars().size() == 2);
        // Counted before buying so the check that exactly one charge was made is relative to any
        // earlier ones.
        int charges = Backend.charges().size();
        // The reservation runs from one day to three days from today on the first vehicle, and the
        // price dialog must show $45.00.
        Dialog details = choose(openPermitScreen(main, R.id.meReserve), "Chambers St Garage", "RES1301", 1, 3);
        assertTrue(shown(details), shown(details).contains("$45.00"));
        ok(details);
        // Each following dialog is searched with the previous one excluded, so a still-showing
        // earlier dialog with the same amount cannot match.
        Dialog confirm = dialogWith(details, "45.00");
        ok(confirm);
        Dialog result = dialogWith(confirm, "Charged $45.00");
        assertEquals(charges + 1, Backend.charges().size());
        assertEquals(45.0, lastCharge(), 0.001);
        ok(result);

        MyReservationsFragment mine = top(main, MyReservationsFragment.class);
        ListView list = mine.getView().findViewById(R.id.myReservationsList);
        // The adapter must hold two rows; the reservation is read at position 1 throughout this
        // test.
        await("no reservation listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        shadowOf(main).clickMenuItem(R.id.sendSessions);
        // getView with no recycled view builds a fresh row for position 1, and its checkbox is
        // tapped after the send menu item was clicked.
        tap(list.getAdapter().getView(1, null, list).findViewById(R.id.checkbox));
        tap(mine.getView().findViewById(R.id.sendMyReservationsToEmail));
        Dialog mail = dialog();
        ((TextView) mail.findViewById(R.id.mail)).setText("ana@example.com");
        // The new mail is expected at this index of the outbox.
        int sent = Backend.outbox().size();
        tap(mail.findViewById(R.id.send));
        await("no e-mail", () -> Backend.outbox().size() > sent);
        com.google.gson.JsonObject m = Backend.outbox().get(sent);
        assertEquals("ana@example.com", m.get("to").getAsString());
        // The body must contain the reservation's title followed by two spaces and the plate.
        assertTrue(m.toString(), m.get("body").getAsString().contains("Garage reservation  RES1301"));

        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        QRAccessFragment qr = top(main, QRAccessFragment.class);
        installApp(main, "io.walletpasses.android");
        while (shadowOf(main).getNextStartedActivity() != null) ;
        tap(qr.getView().findViewById(R.id.lyWalletPass));
        await("no pass sent to the wallet app", () -> shadowOf(main).peekNextStartedActivity() != null);
        android.content.Intent send = shadowOf(main).getNextStartedActivity();
        assertEquals("io.walletpasses.android", send.getPackage());
        assertEquals("application/pkpass", send.getType());
        // The intent's stream URI is fetched as a URL; the pkpass file is a zip whose pass.json is
        // checked.
        String pass = zipEntry(fetch(send.getParcelableExtra(android.content.Intent.EXTRA_STREAM).toString()), "pass.json");
        assertTrue(pass, pass.contains("\"message\":\"PERMIT-") && pass.contains("Garage reservation"));

        android.widget.Spinner plates = qr.getView().findViewById(R.id.vehicleSpinner);
        tap(qr.getView().findViewById(R.id.lyVehicle));
        await("plate list not shown", () -> plates.getHeight() > 0);
        // Runs the main looper's work for one second of virtual time before the plate is selected.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        Dialog before = dialog();
        // The position comes from PangoData.getCars(), which has to match the order of the
        // spinner's items.
        plates.setSelection(PangoData.getCars().indexOf("RES1302"));
        Dialog updated = dialogWith(before, "Your permit was updated.");
        ok(updated);
        // Polls the reloaded list until row 1 carries the new plate, proving the change reached
        // the server.
        await("plate not changed on the server", () -> "RES1302".equals(((MyReservation) list.getAdapter().getItem(1)).getPlateNumber()));
    }

    /** The bank's page in Web3DSActivity, played as a browser would: the user authenticates (or cancels) and the page ends on its Result URL. */
    static void bankPage(MainActivity main, boolean authenticate) throws Exception {
        // The purchase must start Web3DSActivity, with 4 as its operation extra.
        await("no 3-D Secure page", () -> shadowOf(main).peekNextStartedActivity() != null);
        android.content.Intent i = shadowOf(main).getNextStartedActivity();
        assertTrue(i.toString(), i.getComponent().getClassName().endsWith("Web3DSActivity"));
        assertEquals(4, i.getIntExtra("operation", 0));
        // A real activity is built from that intent so its WebView client can later receive the
        // result URL.
        Web3DSActivity web = org.robolectric.Robolectric.buildActivity(Web3DSActivity.class, i).setup().get();
        // Posts the intent's param to its url, as the WebView would, to get the bank page's HTML.
        String page = post(i.getStringExtra("url"), i.getStringExtra("param"));
        String next;
        if (authenticate) {
            // To authenticate, the test reads the form action and the hidden inputs, plus the code
            // shown in bold digits. It posts them and then follows the link whose id is next.
            java.util.regex.Matcher f = java.util.regex.Pattern.compile("<form action='([^']*)'").matcher(page);
            assertTrue(page, f.find());
            StringBuilder q = new StringBuilder();
            java.util.regex.Matcher h = java.util.regex.Pattern.compile("<input type='hidden' name='([^']*)' value='([^']*)'>").matcher(page);
            while (h.find()) q.append(h.group(1)).append('=').append(java.net.URLEncoder.encode(h.group(2).replace("&amp;", "&"), "UTF-8")).append('&');
            java.util.regex.Matcher code = java.util.regex.Pattern.compile("<b>(\\d+)</b>").matcher(page);
            if (code.find()) q.append("code=").append(code.group(1));
            page = post(f.group(1).replace("&amp;", "&"), q.toString());
            java.util.regex.Matcher n = java.util.regex.Pattern.compile("<a id='next' href='([^']*)'").matcher(page);
            assertTrue(page, n.find());
            next = n.group(1);
        } else {
            // To cancel, the href of the Cancel link is taken as the final URL.
            java.util.regex.Matcher c = java.util.regex.Pattern.compile("<a href='([^']*)'>Cancel</a>").matcher(page);
            assertTrue(page, c.find());
            next = c.group(1);
        }
        android.webkit.WebView view = web.findViewById(R.id.webView);
        // Hands the final URL to the activity's WebViewClient as if the page had navigated there.
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, next.replace("&amp;", "&"));
        // A cancelled check shows the card_authentication_canceled dialog, which must be confirmed
        // before the activity finishes.
        if (!authenticate) ok(dialogWith(null, web.getString(R.string.card_authentication_canceled)));
        await("3-D Secure page still open", web::isFinishing);
        // Pauses and resumes the main activity, as returning from the bank page would.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
    }

    /**
     * Sends the data as a form-urlencoded POST and returns the UTF-8 body; an HTTP error status
     * makes getInputStream throw and fails the test.
     */
    static String post(String url, String data) throws Exception {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(data.getBytes("UTF-8"));
        try (java.io.InputStream in = c.getInputStream()) { return new String(in.readAllBytes(), "UTF-8"); }
    }

    /** With 3-D Secure: a cancelled bank check buys nothing; paying again from the same details, the authenticated sale buys the day pass. */
    @Test
    public void dayPassWith3DSecure() throws Exception {
        // setSys returns the previous value, which the finally block restores so other tests run
        // without 3-D Secure.
        AppRun.startBackend();
        int was = Backend.setSys("enable3DS", 1);
        try {
            MainActivity main = AppRun.loginByPhone("5551300002");
            carAndCard(main, "DAY1302");
            int charges = Backend.charges().size();
            // A null plate keeps the default vehicle; a pass from one day to the same day is
            // priced at $8.50.
            Dialog details = choose(openPermitScreen(main, R.id.mePermit), "City Hall Meters", null, 1, 1);
            assertTrue(shown(details), shown(details).contains("$8.50"));
            ok(details);
            ok(dialogWith(details, "8.50"));
            bankPage(main, false);
            // The cancelled bank check must leave the charge count unchanged.
            assertEquals(charges, Backend.charges().size());

            // The newest dialog is now the cancellation notice. The same details dialog is
            // confirmed again, and that notice is excluded when the new confirmation is searched
            // for.
            Dialog cancelled = dialog();
            ok(details);
            ok(dialogWith(cancelled, "8.50"));
            bankPage(main, true);
            ok(dialogWith(null, "Charged $8.50"));
            assertEquals(charges + 1, Backend.charges().size());
            assertEquals(8.5, lastCharge(), 0.001);
            // top checks that the purchase ends on the My reservations screen.
            top(main, MyReservationsFragment.class);
        } finally {
            Backend.setSys("enable3DS", was);
        }
    }

    /** The input of the request form's question with that title (rows carry their question as tag). */
    static View field(View root, String title, Class<? extends View> type) {
        // A depth-first search for a view of the given class whose tag is a WKFPermitFormData with
        // that Title. It returns the first such view in pre-order, or null.
        if (type.isInstance(root) && root.getTag() instanceof com.belnenor.pangousa.model.WKFPermitFormData
                && title.equals(((com.belnenor.pangousa.model.WKFPermitFormData) root.getTag()).Title)) return root;
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View f = field(((ViewGroup) root).getChildAt(i), title, type);
            if (f != null) return f;
        }
        return null;
    }

    /**
     * Reads the first permit request stored for that phone key and returns the Value whose Title
     * matches, or null. get(0) fails when there is no request.
     */
    static String requestValue(String phone, String title) {
        for (com.google.gson.JsonElement v : Backend.permitRequests(phone).get(0).getAsJsonArray("values"))
            if (title.equals(v.getAsJsonObject().get("Title").getAsString())) return v.getAsJsonObject().get("Value").getAsString();
        return null;
    }

    /** Picks the zone of a type that needs the city's approval and presses the dialog's first button (Request or Edit). */
    static RequestPermitFragment toRequest(MainActivity main, String words) {
        // The zone is always Broadway North; the words tell the first request ("needs the city's
        // approval") apart from a pending one ("waiting for the city's approval").
        PayPermitFragment f = openPermitScreen(main, R.id.mePermit);
        PangoChooser<?> city = f.getView().findViewById(R.id.cityChooser);
        await("city not chosen", () -> city.getSelectedItem() != null);
        pick(f.getView().findViewById(R.id.zoneSpaceChooser), "Broadway North");
        ok(dialogWith(null, words));
        return top(main, RequestPermitFragment.class);
    }

    /** The request form with a photo of the proof (camera permission, the host's camera), an edit while pending, the approved permit bought monthly with auto-renew, then auto-renew turned off. */
    @Test
    public void applyEditThenBuyResidentPermit() throws Exception {
        String phone = "5551300003";
        MainActivity main = AppRun.loginByPhone(phone);
        carAndCard(main, "RSD1303");
        RequestPermitFragment form = toRequest(main, "needs the city's approval");
        View v = form.getView();
        // Submitting the empty form must show the empties_fields dialog and store no request.
        tap(v.findViewById(R.id.btnOnPay));
        ok(dialogWith(null, main.getString(R.string.empties_fields)));
        assertTrue(Backend.permitRequests("1" + phone).isEmpty());

        ((TextView) field(v, "Full name", android.widget.EditText.class)).setText("Ana Lopez");
        tap(field(v, "Proof of residence", android.widget.EditText.class));
        // Tapping the proof field must first ask for the camera permission.
        assertEquals(android.Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // Passes request code 106 with a granted result; the next assertion shows that this starts
        // a chooser for result with code 1235.
        main.onRequestPermissionsResult(106, new String[]{android.Manifest.permission.CAMERA}, new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(1235, chooser.requestCode);
        byte[] photo = "a photo of the utility bill".getBytes("UTF-8");
        // Writes the photo bytes to RP_TEMP_FILE in the external files directory before the result
        // arrives, standing in for the camera's output.
        java.nio.file.Files.write(new java.io.File(main.getExternalFilesDir(null), RequestPermitFragment.RP_TEMP_FILE).toPath(), photo);
        shadowOf(main).receiveResult(chooser.intent, android.app.Activity.RESULT_OK, null);
        String file = RequestPermitFragment.RP_TEMP_FILE;
        // Once the photo is attached, the field shows the file name.
        await("photo not attached", () -> file.equals(((TextView) field(form.getView(), "Proof of residence", android.widget.EditText.class)).getText().toString()));
        tap(v.findViewById(R.id.btnOnPay));
        ok(dialogWith(null, "Your request was sent"));
        // The same bytes must reach the Backend under permits/1/ plus the file name.
        await("photo not uploaded", () -> java.util.Arrays.equals(photo, Backend.upload("permits/1/" + file)));
        assertEquals("Ana Lopez", requestValue("1" + phone, "Full name"));
        assertEquals(file, requestValue("1" + phone, "Proof of residence"));
        assertEquals("RSD1303", requestValue("1" + phone, "Vehicle"));

        // The request is now pending, so the dialog offers Edit, and the form reopens with the
        // stored values.
        RequestPermitFragment edit = toRequest(main, "waiting for the city's approval");
        TextView name = (TextView) field(edit.getView(), "Full name", android.widget.EditText.class);
        assertEquals("Ana Lopez", name.getText().toString());
        name.setText("Ana Maria Lopez");
        tap(edit.getView().findViewById(R.id.btnOnPay));
        // The trimmed request_must_be_approved notice must be confirmed before the "sent" dialog
        // appears.
        ok(dialogWith(null, main.getString(R.string.request_must_be_approved).trim()));
        ok(dialogWith(null, "Your request was sent"));
        assertEquals("Ana Maria Lopez", requestValue("1" + phone, "Full name"));
        // The edit replaces the stored request rather than adding a second one.
        assertEquals(1, Backend.permitRequests("1" + phone).size());

        // Approves every pending request; exactly one is expected.
        assertEquals(1, Backend.approvePermitRequests());
        View buy = openPermitScreen(main, R.id.mePermit).getView();
        PangoChooser<?> city = buy.findViewById(R.id.cityChooser);
        await("city not chosen", () -> city.getSelectedItem() != null);
        pick(buy.findViewById(R.id.zoneSpaceChooser), "Broadway North");
        await("period row not opened", ((com.belnenor.pangousa.ui.rows.PangoExpendableRow) buy.findViewById(R.id.permitChooser))::isChecked);
        // Monthly payment and auto-renew are both ticked, and only the from date is set.
        tap(buy.findViewById(R.id.checkMonthlyPayment));
        tap(buy.findViewById(R.id.checkAutoRenew));
        date(buy.findViewById(R.id.fromBtn), 0);
        Dialog none = dialog();
        tap(buy.findViewById(R.id.okButton));
        Dialog details = dialogWith(none, "Residential monthly");
        // The monthly price dialog must show the plate and $31.00.
        assertTrue(shown(details), shown(details).contains("RSD1303") && shown(details).contains("$31.00"));
        ok(details);
        ok(dialogWith(details, "31.00"));
        ok(dialogWith(null, "Charged $31.00"));
        assertEquals(31.0, lastCharge(), 0.001);

        ListView list = top(main, MyReservationsFragment.class).getView().findViewById(R.id.myReservationsList);
        // The list must hold three rows, with the new permit at position 1 and auto-renew on.
        await("no permit listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3 && ((MyReservation) list.getAdapter().getItem(1)).isAutoRenew());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Dialog popup = dialogWith(null, "Residential monthly");
        // checkBtn in the permit popup turns auto-renew off, and the update dialog must follow.
        tap(popup.findViewById(R.id.checkBtn));
        ok(dialogWith(popup, "Your permit was updated."));
        await("auto-renew still on", () -> !((MyReservation) list.getAdapter().getItem(1)).isAutoRenew());
    }

    /** The wallet cannot pay the day pass (nothing granted, the user is sent to the wallet); paid by card, it is extended by two days. */
    @Test
    public void dayPassRefusedByWalletThenPaidByCardAndExtended() throws Exception {
        String phone = "5551300004";
        MainActivity main = AppRun.loginByPhone(phone);
        carAndCard(main, "EXT1304");
        // The wallet is set up with an amount of 10, tied to the user's account and first card
        // token.
        com.belnenor.pangousa.model.WalletInfo w = new com.belnenor.pangousa.model.WalletInfo();
        w.AccountId = PangoData.getPangoUser().account_id;
        w.Active = true;
        w.Amount = 10;
        w.PaymentMethod = 1;
        w.TokenId = PangoData.getPangoUser().ccInfo.get(0).tokenId;
        boolean[] done = new boolean[1];
        PangoServices.addOrUpdateWalletInfo(main, w, "", "", listener(done, 0));
        await("wallet", () -> done[0]);
        main.callWSGetUserInfo();
        // Waits for the refreshed user to carry the wallet's nonzero AccountId.
        await("wallet in user info", () -> PangoData.getPangoUser().walletInfo.AccountId != 0);
        int charges = Backend.charges().size();

        PayPermitFragment f = openPermitScreen(main, R.id.mePermit);
        // Paying with the trimmed wallet label for a pass from today to tomorrow must be priced at
        // $17.00.
        Dialog details = choose(f, "City Hall Meters", null, main.getString(R.string.wallet).trim(), 0, 1);
        assertTrue(shown(details), shown(details).contains("$17.00"));
        ok(details);
        ok(dialogWith(details, "17.00"));
        // The refused payment must open the wallet settings, make no charge, leave the balance at
        // 10 and grant no permit.
        top(main, com.belnenor.pangousa.fragments.WalletSettingsFragment.class);
        assertEquals(charges, Backend.charges().size());
        assertEquals(10.0, Backend.balance("1" + phone), 0.001);
        assertEquals(0, Backend.account("1" + phone).getAsJsonArray("permits").size());

        // The price dialog is closed and the stack popped, so the screen reopens fresh and is paid
        // with the default method.
        tap(details.findViewById(R.id.closeButton));
        main.popAllFragments();
        f = openPermitScreen(main, R.id.mePermit);
        details = choose(f, "City Hall Meters", null, 0, 1);
        ok(details);
        ok(dialogWith(details, "17.00"));
        ok(dialogWith(null, "Charged $17.00"));
        assertEquals(17.0, lastCharge(), 0.001);

        MyReservationsFragment mine = top(main, MyReservationsFragment.class);
        ListView list = mine.getView().findViewById(R.id.myReservationsList);
        await("no pass listed", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // The pass's end time in milliseconds, kept to measure the extension.
        long end = ((MyReservation) list.getAdapter().getItem(1)).getEnd();
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Dialog popup = dialogWith(null, "Visitor day pass");
        // The popup's total row must read "Total | $17.00".
        assertTrue(shown(popup), shown(popup).contains("Total | $17.00"));
        ok(popup);
        PayPermitFragment ext = top(main, PayPermitFragment.class);
        await("extension not loaded", ((com.belnenor.pangousa.ui.rows.PangoExpendableRow) ext.getView().findViewById(R.id.permitChooser))::isChecked);
        Dialog none = dialog();
        // The extension's to date is set four days from today.
        date(ext.getView().findViewById(R.id.toBtn), 4);
        tap(ext.getView().findViewById(R.id.okButton));
        Dialog rate = dialogWith(none, "$17.00");
        ok(rate);
        ok(dialogWith(rate, "17.00"));
        ok(dialogWith(null, "now ends on"));
        assertEquals(17.0, lastCharge(), 0.001);
        // Two charges in all: the card purchase and the extension.
        assertEquals(charges + 2, Backend.charges().size());
        MyReservationsFragment after = top(main, MyReservationsFragment.class);
        ListView list2 = after.getView().findViewById(R.id.myReservationsList);
        // After the extension, the end must be exactly two days (2 × 86,400,000 ms) later than the
        // end remembered earlier.
        await("end not moved", () -> list2.getAdapter() != null && list2.getAdapter().getCount() == 3
                && ((MyReservation) list2.getAdapter().getItem(1)).getEnd() == end + 2 * 86400000L);
    }

    /** In a permit zone the pay screen's time step sells the zone's day permit through the old service. */
    @Test
    public void dayPermitInAPermitZone() {
        String phone = "5551300005";
        MainActivity main = AppRun.loginByPhone(phone);
        carAndCard(main, "OLD1305");
        // The map is read from MainActivity's map field through AppRun.field and moved to a permit
        // zone, keeping its zoom.
        com.google.android.gms.maps.GoogleMap map = (com.google.android.gms.maps.GoogleMap) AppRun.field(main, "map");
        map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new com.google.android.gms.maps.model.LatLng(40.7250, -74.0000), map.getCameraPosition().zoom));
        await("map not moved", () -> map.getCameraPosition().target.latitude == 40.7250);
        tap(main.findViewById(R.id.payButton));
        View pay = top(main, com.belnenor.pangousa.fragments.PayFragment.class).getView();
        tap(pay.findViewById(R.id.parkButton));
        // The first park tap, made before a zone is chosen, must show a dialog about the zone.
        ok(dialogWith(null, "zone"));
        View zone = pay.findViewById(R.id.zoneSpaceChooser);
        tap(zone);
        TextView code = zone.findViewById(R.id.search);
        // The zone is found by searching its code through the IME search action.
        code.setText("104");
        code.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        await("zone not found", () -> texts(pay).contains("Park Row Residents"));
        tap(pay.findViewById(R.id.parkButton));
        View time = top(main, com.belnenor.pangousa.fragments.SelectTimeFragment.class).getView();
        View confirm = time.findViewById(R.id.confirmButton);
        android.widget.SeekBar days = time.findViewById(R.id.seekBar);
        // The time step must offer a permit, with the confirm button visible and the seek bar's
        // maximum at 6.
        await("no permit offered", () -> confirm.getVisibility() == View.VISIBLE && days.getMax() == 6);
        // Progress 1 must produce the 2-day offer asserted in the next dialog, priced at $10.00.
        days.setProgress(1);
        int charges = Backend.charges().size();
        tap(confirm);
        Dialog buy = dialogWith(null, "Buy a 2 days permit for OLD1305 in Park Row Residents for $10.00?");
        tap(buy.findViewById(R.id.startParkingButton));
        ok(dialogWith(buy, "Park Row day permit is active"));
        assertEquals(charges + 1, Backend.charges().size());
        assertEquals(10.0, lastCharge(), 0.001);
        // The account must hold exactly one permit, named Park Row day permit.
        com.google.gson.JsonArray permits = Backend.account("1" + phone).getAsJsonArray("permits");
        assertEquals(1, permits.size());
        assertEquals("Park Row day permit", permits.get(0).getAsJsonObject().get("permit_name").getAsString());
    }
}
