/*
 * Hosts a WebView that posts to the card-authentication page named in the launching Intent and
 * watches its redirects for a URL containing "Result". From that URL's nonce, status and message
 * query values it either passes the nonce to the flow picked by the operation extra and closes, or
 * shows an error dialog and closes once it is dismissed. Amount, auto-renew flag and operation are
 * read from the Intent before the WebView client is set, because the redirect handler reads them
 * later. Back navigation steps through the WebView history first and finishes only when none is
 * left.
 */
package com.belnenor.pangousa;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.belnenor.pangousa.fragments.CreditCardFragment;
import com.belnenor.pangousa.fragments.WalletSettingsFragment;
import com.belnenor.pangousa.fragments.settings.FundWalletFragment;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.BelnenorLogCat;

import cz.msebera.android.httpclient.util.EncodingUtils;
import cz.msebera.android.httpclient.util.TextUtils;

public class Web3DSActivity extends AppCompatActivity {

    /**
     * Intent extra keys read in onCreate; the typed getters there fall back to 0, false and 0 when
     * an extra is missing or was put with another type, and url and param fall back to empty
     * strings.
     */
    public static final String EXTRA_URL = "url";
    public static final String EXTRA_AMOUNT = "amount";
    public static final String EXTRA_AUTORENEW = "autoRenew";
    public static final String EXTRA_OPERATION_CLASS = "operation";
    public static final String EXTRA_PARAMETERS = "param";

    private WebView webView;
    private ProgressBar progressBar;

    private double amount = 0.0;
    private boolean autoRenew = false;
    private int operation = 0; // 0 - none, 1 - TopUp, 2 - AddOrUpdateCard, 3 - FundWallet, 4 - keep nonce

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        webView = (WebView) findViewById(R.id.webView);
        progressBar = (ProgressBar) findViewById(R.id.progress);

        amount = getIntent().getDoubleExtra(EXTRA_AMOUNT, 0d);
        autoRenew = getIntent().getBooleanExtra(EXTRA_AUTORENEW, false);
        operation = getIntent().getIntExtra(EXTRA_OPERATION_CLASS, 0);

        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Keeps the page hidden behind the spinner until loading reaches 100, so a partly
                // loaded page stays out of view and each new load hides it again.
                webView.setVisibility(progress == 100 ? View.VISIBLE : View.GONE);
                progressBar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
            }

        });

        // Starts with no cached content and no back history, so canGoBack in the back handler
        // reflects only pages loaded in this activity.
        webView.clearCache(true);
        webView.clearHistory();

        webView.getSettings().setJavaScriptEnabled(true); // enable javascript
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Initial scale 1 with wide viewport and overview mode lets the page lay out at its own
        // width and then zoom out to fit the screen.
        webView.setInitialScale(1);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setBackgroundColor(getResources().getColor(R.color.white));

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                BelnenorLogCat.v("Pango", "shouldOverrideUrlLoading url: " + url);

                // A URL containing "Result" ends authentication and is never loaded; for example
                // ...Result?status=1&nonce=abc with operation 3 hands "abc" to FundWalletFragment
                // and closes.
                if (url.contains("Result")) {
                    String nonce, status, message;

                    Uri uri = Uri.parse(url);

                    nonce = uri.getQueryParameter("nonce");
                    status = uri.getQueryParameter("status");
                    message = uri.getQueryParameter("message");

                    // Success needs status exactly "1" and a nonce that is neither null nor "NA";
                    // any other mix, including status 1 with nonce "NA", takes the error branch.
                    if ("1".equals(status) && nonce != null && !nonce.equals("NA")) {

                        // Operation 0 or any other unmatched value takes the nonce nowhere and
                        // just closes.
                        if (operation == 1)
                            WalletSettingsFragment.getInstance().doTopUp(amount, autoRenew, nonce);
                        else if (operation == 2)
                            CreditCardFragment.getInstance().callUpdateCreditCard(nonce);
                        else if (operation == 3)
                            FundWalletFragment.getInstance().callWSaddOrUpdateWalletInfo(nonce);
                        else if (operation == 4)
                            MainActivity.nonce = nonce;

                        finish();

                    } else {
                        // A server message is shown as sent unless it is missing, "NA" or
                        // "Canceled": message=Canceled uses the card-canceled string, and a
                        // missing or "NA" message uses the generic not-possible string.
                        String errorMessage = message;

                        if (message == null || message.equals("NA") || message.equals("Canceled")) {
                            if ("Canceled".equals(message))
                                errorMessage = getString(R.string.card_authentication_canceled);
                            else
                                errorMessage = getString(R.string.td_secure_authentication_was_not_possible);
                        }

                        AlertUtil.getDecoratedDialog(Web3DSActivity.this,
                                1,
                                R.string.app_name,
                                errorMessage,
                                false,
                                R.string.ok,
                                null,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();

                                        // In the card flow the pending card info is cleared on
                                        // failure, as the back handler also does, before the
                                        // activity closes.
                                        if (operation == 2)
                                            CreditCardFragment.tokenCardCCInfo = "";

                                        Web3DSActivity.this.finish();
                                    }
                                },
                                null,
                                null,
                                false,
                                false,
                                false).show();
                    }
                    // Returning true stops the WebView from loading the result URL itself; every
                    // other URL returns false and loads normally.
                    return true;
                }

                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // no action is taken on "cancel=true" pages
                if (url.contains("cancel=true")) {

                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // show an empty page instead of the error page
                view.loadData("", "text/html", "UTF-8");
            }

        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPressedCallBack();
            }
        });

        String url = getIntent().getStringExtra(EXTRA_URL);
        String param = getIntent().getStringExtra(EXTRA_PARAMETERS);

        url = TextUtils.isEmpty(url) ? "" : url;
        param = TextUtils.isEmpty(param) ? "" : param;

        // The param string is posted as the request body; a missing url or param has already
        // become an empty string, so postUrl never gets null.
        webView.postUrl(url, EncodingUtils.getBytes(param, "base64"));
    }

    /**
     * In the card flow the pending card info is cleared on every back press, even one that only
     * steps back a page; the activity finishes only when no history remains and it is not already
     * finishing.
     */
    private void onBackPressedCallBack() {
        if (operation == 2)
            CreditCardFragment.tokenCardCCInfo = "";

        if (webView.canGoBack()) {
            webView.goBack();
        } else if (!isFinishing()) {
            finish();
        }
    }

}
