/*
 * Robolectric tests that drive the app through its payment screens and check the results against
 * the Backend's records of cards, wallets, charges, balances and mail. Two shadows stand in for
 * platform pieces: ZipGeocoder answers ZIP lookups, and PostingWebView keeps the last form post
 * instead of loading it. browse fetches real HTTP pages, follows their links and forms by regex,
 * and offers each navigation to the app's WebViewClient. authenticate chains these with leave and
 * comeBack to play a bank's 3-D Secure page over a paused MainActivity. Tests that switch Backend
 * system settings write the returned previous values back in finally, so later tests see the old
 * settings.
 */
package com.belnenor.pangousa;

import static com.belnenor.pangousa.AppRun.byText;
import static com.belnenor.pangousa.AppRun.press;
import static com.belnenor.pangousa.AppRun.screen;
import static com.belnenor.pangousa.AppRun.tap;
import static com.belnenor.pangousa.AppRun.texts;
import static com.belnenor.pangousa.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.belnenor.pangousa.fragments.CreditCardFragment;
import com.belnenor.pangousa.fragments.PaymentInfoFragment;
import com.belnenor.pangousa.fragments.SelectFundingSourceFragment;
import com.belnenor.pangousa.model.WalletPackage;
import com.belnenor.pangousa.model.PaymentMethod;
import com.belnenor.pangousa.ui.rows.PangoRow;
import com.braintreepayments.api.PayPalAccountNonce;
import com.braintreepayments.api.VenmoAccountNonce;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ActivityReflector;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Backend;

/** Payments and wallet, from the drawer through the app's own screens to the stand-in's state. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "io.card.payment", shadows = {PaymentsTest.ZipGeocoder.class, PaymentsTest.PostingWebView.class})
public class PaymentsTest {

    // ---- the host's part

    /** The platform geocoder: the ZIP code 10007 looked up by name is New York, NY. */
    @Implements(Geocoder.class)
    public static class ZipGeocoder {
        /**
         * Any name starting with "10007" gets one US address whose locality and admin area are
         * both New York; every other name gets an empty list, and max is ignored.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // A prefix check, so "10007-1234" matches too. fillCard always types exactly "10007".
            if (!name.startsWith("10007")) return Collections.emptyList();
            Address a = new Address(Locale.US);
            a.setLocality("New York");
            a.setAdminArea("New York");
            a.setCountryCode("US");
            return Collections.singletonList(a);
        }
    }

    /** The WebView keeps what the app posts, for the browser below to send. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * These hold only the latest post. They stay null until the app calls postUrl, and
         * authenticate reads them after Web3DSActivity is set up.
         */
        String postUrl, postData;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postUrl = url;
            // The body is decoded as UTF-8 so browse can send it again, unchanged, as the form
            // body of its first request.
            postData = new String(data, StandardCharsets.UTF_8);
        }
    }

    // Returns the whole response body as UTF-8. A non-null post turns the request into a
    // form-encoded POST. HttpURLConnection throws from getInputStream on an error status, so a
    // failing page fails the test instead of returning text.
    static String fetch(String url, String post) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (post != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // The body is written before getInputStream, which is what actually sends the request
            // and reads the answer.
            c.getOutputStream().write(post.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        c.getInputStream().transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    // "&amp;" is replaced last so that an escaped entity survives one level: "&amp;lt;" becomes
    // "&lt;" and not "<".
    static String unesc(String s) { return s.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"); }

    /**
     * The browser's part: loads url (posting post when given) and goes on as the pages lead. On each page the user
     * answers with the fields to type into its form ("code=123"), "#Text" to follow the link named Text, or null to stop.
     * Every navigation but a form post is first offered to the app's WebViewClient, which may take it.
     */
    static String browse(WebView view, String url, String post, Function<String, String> user) throws Exception {
        // At most ten more pages are visited, so a redirect loop ends the walk. The last page
        // fetched is returned.
        String page = fetch(url, post);
        for (int i = 0; i < 10; i++) {
            // A link with id 'next' is followed without asking the user, like a redirect. The
            // patterns only match single-quoted attributes.
            Matcher m = Pattern.compile("<a id='next' href='([^']*)'").matcher(page);
            String next;
            if (m.find()) next = unesc(m.group(1));
            else {
                // The user function sees the raw HTML of each page that has no 'next' link.
                String act = user.apply(page);
                if (act == null) return page;
                if (act.startsWith("#")) {
                    // The link text is put into the regex unquoted, so "#Cancel" matches <a
                    // href='...'>Cancel</a>. Text with regex metacharacters would need quoting.
                    m = Pattern.compile("<a href='([^']*)'>" + act.substring(1) + "</a>").matcher(page);
                    assertTrue("no link " + act + " in " + page, m.find());
                    next = unesc(m.group(1));
                } else {
                    // Only the first form on the page is used.
                    Matcher f = Pattern.compile("<form action='([^']*)' method='(\\w+)'>").matcher(page);
                    assertTrue("no form in " + page, f.find());
                    StringBuilder q = new StringBuilder();
                    Matcher h = Pattern.compile("<input type='hidden' name='([^']*)' value='([^']*)'>").matcher(page);
                    while (h.find()) q.append(h.group(1)).append('=').append(java.net.URLEncoder.encode(unesc(h.group(2)), StandardCharsets.UTF_8)).append('&');
                    q.append(act);
                    // POST forms are fetched directly and never offered to the WebViewClient,
                    // matching the class comment. The loop then goes on with the response page.
                    if (f.group(2).equals("post")) {
                        page = fetch(unesc(f.group(1)), q.toString());
                        continue;
                    }
                    // GET forms become a normal navigation to action plus query, so they reach the
                    // override check below.
                    next = unesc(f.group(1)) + "?" + q;
                }
            }
            // When the app's client takes the URL, the walk stops and returns the page that led to
            // it, not the page at that URL.
            if (shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, next)) return page;
            page = fetch(next, null);
        }
        return page;
    }

    /** Plays Web3DSActivity's page over the app: the user authenticates (typing the bank's code when the page shows one) or cancels. */
    static void authenticate(Activity from, boolean approve) throws Exception {
        // The app must have started Web3DSActivity before it is built. getNextStartedActivity then
        // consumes that intent.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent i = shadowOf(from).getNextStartedActivity();
        assertTrue("no 3-D Secure page opened", i != null && i.getComponent().getClassName().endsWith("Web3DSActivity"));
        // main is paused and stopped first, as it would be when the new activity covers it.
        leave(from);
        Web3DSActivity web = Robolectric.buildActivity(Web3DSActivity.class, i).setup().get();
        WebView view = web.findViewById(R.id.webView);
        PostingWebView shadow = Shadow.extract(view);
        // The bank URL the app posted to must load in the WebView. An overriding client here would
        // mean the page never opens.
        assertFalse("a bank page's address was not loaded", shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, shadow.postUrl));
        browse(view, shadow.postUrl, shadow.postData, page -> {
            Matcher code = Pattern.compile("<b>(\\d+)</b>").matcher(page);
            // A page without "Cancel" ends the walk. On decline, the Cancel link is followed. On
            // approve, the bold digits are submitted as code; with none, an empty answer submits
            // just the hidden fields.
            return !page.contains("Cancel") ? null : !approve ? "#Cancel" : code.find() ? "code=" + code.group(1) : "";
        });
        // The declined path leaves a dialog with an OK button that must be pressed before the
        // activity finishes.
        if (!approve) press(web.getString(R.string.ok));
        assertTrue("3-D Secure page still open", web.isFinishing());
        // main is restarted and resumed last, so its result handling runs after Web3DSActivity has
        // finished.
        comeBack(from);
    }

    /** Another app covers the activity (it is paused and stopped). */
    static void leave(Activity a) {
        // ActivityReflector calls the Activity's own perform methods, so fragments and lifecycle
        // callbacks run as on a device. Idling the main looper then runs any work those callbacks
        // posted.
        ActivityReflector r = reflector(ActivityReflector.class, a);
        r.performPause();
        r.performStop(false, "leave");
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The user comes back to the activity (restarted and resumed, unless it finished meanwhile). */
    static void comeBack(Activity a) {
        ActivityReflector r = reflector(ActivityReflector.class, a);
        r.performRestart(true);
        // A finishing activity is restarted but not resumed, as on a device.
        if (!a.isFinishing()) r.performResume(true, "back");
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    // ---- the user's part

    static int rowOf(ListView list, int type) {
        // Returns the first position whose PaymentMethod has the given type. Every adapter item is
        // cast to PaymentMethod, and a missing type fails with AssertionError.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((PaymentMethod) list.getAdapter().getItem(i)).getType() == type) return i;
        throw new AssertionError("no row of type " + type);
    }

    /** The texts of the list's rows (the adapter's, as scrolling would show them). */
    static List<String> rows(ListView list, Function<Object, String> text) {
        List<String> out = new ArrayList<>();
        // Reads the adapter rather than the child views, so rows outside the visible area are
        // included.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(text.apply(list.getAdapter().getItem(i)));
        return out;
    }

    static List<String> rows(ListView list) { return rows(list, p -> ((PaymentMethod) p).getText()); }

    /** Taps the view id inside the list's row at pos (scrolled to). */
    static void tapList(ListView list, int pos, int id) {
        // If the row is on screen, its live child is used: first visible 2 and pos 5 give child 3.
        // Off-screen rows are inflated fresh from the adapter, and their listeners are whatever
        // getView sets.
        View row = list.getChildAt(pos - list.getFirstVisiblePosition());
        if (row == null) row = list.getAdapter().getView(pos, null, list);
        tap(row.findViewById(id));
    }

    /** Taps the view id inside the list row of the given payment type. */
    static void tapRow(ListView list, int type, int id) { tapList(list, rowOf(list, type), id); }

    // True only if one recorded charge matches all three values: source, tokenId and amount. The
    // amount is compared with exact double equality, so whole amounts such as 50 or 41 are
    // expected.
    static boolean charged(String source, int tokenId, double amount) {
        for (JsonObject c : Backend.charges())
            if (c.get("source").getAsString().equals(source) && c.get("tokenId").getAsInt() == tokenId && c.get("amount").getAsDouble() == amount) return true;
        return false;
    }

    static Dialog shownDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Scans from the newest shown dialog backwards and returns the first that is still
        // showing, or null.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    /** The texts of the dialogs on screen, the newest first. */
    static String dialog() {
        StringBuilder out = new StringBuilder();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Every showing dialog is appended, newest first. Each one's texts result is appended in
        // its string form, so callers can only test for substrings.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) out.append(texts(shown.get(i).getWindow().getDecorView()));
        return out.toString();
    }

    // The row id must belong to a PangoRow; its text is set directly, without key events.
    static void type(Activity a, int row, String text) { ((PangoRow) a.findViewById(row)).setText(text); }

    /** Types a card's number, CVV, ZIP and address and picks its expiry in the card screen. */
    static void fillCard(Activity a, String number, int month, int year) {
        // The CVV is always "123" and the ZIP "10007", so ZipGeocoder finds the address for every
        // card filled this way.
        type(a, R.id.card, number);
        pickExpiry(a, month, year);
        type(a, R.id.cvv, "123");
        type(a, R.id.zip, "10007");
        type(a, R.id.address, "1 Main St");
    }

    static void pickExpiry(Activity a, int month, int year) {
        // Tapping expire opens a picker dialog. The newest showing dialog is taken as that picker,
        // its wheels are set directly, and OK closes it. Month 12 and year 2030 are later stored
        // as "12/30".
        tap(a.findViewById(R.id.expire));
        View picker = shownDialog().getWindow().getDecorView();
        ((NumberPicker) picker.findViewById(R.id.month)).setValue(month);
        ((NumberPicker) picker.findViewById(R.id.year)).setValue(year);
        press(a.getString(R.string.ok));
    }

    /** Logs a new user in; who cannot park yet is taken to the payment information by the app itself. */
    static MainActivity paymentInfo(String phone) {
        // The login must land on PaymentInfoFragment with a dialog on top. That dialog's OK is
        // pressed, so callers start on a clear payment list.
        MainActivity main = AppRun.loginByPhone(phone);
        assertTrue(screen(main), waitFor(() -> main.getTopFragment() instanceof PaymentInfoFragment && shownDialog() != null));
        press(main.getString(R.string.ok));
        return main;
    }

    // The Backend keys users by the phone number with a leading "1".
    static JsonArray cards(String phone) { return Backend.payments("1" + phone).getAsJsonArray("cards"); }

    // ---- the jobs

    /** With the card scanner: a scanned card is refused without its CVV, saved with it, renamed from the drawer's payment information, then deleted. */
    @Test
    public void scannedCardIsSavedRenamedAndDeleted() {
        // Each test uses its own phone number, so Backend records from other tests do not mix with
        // this one.
        String phone = "5551401001";
        MainActivity main = paymentInfo(phone);
        ListView list = main.findViewById(R.id.paymentInfoList);
        tapRow(list, PaymentInfoFragment.PM_CC_ADD, R.id.ly_father);
        // Camera permission is granted before the scan button, so the app starts the scanner
        // instead of asking for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        tap(main.findViewById(R.id.scanCard));
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        // The scan result carries number, month 3 and year 2031 but no CVV. Those dates are saved
        // as "03/31", and the missing CVV triggers the empties_fields dialog on the first save.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(io.card.payment.CardIOActivity.EXTRA_SCAN_RESULT,
                new io.card.payment.CreditCard("4111111111111111", 3, 2031, null, null, null)));
        type(main, R.id.zip, "10007");
        type(main, R.id.address, "1 Main St");
        tap(main.findViewById(R.id.saveButton));
        assertTrue(dialog(), dialog().contains(main.getString(R.string.empties_fields)));
        press(main.getString(R.string.ok));
        type(main, R.id.cvv, "123");
        tap(main.findViewById(R.id.saveButton));
        // Saving is asynchronous, so the Backend is polled until exactly one card exists.
        assertTrue("card not saved: " + screen(main), waitFor(() -> cards(phone).size() == 1));
        JsonObject card = cards(phone).get(0).getAsJsonObject();
        assertEquals("1111", card.get("last_4_digits").getAsString());
        assertEquals("03/31", card.get("expiry_date").getAsString());
        assertEquals("NY", card.get("state").getAsString());
        assertTrue(screen(main), waitFor(() -> main.getTopFragment() instanceof PaymentInfoFragment));
        // Back leaves the payment screen, then the drawer entry opens it again, to check the list
        // built by that route.
        main.getOnBackPressedDispatcher().onBackPressed();
        tap(main.findViewById(R.id.mePaymentInfo));
        ListView cardsList = main.findViewById(R.id.paymentInfoList);
        assertTrue(screen(main), waitFor(() -> rows(cardsList).contains(main.getString(R.string.cc_prefix) + " 1111")));
        // The saved card shows as a PM_CC_POSTPAID row, and its edit icon opens
        // CreditCardFragment.
        tapRow(cardsList, PaymentInfoFragment.PM_CC_POSTPAID, R.id.iv_edit_cc);
        assertTrue(screen(main), waitFor(() -> main.getTopFragment() instanceof CreditCardFragment));
        type(main, R.id.nickname, "Work card");
        tap(main.findViewById(R.id.saveButton));
        assertTrue(screen(main), waitFor(() -> rows(cardsList).contains("Work card")));
        assertEquals("Work card", cards(phone).get(0).getAsJsonObject().get("nickname").getAsString());
        // The delete icon asks for confirmation; yes removes the card from the Backend and from
        // the list.
        tapRow(cardsList, PaymentInfoFragment.PM_CC_POSTPAID, R.id.iv_delete_cc);
        press(main.getString(R.string.yes));
        assertTrue("card not deleted", waitFor(() -> cards(phone).size() == 0));
        assertTrue(screen(main), waitFor(() -> !rows(cardsList).contains("Work card")));
    }

    /**
     * With 3-D Secure: the Braintree client token is fetched; a typed card is saved only once the
     * bank's page verifies it; the wallet it opens and the top-up are each authenticated on the bank's page.
     */
    @Test
    public void cardWalletAndTopUpAreAuthenticatedBy3DSecure() throws Exception {
        String phone = "5551401003";
        // The Backend is started before the settings are changed. setSys returns the old values,
        // which finally writes back even when an assertion fails.
        AppRun.startBackendUnchecked();
        int threeDS = Backend.setSys("enable3DS", 1), verify = Backend.setSys("enable3DSVerifyCC", 1);
        try {
            MainActivity main = paymentInfo(phone);
            android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(main);
            // The app keeps the Braintree client token in default preferences under
            // "BTClientToken". It is Base64, and the decoded text must contain
            // authorizationFingerprint.
            assertTrue("no client token", waitFor(() -> !prefs.getString("BTClientToken", "").isEmpty()));
            String bt = new String(java.util.Base64.getDecoder().decode(prefs.getString("BTClientToken", "")), StandardCharsets.UTF_8);
            assertTrue(bt, bt.contains("authorizationFingerprint"));

            tapRow(main.findViewById(R.id.paymentInfoList), PaymentInfoFragment.PM_CC_ADD, R.id.ly_father);
            fillCard(main, "5555555555554444", 12, 2030);
            tap(main.findViewById(R.id.saveButton));
            // With card verification on, saving opens the bank page. Declining it must leave no
            // card stored.
            authenticate(main, false);
            assertEquals(0, cards(phone).size());

            // The form still holds the same typed card, so a second save repeats the attempt, this
            // time approved.
            tap(main.findViewById(R.id.saveButton));
            authenticate(main, true);
            assertTrue("card not saved: " + screen(main), waitFor(() -> cards(phone).size() == 1));
            assertEquals("12/30", cards(phone).get(0).getAsJsonObject().get("expiry_date").getAsString());
            int token = cards(phone).get(0).getAsJsonObject().get("tokenId").getAsInt();

            assertTrue(screen(main), waitFor(() -> main.getTopFragment() instanceof PaymentInfoFragment));
            tapRow(main.findViewById(R.id.paymentInfoList), PaymentInfoFragment.PM_WALLET_ADD, R.id.ly_father);
            tap(main.findViewById(R.id.select_fund_wallet));
            ListView packages = main.findViewById(R.id.fundWalletList);
            // The $20 package's position comes from the adapter's names, and its checkbox is
            // ticked.
            tapList(packages, rows(packages, p -> ((WalletPackage) p).Name).indexOf("$20"), R.id.cbFund);
            tap(main.findViewById(R.id.save_funding_wallet));
            press(main.getString(R.string.confirm));
            authenticate(main, true);
            // Opening the wallet is a separate authenticated charge, and a balance of 20 shows it
            // went through.
            assertTrue("wallet not opened: " + screen(main), waitFor(() -> Backend.balance("1" + phone) == 20));
            // No top fragment means the app is back on its main screen, where the duration and
            // top-up controls are.
            assertTrue(screen(main), waitFor(() -> main.getTopFragment() == null));
            tap(main.findViewById(R.id.durationMonth));
            tap(main.findViewById(R.id.btnTopUp));
            press(main.getString(R.string.confirm_button));
            authenticate(main, true);
            // A top-up of the same package raises 20 to 40. The check below expects exactly two
            // charges of 20 on the saved card's token.
            assertTrue("no top-up: " + dialog(), waitFor(() -> dialog().contains("Balance: $40.00")));
            assertEquals(2, Backend.charges().stream().filter(c -> c.get("tokenId").getAsInt() == token && c.get("amount").getAsDouble() == 20).count());
        } finally {
            Backend.setSys("enable3DS", threeDS);
            Backend.setSys("enable3DSVerifyCC", verify);
        }
    }

    /**
     * From the payment information (shown by the app, then chosen in the menu) a card funds a new
     * wallet with a package and auto-recharge; a top-up, auto-renew off, the history and its receipt.
     */
    @Test
    public void walletFundedByCardToppedUpAndReceiptSent() {
        String phone = "5551401004";
        MainActivity main = paymentInfo(phone);
        tap(main.findViewById(R.id.mePaymentInfo));
        tapRow(main.findViewById(R.id.paymentInfoList), PaymentInfoFragment.PM_WALLET_ADD, R.id.ly_father);
        // The card is added from the funding-source list, and saving it returns to
        // SelectFundingSourceFragment instead of the payment list.
        tapRow(main.findViewById(R.id.selectFundingList), PaymentInfoFragment.PM_CC_ADD, R.id.ly_father);
        fillCard(main, "4111111111111111", 11, 2032);
        tap(main.findViewById(R.id.saveButton));
        assertTrue("card not saved: " + screen(main), waitFor(() -> main.getTopFragment() instanceof SelectFundingSourceFragment && cards(phone).size() == 1));
        tap(main.findViewById(R.id.select_fund_wallet));
        ListView packages = main.findViewById(R.id.fundWalletList);
        tapList(packages, rows(packages, p -> ((WalletPackage) p).Name).indexOf("$50"), R.id.cbFund);
        // tvAutoRenew turns on auto-recharge for the new wallet, which the wallet's AutoRecharge
        // flag confirms below.
        tap(main.findViewById(R.id.tvAutoRenew));
        tap(main.findViewById(R.id.save_funding_wallet));
        press(main.getString(R.string.confirm));
        assertTrue("wallet not opened: " + screen(main), waitFor(() -> Backend.balance("1" + phone) == 50));
        JsonObject wallet = Backend.payments("1" + phone).getAsJsonObject("wallet");
        assertTrue(wallet.toString(), wallet.get("AutoRecharge").getAsBoolean() && wallet.get("PaymentMethod").getAsInt() == 1);
        int token = cards(phone).get(0).getAsJsonObject().get("tokenId").getAsInt();
        assertTrue(charged("card", token, 50));

        assertTrue(screen(main), waitFor(() -> main.getTopFragment() == null));
        tap(main.findViewById(R.id.durationMonth));
        PangoRow balance = main.findViewById(R.id.rowCurrentBalance);
        assertEquals("$50.00", balance.getText());
        tap(main.findViewById(R.id.btnTopUp));
        press(main.getString(R.string.confirm_button));
        // A top-up repeats the $50 package: 50 becomes 100, and the card now has two charges, one
        // of them 50.
        assertTrue("no top-up: " + dialog(), waitFor(() -> dialog().contains("Balance: $100.00")));
        press(main.getString(R.string.ok));
        assertEquals("$100.00", balance.getText());
        assertEquals(100, Backend.balance("1" + phone), 0);
        assertTrue(charged("card", token, 50) && Backend.charges().stream().filter(c -> c.get("tokenId").getAsInt() == token).count() == 2);
        // Unticking auto-renew saves the setting at once; the dialog and the Backend's false
        // AutoRecharge flag both show it.
        tap(main.findViewById(R.id.checkbox_auto_renew));
        assertTrue(dialog(), waitFor(() -> dialog().contains("Your wallet settings were saved.")));
        press(main.getString(R.string.ok));
        assertTrue(!Backend.payments("1" + phone).getAsJsonObject("wallet").get("AutoRecharge").getAsBoolean());

        tap(main.findViewById(R.id.rowTopUpTransactions));
        ListView history = main.findViewById(R.id.transactionsList);
        // The history must hold exactly two transactions: the opening charge and the top-up.
        assertTrue(screen(main), waitFor(() -> history.getAdapter() != null && history.getAdapter().getCount() == 2));
        // The send menu turns on selection mode. Sending with nothing ticked is refused with
        // no_transaction_selected.
        shadowOf(main).clickMenuItem(R.id.sendSessions);
        tap(main.findViewById(R.id.sendTransactionsToEmail));
        assertTrue(dialog(), dialog().contains(main.getString(R.string.no_transaction_selected)));
        press(main.getString(R.string.ok));
        tapList(history, 0, R.id.checkbox);
        // The ticked row's Description must appear in the mail body, followed by two spaces and
        // "$50.00".
        String what = ((com.belnenor.pangousa.model.TopUpTransaction) history.getAdapter().getItem(0)).Description;
        tap(main.findViewById(R.id.sendTransactionsToEmail));
        tap(shownDialog().findViewById(R.id.send));
        assertTrue("no receipt", waitFor(() -> Backend.outbox().stream().anyMatch(m -> m.get("to").getAsString().equals("ana" + phone + "@example.com")
                && m.get("subject").getAsString().equals("Top-up receipt") && m.get("body").getAsString().contains(what + "  $50.00"))));

        // Each transaction's details show its own id, amount and balance; their send mails that one receipt.
        for (int i = 0; i < 2; i++) {
            // Each row is clicked through the adapter's view and opens a details dialog found by
            // its title.
            com.belnenor.pangousa.model.TopUpTransaction t = (com.belnenor.pangousa.model.TopUpTransaction) history.getAdapter().getItem(i);
            history.performItemClick(history.getAdapter().getView(i, null, history), i, i);
            Dialog details = AppRun.dialogSaying(main.getString(R.string.top_up_transactions));
            List<String> shown = texts(details.getWindow().getDecorView());
            assertTrue(shown.toString(), shown.contains(t.Id + "") && shown.contains(String.format("$%.2f", t.Charge)) && shown.contains(String.format("$%.2f", t.CurrentBalance)));
            // The outbox size before sending marks where the new mail will be, so the check below
            // reads only that message.
            int sent = Backend.outbox().size();
            press(main.getString(R.string.send_to_email));
            tap(shownDialog().findViewById(R.id.send));
            assertTrue("no receipt of " + t.Id, waitFor(() -> Backend.outbox().size() == sent + 1
                    && Backend.outbox().get(sent).get("body").getAsString().matches("[^\\n]*  " + Pattern.quote(t.Description) + "  \\$50\\.00\\n")));
            press(main.getString(R.string.ok));
            // OK is searched only inside the details window, so the earlier OK press on the
            // confirmation cannot close the wrong dialog.
            tap(byText(details.getWindow().getDecorView(), main.getString(R.string.ok)));
        }
    }

    /** PayPal's approval links the account that funds a new wallet; the funding source is changed to Venmo and PayPal removed. */
    @Test
    public void walletFundedByPayPalThenSwitchedToVenmo() {
        String phone = "5551401005";
        MainActivity main = paymentInfo(phone);
        // The list recycles any row for any other, a section title too.
        ListView info = main.findViewById(R.id.paymentInfoList);
        // A header row's view is passed as the convertView for the wallet-add row. The adapter
        // must still return a view with ly_father, not reuse the header as it is.
        View title = info.getAdapter().getView(rowOf(info, PaymentInfoFragment.PM_HEADER), null, info);
        assertNotNull(info.getAdapter().getView(rowOf(info, PaymentInfoFragment.PM_WALLET_ADD), title, info).findViewById(R.id.ly_father));
        tapRow(main.findViewById(R.id.paymentInfoList), PaymentInfoFragment.PM_WALLET_ADD, R.id.ly_father);
        tapRow(main.findViewById(R.id.selectFundingList), PaymentInfoFragment.PM_PAYPAL, R.id.ly_father);
        Activity paypal = AppRun.next(main);
        assertTrue(String.valueOf(paypal), paypal instanceof PayPalActivity);
        // Both activities are paused and stopped, and PayPal's result is placed as extras on
        // main's intent before both come back, the PayPal screen first.
        leave(main);
        leave(paypal);
        main.getIntent().putExtra(PayPalAccountNonce.EXTRA_EMAIL, "ana.pp@example.com").putExtra(PayPalAccountNonce.EXTRA_FIRST_NAME, "Ana")
                .putExtra(PayPalAccountNonce.EXTRA_LAST_NAME, "Lopez");
        comeBack(paypal);
        comeBack(main);
        // The flow returns to the wallet screen once the PayPal account is linked with the given
        // email.
        assertTrue("no wallet screen: " + screen(main), waitFor(() -> main.findViewById(R.id.save_funding_wallet) != null));
        assertEquals("ana.pp@example.com", Backend.payments("1" + phone).getAsJsonObject("paypal").get("email").getAsString());
        tap(main.findViewById(R.id.save_funding_wallet));
        press(main.getString(R.string.confirm));
        assertTrue("wallet not opened: " + screen(main), waitFor(() -> Backend.balance("1" + phone) > 0));
        int paypalId = Backend.payments("1" + phone).getAsJsonObject("paypal").get("Id").getAsInt();
        // The charge is checked against the whole new balance, since the package chosen here is
        // the default one.
        assertTrue(charged("paypal", paypalId, Backend.balance("1" + phone)));

        assertTrue(screen(main), waitFor(() -> main.getTopFragment() == null));
        tap(main.findViewById(R.id.durationMonth));
        tap(main.findViewById(R.id.rowCurrentFundingSource));
        // Backing out of Venmo closes its screen and says so over the app.
        tapRow(main.findViewById(R.id.selectFundingList), PaymentInfoFragment.PM_VENMO, R.id.ly_father);
        // The first Venmo screen is built from the started intent and brought back with no account
        // extras, which counts as a user cancel.
        Activity canceled = Robolectric.buildActivity(VenmoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        leave(main);
        leave(canceled);
        comeBack(canceled);
        comeBack(main);
        assertTrue(canceled.isFinishing());
        // The cancel must both finish Venmo's screen and show "User canceled Venmo." over the app.
        assertNotNull(HelpInboxTest.dialog(main, "User canceled Venmo."));
        press(main.getString(R.string.ok));
        tapRow(main.findViewById(R.id.selectFundingList), PaymentInfoFragment.PM_VENMO, R.id.ly_father);
        Intent i = shadowOf(main).getNextStartedActivity();
        Activity venmo = Robolectric.buildActivity(VenmoActivity.class, i).setup().get();
        leave(main);
        leave(venmo);
        // This time the account extras go on Venmo's own intent, and the username is checked
        // below.
        venmo.getIntent().putExtra(VenmoAccountNonce.EXTRA_USERNAME, "@ana-lopez").putExtra(VenmoAccountNonce.EXTRA_FIRST_NAME, "Ana");
        comeBack(venmo);
        comeBack(main);
        assertTrue("not switched: " + screen(main), waitFor(() -> {
            JsonObject p = Backend.payments("1" + phone);
            // The switch is done once a venmo record exists and the wallet's method and TokenId
            // point at it.
            return p.get("venmo").isJsonObject() && p.getAsJsonObject("wallet").get("PaymentMethod").getAsInt() == 3
                    && p.getAsJsonObject("wallet").get("TokenId").getAsInt() == p.getAsJsonObject("venmo").get("Id").getAsInt();
        }));
        assertEquals("@ana-lopez", Backend.payments("1" + phone).getAsJsonObject("venmo").get("username").getAsString());

        assertTrue(screen(main), waitFor(() -> main.getTopFragment() instanceof com.belnenor.pangousa.fragments.WalletSettingsFragment));
        tap(main.findViewById(R.id.rowCurrentFundingSource));
        // PayPal is deleted from the funding list while Venmo funds the wallet, so the wallet's
        // method must stay unchanged.
        tapRow(main.findViewById(R.id.selectFundingList), PaymentInfoFragment.PM_PAYPAL, R.id.iv_delete_cc);
        press(main.getString(R.string.yes));
        assertTrue("PayPal not removed", waitFor(() -> Backend.payments("1" + phone).get("paypal").isJsonNull()));
        assertEquals(3, Backend.payments("1" + phone).getAsJsonObject("wallet").get("PaymentMethod").getAsInt());
    }

    /** A bank account (ACH) and its rules: the linked account opens the wallet; auto-renew and a top-up while the payment is pending are refused. */
    @Test
    public void walletFundedByBankAccountRefusesAutoRenewAndPendingTopUp() throws Exception {
        String phone = "5551401006";
        MainActivity main = paymentInfo(phone);
        tapRow(main.findViewById(R.id.paymentInfoList), PaymentInfoFragment.PM_WALLET_ADD, R.id.ly_father);
        ListView sources = main.findViewById(R.id.selectFundingList);
        tapRow(sources, PaymentInfoFragment.PM_ACH, R.id.ly_father);
        // The bank-link page loads in a WebView inside popupLayerPSA. browse starts from the last
        // URL it loaded.
        WebView page = ((ViewGroup) main.findViewById(R.id.popupLayerPSA)).findViewById(R.id.webView);
        // The form is filled only on the page asking for a routing number; any other page stops
        // the walk.
        browse(page, shadowOf(page).getLastLoadedUrl(), null, p -> p.contains("Routing number") ? "firstName=Ana&lastName=Lopez&routing=021000021&account=123456789" : null);
        // The linked account appears in the funding list as the holder's name with the last four
        // digits of the account.
        assertTrue("not linked: " + screen(main), waitFor(() -> rows(main.findViewById(R.id.selectFundingList)).toString().contains("Ana Lopez (****6789)")));
        tapRow(main.findViewById(R.id.selectFundingList), PaymentInfoFragment.PM_ACH, R.id.ly_father);
        tap(main.findViewById(R.id.select_fund_wallet));
        ListView packages = main.findViewById(R.id.fundWalletList);
        tapList(packages, rows(packages, p -> ((WalletPackage) p).Name).indexOf("$50"), R.id.cbFund);
        tap(main.findViewById(R.id.save_funding_wallet));
        press(main.getString(R.string.confirm));
        assertTrue("wallet not opened: " + screen(main), waitFor(() -> Backend.balance("1" + phone) == 50));
        int achId = Backend.payments("1" + phone).getAsJsonObject("ach").get("Id").getAsInt();
        assertTrue(charged("ach", achId, 50));

        assertTrue(screen(main), waitFor(() -> main.getTopFragment() == null));
        tap(main.findViewById(R.id.durationMonth));
        // Auto-renew is refused for a bank-funded wallet, and so is a top-up while the first
        // payment is pending.
        tap(main.findViewById(R.id.checkbox_auto_renew));
        assertTrue(dialog(), dialog().contains(main.getString(R.string.no_auto_renew)));
        press(main.getString(R.string.ok));
        tap(main.findViewById(R.id.btnTopUp));
        assertTrue(dialog(), dialog().contains(main.getString(R.string.ach_pending)));
        // Neither refusal may change the Backend: the balance stays 50 and auto-recharge stays
        // off.
        assertEquals(50, Backend.balance("1" + phone), 0);
        assertTrue(!Backend.payments("1" + phone).getAsJsonObject("wallet").get("AutoRecharge").getAsBoolean());
    }

    /** A ticket paid by card goes through the shared 3-D Secure sale page; its nonce pays the ticket when the app comes back. */
    @Test
    public void ticketPaidAfter3DSecureSale() throws Exception {
        String phone = "5551401007";
        AppRun.startBackendUnchecked();
        // Only enable3DS is set, not card verification, so the card below is saved without any
        // bank page.
        int threeDS = Backend.setSys("enable3DS", 1);
        try {
            MainActivity main = paymentInfo(phone);
            tapRow(main.findViewById(R.id.paymentInfoList), PaymentInfoFragment.PM_CC_ADD, R.id.ly_father);
            fillCard(main, "4111111111111111", 10, 2031);
            tap(main.findViewById(R.id.saveButton));
            assertTrue("card not saved: " + screen(main), waitFor(() -> cards(phone).size() == 1));
            assertTrue(screen(main), waitFor(() -> main.getTopFragment() instanceof PaymentInfoFragment));
            main.getOnBackPressedDispatcher().onBackPressed();
            // A ticket of 40 is issued for the plate. The payment checks expect 41, both in the
            // dialog and in the charge.
            Backend.issueTicket("W10TIX", 40);
            tap(main.findViewById(R.id.meAddVehicle));
            type(main, R.id.plate, "W10TIX");
            // The country-state row's dialog is accepted with OK and its default choice.
            tap(main.findViewById(R.id.countryStateRow));
            press(main.getString(R.string.ok));
            tap(main.findViewById(R.id.vehicleTypeChooser));
            tap(byText(main.findViewById(R.id.vehicleTypeChooser), "Car"));
            tap(main.findViewById(R.id.saveButton));
            // The plate field disappearing shows the vehicle screen has closed after saving.
            assertTrue(screen(main), waitFor(() -> main.findViewById(R.id.plate) == null));
            tap(main.findViewById(R.id.meParkingTickets));
            ListView list = main.getTopFragment().getView().findViewById(R.id.list);
            assertTrue(screen(main), waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
            // The single ticket is clicked. Paying it and pressing OK lead to the bank's sale
            // page.
            list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
            press(main.getString(R.string.pay_ticket));
            press(main.getString(R.string.ok));
            authenticate(main, true);
            assertTrue("ticket not paid: " + dialog(), waitFor(() -> dialog().contains("was paid: $41.00.")));
            // The sale charges the one saved card's token for 41.
            assertTrue(charged("card", cards(phone).get(0).getAsJsonObject().get("tokenId").getAsInt(), 41));
        } finally {
            Backend.setSys("enable3DS", threeDS);
        }
    }

    /** A university card is linked through the university's sign-in page, then made the default payment method. */
    @Test
    public void universityCardLinkedAndMadeDefault() throws Exception {
        String phone = "5551401002";
        MainActivity main = paymentInfo(phone);
        ListView list = main.findViewById(R.id.paymentInfoList);
        // A notice comes first; pressing OK loads the university's sign-in page in the popup
        // WebView.
        tapRow(list, PaymentInfoFragment.PM_UNIV_CARD_ADD, R.id.ly_father);
        press(main.getString(R.string.ok));
        WebView page = ((ViewGroup) main.findViewById(R.id.popupLayerPSA)).findViewById(R.id.webView);
        // Student ID and PIN are submitted on the page that asks for them, and the walk stops on
        // any other page.
        browse(page, shadowOf(page).getLastLoadedUrl(), null, p -> p.contains("Student ID") ? "student=S12345&pin=4321" : null);
        assertTrue("not linked: " + screen(main), waitFor(() -> dialog().contains("Your university card was linked.")));
        press(main.getString(R.string.ok));
        assertEquals("City University", Backend.payments("1" + phone).getAsJsonObject("univ").get("UnivCardName").getAsString());

        ListView linked = main.findViewById(R.id.paymentInfoList);
        assertTrue(screen(main), rows(linked).contains("City University"));
        // Ticking the university card's checkbox makes it the default, which the Backend records
        // as method 6.
        tapRow(linked, PaymentInfoFragment.PM_UNIV_CARD, R.id.checkbox_payment_method);
        assertTrue("not default: " + dialog(), waitFor(() -> dialog().contains("Your default payment method was updated.")));
        assertEquals(6, Backend.payments("1" + phone).get("defaultPaymentMethod").getAsInt());
    }
}
