package com.belnenor.pangousa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.model.City;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.nio.file.Files;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void freshProcess() {
        SessionTest.newProcess();
    }

    /** The launcher finds the location, asks the stand-in for the data-login countries and shows them. */
    @Test
    public void launcherShowsCountriesFromTheServer() throws Exception {
        AppRun.startBackend();
        AppRun.grantLocation(40.7128, -74.0060);
        PangoInitActivity a = Robolectric.buildActivity(PangoInitActivity.class).setup().get();
        Spinner countries = a.findViewById(R.id.flagLoginSpinner);
        boolean filled = AppRun.waitFor(() -> countries.getAdapter() != null && countries.getAdapter().getCount() > 0);
        System.out.println(AppRun.screen(a));
        assertTrue("no countries from the server", filled);
        assertEquals(2, countries.getAdapter().getCount());
        assertEquals("United States", AppRun.texts(countries).get(0));
        // A US phone in the US skips the country screen: the phone login opens.
        ChooseLoginActivity login = (ChooseLoginActivity) AppRun.next(a);
        assertEquals(View.VISIBLE, login.findViewById(R.id.phonePanel).getVisibility());
    }

    /** A stored token logs in again at start and opens the map, unless the app is older than the server's minimum version. */
    @Test
    public void storedTokenRestoresTheSessionUnlessTheAppIsTooOld() throws Exception {
        AppRun.loginByPhone("5551000101");
        // The user backs out of the map and opens the app again, in the same process, but the server now wants a newer version.
        String version = PangoApplication.appVersion;
        PangoApplication.appVersion = "5.9.0";
        try {
            PangoInitActivity old = Robolectric.buildActivity(PangoInitActivity.class).setup().get();
            assertNotNull("no update dialog", AppRun.dialogSaying(old.getString(R.string.mandatory_update_dialog_msg)));
            assertFalse(old.isFinishing());
            assertNull(AppRun.next(old));
        } finally {
            PangoApplication.appVersion = version;
        }
        // Updated, the app starts in a new process.
        SessionTest.newProcess();
        PangoInitActivity init = Robolectric.buildActivity(PangoInitActivity.class).setup().get();
        assertTrue("session not restored", AppRun.waitFor(init::isFinishing));
        Activity main = AppRun.next(init);
        assertTrue(main instanceof MainActivity);
        assertEquals("5551000101", PangoData.getPangoUser().phoneNumber);
        assertEquals(version, PangoData.getPangoUser().getSettingValue("last_login_app_version"));
        // The map goes to the background and saves the user file; a new process keeps the file and reloads it at start.
        City city = PangoData.defaultCity;
        assertNotNull(city);
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, new Bundle());
        File file = main.getFileStreamPath("userInfo.dat");
        assertTrue("user file not saved", AppRun.waitFor(() -> {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                for (int i = 0; i < 5; i++) in.readObject();
                return true;
            } catch (Exception e) { return false; }
        }));
        byte[] saved = Files.readAllBytes(file.toPath());
        SessionTest.newProcess();
        Files.write(file.toPath(), saved);
        main.getApplication().onCreate();
        assertEquals(city.id, PangoData.defaultCity.id);
    }

    /** Maintenance (540) and a network error each leave the retry panel; Try again then loads the countries. */
    @Test
    public void retryAfterMaintenanceAndAfterNetworkError() throws Exception {
        AppRun.startBackend();
        AppRun.grantLocation(40.7128, -74.0060);
        Backend.setMaintenance(true);
        PangoInitActivity a;
        try {
            a = Robolectric.buildActivity(PangoInitActivity.class).setup().get();
            SessionTest.answer("The service is under maintenance. Please try again later.");
        } finally {
            Backend.setMaintenance(false);
        }
        View retry = a.findViewById(R.id.loginPanel);
        assertEquals(View.VISIBLE, retry.getVisibility());
        AppRun.tap(a.findViewById(R.id.tryAgain));
        assertTrue(AppRun.waitFor(() -> PangoData.dataLogins != null));
        assertEquals(View.GONE, retry.getVisibility());

        SessionTest.newProcess();
        int closed;
        try (ServerSocket s = new ServerSocket(0)) { closed = s.getLocalPort(); }
        PangoApplication.URL_MOBYDOM_BASE = "http://127.0.0.1:" + closed;
        PangoInitActivity b;
        try {
            b = Robolectric.buildActivity(PangoInitActivity.class).setup().get();
            SessionTest.answer(b.getString(R.string.network_error_msg));
        } finally {
            AppRun.startBackend();
        }
        assertEquals(View.VISIBLE, b.findViewById(R.id.loginPanel).getVisibility());
        AppRun.tap(b.findViewById(R.id.tryAgain));
        assertTrue(AppRun.waitFor(() -> PangoData.dataLogins != null));
        assertTrue(AppRun.next(b) instanceof ChooseLoginActivity);
    }
}
