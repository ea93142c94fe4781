/*
 * Builds the help menu: each row is bound to this fragment as click listener, and onClick
 * dispatches on the view id. The rows play a video, open the FAQ or terms in WebActivity, start an
 * email to support, open the dialer, or show in-app chat. Addresses, URLs and phone numbers are
 * read from sysInformation on the cached user. The chat row is hidden for the "ES" login country.
 */
package com.belnenor.pangousa.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.VideoActivity;
import com.belnenor.pangousa.WebActivity;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.ui.rows.PangoRow;
import com.belnenor.pangousa.utils.Util;

public class HelpFragment extends PangoSimpleFragment implements View.OnClickListener {

    @Override
    protected View getChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_help, container, false);

        PangoRow videoActivity = view.findViewById(R.id.video);
        // The row title is rewritten by plain substring replacement before display; a title
        // without that substring stays as it is.
        videoActivity.setTitle(videoActivity.getTitle().replace("PPA","Pango"));
        videoActivity.setOnClickListener(this);
        view.findViewById(R.id.questions).setOnClickListener(this);
        view.findViewById(R.id.sendEmail).setOnClickListener(this);
        view.findViewById(R.id.customerCare).setOnClickListener(this);
        view.findViewById(R.id.chat).setOnClickListener(this);
        view.findViewById(R.id.termsUse).setOnClickListener(this);

        // Putting the literal first avoids a null dereference when no login country is set.
        if("ES".equals(PangoData.getLoginCountry())){
            view.findViewById(R.id.chat).setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.video:
                final Intent videoIntent = new Intent(mActivity, VideoActivity.class);
                mActivity.startActivity(videoIntent);
                break;
            case R.id.questions:
                final Intent faqIntent = new Intent(mActivity, WebActivity.class);
                faqIntent.putExtra("url", PangoData.getPangoUser().sysInformation.FAQUrl);
                mActivity.startActivity(faqIntent);
                break;
            case R.id.sendEmail:
                // ACTION_SENDTO with a mailto URI lets only email apps answer. The subject joins
                // the account label with the account number, and the chooser title comes from a
                // help string.
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", PangoData.getPangoUser().sysInformation.supportEmailAddress, null));
                intent.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(R.string.account_num) + PangoData.getPangoUser().account_num);
                mActivity.startActivity(Intent.createChooser(intent, getString(R.string.help_option3)));

                break;
            case R.id.customerCare:

                // ACTION_DIAL only opens the dialer with the number filled in; the user still
                // places the call.
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + PangoData.getPangoUser().sysInformation.helpDeskPhoneNumber));
                mActivity.startActivity(callIntent);

                break;
            case R.id.chat:

                // The chat row is already gone for "ES", so this repeat of the country test only
                // guards a click that should not happen.
                if(!"ES".equals(PangoData.getLoginCountry())) {
                    Util.showZenDeskHelp(mActivity);
                }

                break;

            case R.id.termsUse:
                Intent bootingIntent = new Intent(mActivity, WebActivity.class);
                bootingIntent.putExtra("url", PangoData.getPangoUser().sysInformation.TermsOfServiceURL);
                mActivity.startActivity(bootingIntent);
                break;
        }
    }
}
