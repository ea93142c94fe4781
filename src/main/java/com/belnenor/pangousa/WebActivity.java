/*
 * Loads the address from the launch extra into a WebView with JavaScript, DOM storage and wide
 * viewport enabled, and shows a progress bar while a page loads. Web links are loaded inside the
 * view, while other schemes are passed to the system as a view intent. Back first walks the
 * WebView's page history and closes the activity only when there is no earlier page.
 */
package com.belnenor.pangousa;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

/**
 * In-app browser for the page given in the "url" extra. http(s) links stay in the WebView; other
 * schemes (mailto:, tel:, market:) go to the app that handles them.
 */
public class WebActivity extends AppCompatActivity {

    public static final String EXTRA_URL = "url";

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progress);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The bar hides only at exactly 100, so it shows again as soon as a new page
                // starts loading.
                progressBar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView load the http or https address itself.
                if (url.startsWith("http://") || url.startsWith("https://"))
                    return false;
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    // No installed app takes the scheme, for example a market: link on a device
                    // with no store; the toast is shown instead of a crash.
                    Toast.makeText(WebActivity.this, R.string.no_browser_found, Toast.LENGTH_SHORT).show();
                }
                // true keeps the WebView from trying to load the non-web address, whether or not
                // another app opened it.
                return true;
            }
        });

        // Registered with this activity as lifecycle owner, so the callback only acts while the
        // activity is started.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView.canGoBack())
                    webView.goBack();
                else
                    finish();
            }
        });

        String url = getIntent().getStringExtra(EXTRA_URL);
        // With a missing or empty extra nothing loads and the page stays blank; otherwise
        // surrounding spaces are trimmed before loading.
        if (!TextUtils.isEmpty(url))
            webView.loadUrl(url.trim());
    }
}
