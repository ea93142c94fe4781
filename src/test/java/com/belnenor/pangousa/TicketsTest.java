/*
 * Drives the parking-ticket screens of the map's drawer after a real phone login, then checks the
 * outcome in Backend's recorded charges and outbox rather than only on screen. The static helpers
 * are shared by both tests and run in a fixed order: addVehicle must come before openTickets,
 * because getTicketList in Api lists only tickets whose plate belongs to the account, so the list
 * would stay empty and openTickets would fail its wait. Each step taps a view, then polls with
 * waitFor until the fragment or adapter it expects appears.
 */
package com.belnenor.pangousa;

import static com.belnenor.pangousa.AppRun.byText;
import static com.belnenor.pangousa.AppRun.dialogSaying;
import static com.belnenor.pangousa.AppRun.press;
import static com.belnenor.pangousa.AppRun.shown;
import static com.belnenor.pangousa.AppRun.tap;
import static com.belnenor.pangousa.AppRun.texts;
import static com.belnenor.pangousa.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belnenor.pangousa.fragments.ParkingTicketsFragment;
import com.belnenor.pangousa.fragments.PaymentInfoFragment;
import com.belnenor.pangousa.fragments.VehicleFragment;
import com.belnenor.pangousa.fragments.settings.PreviewTicketFragment;
import com.belnenor.pangousa.ui.rows.PangoRow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.Backend;

/** Parking tickets: from the drawer of the map, after the app's own phone login, to the stand-in's state. */
@RunWith(RobolectricTestRunner.class)
public class TicketsTest {

    /** The user adds the ticketed car, lists its tickets, views the ticket's image, pays it by card and e-mails the receipt. */
    @Test
    public void listViewPayAndMailTicket() {
        MainActivity main = AppRun.loginByPhone("5551500001");
        addVehicle(main, "J15PAY");
        ListView list = openTickets(main);
        // Passing the row texts as the failure message shows what the rows held on a mismatch; the
        // row must show the plate, the status and the total with its fee.
        assertTrue(texts(list).toString(), texts(list).containsAll(List.of("J15PAY", "Pending", "$36.00")));

        openRow(list, 0);
        press("Ticket");
        assertTrue(waitFor(() -> main.getTopFragment() instanceof PreviewTicketFragment));
        ImageView image = main.getTopFragment().getView().findViewById(R.id.report_image);
        // The bitmap arrives asynchronously; a width of 400 matches the 400x220 PNG that
        // Api.ticketImage draws, so this proves the image came from GetTicketImage.
        assertTrue(waitFor(() -> image.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 400));
        main.onBackPressed();

        openRow(list, 0);
        press("Pay ticket");
        // payForTicket charges Amount plus ConvenienceFee, so $35.00 + $1.00 gives the $36.00
        // asked here, in the charge and in the paid message.
        answer("Pay ticket 900151: $35.00 plus a $1.00 fee, $36.00 in total?", "OK");
        answer("Ticket NYC-6151 was paid: $36.00.", "OK");
        assertTrue(waitFor(() -> texts(list).contains("Paid")));
        // The charge is found by its description, which payForTicket builds as "Ticket " followed
        // by the TicketCode.
        assertTrue(Backend.charges().stream().anyMatch(c -> c.get("what").getAsString().equals("Ticket NYC-6151")
                && c.get("amount").getAsDouble() == 36.0 && c.get("source").getAsString().equals("card")));

        openRow(list, 0);
        press("Send ticket by email");
        Dialog mailDialog = dialogSaying("Send tickets by email");
        TextView mail = mailDialog.findViewById(R.id.mail);
        assertEquals("tina15@example.com", mail.getText().toString());
        // The server's mail() only needs an '@', which "tina15@" has, so the refusal with this
        // message must come from the app; the check below confirms nothing was sent to it.
        mail.setText("tina15@");
        tap(mailDialog.findViewById(R.id.send));
        answer("The email address is not valid.", "OK");
        mail.setText("tina15@example.org");
        tap(mailDialog.findViewById(R.id.send));
        dialogSaying("The receipt was sent to tina15@example.org.");
        // sendMailTicketPaid writes each paid ticket as code, plate and total separated by two
        // spaces.
        assertTrue(Backend.outbox().stream().anyMatch(m -> m.get("to").getAsString().equals("tina15@example.org")
                && m.get("subject").getAsString().equals("Paid tickets") && m.get("body").getAsString().startsWith("NYC-6151  J15PAY  $36.00")));
        assertFalse(Backend.outbox().stream().anyMatch(m -> m.get("to").getAsString().equals("tina15@")));
    }

    /** Nothing is granted unpaid: without a payment method "Pay ticket" opens the payment information and charges nothing. */
    @Test
    public void payingWithoutPaymentMethodOpensPaymentInfo() {
        MainActivity main = AppRun.loginByPhone("5551500002");
        // Without a payment method the login itself opens the payment information screen; the
        // vehicle is added from there.
        assertTrue(waitFor(() -> main.getTopFragment() instanceof PaymentInfoFragment));
        addVehicle(main, "J15NPM");
        ListView list = openTickets(main);
        openRow(list, 0);
        press("Pay ticket");
        assertTrue(waitFor(() -> main.getTopFragment() instanceof PaymentInfoFragment));
        // The check uses noneMatch, so any charge for this ticket at all fails the test, not only
        // one of the full amount.
        assertTrue(Backend.charges().stream().noneMatch(c -> c.get("what").getAsString().equals("Ticket NYC-6152")));
    }

    // ---- the user's part, shared by the section's tests

    /** Drawer "add vehicle": plate, the default state, type Car, Save; back where it was when the stand-in has the car. */
    static void addVehicle(MainActivity main, String plate) {
        tap(main.findViewById(R.id.meAddVehicle));
        assertTrue(waitFor(() -> main.getTopFragment() instanceof VehicleFragment));
        Fragment vehicle = main.getTopFragment();
        View form = vehicle.getView();
        ((PangoRow) form.findViewById(R.id.plate)).setText(plate);
        tap(form.findViewById(R.id.countryStateRow));
        // OK closes the country/state picker and keeps the state it preselected.
        answer("Country / State", "OK");
        View types = form.findViewById(R.id.vehicleTypeChooser);
        tap(types);
        tap(byText(types, "Car"));
        tap(form.findViewById(R.id.saveButton));
        // The form is removed only after the save succeeds, so waiting for !isAdded() means the
        // car was accepted; shown() reports the screen on a timeout.
        assertTrue("vehicle not added: " + shown(), waitFor(() -> !vehicle.isAdded()));
    }

    /** Drawer "parking tickets": the list of the screen it opens, once the stand-in answered. */
    static ListView openTickets(MainActivity main) {
        tap(main.findViewById(R.id.meParkingTickets));
        assertTrue(waitFor(() -> main.getTopFragment() instanceof ParkingTicketsFragment));
        ListView list = main.getTopFragment().getView().findViewById(R.id.list);
        // The adapter is filled after the server answers, so the wait requires at least one row
        // before the list is returned.
        assertTrue(waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0));
        return list;
    }

    static void openRow(ListView list, int position) {
        // The row view comes from the adapter rather than from the list's children, so the click
        // works even if the list has not laid out its rows; the id passed equals the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Taps the button of the dialog that says the given text. */
    static void answer(String says, String button) {
        // The dialog is found by its text, then the button by its label inside that dialog's decor
        // view.
        tap(byText(dialogSaying(says).getWindow().getDecorView(), button));
    }
}
