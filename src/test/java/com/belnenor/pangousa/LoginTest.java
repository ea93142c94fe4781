/*
 * Drives the app's login screens end to end against the test backend: phone sign-up with an SMS
 * code, marked input mistakes, e-mail sign-up after the terms, password reset and Google sign-in.
 * Each test either logs in through AppRun.loginByPhone or builds the launcher activity and then
 * follows each started activity with AppRun.next. Checks read both the screens (visibility, field
 * errors, finishing) and the state kept in PangoData or recorded by Backend (outbox, balance, last
 * SMS code). canadaLoginScreen is shared by three tests and sets the SIM country before the
 * launcher is built.
 */
package com.belnenor.pangousa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.model.Country;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before
    public void freshProcess() {
        // Runs before every test, so each test starts from the state SessionTest.newProcess sets
        // up and not from one left by an earlier test.
        SessionTest.newProcess();
    }

    @Test
    public void phoneAndSmsCodeOpenTheMap() {
        MainActivity main = AppRun.loginByPhone("5551230001");
        assertNotNull(main);
        System.out.println(AppRun.screen(main));
        // The new user's name went with the code: the user the server made carries it.
        assertEquals("Ana", PangoData.getPangoUser().first_name);
        // The typed ten digits 5551230001 must come back as prefix plus number reading
        // 15551230001, so the stored user carries a leading 1 in front of them.
        assertEquals("15551230001", PangoData.getPangoUser().prefix + PangoData.getPangoUser().phoneNumber);
        // A stored token shows the login itself completed, not only that the map screen opened.
        assertNotNull(PangoData.getToken());
    }

    /** A new phone user's bad e-mail is marked before any code is asked for; a wrong SMS code marks the code boxes and logs nobody in. */
    @Test
    public void newPhoneUserMistakesAreMarked() {
        // The backend and a granted location must be in place before the launcher activity is
        // built on the lines below.
        AppRun.startBackendUnchecked();
        AppRun.grantLocation(40.7128, -74.0060);
        PangoInitActivity init = Robolectric.buildActivity(PangoInitActivity.class).setup().get();
        // The launcher finishes once it has moved on, and only then does AppRun.next return the
        // activity it started, which here must be the login chooser.
        assertTrue(AppRun.waitFor(init::isFinishing));
        ChooseLoginActivity login = (ChooseLoginActivity) AppRun.next(init);
        set(login, R.id.phoneNumber, "5551000201");
        // An OK with only a phone number must reveal the extra sign-up fields, so the server did
        // not know this number.
        AppRun.tap(login.findViewById(R.id.okButton));
        View more = login.findViewById(R.id.moreFieldsContainer), codePanel = login.findViewById(R.id.codePanel);
        assertTrue(AppRun.waitFor(() -> more.getVisibility() == View.VISIBLE));
        set(login, R.id.firstName, "Bo");
        set(login, R.id.lastName, "Diaz");
        set(login, R.id.email, "bo.example.com");
        set(login, R.id.zipCode, "10007");
        // The e-mail has no @, so this OK must put an error on the e-mail box and leave the code
        // panel hidden, meaning no SMS code is requested.
        AppRun.tap(login.findViewById(R.id.okButton));
        assertNotNull(((EditText) login.findViewById(R.id.email)).getError());
        assertEquals(View.GONE, codePanel.getVisibility());
        set(login, R.id.email, "bo10@example.com");
        AppRun.tap(login.findViewById(R.id.okButton));
        assertEquals(View.VISIBLE, codePanel.getVisibility());
        // Backend.lastCode is looked up by the full number with its leading 1, the form the app
        // sent it in.
        String code = Backend.lastCode("15551000201");
        // Adds 1 and wraps at 10000, so the guess always differs from the real code: for example
        // "9999" becomes 0 and "0041" becomes 42.
        String wrong = String.valueOf((Integer.parseInt(code) + 1) % 10000);
        // Left-pads to four digits: "0" becomes "000" + "0" = "0000", and "42" becomes "0042".
        // This keeps one digit for each code box.
        wrong = "0000".substring(wrong.length()) + wrong;
        int[] fields = {R.id.code1, R.id.code2, R.id.code3, R.id.code4};
        // Puts one digit in each of the four boxes, in order.
        for (int i = 0; i < 4; i++) set(login, fields[i], wrong.substring(i, i + 1));
        // The terms are accepted before sending, so that only the code can be the reason for the
        // refusal checked below.
        AppRun.tap(login.findViewById(R.id.tosButton));
        AppRun.tap(login.findViewById(R.id.sendCodeButton));
        View marked = login.findViewById(R.id.erronousCode);
        assertTrue("wrong code not marked", AppRun.waitFor(() -> marked.getVisibility() == View.VISIBLE));
        assertFalse(login.isFinishing());
        // Backend.balance gives NaN for this number, which the test takes to mean that no account
        // was made.
        assertTrue(Double.isNaN(Backend.balance("15551000201")));
    }

    /** Before accepting the terms sign-up is refused; the user reads them, accepts, signs up with e-mail and signs in with it. */
    @Test
    public void readTermsSignUpWithEmailThenSignIn() {
        ChooseLoginActivity login = canadaLoginScreen();
        AppRun.tap(login.findViewById(R.id.crearCuentaButton));
        AppRun.tap(login.findViewById(R.id.signupButton));
        // Sign-up without the terms box ticked must show the terms message. The next line checks
        // that no activity was started.
        SessionTest.answer(login.getString(R.string.acept_terms));
        assertNull(shadowOf(login).peekNextStartedActivity());
        AppRun.tap(login.findViewById(R.id.linkTerms));
        WebActivity terms = (WebActivity) AppRun.next(login);
        String url = shadowOf((WebView) terms.findViewById(R.id.webView)).getLastLoadedUrl();
        // The URL is also the failure message, so a wrong page shows where it went.
        assertTrue(url, url.contains("terms"));

        AppRun.tap(login.findViewById(R.id.checkTerms));
        AppRun.tap(login.findViewById(R.id.signupButton));
        SignUpActivity signUp = (SignUpActivity) AppRun.next(login);
        Spinner country = signUp.findViewById(R.id.flagLoginSpinner);
        // The country list fills in later, so the test waits until it has loaded with Canada
        // selected, the country picked in canadaLoginScreen.
        assertTrue("no country list", AppRun.waitFor(() -> country.getSelectedItem() != null && "CA".equals(((Country) country.getSelectedItem()).CountryCode)));
        set(signUp, R.id.editFirstName, "Eve");
        set(signUp, R.id.editLastName, "Stone");
        set(signUp, R.id.editEmail, "eve10@example.com");
        set(signUp, R.id.editZipCode, "10007");
        set(signUp, R.id.editPassword, "secret10");
        set(signUp, R.id.editConfirmPassword, "secret10");
        set(signUp, R.id.editPhoneNumber, "5551000301");
        AppRun.tap(signUp.findViewById(R.id.nextButton));
        SessionTest.answer("Your account was created. You can sign in now.");
        // The screen must close after the server's success message, and the backend must have
        // mailed the new address.
        assertTrue(signUp.isFinishing());
        assertTrue(Backend.outbox().stream().anyMatch(m -> m.get("to").getAsString().equals("eve10@example.com")));

        // The sign-up screen only finished, so the login screen is paused and resumed by hand to
        // run its resume path. After that its sign-in panel must be visible.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(login);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(login);
        assertEquals(View.VISIBLE, login.findViewById(R.id.signPanel).getVisibility());
        View loginButton = login.findViewById(R.id.loginButton);
        // The tap is made only once layout has given the button a width.
        assertTrue(AppRun.waitFor(() -> loginButton.getWidth() > 0));
        set(login, R.id.editEmailLogin, "eve10@example.com");
        set(login, R.id.editPasswordLogin, "secret10");
        AppRun.tap(loginButton);
        assertTrue("e-mail login not done", AppRun.waitFor(login::isFinishing));
        assertTrue(AppRun.next(login) instanceof MainActivity);
        // The user now held in PangoData is the one made by the e-mail sign-up.
        assertEquals("Eve", PangoData.getPangoUser().first_name);
    }

    /** An unknown e-mail keeps the screen open with the server's message; a known one gets the reset mail. */
    @Test
    public void forgotPasswordSendsTheResetMail() {
        ChooseLoginActivity login = canadaLoginScreen();
        AppRun.tap(login.findViewById(R.id.inicioButton));
        AppRun.tap(login.findViewById(R.id.forgotPassword));
        ForgotPasswordActivity forgot = (ForgotPasswordActivity) AppRun.next(login);
        set(forgot, R.id.editEmail, "nobody10@example.com");
        AppRun.tap(forgot.findViewById(R.id.nextButton));
        // An address with no account must leave the screen open with the server's message.
        SessionTest.answer("No account uses this e-mail.");
        assertFalse(forgot.isFinishing());
        set(forgot, R.id.editEmail, "cargo@example.com");
        AppRun.tap(forgot.findViewById(R.id.nextButton));
        SessionTest.answer("We sent you an e-mail to reset your password.");
        assertTrue(forgot.isFinishing());
        assertTrue(Backend.outbox().stream().anyMatch(m -> m.get("to").getAsString().equals("cargo@example.com")
                && m.get("subject").getAsString().equals("Password reset")));
    }

    /** Google sign-in: the host answers the sign-in intent with the account, the app signs up with it and opens the map. */
    @Test
    public void googleSignInOpensTheMap() {
        ChooseLoginActivity login = canadaLoginScreen();
        AppRun.tap(login.findViewById(R.id.inicioButton));
        AppRun.tap(login.findViewById(R.id.btnGoogle));
        // The Google button must start an activity for a result with the sign-in action.
        ShadowActivity.IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, asked.intent.getAction());
        // Takes the same sign-in intent off the plain started-activity queue as well, so the next
        // started activity read later is the one opened after sign-in.
        shadowOf(login).getNextStartedActivity();
        // Answers the sign-in request as the Google account picker would, with only an e-mail and
        // a display name.
        shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_EMAIL, "gina10@example.com").putExtra(GoogleSignIn.EXTRA_DISPLAY_NAME, "Gina"));
        assertTrue("Google login not done", AppRun.waitFor(login::isFinishing));
        assertTrue(AppRun.next(login) instanceof MainActivity);
        assertEquals("gina10@example.com", PangoData.getPangoUser().email);
        assertEquals("Gina", PangoData.getPangoUser().first_name);
    }

    /**
     * Casts to TextView, so it works for EditText and for any other text view. An id that is not a
     * TextView throws ClassCastException.
     */
    static void set(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** The launcher with a Canadian SIM keeps the country list; the user picks Canada and Next opens the e-mail and social login. */
    static ChooseLoginActivity canadaLoginScreen() {
        // Sets up the backend and location as in newPhoneUserMistakesAreMarked, and also sets the
        // SIM country to "ca" before the launcher is built.
        AppRun.startBackendUnchecked();
        AppRun.grantLocation(40.7128, -74.0060);
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("ca");
        PangoInitActivity init = Robolectric.buildActivity(PangoInitActivity.class).setup().get();
        View panel = init.findViewById(R.id.socialPanelContainer);
        // Waits until the login data has loaded and the launcher shows its social panel, which
        // holds the country list.
        assertTrue(AppRun.waitFor(() -> PangoData.dataLogins != null && panel.getVisibility() == View.VISIBLE));
        Spinner countries = init.findViewById(R.id.flagLoginSpinner);
        // Selects every entry whose code is CA, so with duplicates the last one wins. With none,
        // the selection stays unchanged and the next-screen check fails.
        for (int i = 0; i < countries.getAdapter().getCount(); i++)
            if (((Country) countries.getAdapter().getItem(i)).CountryCode.equals("CA")) countries.setSelection(i);
        // Runs the queued main-thread work, so the spinner's selection takes effect before Next is
        // tapped.
        shadowOf(Looper.getMainLooper()).idle();
        AppRun.tap(init.findViewById(R.id.nextButton));
        ChooseLoginActivity login = (ChooseLoginActivity) AppRun.next(init);
        // With Canada chosen, the login chooser must open on its e-mail and social panel.
        assertEquals(View.VISIBLE, login.findViewById(R.id.loginSocial).getVisibility());
        return login;
    }
}
