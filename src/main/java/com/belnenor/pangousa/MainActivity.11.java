package com.belnenor.pangousa;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.belnenor.pangousa.app.FavoriteCouponsManager;
import com.belnenor.pangousa.app.OnAvatarChangedListener;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.ParkingManager;
import com.belnenor.pangousa.firebase.EventsFirebase;
import com.belnenor.pangousa.fragments.PangoFragmentActivity;
import com.belnenor.pangousa.fragments.ParkingSessionsFragment;
import com.belnenor.pangousa.fragments.ParkingTicketsFragment;
import com.belnenor.pangousa.fragments.PaymentInfoFragment;
import com.belnenor.pangousa.fragments.settings.PreviewTicketFragment;
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.GenericResponse;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.ParkingTicket;
import com.belnenor.pangousa.model.PaymentMethod;
import com.belnenor.pangousa.model.Zone;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.ParknavLineManager;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.StringUtils;
import com.belnenor.pangousa.utils.Util;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, PangoFragmentActivity, LocationListener, PangoData.OnUserInfoChangedListener, PangoServices.PangoModelListener, PangoServices.PangoServiceListener, OnMapReadyCallback, OnAvatarChangedListener, ParkingManager, PangoData.onSummaryChangedListener, GoogleMap.OnCameraChangeListener, ParknavLineManager.onParknavLineCompleteListener, FavoriteCouponsManager.FavoriteListChangeListener {


    public PaymentInfoFragment paymentInfoFragment;
    /**
     * Used on successful payment to reload the ticket list.
     */
    private ParkingTicketsFragment parkingTicketsFragment;
    // Pending ticket payment, kept while the 3DS card check runs
    private ParkingTicket parkingTicket3DS;
    private PaymentMethod paymentMethod3DS;
    private DialogInterface dialog3DS;
    private boolean autorenew3DS;





    @Override
    public void payForTicket(ParkingTicket parkingTicket, PaymentMethod paymentMethod, DialogInterface dialogDetails, PangoServices.PangoModelListener pangoModelListener) {
        // Any canPark value other than 1 blocks payment. The server message is shown unless it is
        // empty or canPark is -4. In every blocked case the user is taken to payment info instead.
        if (PangoData.getPangoUser().canPark != 1) {
            if (!TextUtils.isEmpty(PangoData.getPangoUser().cannotParkMessage) && PangoData.getPangoUser().canPark != -4) {
                AlertUtil.getDecoratedDialog(MainActivity.this, 1, R.string.app_name,
                        PangoData.getPangoUser().cannotParkMessage, true, R.string.ok, null, null, null, null, false).show();
            }
            dialogDetails.dismiss();
            paymentInfoFragment = new PaymentInfoFragment();
            addSimpleFragment(paymentInfoFragment, R.string.payment_info, R.drawable.pay_icon_head);
            return;
        }
        String message = "";
        try {
            // The localized template is used only when the user has a payingTickets list.
            // Otherwise the confirmation dialog opens with an empty message.
            message = PangoData.getPangoUser() != null && PangoData.getPangoUser().payingTickets != null && Util.getLocalizedMessages(this, "PayingTickets_msgPayingTicket") != null ? Util.getLocalizedMessages(this, "PayingTickets_msgPayingTicket") : "";
            message = StringUtils.stripQuotes(message)
                    .replace("<TicketId>", "" + parkingTicket.TicketId)
                    .replace("<Conv_fee>", Util.addCurrencySymbol(String.format("%.2f", parkingTicket.ConvenienceFee)))
                    .replace("<Amount>", Util.addCurrencySymbol(String.format("%.2f", (parkingTicket.Amount))))
                    .replace("<Total_Amount>", Util.addCurrencySymbol(String.format("%.2f", (parkingTicket.Amount + parkingTicket.ConvenienceFee))));
        } catch (Exception e) {
            // A formatting failure is only logged. The dialog still opens with whatever message
            // was set before the failure.
            BelnenorLogCat.e("Pango", e.toString());
        }
        AlertUtil.getDecoratedDialog(this, 1, getString(R.string.ticket_payment), message, false, R.string.ok, R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                setLoading(true);
                // The pending payment is saved before branching so the 3DS card check can resume
                // it later. Ticket payments never auto-renew.
                parkingTicket3DS = parkingTicket;
                paymentMethod3DS = paymentMethod;
                dialog3DS = dialogDetails;
                autorenew3DS = false;
                // The 3DS check runs only when the system enables it and the method is type 0. It
                // is given the same total the user confirmed, Amount plus ConvenienceFee.
                if (PangoData.getPangoUser().sysInformation.enable3DS == 1 && paymentMethod.getType() == 0) {
                    getCCInfo3DS(parkingTicket.Amount + parkingTicket.ConvenienceFee, paymentMethod.getTokenId());
                } else {
                    // Without 3DS the payment goes out at once with an empty one-time code.
                    callWSPayForTicket(parkingTicket, paymentMethod, dialogDetails, "");
                }
            }
        }, null, false).show();
    }

    private void callWSPayForTicket(ParkingTicket parkingTicket, PaymentMethod paymentMethod, DialogInterface dialogDetails, String otp) {
        setLoading(true);
        PangoServices.payForTicket(parkingTicket, paymentMethod, otp, new PangoServices.PangoModelListener() {

            @Override
            public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> objects) {
                EventsFirebase.createEvent(EventsFirebase.PAY_FOR_TICKET, "account_id", PangoData.getPangoUser().account_id);
                setLoading(false);
                if (objects != null) {
                    // Only the first parsed object is read. An empty list would throw here, while
                    // a null list skips all feedback.
                    final GenericResponse payForTicketResponse = (GenericResponse) objects.get(0);
                    // Only personal users, business admins, or business accounts with
                    // paymentMethod 1 get any feedback here. Other business users get no dialog,
                    // and the ticket list is not refreshed.
                    if (!PangoData.getPangoUser().isBusiness || PangoData.getPangoUser().businessInfo == null
                            || PangoData.getPangoUser().businessInfo.isAdmin || PangoData.getPangoUser().businessInfo.paymentMethod == 1) {


                        // Status 109 means the payment was refused for funding: the server text is
                        // shown as a toast and the user is sent to wallet settings to pick a
                        // funding source, with no result dialog.
                        if (payForTicketResponse.getStatus() == 109) {

                            Toast.makeText(MainActivity.this, payForTicketResponse.getMessage(), Toast.LENGTH_LONG).show();
                            goToWalletSettings(true, getString(R.string.select_fund_wallet));
                            return;
                        }


                        AlertUtil alertUtil = AlertUtil.getDecoratedDialog(MainActivity.this, 1, R.string.ticket_payment, payForTicketResponse.getMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // Only status 1 closes the ticket details dialog and reloads data.
                                // Any other status leaves the details open so the user can retry.
                                if (payForTicketResponse.getStatus() == 1) {
                                    dialogDetails.dismiss();
                                    // Loading is turned back on because the ticket list is being
                                    // fetched again, right after the payment call cleared it.
                                    setLoading(true);
                                    parkingTicketsFragment.getParkingTicketList();
                                    PangoData.updateSummary();

                                }
                            }
                        }, null, null, false);
                        alertUtil.show();
                    }
                }
            }

            @Override
            public void onServiceError(PangoServices.Services service, final PangoServiceError error) {
                BelnenorLogCat.d("Gilad", "onServiceError" + error);
                // Only status 540 is handled. It shows a maintenance dialog whose OK restarts the
                // app flow through goToInit. Other errors show nothing here.
                if (error != null && error.getStatus() == 540) {
                    AlertUtil alertUtil = AlertUtil.getDecoratedDialogMaintenance(MainActivity.this, 1, R.string.app_name, error.getErrorMessage(), false, R.string.ok, null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    goToInit();
                                }
                            },
                            null, null, false, false);
                    alertUtil.show();
                }
            }
        });
    }

    @Override
    public void getTicketImage(Long TicketId) {
        // The ticket id is passed to the preview screen as a string.
        addSimpleFragment(PreviewTicketFragment.newInstance(TicketId + ""), R.string.preview_ticket, R.drawable.parking_tickets_icon);
    }

    /**
     * Wrapped in try so that a failure building the dialog is only logged and no dialog appears.
     */
    @Override
    public void sendSessionToMail(final ArrayList<CarStatus> sessionsList) {
        try {
            // The field is prefilled with the account email when one is set, otherwise left empty.
            String email = "";
            if (PangoData.getPangoUser() != null && !TextUtils.isEmpty(PangoData.getPangoUser().email)) {
                email = PangoData.getPangoUser().email;
            }

            View dialogView = View.inflate(this, R.layout.dialog_send_sessions_mail, null);
            final EditText mail = (EditText) dialogView.findViewById(R.id.mail);
            Button send = (Button) dialogView.findViewById(R.id.send);
            mail.setText(email);
            // Places the cursor after the prefilled address so the user can edit it straight away.
            mail.setSelection(mail.getText().length());

            final Dialog getMail = AlertUtil.getDecoratedDialog(this, R.string.send_sessions_to_email, dialogView, true, null, null);
            send.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // An invalid address keeps the dialog open with a short toast. The request is
                    // sent only when the whole text matches the platform email pattern.
                    if (!Patterns.EMAIL_ADDRESS.matcher(mail.getText().toString()).matches()) {
                        Toast.makeText(MainActivity.this, R.string.invalid_mail_warning, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    getMail.dismiss();
                    setLoading(true);
                    // The activity itself receives the service result.
                    PangoServices.sendSessionsToEmail(mail.getText().toString(), sessionsList, MainActivity.this);
                }
            });

            getMail.show();
        }catch (Exception e){
            BelnenorLogCat.e("Pango",e.toString());
        }

    }

    @Override
    public void sendMyReservationToMail(final Integer... resId) {
        String email = "";
        if (!TextUtils.isEmpty(PangoData.getPangoUser().email)) {
            email = PangoData.getPangoUser().email;
        }

        View dialogView = View.inflate(this, R.layout.dialog_send_sessions_mail, null);
        final EditText mail = (EditText) dialogView.findViewById(R.id.mail);
        Button send = (Button) dialogView.findViewById(R.id.send);
        mail.setText(email);
        mail.setSelection(mail.getText().length());

        // The singular title is used only when exactly one reservation id is passed.
        final Dialog getMail = AlertUtil.getDecoratedDialog(this, resId.length == 1 ? R.string.send_my_reservation_to_email : R.string.send_my_reservations_to_email, dialogView, true, null, null);
        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Here an invalid address is reported with an alert instead of a toast. The input
                // dialog stays open behind it.
                if (!Patterns.EMAIL_ADDRESS.matcher(mail.getText().toString()).matches()) {
                    AlertUtil.getDecoratedDialog(MainActivity.this, 1, R.string.app_name, R.string.invalid_mail_warning, true, R.string.ok, null, null, null, null, false).show();
                    return;
                }

                getMail.dismiss();
                setLoading(true);


                PangoServices.sendMyReservationsToEmail(mail.getText().toString(), resId, MainActivity.this);

            }
        });

        getMail.show();
    }

    @Override
    public void sendMailTicketPaid(final Long... TicketIds) {
        String email = "";
        if (!TextUtils.isEmpty(PangoData.getPangoUser().email)) {
            email = PangoData.getPangoUser().email;
        }

        View dialogView = View.inflate(this, R.layout.dialog_send_sessions_mail, null);
        final EditText mail = (EditText) dialogView.findViewById(R.id.mail);
        Button send = (Button) dialogView.findViewById(R.id.send);
        mail.setText(email);
        mail.setSelection(mail.getText().length());

        final Dialog getMail = AlertUtil.getDecoratedDialog(this, R.string.send_tickets_to_email, dialogView, true, null, null);
        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The address must match the email pattern before the paid tickets are emailed.
                // The input dialog stays open otherwise.
                if (!Patterns.EMAIL_ADDRESS.matcher(mail.getText().toString()).matches()) {
                    AlertUtil.getDecoratedDialog(MainActivity.this, 1, R.string.app_name, R.string.invalid_mail_warning, true, R.string.ok, null, null, null, null, false).show();
                    return;
                }

                getMail.dismiss();
                setLoading(true);


                PangoServices.sendMailTicketPaid(mail.getText().toString(), TicketIds, MainActivity.this);
            }
        });

        getMail.show();
    }

    @Override
    public void sendTopUpReceipt(final Long... transactionId) {
        String email = "";
        if (!TextUtils.isEmpty(PangoData.getPangoUser().email)) {
            email = PangoData.getPangoUser().email;
        }

        View dialogView = View.inflate(this, R.layout.dialog_send_sessions_mail, null);
        final EditText mail = (EditText) dialogView.findViewById(R.id.mail);
        Button send = (Button) dialogView.findViewById(R.id.send);
        mail.setText(email);
        mail.setSelection(mail.getText().length());

        final Dialog getMail = AlertUtil.getDecoratedDialog(this, R.string.send_transactions_to_email, dialogView, true, null, null);
        send.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The address must match the email pattern before the receipts are sent. The input
                // dialog stays open otherwise.
                if (!Patterns.EMAIL_ADDRESS.matcher(mail.getText().toString()).matches()) {
                    AlertUtil.getDecoratedDialog(MainActivity.this, 1, R.string.app_name, R.string.invalid_mail_warning, true, R.string.ok, null, null, null, null, false).show();
                    return;
                }

                getMail.dismiss();
                setLoading(true);


                PangoServices.sendTopUpReceipt(mail.getText().toString(), transactionId, MainActivity.this);
            }
        });

        getMail.show();
    }

    @Override
    public void purchasePermitAPP(Zone zone, int accountId,
                                  int permitID, int quantity, int autoRenew, String carNumber, String stateId, String selectedDate,
                                  final PangoServices.PangoModelListener purchasePermitListener) {
        double amount = 0;
        if (zone.permit.isConvenience_fee_percent()) {
            // With a percentage fee the whole subtotal is scaled. For example, price 10, quantity
            // 3 and fee 0.05 give 30 × 1.05 = 31.50. With a flat fee of 1.5, the same order gives
            // 30 + 1.5 = 31.50.
            amount = Util.round((zone.permit.getPrice() * quantity) * (1 + zone.permit.getConvenience_fee_percent()), 2);
        } else {
            amount = Util.round((zone.permit.getPrice() * quantity) + zone.permit.getConvenience_fee(), 2);
        }

        String message = "";
        try {
            message = zone != null && zone.alert_message != null ? zone.alert_message : "";
            message = StringUtils.stripQuotes(message)
                    .replace("<zone_id>", "" + zone.name)
                    .replace("<car_no>", carNumber)
                    .replace("<period>", "" + quantity)
                    .replace("<unit>", zone.permit.getPeriod_units() == 'M' ? (quantity == 1 ? getString(R.string.month) : getString(R.string.months)) : (quantity == 1 ? getString(R.string.day) : getString(R.string.days)))
                    .replace("<Total>", Util.addCurrencySymbol(String.format("%.2f", amount)));
        } catch (Exception e) {
            // On failure the confirmation still opens, possibly showing the raw alert text with
            // its placeholders.
            BelnenorLogCat.e("Pango", e.toString());
        }


        View view = View.inflate(this, R.layout.dialog_start_parking, null);
        final TextView messageView = (TextView) view.findViewById(R.id.startParkingMessage);
        messageView.setText(message);
        TextView textView = (TextView) view.findViewById(R.id.startParkingButton);
        textView.setText(R.string.start_parking_confirmation_button);
        // The cancel listener does nothing, so backing out of the confirmation simply drops the
        // purchase.
        final Dialog dialog = AlertUtil.getDecoratedDialog(this, R.string.start_parking_confirmation, view, false, null, null, null, null, null, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        view.findViewById(R.id.startParkingButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                setLoading(true);
                PangoServices.purchasePermitAPP(accountId, permitID,
                        quantity, autoRenew, carNumber, stateId, selectedDate,
                        new PangoServices.PangoModelListener() {

                            @Override
                            public void onServiceSuccess(final PangoServices.Services service, List<? extends Parseable> objects) {
                                setLoading(false);
                                if (objects != null) {
                                    final GenericResponse purchasePermitResponse = (GenericResponse) objects.get(0);
                                    String message = getString(R.string.unknown_error);
                                    if (purchasePermitResponse == null) {
                                        message = getString(R.string.unknown_error);
                                    }
                                    else if (purchasePermitResponse.getStatus() == 109) {
                                        if (PangoData.getPangoUser().isBusiness && PangoData.getPangoUser().businessInfo != null
                                                && !PangoData.getPangoUser().businessInfo.isAdmin && PangoData.getPangoUser().businessInfo.paymentMethod != 1) {
                                            return;
                                        }
                                        Toast.makeText(MainActivity.this, purchasePermitResponse.getMessage(), Toast.LENGTH_LONG).show();
                                        goToWalletSettings(true, MainActivity.this.getString(R.string.select_fund_wallet));
                                        return;
                                    }
                                    else if (purchasePermitResponse.getStatus() != -1) {
                                        message = "";
                                        try {
                                            message = purchasePermitResponse != null && purchasePermitResponse.getMessage() != null ? purchasePermitResponse.getMessage() : "";
                                            message = StringUtils.stripQuotes(message)
                                                    .replace("<unit>", zone.permit.getPeriod_units() == 'M' ? getString(R.string.month) : getString(R.string.day));
                                        } catch (Exception e) {
                                            BelnenorLogCat.v("Pango", e.toString());
                                        }
                                    } else {
                                        message = purchasePermitResponse.getMessage();
                                    }
                                    AlertUtil alertUtil = AlertUtil.getDecoratedDialog(MainActivity.this, 1, R.string.app_name, message, false, R.string.ok, null, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Only a successful purchase logs the analytics event
                                            // and resets the back stack to the parking sessions
                                            // screen. This happens after the user acknowledges the
                                            // result.
                                            if (purchasePermitResponse != null && purchasePermitResponse.getStatus() == 1) {
                                                EventsFirebase.createEvent(EventsFirebase.PURCHASE_PERMIT_APP, "account_id", PangoData.getPangoUser().account_id);
                                                popAllFragments();
                                                addSimpleFragment(new ParkingSessionsFragment(), R.string.parking_sessions_title, R.drawable.car_location_icon_v2);
                                            }
                                        }
                                    }, null, null, false);
                                    alertUtil.show();
                                }
                            }

                            @Override
                            public void onServiceError(PangoServices.Services service, final PangoServiceError error) {
                                BelnenorLogCat.d("Gilad", "onServiceError" + error);
                                // Same maintenance handling as ticket payment: status 540 leads
                                // back to init, and other errors are silent.
                                if (error != null && error.getStatus() == 540) {
                                    AlertUtil alertUtil = AlertUtil.getDecoratedDialogMaintenance(MainActivity.this, 1, R.string.app_name, error.getErrorMessage(), false, R.string.ok, null,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    goToInit();
                                                }
                                            },
                                            null, null, false, false);
                                    alertUtil.show();
                                }
                            }
                        });
            }
        });
        dialog.show();
    }

}
