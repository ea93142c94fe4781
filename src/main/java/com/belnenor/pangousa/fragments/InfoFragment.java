/*
 * Shows read-only account details taken from the cached user and the application: support phone,
 * the user's full phone number, account number and app version. Three rows also act as links: the
 * FAQ and terms open WebActivity with a URL from sysInformation, and customer care opens the
 * dialer.
 */
package com.belnenor.pangousa.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.WebActivity;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.ui.rows.PangoRow;

public class InfoFragment extends PangoSimpleFragment implements View.OnClickListener {

    @Override
    protected View getChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_info, container, false);

        PangoRow customerCareRow = rootView.findViewById(R.id.customerCare);
        customerCareRow.setText(PangoData.getPangoUser().sysInformation.helpDeskPhoneNumber);

        PangoRow phonenumerRow = rootView.findViewById(R.id.phoneNumber);
        // The stored prefix and number are joined with no separator, so "+1" and "5551234" display
        // as "+15551234".
        phonenumerRow.setText(PangoData.getPangoUser().prefix + PangoData.getPangoUser().phoneNumber);

        PangoRow accountRow = rootView.findViewById(R.id.accountNum);
        accountRow.setText(PangoData.getPangoUser().account_num);

        PangoRow appVersionRow = rootView.findViewById(R.id.appVersion);
        // The version is shown as name then code in brackets, e.g. "2.3 (45)".
        appVersionRow.setText(PangoApplication.appVersion + " (" + PangoApplication.appVersionCode + ")");

        rootView.findViewById(R.id.faq).setOnClickListener(this);
        // The customer-care row shows the help-desk number and, on click, dials that same number.
        rootView.findViewById(R.id.customerCare).setOnClickListener(this);
        rootView.findViewById(R.id.tos).setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.faq:
                final Intent faqIntent = new Intent(getActivity(), WebActivity.class);
                faqIntent.putExtra("url", PangoData.getPangoUser().sysInformation.FAQUrl);
                getActivity().startActivity(faqIntent);
                break;

            case R.id.customerCare:

                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + PangoData.getPangoUser().sysInformation.helpDeskPhoneNumber));
                // Started through the fragment rather than getActivity(), unlike the two web
                // branches; ACTION_DIAL only fills in the number.
                startActivity(intent);

                break;

            case R.id.tos:
                final Intent tosIntent = new Intent(getActivity(), WebActivity.class);
                tosIntent.putExtra("url", PangoData.getPangoUser().sysInformation.TermsOfServiceURL);
                getActivity().startActivity(tosIntent);
                break;
        }

    }
}
