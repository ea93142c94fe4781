/*
 * Lists the user's parking history: each onStart turns on the parent's loading overlay and
 * requests GET_PARKING_HISTORY_SESSIONS. onServiceSuccess then sorts the CarStatus results, builds
 * a SessionsAdapter and wires row clicks to a parking-details dialog. The options menu item
 * toggles the adapter's selection mode and the bottom send button, whose click passes the selected
 * sessions to the parent activity as a ParkingManager. An empty result shows a notice and pops the
 * fragment.
 */
package com.belnenor.pangousa.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.adapters.SessionsAdapter;
import com.belnenor.pangousa.app.ParkingManager;
import com.belnenor.pangousa.model.CarStatus;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ParkingSessionsFragment extends PangoSimpleFragment implements PangoServices.PangoModelListener, AdapterView.OnItemClickListener, View.OnClickListener {
    private ListView sessionsList;
    private View sendSessionsButton;
    private SessionsAdapter adapter;
    /**
     * Text passed in the notification_message argument; empty means no dialog is shown.
     */
    private String notificationMessage = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    protected View getChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_parking_sessions, container, false);
        // Arguments must be set on this fragment, since getArguments() is read without a null
        // check; a missing key yields an empty string. Because this runs on each view creation, a
        // non-empty message is shown again each time the view is rebuilt.
        notificationMessage = getArguments().getString("notification_message", "");
        sessionsList = view.findViewById(R.id.sessionsList);
        sendSessionsButton = view.findViewById(R.id.bottomView);
        view.findViewById(R.id.sendSessionsToEmail).setOnClickListener(this);

        if (!notificationMessage.isEmpty()) {
            AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, notificationMessage,
                    true, R.string.ok, null, null, null, null,
                    false).show();
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        parent.setLoading(true);
        // Runs on every start, so returning to this screen reloads the history and rebuilds the
        // adapter.
        PangoServices.sendRequest(PangoServices.Services.GET_PARKING_HISTORY_SESSIONS,
                null, this, CarStatus.class);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.session_history_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.sendSessions) {
            if (this.adapter != null) {
                // Each press flips selection mode: selectable shows the close title, the send
                // button and no icon (0), and a second press restores the send title and icon.
                // Before the first response there is no adapter and the press is only consumed.
                this.adapter.setSelectable(!this.adapter.isSelectable());
                item.setTitle(this.adapter.isSelectable() ?
                        R.string.send_sessions_menu_close : R.string.send_sessions_menu_send);
                this.sendSessionsButton.setVisibility(this.adapter.isSelectable() ? View.VISIBLE : View.GONE);
                item.setIcon(this.adapter.isSelectable() ? 0 : R.drawable.send_icon);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> response) {
        if (this.getActivity() == null) {
            return;
        }

        this.parent.setLoading(false);

        // A null response returns here, after the loading overlay is cleared.
        if (response == null) {
            return;
        }

        // Parked sessions first
        if (response != null && response.size() > 0) {
            // Descending on parked puts true first, e.g. [false, true] becomes [true, false]; the
            // stable sort keeps service order within each group.
            Collections.sort((List<CarStatus>) response, new Comparator<CarStatus>() {
                public int compare(CarStatus item1, CarStatus item2) {
                    return Boolean.compare(item2.parked, item1.parked);
                }
            });
        }

        adapter = new SessionsAdapter(getActivity(), 0, (List<CarStatus>) response);
        sessionsList.setAdapter(adapter);
        sessionsList.setOnItemClickListener(this);

        // An empty list shows a no-sessions popup and immediately pops this fragment.
        if (response == null || response.isEmpty()) {
            AlertUtil.showPopupMessage(mActivity, getString(R.string.no_sessions_found));
            parent.popFragment();
        }
    }

    @Override
    public void onServiceError(PangoServices.Services service, PangoServiceError error) {
        if (this.getActivity() == null) {
            return;
        }

        // The overlay is cleared for every error; a TimeoutError gets no dialog, and other
        // non-null errors show their toString text.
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
        } else if (error != null && !error.getErrorType().equals("TimeoutError")) {
            AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, error.toString(),
                    true, R.string.ok, null, null, null, null,
                    false).show();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long rowid) {
        CarStatus carStatus = adapter.getItem(position);

        if (carStatus != null) {
            // Row taps show the session's details in a dialog; nothing is pushed onto the fragment
            // stack.
            AlertUtil.showParkingDetails(getActivity(), carStatus);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sendSessionsToEmail:
                // Selected sessions are whole CarStatus objects, unlike the reservation screen's
                // ids, and an empty selection shows a prompt and sends nothing. The parent
                // activity must implement ParkingManager because it is cast directly.
                ArrayList<CarStatus> sessions = this.adapter.getSelectedSession();

                if (sessions.size() == 0) {
                    AlertUtil.showPopupMessage(getActivity(), getString(R.string.no_selected_session));
                    return;
                }

                ParkingManager parkingManager = (ParkingManager) this.parent;
                parkingManager.sendSessionToMail(sessions);

                break;
        }
    }
}
