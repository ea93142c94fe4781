/*
 * Checks the inbox, the help screen and menu, the partner page, the PSA video, push handling, the
 * terms notice, the push token and the crash restart, each test under its own phone login. Before
 * each test, static state is reset as for a new process. dialog finds a showing dialog that
 * belongs to a given activity and contains a text. started takes the next intent the activity
 * asked for, and loadedUrl opens that intent in WebActivity and reads the address it loaded. push
 * delivers a Firebase messaging-event intent to PangoMessagingService, and pushAnswered searches
 * Backend's events for the answer the app reported.
 */
package com.belnenor.pangousa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.PangoMessagingService;
import com.belnenor.pangousa.fragments.SelectFundingSourceFragment;
import com.belnenor.pangousa.fragments.settings.AlertsFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.Backend;

/** Inbox, help, partner page, video, push notifications, terms notice, push token, crash restart. */
@RunWith(RobolectricTestRunner.class)
public class HelpInboxTest {

    /** Robolectric keeps the app's static state between tests; a new process starts without it. */
    @Before
    public void freshProcess() {
        SessionTest.newProcess();
    }

    /** The newest dialog showing over the activity whose texts include text. */
    static Dialog dialog(Activity a, String text) {
        // Searches from the newest dialog back, so the latest dialog with the text wins.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            Context c = d.getContext();
            while (c instanceof ContextWrapper && c != a) c = ((ContextWrapper) c).getBaseContext();
            if (d.isShowing() && c == a && text(d).contains(text)) return d;
        }
        // null means no showing dialog of this activity contains the text, which the terms test
        // relies on.
        return null;
    }

    static String text(Dialog d) {
        // Joins the decor view's texts with spaces, and gives "" for a null dialog.
        return d == null ? "" : String.join(" ", AppRun.texts(d.getWindow().getDecorView()));
    }

    static void tapIn(Dialog d, int id) {
        AppRun.tap(d.findViewById(id));
    }

    /** The next activity the app asked for, as an intent. */
    static Intent started(Activity a) {
        // Each call takes the next started intent off Robolectric's queue, or null when none is
        // left. Each tap is therefore followed by one call, in order.
        return shadowOf(a).getNextStartedActivity();
    }

    static String loadedUrl(Intent webIntent) {
        // Fails unless the intent targets WebActivity, and then builds that activity with the
        // intent to see what URL it loads.
        assertEquals(WebActivity.class.getName(), webIntent.getComponent().getClassName());
        WebActivity web = Robolectric.buildActivity(WebActivity.class, webIntent).setup().get();
        return shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    static androidx.fragment.app.Fragment top(MainActivity m) {
        // Runs pending fragment transactions first, so a commit made by a tap is in place before
        // the lookup.
        m.getSupportFragmentManager().executePendingTransactions();
        return m.getSupportFragmentManager().findFragmentById(R.id.fragmentsContainer);
    }

    static String sysUrl(String path) {
        return AppRun.backend.baseUrl() + path;
    }

    @Test
    public void inboxListsTheServerMessages() {
        MainActivity main = AppRun.loginByPhone("5551700001");
        AppRun.tap(main.findViewById(R.id.meInbox));
        // Waits for the welcome message, and prints the screen on failure.
        assertTrue(AppRun.screen(main), AppRun.waitFor(() -> AppRun.screen(main).contains("Welcome! Add a vehicle and a payment method")));
    }

    @Test
    public void helpScreenOpensFaqMailDialerChatTermsAndVideo() {
        MainActivity main = AppRun.loginByPhone("5551700002");
        AppRun.tap(main.findViewById(R.id.meHelp));
        AppRun.tap(main.findViewById(R.id.questions));
        assertEquals(sysUrl("/info/faq"), loadedUrl(started(main)));
        AppRun.tap(main.findViewById(R.id.sendEmail));
        // The started intent carries the mail intent in Intent.EXTRA_INTENT. Its data's
        // scheme-specific part is the bare address.
        Intent mail = started(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@parking.invalid", mail.getData().getSchemeSpecificPart());
        // The subject ends with the logged-in user's account number.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(PangoData.getPangoUser().account_num));
        AppRun.tap(main.findViewById(R.id.customerCare));
        Intent dial = started(main);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The scheme-specific part of the tel: URI holds the number exactly as dialled.
        assertEquals("+1 5550199", dial.getData().getSchemeSpecificPart());
        AppRun.tap(main.findViewById(R.id.chat));
        assertEquals("support@parking.invalid", ((Intent) started(main).getParcelableExtra(Intent.EXTRA_INTENT)).getData().getSchemeSpecificPart());
        AppRun.tap(main.findViewById(R.id.termsUse));
        assertEquals(sysUrl("/info/terms"), loadedUrl(started(main)));
        AppRun.tap(main.findViewById(R.id.video));
        Intent video = started(main);
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, video).setup().get();
        // The video page is loaded as data with a base URL, so the embed address is searched in
        // that data.
        String page = shadowOf((WebView) player.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("https://www.youtube.com/embed/" + main.getString(R.string.youtube_url_US)));
    }

    @Test
    public void helpMenuFromToolbarAndDrawer() {
        MainActivity main = AppRun.loginByPhone("5551700003");
        shadowOf(main).clickMenuItem(R.id.help);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the toolbar help menu is the video, and item 1 opens the FAQ.
        assertEquals("Watch the Pango video again", shadowOf(menu).getItems()[0].toString());
        shadowOf(menu).clickOnItem(1);
        assertEquals(sysUrl("/info/faq"), loadedUrl(started(main)));
        AppRun.tap(main.findViewById(R.id.contactUs));
        // Item 3 of the contact dialog starts the dialer with the support number.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        Intent dial = started(main);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("+1 5550199", dial.getData().getSchemeSpecificPart());
    }

    /** The map reaches the area of a video PSA: the video plays and the app reports it was shown. */
    @Test
    public void psaVideoPlaysWhenTheMapReachesItsArea() {
        MainActivity main = AppRun.loginByPhone("5551700010");
        GoogleMap map = (GoogleMap) AppRun.field(main, "map");
        // Moves the camera to the PSA's area at zoom 16.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.7180, -74.0000), 16));
        Intent[] video = new Intent[1];
        // The one-element array lets the lambda keep the intent it read. Any intent that is not
        // for VideoActivity is consumed while polling.
        assertTrue(AppRun.waitFor(() -> (video[0] = started(main)) != null && video[0].getComponent().getClassName().equals(VideoActivity.class.getName())));
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, video[0]).setup().get();
        String page = shadowOf((WebView) player.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("https://www.youtube.com/embed/bikeLanes17?"));
        // The app must report the shown PSA to Backend as an "event" whose JSON carries id 8.
        assertTrue(AppRun.waitFor(() -> Backend.events().stream().anyMatch(e -> e.get("kind").getAsString().equals("event") && e.get("json").getAsString().contains("\"id\":8"))));
    }

    @Test
    public void partnerPageOpensInTheAppBrowser() {
        MainActivity main = AppRun.loginByPhone("5551700004");
        // The extras entry must be visible for this user before it is tapped.
        assertEquals(View.VISIBLE, main.findViewById(R.id.meExtras).getVisibility());
        AppRun.tap(main.findViewById(R.id.meExtras));
        AppRun.tap(main.findViewById(R.id.tvExtrasTitle));
        assertEquals(main.getString(R.string.liberty_url), loadedUrl(started(main)));
    }

    @Test
    public void termsNoticeLinksToTheTermsAndShowsOnce() {
        MainActivity main = AppRun.loginByPhone("5551700005");
        Dialog notice = dialog(main, "We have updated our terms of service");
        assertNotNull(notice);
        tapIn(notice, R.id.link);
        assertEquals(sysUrl("/info/terms"), loadedUrl(started(main)));
        // A second MainActivity in the same process must not show the notice again once it has
        // been shown.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(dialog(again, "We have updated our terms of service"));
    }

    static void push(String action, String id, String title, String body) {
        // Puts the data keys and the gcm.notification title and body on a messaging-event intent,
        // the form the service receives from Firebase.
        Intent i = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT)
                .putExtra("action", action).putExtra("id", id).putExtra("gcm.notification.title", title).putExtra("gcm.notification.body", body);
        // Creates the service and starts it with flags 0 and start id 1, so its message handling
        // runs for this intent.
        Robolectric.buildService(PangoMessagingService.class, i).create().startCommand(0, 1);
        AppRun.waitFor(() -> true);
    }

    static boolean pushAnswered(String id, String value) {
        // Returns true at the first push event with this pushId and value, and false when none
        // matches.
        for (com.google.gson.JsonObject e : Backend.events())
            if (e.get("kind").getAsString().equals("push") && e.get("pushId").getAsString().equals(id) && e.get("value").getAsString().equals(value)) return true;
        return false;
    }

    @Test
    public void foregroundPushShowsAlertOpensItsScreenAndRecordsTheAnswer() {
        MainActivity main = AppRun.loginByPhone("5551700006");
        push("9", "p-1706", "Wallet", "Choose how to fund your wallet.");
        // With the app in front, push action "9" shows an alert, and its OK button opens
        // SelectFundingSourceFragment.
        tapIn(dialog(main, "Choose how to fund your wallet."), R.id.okButton);
        assertTrue(top(main) instanceof SelectFundingSourceFragment);
        push("7", "p-1707", "Reminders", "Street cleaning tomorrow.");
        // For action "7" the cancel button is expected to report value "2", open AlertsFragment
        // and set StopRealTimeReminder to "0".
        tapIn(dialog(main, "Street cleaning tomorrow."), R.id.cancelButton);
        assertTrue(AppRun.waitFor(() -> pushAnswered("p-1707", "2")));
        assertTrue(top(main) instanceof AlertsFragment);
        assertTrue(AppRun.waitFor(() -> "0".equals(PangoData.getPangoUser().getSettingValue("StopRealTimeReminder"))));
    }

    @Test
    public void tappedPushOpensTheAppAndRecordsTheAnswer() {
        AppRun.loginByPhone("5551700007");
        // The system tray hands a background push's data to the launcher as extras.
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), PangoInitActivity.class)
                .putExtra("action", "7").putExtra("id", "p-1708").putExtra("message", "Your permit starts today.");
        // The launcher is built with the push extras after a normal login, so it restores the
        // session and passes the push on to MainActivity.
        PangoInitActivity init = Robolectric.buildActivity(PangoInitActivity.class, tap).setup().get();
        assertTrue(AppRun.waitFor(init::isFinishing));
        MainActivity main = (MainActivity) AppRun.next(init);
        tapIn(dialog(main, "Your permit starts today."), R.id.okButton);
        // OK on this alert is expected to report value "1".
        assertTrue(AppRun.waitFor(() -> pushAnswered("p-1708", "1")));
    }

    @Test
    public void pushTokenReachesTheServerAtLogin() {
        AppRun.loginByPhone("5551700008");
        // getResult reads the task's token at once, so the task must already be complete here.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        assertNotNull(token);
        // Backend stores the token under the login digits with a leading 1.
        assertEquals(token, Backend.deviceToken("15551700008"));
    }

    @Test
    public void crashRestartsTheLauncher() {
        MainActivity main = AppRun.loginByPhone("5551700009");
        // The default handler at this point is the one the app installed, and it is called
        // directly.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        RuntimeException crash = new RuntimeException("J17 crash");
        // checkPermission allows everything, which keeps the test running and allows the removal
        // in finally. checkExit turns System.exit into a SecurityException that carries the
        // status.
        SecurityManager host = new SecurityManager() {
            @Override public void checkPermission(java.security.Permission p) { }
            @Override public void checkExit(int status) { throw new SecurityException("exit " + status); }
        };
        System.setSecurityManager(host);
        try {
            handler.uncaughtException(Thread.currentThread(), crash);
            // Reached only if the handler returned without calling System.exit.
            throw new AssertionError("the process did not exit");
        } catch (SecurityException exited) {
            // The handler must exit with status 0.
            assertEquals("exit 0", exited.getMessage());
        } finally {
            // The manager is always removed, so later tests run without it.
            System.setSecurityManager(null);
        }
        // The crash must have been passed to the Crashlytics object before the exit.
        assertTrue(PangoApplication.firebaseCrashlytics.exceptions.contains(crash));
        // Before exiting, the handler must have asked to start PangoInitActivity.
        assertEquals(PangoInitActivity.class.getName(), started(main).getComponent().getClassName());
    }
}
