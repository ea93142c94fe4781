/*
 * Shows the user's top-up transactions in a list and lets them email a chosen subset. onStart sets
 * the parent's loading state and requests the list; onServiceSuccess fills the adapter, or shows
 * the server message and pops the fragment when the list is empty. The options menu item toggles
 * the adapter into selection mode and reveals the send bar, whose button passes the selected ids
 * to the ParkingManager host captured in onAttach. Tapping a row shows that transaction's details
 * through the same host.
 */
package com.belnenor.pangousa.fragments;

import android.app.Activity;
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
import com.belnenor.pangousa.adapters.TopUpTransactionsAdapter;
import com.belnenor.pangousa.app.ParkingManager;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.TopUpTransaction;
import com.belnenor.pangousa.model.TopUpTransactionResponse;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;

import java.util.List;

public class TopUpTransactionsFragment extends PangoSimpleFragment implements PangoServices.PangoModelListener,
        AdapterView.OnItemClickListener, View.OnClickListener{

    /**
     * Host activity set in onAttach; it sends receipts and backs the details dialog.
     */
    private ParkingManager manager;

    private ListView transactionsList;
    private TopUpTransactionsAdapter adapter;
    /**
     * Bottom bar holding the send button; shown only while the adapter is in selection mode.
     */
    private View sendTransactionsButton;

    /**
     * Holds the menu last passed to onCreateOptionsMenu; being static, it is shared by every
     * instance.
     */
    public static Menu menuTop;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    protected View getChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_top_up_transactions, container, false);

        transactionsList = (ListView) rootView.findViewById(R.id.transactionsList);
        sendTransactionsButton = rootView.findViewById(R.id.bottomView);

        rootView.findViewById(R.id.sendTransactionsToEmail).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs on every start, so coming back to this screen reloads the list; both service
        // callbacks clear the loading flag.
        parent.setLoading(true);

        getTopUpTransactionsList();
    }

    // Request Call
    public void getTopUpTransactionsList() {

        // No request body is sent; the reply comes back to this fragment's listener methods,
        // parsed as TopUpTransactionResponse.
        PangoServices.sendRequest(
                PangoServices.Services.GET_TOP_UP_LIST,
                null,
                this,
                TopUpTransactionResponse.class);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Fails at attach time if the host cannot provide receipts and details.
        if(activity instanceof ParkingManager)
            manager = (ParkingManager)activity;
        else
            throw new IllegalArgumentException("Activity must implement ParkingManager");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        menuTop = menu;
        inflater.inflate(R.menu.session_history_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.sendSessions)
        {
            if (adapter != null)
            {
                // The first tap enters selection mode and the second leaves it, and the title,
                // bottom bar and icon all follow the new state; before the list loads, adapter is
                // null and the tap is consumed with no effect.
                adapter.setSelectable(!adapter.isSelectable());
                item.setTitle(adapter.isSelectable() ? R.string.send_sessions_menu_close : R.string.send_sessions_menu_send);
                sendTransactionsButton.setVisibility(adapter.isSelectable() ? View.VISIBLE : View.GONE);
                // Icon 0 removes the icon while selecting, leaving only the close title.
                item.setIcon(!adapter.isSelectable() ? R.drawable.send_icon : 0);
            }

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> responses) {
        // A null activity means the fragment was detached during the request, so nothing is
        // touched.
        if(getActivity() != null) {
            parent.setLoading(false);

            // When the fragment is hidden, loading stops but the list and adapter are left
            // unchanged.
            if(responses != null && isVisible()){

                TopUpTransactionResponse transactionResponse = (TopUpTransactionResponse)responses.get(0);

                // A null response, a null list and an empty list are all treated as no data.
                if(transactionResponse != null && transactionResponse.TopUpList != null && transactionResponse.TopUpList.size() != 0) {
                    adapter = new TopUpTransactionsAdapter(getActivity(), 0, transactionResponse.TopUpList);

                    transactionsList.setAdapter(adapter);
                    transactionsList.setOnItemClickListener(this);
                }else{

                    // Shows the server's Message (null if the response itself is null), then pops
                    // this screen so an empty list is never left on display.
                    AlertUtil.getDecoratedDialog(getActivity(),
                            1, R.string.app_name,
                            transactionResponse != null ? transactionResponse.Message : null, true,
                            R.string.ok, null, null, null, null, false).show();

                    parent.popFragment();
                }
            }

        }
    }

    @Override
    public void onServiceError(PangoServices.Services service, PangoServiceError error) {

        if (getActivity() != null)
        {
            parent.setLoading(false);
            // 540: app is in maintenance
            if (error!=null && error.getStatus() == 540) {
                // After OK, the host is cast to MainActivity and sent back to its initial screen
                // through goToInit.
                AlertUtil.getDecoratedDialogMaintenance(getActivity(), 1,
                        R.string.app_name, error.getErrorMessage(), false, R.string.ok, null,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                dialog.dismiss();
                                ((MainActivity) getActivity()).goToInit();
                            }
                        }, null, null, false, false).show();
            } else {
                // Timeout errors, null errors and errors arriving while hidden only clear the
                // loading state.
                if(isVisible() && error != null && !"TimeoutError".equals(error.getErrorType()))
                {
                    AlertUtil.getDecoratedDialog(getActivity(), 1,
                            R.string.app_name, error.toString(), true,
                            R.string.ok, null, null, null, null, false).show();
                }
            }
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // position indexes the adapter, which is set whenever the list has rows to tap.
        TopUpTransaction transaction = adapter.getItem(position);

        if(transaction != null) {

            AlertUtil.showTopUpTransactionDetails(getActivity(), transaction, manager);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.sendTransactionsToEmail:
                // Ids of the checked rows; an empty array shows a prompt instead of sending
                // anything.
                Long[] selectedSessions = adapter.getSelectedSession();

                if (selectedSessions.length == 0)
                {
                    AlertUtil.showPopupMessage(getActivity(), getString(R.string.no_transaction_selected));
                }
                else
                {
                    manager.sendTopUpReceipt(selectedSessions);
                }
                break;
            default:
                break;
        }
    }
}
