package com.belnenor.pangousa;

import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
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
    }
}
