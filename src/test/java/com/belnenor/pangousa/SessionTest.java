/*
 * Drives the app through whole session flows under Robolectric. Each test logs in by phone through
 * AppRun, then restores the session in a simulated new process, logs out from two different
 * screens, creates and switches accounts, or closes the account, and checks both PangoData and the
 * Backend's records. newProcess runs before every test and clears the static state the app keeps
 * between screens. answer and str let the steps confirm dialogs by the app's own localized text,
 * and AppRun.next follows the flow from one activity to the next.
 */
package com.belnenor.pangousa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.utils.Util;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import backend.Backend;

/** Jobs after login: silent re-login, log out, switch or create accounts, close the account. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    /** A new app process: the app's static state is gone (and the user file with it), its preferences stay. */
    static void newProcess() {
        // The user's persisted data goes first, then the static login lists are nulled, so screens
        // in the next simulated process reload them instead of reusing the last test's.
        PangoData.clearPersistedData(false);
        PangoData.dataLogins = null;
        PangoData.selectedDataLogin = null;
        // These flags are static, so they are reset to keep the next start from acting on a close
        // or log-out left over from an earlier run.
        PangoInitActivity.isCloseApp = false;
        PangoInitActivity.isLogOut = false;
        MainActivity.homePressed = false;
        // FileProvider keeps the first process's file roots; each Robolectric test has its own.
        try {
            // sCache is a private static map inside FileProvider, reached by reflection; emptying
            // it makes the next lookup read its roots again.
            java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            // Any reflection failure stops the test at once instead of letting it run with the old
            // roots.
            throw new IllegalStateException(e);
        }
    }

    /** Taps the OK/Yes button of the showing dialog that says text. */
    static void answer(String text) {
        // The match uses the exact dialog text, so callers pass strings from str to follow the
        // app's resources.
        AppRun.tap(AppRun.dialogSaying(text).findViewById(R.id.okButton));
    }

    /**
     * Reads through the app's static application instance, so it works only after Robolectric has
     * created the application.
     */
    static String str(int id) {
        return PangoApplication.application.getString(id);
    }

    /**
     * Runs before each test, so every test begins in a fresh simulated process.
     */
    @Before
    public void freshProcess() {
        newProcess();
    }

    @Test
    public void silentReloginThenLogOutAndBackIn() {
        AppRun.loginByPhone("5551000501");
        // The app is reopened in a new process: the stored token restores the session.
        newProcess();
        // With the stored token, the start screen finishes by itself and opens the map.
        PangoInitActivity init = Robolectric.buildActivity(PangoInitActivity.class).setup().get();
        assertTrue(AppRun.waitFor(init::isFinishing));
        MainActivity main = (MainActivity) AppRun.next(init);
        // 13 hours later (forceLoginMin is 12 h) the map comes back to the front and logs in again silently.
        String before = new SimpleDateFormat(Util.dateEuropeanFormat, Locale.US).format(new Date(System.currentTimeMillis() - 13 * 3600_000L));
        Util.setForceLoginSilent(main, before);
        // Pausing and then resuming the map is what runs the check on return to the front.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        assertTrue("no silent login", AppRun.waitFor(() -> !Util.shouldForceLoginSilent(main)));
        // The prefix 1 and the ten typed digits together form the eleven-digit id.
        assertEquals("15551000501", PangoData.getPangoUser().prefix + PangoData.getPangoUser().phoneNumber);

        AppRun.tap(main.findViewById(R.id.meLogOut));
        answer(str(R.string.log_out_message));
        // The token is gone as soon as the log-out is confirmed, before the login screen opens.
        assertNull(PangoData.getToken());
        ChooseLoginActivity login = (ChooseLoginActivity) AppRun.next(main);
        // The login screen fills dataLogins when it loads, and it must still be open once they
        // arrive.
        assertTrue(AppRun.waitFor(() -> PangoData.dataLogins != null));
        assertFalse("the login screen closed after log out", login.isFinishing());
        // The same phone logs in again: a known user goes straight to the code.
        ((TextView) login.findViewById(R.id.phoneNumber)).setText("5551000501");
        AppRun.tap(login.findViewById(R.id.okButton));
        View codePanel = login.findViewById(R.id.codePanel);
        assertTrue(AppRun.waitFor(() -> codePanel.getVisibility() == View.VISIBLE));
        // The extra registration fields stay hidden, which shows the phone was recognized.
        assertEquals(View.GONE, login.findViewById(R.id.moreFieldsContainer).getVisibility());
    }

    @Test
    public void logOutFromTheAccountScreen() {
        // Logging out from the account screen passes through PangoInitActivity first, while the
        // map's log-out button above opens the login screen directly.
        MainActivity main = AppRun.loginByPhone("5551000601");
        AppRun.tap(main.findViewById(R.id.meAccount));
        AppRun.tap(main.findViewById(R.id.logOut));
        answer(str(R.string.log_out_message));
        assertNull(PangoData.getToken());
        assertNull(PangoData.getPangoUser());
        PangoInitActivity init = (PangoInitActivity) AppRun.next(main);
        assertTrue(AppRun.waitFor(init::isFinishing));
        ChooseLoginActivity login = (ChooseLoginActivity) AppRun.next(init);
        assertTrue(AppRun.waitFor(() -> PangoData.dataLogins != null));
        assertFalse(login.isFinishing());
        // The phone entry panel is the first thing shown after this log-out.
        assertEquals(View.VISIBLE, login.findViewById(R.id.phonePanel).getVisibility());
    }

    /** The seed's business account 5551000901 has no personal account: it creates one, then switches back to business. */
    @Test
    public void createPersonalAccountThenSwitchToBusiness() {
        MainActivity business = AppRun.loginByPhone("5551000901");
        assertTrue(PangoData.getPangoUser().isBusiness);
        TextView change = business.findViewById(R.id.changeAccount);
        // The label depends on the accounts the user has: create personal here, then switch to
        // business once both exist.
        assertEquals(str(R.string.create_personal_account), change.getText().toString());
        AppRun.tap(change);
        answer(str(R.string.message_create_account));
        CreatePersonalAccountActivity create = (CreatePersonalAccountActivity) AppRun.next(business);
        ((TextView) create.findViewById(R.id.firstName)).setText("Lee");
        ((TextView) create.findViewById(R.id.lastName)).setText("Cargo");
        ((TextView) create.findViewById(R.id.email)).setText("lee.home@example.com");
        AppRun.tap(create.findViewById(R.id.okButton));
        // The create screen closes only after the personal account exists and is now the current
        // user.
        assertTrue("no personal account", AppRun.waitFor(create::isFinishing));
        assertFalse(PangoData.getPangoUser().isBusiness);
        assertEquals("lee.home@example.com", PangoData.getPangoUser().email);
        MainActivity personal = (MainActivity) AppRun.next(create);
        assertNotNull(AppRun.dialogSaying(str(R.string.personal_account_created)));
        TextView change2 = personal.findViewById(R.id.changeAccount);
        assertEquals(str(R.string.switch_to_business_account), change2.getText().toString());

        AppRun.tap(change2);
        // message_choose_account is a format string whose two placeholders take the current and
        // the target account, here personal then business.
        answer(String.format(str(R.string.message_choose_account), str(R.string.personal), str(R.string.business)));
        assertTrue("no switch", AppRun.waitFor(personal::isFinishing));
        assertTrue(PangoData.getPangoUser().isBusiness);
        // After the switch, the user's business info carries the seeded company name.
        assertEquals("Cargo Couriers", PangoData.getPangoUser().businessInfo.firstBusinessName);
        MainActivity back = (MainActivity) AppRun.next(personal);
        assertEquals(str(R.string.switch_to_personal_account), ((TextView) back.findViewById(R.id.changeAccount)).getText().toString());
    }

    @Test
    public void closeTheAccount() {
        MainActivity main = AppRun.loginByPhone("5551000801");
        // A NaN balance means the Backend holds no such account, so a number here shows the
        // account exists before closing.
        assertFalse(Double.isNaN(Backend.balance("15551000801")));
        AppRun.tap(main.findViewById(R.id.meSettings));
        AppRun.tap(main.findViewById(R.id.closeAccount));
        // Two dialogs follow in order: the confirmation, then the message that the account was
        // closed.
        answer(str(R.string.sure_close_my_account));
        answer("Your account was closed.");  // the stand-in's message
        assertTrue(Double.isNaN(Backend.balance("15551000801")));
        assertNull(PangoData.getToken());
        // Closing the account ends on the login screen directly.
        assertTrue(AppRun.next(main) instanceof ChooseLoginActivity);
    }
}
