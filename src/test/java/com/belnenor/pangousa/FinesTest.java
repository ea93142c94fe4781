/*
 * Runs the violations screen for a user who signs in with Google after choosing Canada.
 * loginWithGoogle resets the per-process state, sets the SIM country to "ca", picks CA in the
 * launcher, walks through ChooseLoginActivity and answers the sign-in request with an e-mail. The
 * fix it grants chooses the city. The PostingWebView shadow, registered through @Config, records
 * what the app posts to a WebView. bankPage fetches that page over HTTP, follows its Pay form or a
 * named link, and hands the resulting address to the app's WebViewClient. After each test,
 * newLocationProcess clears the location statics again.
 */
package com.belnenor.pangousa;

import static com.belnenor.pangousa.AppRun.dialogSaying;
import static com.belnenor.pangousa.AppRun.press;
import static com.belnenor.pangousa.AppRun.tap;
import static com.belnenor.pangousa.AppRun.texts;
import static com.belnenor.pangousa.AppRun.waitFor;
import static com.belnenor.pangousa.TicketsTest.answer;
import static com.belnenor.pangousa.TicketsTest.openRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belnenor.pangousa.fragments.ParkingTicketsFragment;
import com.belnenor.pangousa.model.Country;
import com.belnenor.pangousa.utils.UserLocation;
import com.google.android.gms.auth.api.signin.GoogleSignIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Backend;

/** Violations: a user of a login-type-2 country, on the map of a city that cancels fines. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FinesTest.PostingWebView.class)
public class FinesTest {

    /** In New York: a plate search, the car's violation cancelled by card, then the cancelled one e-mailed. */
    @Test
    public void searchCancelAndMailViolation() {
        // New York coordinates: the city and the expected card payment follow from this fix.
        MainActivity main = loginWithGoogle("nora15@example.com", 40.7128, -74.0060);
        TicketsTest.addVehicle(main, "J15VNY");
        View screen = openViolations(main);
        ListView active = screen.findViewById(R.id.finesActiveList), paid = screen.findViewById(R.id.finesPaidList);
        // The active row shows the plate, its state and the total of $26.50.
        assertTrue(waitFor(() -> active.getAdapter() != null && texts(active).containsAll(List.of("J15VNY", "Pending", "$26.50"))));

        tap(screen.findViewById(R.id.btnSearch));
        // A search with an empty plate only prompts for a plate.
        answer("Enter license plate", "OK");
        ((TextView) screen.findViewById(R.id.searchPlate)).setText("NOPE15");
        tap(screen.findViewById(R.id.btnSearch));
        answer("No violation was found for NOPE15.", "OK");
        ((TextView) screen.findViewById(R.id.searchPlate)).setText("NOPE 15");
        tap(screen.findViewById(R.id.btnSearch));
        // The plate is echoed as typed, with its space kept, and it still finds nothing.
        answer("No violation was found for NOPE 15.", "OK");

        openRow(active, 0);
        press("Cancel fine");
        // $25.00 plus a $1.50 fee gives the $26.50 in the next dialog and the charge of 26.5
        // checked below.
        answer("Cancel violation V-1501: $25.00 plus a $1.50 fee?", "OK");
        answer("Violation V-1501 was cancelled: $26.50.", "OK");
        assertTrue(waitFor(() -> paid.getAdapter() != null && texts(paid).containsAll(List.of("J15VNY", "Paid"))));
        // Backend must record one charge named after the violation for the full amount, fee
        // included.
        assertTrue(Backend.charges().stream().anyMatch(c -> c.get("what").getAsString().equals("Violation V-1501") && c.get("amount").getAsDouble() == 26.5));

        openRow(paid, 0);
        press("Send violations by email");
        tap(dialogSaying("Send ticket by email").findViewById(R.id.send));
        dialogSaying("The receipt was sent to nora15@example.com.");
        // The body starts with the violation id, the plate and the amount, separated by two spaces
        // each.
        assertTrue(Backend.outbox().stream().anyMatch(m -> m.get("to").getAsString().equals("nora15@example.com")
                && m.get("subject").getAsString().equals("Cancelled violations") && m.get("body").getAsString().startsWith("V-1501  J15VNY  $26.50")));
    }

    /** The 3-D Secure variant in Toronto (RedSys): the bank page cancelled charges nothing; paid on it, the fine is cancelled. */
    @Test
    public void cancelViolationThroughTheBankPage() throws Exception {
        // Toronto coordinates choose the RedSys bank-page flow, so the app posts to
        // MainActivity.webViewRedSys and does not charge directly.
        MainActivity main = loginWithGoogle("theo15@example.com", 43.6532, -79.3832);
        TicketsTest.addVehicle(main, "J15VTO");
        View screen = openViolations(main);
        ListView active = screen.findViewById(R.id.finesActiveList), paid = screen.findViewById(R.id.finesPaidList);
        assertTrue(waitFor(() -> active.getAdapter() != null && texts(active).contains("J15VTO")));
        openRow(active, 0);
        press("Cancel fine");
        // $30.00 plus $2.00 gives the $32.00 expected after payment.
        answer("Cancel violation V-1502: $30.00 plus a $2.00 fee?", "OK");
        // Choosing Cancel on the bank page ends in a network-error dialog, and no charge may exist
        // for V-1502.
        bankPage(MainActivity.webViewRedSys, "Cancel");
        answer("Network error. Check your connection and try again.", "OK");
        assertTrue(Backend.charges().stream().noneMatch(c -> c.get("what").getAsString().equals("Violation V-1502")));

        press("Cancel fine");
        answer("Cancel violation V-1502: $30.00 plus a $2.00 fee?", "OK");
        // On the second attempt the bank form is paid, and the charge of 32.0 follows.
        bankPage(MainActivity.webViewRedSys, "Pay");
        answer("Violation V-1502 was cancelled: $32.00.", "OK");
        assertTrue(waitFor(() -> paid.getAdapter() != null && texts(paid).contains("Paid")));
        assertTrue(Backend.charges().stream().anyMatch(c -> c.get("what").getAsString().equals("Violation V-1502") && c.get("amount").getAsDouble() == 32.0));
    }

    /** The next tests of the JVM start with a new location client, as the Toronto fix must not stay. */
    @After
    public void newProcessAfter() {
        // Resets the location statics so the Toronto fix from this test is not seen by later tests
        // in the same JVM.
        newLocationProcess();
    }

    static View openViolations(MainActivity main) {
        // Opens the violations screen from the me menu and returns its root view once
        // ParkingTicketsFragment is on top.
        tap(main.findViewById(R.id.meParkingTickets));
        assertTrue(waitFor(() -> main.getTopFragment() instanceof ParkingTicketsFragment));
        return main.getTopFragment().getView();
    }

    // ---- the host's part

    /** A Canadian phone: the launcher keeps the country list, the user picks Canada, Next, then Google; the sign-in answers with the account. */
    static MainActivity loginWithGoogle(String email, double lat, double lng) {
        // The resets and the backend start come before the location grant, so the launcher built
        // below starts from a new process's state with this test's coordinates.
        SessionTest.newProcess();
        newLocationProcess();
        AppRun.startBackendUnchecked();
        AppRun.grantLocation(lat, lng);
        Context app = RuntimeEnvironment.getApplication();
        // A "ca" SIM makes the launcher show its country list, as the wait below expects, instead
        // of choosing a country by itself.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("ca");
        PangoInitActivity init = Robolectric.buildActivity(PangoInitActivity.class).setup().get();
        Spinner countries = init.findViewById(R.id.flagLoginSpinner);
        View panel = init.findViewById(R.id.socialPanelContainer);
        // The country adapter and the social panel appear asynchronously, so both are waited for
        // before selecting.
        assertTrue(waitFor(() -> countries.getAdapter() != null && panel.getVisibility() == View.VISIBLE));
        // Selects the adapter entry whose CountryCode is "CA". If there is none, the selection
        // stays as it was.
        for (int i = 0; i < countries.getAdapter().getCount(); i++)
            if (((Country) countries.getAdapter().getItem(i)).CountryCode.equals("CA")) countries.setSelection(i);
        tap(init.findViewById(R.id.nextButton));
        ChooseLoginActivity login = (ChooseLoginActivity) AppRun.next(init);
        tap(login.findViewById(R.id.inicioButton));
        tap(login.findViewById(R.id.btnGoogle));
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        // Answers the sign-in request with RESULT_OK and only GoogleSignIn.EXTRA_EMAIL.
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, email));
        // On failure, reports the screen that is still showing.
        assertTrue("login not done: " + AppRun.screen(login), waitFor(login::isFinishing));
        return (MainActivity) AppRun.next(login);
    }

    /** The location part of a new process: no fix known and no location client yet (the other tests' ones are in New York). */
    static void newLocationProcess() {
        // A Location from a "dummy" provider with no fix, and (0, 0) for both LatLngs. mapLatLng
        // shares the same object.
        UserLocation.currentLocation.set(new android.location.Location("dummy"));
        UserLocation.currentLatLng = new com.google.android.gms.maps.model.LatLng(0, 0);
        UserLocation.mapLatLng = UserLocation.currentLatLng;
        // Nulls the two static fields by reflection. setAccessible lets private fields be written,
        // and any reflection failure fails the test as an IllegalStateException.
        for (String f : new String[]{"instance", "googleApiClient"})
            try {
                java.lang.reflect.Field field = UserLocation.class.getDeclaredField(f);
                field.setAccessible(true);
                field.set(null, null);
            } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    /** The WebView keeps what the app posts to it, for the bank's page below. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * url and data hold the last post. A null url means nothing has been posted since bankPage
         * last read it.
         */
        String url, data;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            this.url = url;
            this.data = new String(data, StandardCharsets.UTF_8);
        }
    }

    /**
     * Sends a GET when post is null, and otherwise a POST with post as its body. The whole
     * response is read as UTF-8, and a non-2xx status makes getInputStream throw an IOException.
     */
    static String fetch(String url, String post) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (post != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().write(post.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        c.getInputStream().transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** The browser's part on the bank page the app posted to: "Pay" submits its form, "Cancel" follows its link; the page's next address goes to the app's WebViewClient. */
    static void bankPage(WebView view, String choice) throws Exception {
        // Shadow.extract returns the PostingWebView shadow of this WebView, because @Config
        // registers it for the class.
        PostingWebView web = Shadow.extract(view);
        assertTrue("the app posted nothing to the bank", waitFor(() -> web.url != null));
        String page = fetch(web.url, web.data), next;
        // Clearing url makes a later bankPage call wait for a new post and not reuse this one.
        web.url = null;
        if (choice.equals("Pay")) {
            // Captures the form action and a numeric paymentId. The pattern has no DOTALL flag, so
            // the form tag and that input must be on one line of the page.
            Matcher form = Pattern.compile("<form action='([^']*)'.*?name='paymentId' value='(\\d+)'").matcher(page);
            assertTrue(page, form.find());
            // Submits the form with only the paymentId and takes the href of the result page's
            // link with id "next".
            Matcher link = Pattern.compile("<a id='next' href='([^']*)'").matcher(fetch(form.group(1), "paymentId=" + form.group(2)));
            assertTrue(link.find());
            next = link.group(1);
        } else {
            // The choice is inserted into the pattern unquoted, so it must be link text without
            // regex metacharacters, such as "Cancel".
            Matcher link = Pattern.compile("<a href='([^']*)'>" + choice + "</a>").matcher(page);
            assertTrue(page, link.find());
            next = link.group(1);
        }
        // The href came from HTML, so &amp; is turned back into &. The app's WebViewClient must
        // claim the address by returning true.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, next.replace("&amp;", "&")));
    }
}
