/*
 * Shows a garage page in a WebView with JavaScript enabled, and swaps the progress bar for the
 * page once loading finishes. The URL comes from the ARG_URL argument.
 */
package com.belnenor.pangousa.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.belnenor.pangousa.R;

public class GarageDetailsFragment extends PangoSimpleFragment {

    public static final String ARG_LAT = "lat";
    public static final String ARG_LNG = "lng";
    public static final String ARG_IMAGE = "image";
    public static final String ARG_URL = "url";
    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected View getChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_garage_details, container, false);

        webView = (WebView)rootView.findViewById(R.id.garageWebPage);
        progressBar = (ProgressBar)rootView.findViewById(R.id.progress);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Runs on every finished load, including redirects, and each time it reveals the
                // page and removes the spinner.
                webView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            }
        });

        webView.getSettings().setJavaScriptEnabled(true);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Loading in onStart rather than at view creation means the page is fetched again each
        // time the fragment becomes visible.
        webView.loadUrl(getArguments().getString(ARG_URL));
    }
}
