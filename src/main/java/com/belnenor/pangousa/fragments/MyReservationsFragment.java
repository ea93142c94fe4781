/*
 * Shows the user's reservations in a list: onStart turns on the parent's loading overlay and
 * requests GET_MY_RESERVATIONS, and onServiceSuccess sorts the returned MyReservation items, wraps
 * them in a MyReservationAdapter and wires row clicks. A row of a QR type opens a QRAccessFragment
 * with the reservation packed into its arguments, and other types open a permit dialog. The
 * options menu item toggles the adapter's selection mode and the bottom send button, whose click
 * hands the selected ids to the parent activity as a ParkingManager. Menu handling is switched off
 * while the parent's top fragment is a QRAccessFragment or PayPermitFragment.
 */
package com.belnenor.pangousa.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.adapters.MyReservationAdapter;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.ParkingManager;
import com.belnenor.pangousa.model.MyReservation;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.Util;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class MyReservationsFragment extends PangoSimpleFragment implements PangoServices.PangoModelListener, AdapterView.OnItemClickListener, View.OnClickListener {
    private ListView myReservationsList;
    private View sendMyReservationsButton;
    private MyReservationAdapter adapter;
    /**
     * Reservation type codes compared against MyReservation.getType(); only MYR_TYPE_QR and
     * MYR_TYPE_QR_LPR route to the QR screen in onItemClick.
     */
    public static final int MYR_TYPE_PERMIT = 1;
    public static final int MYR_TYPE_QR = 2;
    public static final int MYR_TYPE_LPR = 3;
    public static final int MYR_TYPE_QR_LPR = 4;

    /**
     * Set in getChildView, so it holds the fragment whose view was created most recently; it stays
     * null until a view has been built, and nothing here clears it.
     */
    private static MyReservationsFragment instance;

    public static MyReservationsFragment getInstance() {
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The options menu is turned off while a QR or pay-permit screen sits above this one on
        // the parent's stack.
        Fragment topFragment = (Fragment) this.parent.getTopFragment();

        if (topFragment instanceof QRAccessFragment || topFragment instanceof PayPermitFragment) {
            setHasOptionsMenu(false);
        } else {
            setHasOptionsMenu(true);
        }
    }

    @Override
    protected View getChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;

        View view = inflater.inflate(R.layout.fragment_my_reservations, container, false);
        myReservationsList = view.findViewById(R.id.myReservationsList);
        sendMyReservationsButton = view.findViewById(R.id.bottomView);
        view.findViewById(R.id.sendMyReservationsToEmail).setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        parent.setLoading(true);

        // The request is only sent when MainActivity.nonce is empty; otherwise no request is sent
        // from here, though the loading overlay has already been turned on.
        if (TextUtils.isEmpty(MainActivity.nonce)) {
            PangoServices.sendRequest(PangoServices.Services.GET_MY_RESERVATIONS,
                    null, this, MyReservation.class);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.session_history_menu, menu);

        // Same top-fragment check as onResume: the send item is hidden while a QR or pay-permit
        // screen is on top, because the menu can be inflated in that state too.
        Fragment topFragment = (Fragment) this.parent.getTopFragment();
        MenuItem menuItem = menu.findItem(R.id.sendSessions);

        if (topFragment instanceof QRAccessFragment || topFragment instanceof PayPermitFragment) {
            menuItem.setVisible(false);
        } else {
            menuItem.setVisible(true);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sendSessions) {

            Fragment topFragment = (Fragment) this.parent.getTopFragment();

            if (topFragment instanceof QRAccessFragment || topFragment instanceof PayPermitFragment) {
                // Returning false leaves the event unhandled so other menu handlers can receive
                // it.
                return false;
            }

            if (this.adapter != null) {
                // Each press flips selection mode. In selection mode the title becomes the close
                // label, the send button appears and the icon is removed (0); a second press
                // restores the send label and icon. Before the first response has created the
                // adapter, the press is only consumed.
                this.adapter.setSelectable(!this.adapter.isSelectable());
                item.setTitle(this.adapter.isSelectable() ?
                        R.string.send_sessions_menu_close : R.string.send_sessions_menu_send);
                this.sendMyReservationsButton.setVisibility(this.adapter.isSelectable() ? View.VISIBLE : View.GONE);
                item.setIcon(this.adapter.isSelectable() ? 0 : R.drawable.send_icon);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> response) {
        // A null activity means the fragment is detached. A null response returns after the
        // loading overlay is cleared.
        if (this.getActivity() == null) {
            return;
        }

        this.parent.setLoading(false);

        if (response == null) {
            return;
        }

        // Parked reservations first
        if (response != null && response.size() > 0) {
            // Descending on Parked puts true before false, e.g. [false, true, false] becomes
            // [true, false, false]; Collections.sort is stable, so the service order is kept
            // within each group.
            Collections.sort((List<MyReservation>) response, new Comparator<MyReservation>() {
                public int compare(MyReservation item1, MyReservation item2) {
                    return Boolean.compare(item2.Parked, item1.Parked);
                }
            });
        }

        // A new adapter replaces any previous one on each response, including responses requested
        // by refreshFragment.
        adapter = new MyReservationAdapter(getActivity(), 0, (List<MyReservation>) response);
        myReservationsList.setAdapter(adapter);
        myReservationsList.setOnItemClickListener(this);

        if (response == null || response.size() == 0) {

            // An empty list shows a not-purchased notice whose OK button dismisses it and pops
            // this fragment off the parent's stack.
            AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, R.string.not_purchased_qr, false, R.string.ok, null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {
                    dialogInterface.dismiss();
                    parent.popFragment();
                }
            }, null, null,false, false, false).show();
        }
    }

    @Override
    public void onServiceError(PangoServices.Services service, PangoServiceError error) {

        if (this.getActivity() == null) {
            return;
        }

        this.parent.setLoading(false);

        // Status 540: service under maintenance
        if (error != null && error.getStatus() == 540) {
            AlertUtil.getDecoratedDialogMaintenance(getActivity(), 1, R.string.app_name, error.getErrorMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {
                    dialogInterface.dismiss();
                    ((MainActivity) getActivity()).goToInit();
                }
            }, null, null, false, false).show();
        } else if (error != null && !"TimeoutError".equals(error.getErrorType())) {

            // Errors of type TimeoutError get no dialog; any other non-null error is shown using
            // its toString text, and a null error shows nothing.
            AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, error.toString(),
                    true, R.string.ok, null, null, null, null,
                    false).show();
        }

    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowid) {
        MyReservation myReservation = adapter.getItem(position);

        if (myReservation != null) {

            if (myReservation.getType() == MyReservationsFragment.MYR_TYPE_QR || myReservation.getType() == MyReservationsFragment.MYR_TYPE_QR_LPR) {
                // Start and end times are formatted in UTC with the app's date-time pattern and
                // locale, then joined below as a From line and an End line and uppercased.
                SimpleDateFormat f = new SimpleDateFormat(Util.getFormatDateTime(), Util.getLocaleDate());
                f.setTimeZone(TimeZone.getTimeZone("UTC"));

                // The new QRAccessFragment is kept in MainActivity.qrAccessFragment, replacing any
                // earlier one, before it is pushed with the permit title and QR header icon.
                MainActivity.qrAccessFragment = new QRAccessFragment();

                Bundle args = new Bundle();
                args.putBoolean("qrAccount", false);
                args.putString("qrZoneName", myReservation.ZoneName);
                args.putString("qrTitle", getString(R.string.pango_permit));
                // An empty Description falls back to the PangoPass_LongDescription message from
                // PangoData.
                args.putString("qrDescription", TextUtils.isEmpty(myReservation.Description) ?
                        PangoData.messages.get("PangoPass_LongDescription") : myReservation.Description);
                args.putString("qrReservation", getString(R.string.from) + ": " + f.format(new Date(myReservation.getStart())).toUpperCase() + "\n" + getString(R.string.end) + ": " + f.format(new Date(myReservation.getEnd())).toUpperCase());
                args.putInt("qrPermitId", myReservation.PermitId);
                args.putString("qrCode", myReservation.QRCode);
                args.putBoolean("allowExtension", myReservation.isAllowExtension());
                args.putBoolean("allowModifyRequest", myReservation.isAllowModifyRequest());
                // The whole reservation is also passed as Gson JSON under permitObject, alongside
                // the individual fields.
                args.putString("permitObject", new Gson().toJson(myReservation));

                MainActivity.qrAccessFragment.setArguments(args);

                parent.addSimpleFragment(MainActivity.qrAccessFragment, R.string.pango_permit, R.drawable.qr_text_head);
            } else {
                // Permit and LPR types, and any other type code, show the reservation in a dialog
                // together with the user's cars from PangoData.
                AlertUtil.showPermitReservation(getActivity(), myReservation, PangoData.getCars());
            }

        }
    }

    public PangoFragmentActivity getParent() {
        return this.parent;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sendMyReservationsToEmail:
                // Selected reservation ids come from the adapter, and an empty selection shows a
                // prompt and sends nothing. The parent activity must also implement
                // ParkingManager, because it is cast directly.
                Integer[] sessions = this.adapter.getSelectedMyReservation();

                if (sessions.length == 0) {
                    AlertUtil.showPopupMessage(getActivity(), getString(R.string.no_selected_my_reservation));
                    return;
                }

                ParkingManager parkingManager = (ParkingManager) this.parent;
                parkingManager.sendMyReservationToMail(sessions);

                break;
        }
    }

    /**
     * Re-requests the list without turning on the loading overlay; the result arrives through
     * onServiceSuccess, which rebuilds the adapter.
     */
    public void refreshFragment() {
        PangoServices.sendRequest(PangoServices.Services.GET_MY_RESERVATIONS,
                null, this, MyReservation.class);
    }
}
