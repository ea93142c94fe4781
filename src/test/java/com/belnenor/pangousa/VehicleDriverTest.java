package com.belnenor.pangousa;

import static com.belnenor.pangousa.AccountTest.answer;
import static com.belnenor.pangousa.AccountTest.dialog;
import static com.belnenor.pangousa.AppRun.dialogWith;
import static com.belnenor.pangousa.AccountTest.ok;
import static com.belnenor.pangousa.AccountTest.ready;
import static com.belnenor.pangousa.AccountTest.tapText;
import static com.belnenor.pangousa.AccountTest.top;
import static com.belnenor.pangousa.AccountTest.type;
import static com.belnenor.pangousa.AppRun.tap;
import static com.belnenor.pangousa.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.belnenor.pangousa.fragments.AccountFragment;
import com.belnenor.pangousa.fragments.DriverFragment;
import com.belnenor.pangousa.fragments.PayFragment;
import com.belnenor.pangousa.fragments.VehicleFragment;
import com.belnenor.pangousa.ui.rows.choosers.PangoChooser;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import backend.Backend;

/** Vehicles from the drawer, the account screen and the pay wizard; a business admin's drivers (accounts from the stand-in's seed). */
@RunWith(RobolectricTestRunner.class)
public class VehicleDriverTest {

    @Before
    public void freshProcess() { SessionTest.newProcess(); }

    static JsonArray cars(String phone) { return Backend.account("1" + phone).getAsJsonArray("carsStatus"); }

    /** Picks the state in the country/state picker the row opens. */
    static void pickState(View form, String state) {
        tap(form.findViewById(R.id.countryStateRow));
        NumberPicker p = dialog().findViewById(R.id.statePicker);
        p.setValue(Arrays.asList(p.getDisplayedValues()).indexOf(state));
        ok();
    }

    /** Taps the row, or the given icon of the row, of a chooser's list whose text starts with text. */
    static void item(View screen, int chooser, String text, int icon) {
        ViewGroup list = ((PangoChooser<?>) screen.findViewById(chooser)).list;
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView t = row instanceof TextView ? (TextView) row : row.findViewById(R.id.text);
            if (t != null && t.getText().toString().startsWith(text)) { tap(icon == 0 ? t : row.findViewById(icon)); return; }
        }
        throw new AssertionError("no item " + text + " in " + AppRun.texts(list));
    }

    /** Plate and state typed in the vehicle form, vehicle type Car, then Save. */
    static void fillVehicle(View form, String plate, String state) {
        type(form, R.id.plate, plate);
        pickState(form, state);
        item(form, R.id.vehicleTypeChooser, "Car", 0);
        tap(form.findViewById(R.id.saveButton));
    }

    @Test
    public void addEditAndDeleteAVehicle() {
        String phone = "5551100101";
        MainActivity main = ready(AppRun.loginByPhone(phone));
        // The drawer offers "add vehicle" while there is none; a plate without its state is refused before anything is sent.
        tap(main.findViewById(R.id.meAddVehicle));
        View form = top(main).getView();
        type(form, R.id.plate, "NY4821");
        tap(form.findViewById(R.id.saveButton));
        answer(main.getString(R.string.empties_fields));
        fillVehicle(form, "NY4821", "New York");
        assertTrue(waitFor(() -> cars(phone).size() == 1 && !(top(main) instanceof VehicleFragment)));
        assertEquals(View.GONE, main.findViewById(R.id.meAddVehicle).getVisibility());
        // My vehicles: edit it from the account screen's list.
        tap(main.findViewById(R.id.meVehicle));
        item(top(main).getView(), R.id.vehicleDetails, "NY4821", R.id.edit);
        form = top(main).getView();
        type(form, R.id.nickname, "Work van");
        type(form, R.id.plate, "NY4822");
        tap(form.findViewById(R.id.saveButton));
        assertTrue(waitFor(() -> top(main) instanceof AccountFragment));
        JsonObject car = cars(phone).get(0).getAsJsonObject();
        assertEquals("NY4822", car.get("car_no").getAsString());
        assertEquals("Work van", car.get("nickName").getAsString());
        assertTrue(AppRun.texts(top(main).getView()).contains("Work van (NY4822)"));
        // Delete it, after the confirmation.
        item(top(main).getView(), R.id.vehicleDetails, "Work van", R.id.delete);
        answer("Work van (NY4822)");
        assertTrue(waitFor(() -> cars(phone).size() == 0));
        assertTrue(waitFor(() -> !AppRun.texts(top(main).getView()).contains("Work van (NY4822)")));
    }

    @Test
    public void payWizardAsksForTheFirstVehicleThenOpensPay() {
        String phone = "5551100103";
        MainActivity main = AppRun.loginByPhone(phone);
        // A user who can pay but has no vehicle taps the pass icon: the vehicle form comes first.
        tap(main.findViewById(R.id.mePid));
        assertTrue(top(main) instanceof VehicleFragment);
        fillVehicle(top(main).getView(), "PZ100", "New Jersey");
        // Saved, the wizard moves on to paying: first the zone, among those near the user.
        Dialog zones = dialogWith("Zones near you");
        assertNotNull(zones);
        assertEquals("PZ100", cars(phone).get(0).getAsJsonObject().get("car_no").getAsString());
        tapText(zones.getWindow().getDecorView(), "Broadway North");
        assertTrue(waitFor(() -> top(main) instanceof PayFragment));
    }

    static JsonArray drivers(String phone) { return Backend.account("1" + phone).getAsJsonArray("driverInformation"); }

    @Test
    public void businessAdminAddsEditsAndDeletesADriver() {
        String phone = "5551100190";
        MainActivity main = ready(AppRun.loginByPhone(phone));
        tap(main.findViewById(R.id.meAccount));
        tap(top(main).getView().findViewById(R.id.driverDetails));
        tap(((PangoChooser<?>) top(main).getView().findViewById(R.id.driverDetails)).appendRow);
        View form = top(main).getView();
        assertTrue(top(main) instanceof DriverFragment);
        // The account's own phone cannot be a driver.
        type(form, R.id.fname, "Ines");
        type(form, R.id.lname, "Vega");
        type(form, R.id.phone, phone);
        tap(form.findViewById(R.id.saveButton));
        answer(main.getString(R.string.driver_phone_illegal));
        type(form, R.id.phone, "5551100191");
        tap(form.findViewById(R.id.saveButton));
        assertTrue(waitFor(() -> drivers(phone).size() == 1 && top(main) instanceof AccountFragment));
        assertTrue(AppRun.texts(top(main).getView()).contains("Ines Vega"));
        // Edit the driver's last name, then delete the driver after the confirmation.
        item(top(main).getView(), R.id.driverDetails, "Ines Vega", R.id.edit);
        form = top(main).getView();
        type(form, R.id.lname, "Diaz");
        tap(form.findViewById(R.id.saveButton));
        assertTrue(waitFor(() -> top(main) instanceof AccountFragment));
        assertEquals("Diaz", drivers(phone).get(0).getAsJsonObject().get("LastName").getAsString());
        assertEquals("5551100191", drivers(phone).get(0).getAsJsonObject().get("phone").getAsString());
        item(top(main).getView(), R.id.driverDetails, "Ines Diaz", R.id.delete);
        answer("Ines Diaz");
        assertTrue(waitFor(() -> drivers(phone).size() == 0));
        assertTrue(waitFor(() -> !AppRun.texts(top(main).getView()).contains("Ines Diaz")));
    }
}
