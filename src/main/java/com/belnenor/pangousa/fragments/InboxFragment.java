/*
 * Lists inbox message headers. Building the view turns on loading and requests GET_INBOX_MESSAGES
 * with InboxMessageHeader as the model class. Both callbacks turn loading off. Success fills the
 * list through InboxAdapter and refreshes the shared summary. Errors show a maintenance dialog for
 * status 540, otherwise a message dialog.
 */
package com.belnenor.pangousa.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.belnenor.pangousa.MainActivity;
import com.belnenor.pangousa.R;
import com.belnenor.pangousa.adapters.InboxAdapter;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.model.InboxMessageHeader;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;

import java.util.List;

public class InboxFragment extends PangoSimpleFragment implements PangoServices.PangoModelListener {

    private ListView messagesList;

    @Override
    protected View getChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = View.inflate(getActivity(),R.layout.fragment_inbox, null);

        messagesList = (ListView)rootView.findViewById(R.id.messagesList);

        parent.setLoading(true);

        // The request goes out on every view build, so returning to this screen fetches the inbox
        // again.
        PangoServices.sendRequest(PangoServices.Services.GET_INBOX_MESSAGES, null,  this, InboxMessageHeader.class);

        return rootView;
    }

    @Override
    public void onServiceSuccess(PangoServices.Services whichMethod, List<? extends Parseable> model) {
        parent.setLoading(false);

        if (model != null && getActivity() != null) {

            // The unchecked cast holds because the request named InboxMessageHeader.class as its
            // model type.
            messagesList.setAdapter(new InboxAdapter(getActivity(), (List<InboxMessageHeader>) model));

            PangoData.updateSummary();
        }
    }

    @Override
    public void onServiceError(PangoServices.Services whichMethod, PangoServiceError error) {

        parent.setLoading(false);
        // Unlike the branch below, this one does not check that an activity is attached before
        // building the dialog. Its OK listener dismisses it and sends MainActivity back to init.
        if (error != null && error.getStatus() == 540) { //Maintenance

            AlertUtil.getDecoratedDialogMaintenance(
                    getActivity(),
                    1,
                    R.string.app_name,
                    error.getErrorMessage(),
                    false,
                    R.string.ok,
                    null,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            ((MainActivity)getActivity()).goToInit();
                        }
                    },
                    null, null, false, false).show();
            return;
        }

        // Timeout errors are passed over silently; any other error shows its toString() text.
        if (getActivity() != null && error != null && !error.getErrorType().equals("TimeoutError")) {

            AlertUtil.getDecoratedDialog(getActivity(), 1, R.string.app_name, error.toString(), true, R.string.ok, null, null, null, null, false).show();
        }
    }
}
