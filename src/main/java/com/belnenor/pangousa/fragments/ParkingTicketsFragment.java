/*
 * Works in one of two modes chosen by the "cancelFines" argument: a single list of the user's
 * parking tickets, or an active and a paid violations list with a plate search for
 * PangoData.cityCancelFines. onStart requests the data unless a 3DS nonce is pending, and one
 * success handler switches on the service to build the matching adapter. Row taps open detail
 * dialogs through the hosting ParkingManager. The send menu item toggles select mode on the
 * current mode's adapter and shows the send button, whose tap passes the selected ids to the
 * ParkingManager to be emailed.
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.adapters.ParkingTicketsAdapter;
import com.belnenor.pangousa.adapters.ViolationsActiveAdapter;
import com.belnenor.pangousa.adapters.ViolationsPaidAdapter;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.ParkingManager;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.ParkingTicket;
import com.belnenor.pangousa.model.ViolationActive;
import com.belnenor.pangousa.model.ViolationPaid;
import com.belnenor.pangousa.model.ViolationSearch;
import com.belnenor.pangousa.model.Violations;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the user's parking tickets; a row opens its details, from which an unpaid ticket is paid.
 * With the "cancelFines" argument it lists instead the active and paid violations of
 * PangoData.cityCancelFines, with a plate search; an active one opens its details to be cancelled.
 * The menu switches to multi-select for emailing paid tickets or paid violations.
 */
public class ParkingTicketsFragment extends PangoSimpleFragment implements PangoServices.PangoModelListener,
        AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Static, so it holds the menu of whichever instance created its menu last.
     */
    public static Menu menuTop;

    /**
     * Read from the arguments each time the view is built; false when there are no arguments.
     */
    public boolean cancelFines;
    /**
     * Cleared after the first violations answer, so a later refresh does not show the popup again.
     */
    private boolean showAlertFines;

    private ListView ticketsList, finesActiveList, finesPaidList;
    private EditText searchPlate;
    private View sendButton;
    private ParkingTicketsAdapter ticketsAdapter;
    private ViolationsActiveAdapter activeAdapter;
    private ViolationsPaidAdapter paidAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected are not
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    protected View getChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parking_tickets, container, false);
        if (getArguments() != null) {
            cancelFines = getArguments().getBoolean("cancelFines", false);
            showAlertFines = getArguments().getBoolean("showAlertFines", false);
        }

        ticketsList = view.findViewById(R.id.list);
        finesActiveList = view.findViewById(R.id.finesActiveList);
        finesPaidList = view.findViewById(R.id.finesPaidList);
        searchPlate = view.findViewById(R.id.searchPlate);
        // The container of the send button; its visibility follows select mode in
        // onOptionsItemSelected.
        sendButton = view.findViewById(R.id.bottomView);

        // Exactly one mode's views are visible: the tickets list, or the fines layout with both
        // violation lists and the search.
        ticketsList.setVisibility(cancelFines ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.layoutFinesList).setVisibility(cancelFines ? View.VISIBLE : View.GONE);
        ticketsList.setOnItemClickListener(this);
        finesActiveList.setOnItemClickListener(this);
        finesPaidList.setOnItemClickListener(this);
        view.findViewById(R.id.btnSearch).setOnClickListener(this);
        TextView send = view.findViewById(R.id.sendToEmail);
        send.setText(cancelFines ? R.string.send_violations_email : R.string.send_tickets_to_email);
        send.setOnClickListener(this);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loading is switched on even when the request is skipped; here it is switched off only by
        // a later service answer.
        parent.setLoading(true);

        // With a 3DS nonce pending, MainActivity pays or cancels first and then refreshes the list.
        if (TextUtils.isEmpty(MainActivity.nonce)) {
            getParkingTicketList();
        }
    }

    /**
     * Fetches the tickets, or in fines mode the violations of the cancel-fines city.
     */
    public void getParkingTicketList() {
        if (cancelFines) {
            // In fines mode PangoData.cityCancelFines must be set, since its id is read without a
            // check.
            PangoServices.getViolationCarsAndHistoryPaid(String.valueOf(PangoData.cityCancelFines.id), this);
        } else {
            PangoServices.sendRequest(PangoServices.Services.GET_PARKING_TICKET_LIST, null, this, ParkingTicket.class);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Stored before the inflate, so it refers to the same menu the items are added to.
        menuTop = menu;
        inflater.inflate(R.menu.session_history_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sendSessions) {
            // Only paid tickets or paid violations can be picked. Before the list arrives the
            // adapter is null and the tap does nothing.
            boolean selectable;
            // The assignment inside the argument both applies the new state and keeps it for the
            // title, icon and button below.
            if (cancelFines && paidAdapter != null) {
                paidAdapter.setSelectable(selectable = !paidAdapter.isSelectable());
            } else if (!cancelFines && ticketsAdapter != null) {
                ticketsAdapter.setSelectable(selectable = !ticketsAdapter.isSelectable());
            } else {
                // The tap still counts as handled even though nothing changed.
                return true;
            }
            item.setTitle(selectable ? R.string.send_sessions_menu_close : R.string.send_sessions_menu_send);
            // Icon 0 removes the icon while in select mode, leaving only the close title.
            item.setIcon(selectable ? 0 : R.drawable.send_icon);
            sendButton.setVisibility(selectable ? View.VISIBLE : View.GONE);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> response) {
        if (getActivity() == null) {
            return;
        }
        parent.setLoading(false);

        switch (service) {
            case GET_PARKING_TICKET_LIST:
                // A null answer is treated as an empty list.
                List<ParkingTicket> tickets = response != null ? (List<ParkingTicket>) response : new ArrayList<ParkingTicket>();
                // A new adapter replaces the old one on each answer, so a refresh starts from a
                // fresh adapter.
                ticketsAdapter = new ParkingTicketsAdapter(getActivity(), 0, tickets);
                ticketsList.setAdapter(ticketsAdapter);
                // With no ticket the message is shown and the screen closes.
                if (tickets.isEmpty()) {
                    AlertUtil.showPopupMessage(mActivity, Util.getLocalizedMessages(mActivity, "PayingTickets_msgUserTicketNotFound"));
                    parent.popFragment();
                }
                break;

            case GET_VIOLATIONS_HISTORY:
                // Only the first element is used; a null or empty answer gives an empty
                // Violations, whose lists are null-checked below.
                Violations violations = response != null && !response.isEmpty() ? (Violations) response.get(0) : new Violations();
                // setActiveViolations turns a null list into an empty one.
                setActiveViolations(violations.getViolationsActive());
                paidAdapter = new ViolationsPaidAdapter(getActivity(), 0,
                        violations.getViolationsPaid() != null ? violations.getViolationsPaid() : new ArrayList<ViolationPaid>());
                finesPaidList.setAdapter(paidAdapter);
                // The server's message is shown once, when the screen was opened asking for it.
                if (showAlertFines) {
                    showAlertFines = false;
                    AlertUtil.showPopupMessage(mActivity, violations.getMessage());
                }
                break;

            case GET_VIOLATION:
                // A plate search with hits replaces only the active list; the paid list is left as
                // it was.
                ViolationSearch search = response != null && !response.isEmpty() ? (ViolationSearch) response.get(0) : new ViolationSearch();
                if (search.getViolationsList() != null && !search.getViolationsList().isEmpty()) {
                    setActiveViolations(search.getViolationsList());
                } else {
                    // The server's message is preferred; the generic no-data text is used only
                    // when it is empty.
                    AlertUtil.showPopupMessage(mActivity, TextUtils.isEmpty(search.getMessage()) ? getString(R.string.no_data) : search.getMessage());
                }
                break;
        }
    }

    private void setActiveViolations(List<ViolationActive> active) {
        // A null list becomes an empty one, so the adapter never receives null.
        activeAdapter = new ViolationsActiveAdapter(getActivity(), 0, active != null ? active : new ArrayList<ViolationActive>());
        finesActiveList.setAdapter(activeAdapter);
    }

    @Override
    public void onServiceError(PangoServices.Services service, PangoServiceError error) {
        if (getActivity() == null) {
            return;
        }
        parent.setLoading(false);

        // Status 540: service under maintenance
        if (error != null && error.getStatus() == 540) {
            // Status 540 sends the user back to the start screen once the dialog is confirmed; the
            // cast needs MainActivity as host.
            AlertUtil.getDecoratedDialogMaintenance(getActivity(), 1, R.string.app_name, error.getErrorMessage(), false, R.string.ok, null, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int id) {
                    dialogInterface.dismiss();
                    ((MainActivity) getActivity()).goToInit();
                }
            }, null, null, false, false).show();
        } else if (error != null && !"TimeoutError".equals(error.getErrorType())) {
            AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, error.toString(),
                    true, R.string.ok, null, null, null, null,
                    false).show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long rowid) {
        // The host must implement ParkingManager, or this cast throws.
        ParkingManager parkingManager = (ParkingManager) parent;
        // All three lists share this listener; the adapter view tells which one was tapped, and
        // the last branch is the paid list by elimination.
        if (adapterView == ticketsList) {
            AlertUtil.showParkingTicketDetails(getActivity(), ticketsAdapter.getItem(position), parkingManager);
        } else if (adapterView == finesActiveList) {
            // The details call takes either an active or a paid violation, with the other argument
            // null.
            AlertUtil.showParkingViolationDetails(getActivity(), activeAdapter.getItem(position), null, parkingManager);
        } else {
            AlertUtil.showParkingViolationDetails(getActivity(), null, paidAdapter.getItem(position), parkingManager);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnSearch:
                // Looks up the violations of a typed plate in the cancel-fines city.
                String plate = searchPlate.getText().toString().trim();
                if (TextUtils.isEmpty(plate)) {
                    AlertUtil.showPopupMessage(getActivity(), getString(R.string.enter_plate));
                    return;
                }
                // The keyboard is closed before loading starts, so the results are not hidden
                // behind it.
                parent.hideKeyboard();
                parent.setLoading(true);
                PangoServices.getViolation(plate, String.valueOf(PangoData.cityCancelFines.id), this);
                break;

            case R.id.sendToEmail:
                // The send button is only visible in select mode, which needs a non-null adapter.
                ParkingManager parkingManager = (ParkingManager) parent;
                // The selection comes from the adapter of the current mode: violation ids in fines
                // mode, ticket ids otherwise.
                if (cancelFines) {
                    Integer[] violationIds = paidAdapter.getSelectedViolations();
                    // Nothing selected shows a popup and sends nothing.
                    if (violationIds.length == 0) {
                        AlertUtil.showPopupMessage(getActivity(), getString(R.string.no_selected_ticket));
                        return;
                    }
                    // The ParkingManager host receives the selected ids for the email request.
                    parkingManager.sendMailCanceledViolations(violationIds);
                } else {
                    Long[] ticketIds = ticketsAdapter.getSelectedSession();
                    if (ticketIds.length == 0) {
                        AlertUtil.showPopupMessage(getActivity(), getString(R.string.no_selected_ticket));
                        return;
                    }
                    parkingManager.sendMailTicketPaid(ticketIds);
                }
                break;
        }
    }
}
