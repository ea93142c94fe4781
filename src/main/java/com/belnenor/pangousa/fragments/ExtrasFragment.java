/*
 * Shows one promotional card whose layout, title and description all open the same web page in
 * WebActivity. When the login country is "ES", both the card text and the target URL are swapped
 * for the alternative string resources. The default text comes from the layout.
 */
package com.belnenor.pangousa.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.WebActivity;
import com.belnenor.pangousa.app.PangoData;

public class ExtrasFragment extends PangoSimpleFragment implements View.OnClickListener {

    private LinearLayout ly_extras;
    private TextView tvExtrasTitle;
    private TextView tvExtrasDescription;

    @Override
    protected View getChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_extras, container, false);


        ly_extras = (LinearLayout) view.findViewById(R.id.ly_extras);
        tvExtrasTitle = (TextView)view.findViewById(R.id.tvExtrasTitle);
        tvExtrasDescription = (TextView)view.findViewById(R.id.tvExtrasDescription);

        ly_extras.setOnClickListener(this);
        tvExtrasTitle.setOnClickListener(this);
        tvExtrasDescription.setOnClickListener(this);

        // Only the text is swapped here; the matching URL is chosen again on each click from the
        // same country test.
        if(PangoData.getLoginCountry().equals("ES")){
            tvExtrasTitle.setText(R.string.extras_aviair_title);
            tvExtrasDescription.setText(R.string.extras_aviair_text);
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // All three views fall through to one action, so a tap anywhere on the card behaves the
        // same.
        switch (v.getId()){
            case R.id.ly_extras:
            case R.id.tvExtrasTitle:
            case R.id.tvExtrasDescription:
                Intent bookingSamsungIntent = new Intent(getActivity(), WebActivity.class);
                // The default URL is read first and then replaced for "ES". With any other country
                // it is kept, and WebActivity receives it under the "url" key.
                String url = getString(R.string.liberty_url);

                if(PangoData.getLoginCountry().equals("ES")) {

                    url = getString(R.string.extras_aviair_url);
                }

                bookingSamsungIntent.putExtra("url", url);
                getActivity().startActivity(bookingSamsungIntent);

                break;
        }
    }
}
