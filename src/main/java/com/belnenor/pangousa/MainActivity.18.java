package com.belnenor.pangousa;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.FavoriteCouponsManager;
import com.belnenor.pangousa.app.OnAvatarChangedListener;
import com.belnenor.pangousa.app.PangoData;
import com.belnenor.pangousa.app.ParkingManager;
import com.belnenor.pangousa.fragments.PangoFragmentActivity;
import com.belnenor.pangousa.fragments.ParkingTicketsFragment;
import com.belnenor.pangousa.model.MyReservation;
import com.belnenor.pangousa.model.PSA;
import com.belnenor.pangousa.model.PangoServiceError;
import com.belnenor.pangousa.model.PaymentMethod;
import com.belnenor.pangousa.model.ProcessPayment3DSResponse;
import com.belnenor.pangousa.model.ViolationActive;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.utils.AlertUtil;
import com.belnenor.pangousa.utils.PangoServices;
import com.belnenor.pangousa.utils.ParknavLineManager;
import com.belnenor.pangousa.utils.BelnenorLogCat;
import com.belnenor.pangousa.utils.UserLocation;
import com.belnenor.pangousa.utils.Util;
import java.util.HashMap;
import java.util.List;

public class MainActivity extends AppCompatActivity implements PangoFragmentActivity,
        LocationListener, PangoData.OnUserInfoChangedListener, PangoServices.PangoModelListener, PangoServices.PangoServiceListener, OnMapReadyCallback, OnAvatarChangedListener, ParkingManager, PangoData.onSummaryChangedListener, GoogleMap.OnCameraChangeListener, View.OnClickListener, ParknavLineManager.onParknavLineCompleteListener, FavoriteCouponsManager.FavoriteListChangeListener {

    private ViewGroup popupLayerPSA;
    private Handler handler;
    private Runnable runnable;

    private ParkingTicketsFragment parkingTicketsFragment;

    private GoogleMap map;

    public static Context ctx;
    public static MyReservation myReservationPopup;

    boolean isFlowRedSys = false;

    private void callWSCancelViolation(
            final ViolationActive coupon,
            PaymentMethod paymentMethod,
            final DialogInterface dialog,
            String paymentAuthenticationData) {

        setLoading(true);
        PangoServices.PangoModelListener listener = new PangoServices.PangoModelListener() {

            @Override
            public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> result) {
                setLoading(false);

                if (result != null) {
                    // Assumes a non-empty list whose first item is a ProcessPayment3DSResponse.
                    ProcessPayment3DSResponse processPayment3DSResponse = (ProcessPayment3DSResponse) result.get(0);

                    // The response is acted on only for non-business users, business users without
                    // business info, admins, or payment method 1. For anyone else the spinner is
                    // cleared and nothing else happens.
                    if (!PangoData.getPangoUser().isBusiness || PangoData.getPangoUser().businessInfo == null
                            || PangoData.getPangoUser().businessInfo.isAdmin
                            || PangoData.getPangoUser().businessInfo.paymentMethod == 1) {

                        // Status 109 sends the user to wallet settings to choose a funding wallet
                        // instead of showing the result dialog.
                        if (processPayment3DSResponse.getStatus() == 109) {
                            Toast.makeText(MainActivity.this, processPayment3DSResponse.getMessage(), Toast.LENGTH_LONG).show();
                            goToWalletSettings(true, getString(R.string.select_fund_wallet));
                            return;
                        }

                        if (processPayment3DSResponse.getStatus() == -1) {
                            AlertUtil.showPopupMessage(MainActivity.this, processPayment3DSResponse.getMessage());
                            return;
                        }

                        // RedSys Flow
                        if (processPayment3DSResponse.getStatus() == 0 && isFlowRedSys) {
                            performRedSysPayment(processPayment3DSResponse.getAuthentication_data(), "PAYTICKET");
                            return;
                        }

                        cancelViolationResponseDefault(processPayment3DSResponse, dialog);

                    }
                }
            }

            public void onServiceError(PangoServices.Services service, PangoServiceError error) {
                BelnenorLogCat.d("DevLog", "onServiceError" + error);
                // Only status 540 is handled. Other errors are only logged.
                if (error != null && error.getStatus() == 540) {
                    // service under maintenance
                    AlertUtil.getDecoratedDialogMaintenance(
                            MainActivity.this, 1, R.string.app_name, error.getErrorMessage(), false,
                            R.string.ok, null, (dialogInterface, i) -> {
                                dialogInterface.dismiss();
                                goToInit();
                            }, null, null, false, false)
                            .show();
                }
            }
        };

        // Set before the request is sent because the success listener reads this field when the
        // response arrives.
        isFlowRedSys = Util.isFlowRedSysGeneral("PAYTICKET");

        PangoServices.cancelViolation(coupon.getCodigo(), coupon.getMatricula(), PangoData.cityCancelFines.id, paymentMethod,
                paymentAuthenticationData, listener);
    }

    private void callWSProcessPaymentCancelViolationWith3DSMethod(final DialogInterface dialog, int paymentId,
            String externalPaymentResult) {
        setLoading(true);

        PangoServices.PangoModelListener listener = new PangoServices.PangoModelListener() {

            @Override
            public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> result) {
                setLoading(false);

                if (result != null) {
                    ProcessPayment3DSResponse processPayment3DSResponse = (ProcessPayment3DSResponse) result.get(0);

                    int status = processPayment3DSResponse.getStatus();

                    if (processPayment3DSResponse.getStatus() == 1) {
                        updateUserBalance(processPayment3DSResponse.getBalance());
                    }

                    // Only -1 and 1 are final here. Any other status starts the RedSys payment
                    // with the returned authentication data.
                    if (status != -1 && status != 1) {
                        performRedSysPayment(processPayment3DSResponse.getAuthentication_data(), "PAYTICKET");
                        return;
                    }

                    cancelViolationResponseDefault(processPayment3DSResponse, dialog);
                }
            }

            public void onServiceError(PangoServices.Services service, PangoServiceError error) {
                BelnenorLogCat.d("DevLog", "onServiceError" + error);
                if (error != null && error.getStatus() == 540) {
                    // service under maintenance
                    AlertUtil.getDecoratedDialogMaintenance(
                            MainActivity.this, 1, R.string.app_name, error.getErrorMessage(), false,
                            R.string.ok, null, (dialogInterface, i) -> {
                                dialogInterface.dismiss();
                                goToInit();
                            }, null, null, false, false)
                            .show();
                }
            }

        };
        PangoServices.processPaymentCancelViolationWith3DSMethod(paymentId, externalPaymentResult,
                PangoData.cityCancelFines.id, listener);
    }

    private void callWSProcessPaymentCancelViolation(final DialogInterface dialog, int paymentId) {

        setLoading(true);
        PangoServices.PangoModelListener listener = new PangoServices.PangoModelListener() {
            @Override
            public void onServiceSuccess(PangoServices.Services service, List<? extends Parseable> result) {
                setLoading(false);
                if (result != null) {
                    ProcessPayment3DSResponse processPayment3DSResponse = (ProcessPayment3DSResponse) result.get(0);

                    if (processPayment3DSResponse.getStatus() == 1) {
                        // update user balance
                        updateUserBalance(processPayment3DSResponse.getBalance());
                    }

                    // Unlike the 3DS variant, statuses other than -1 and 1 end here silently, with
                    // the spinner already cleared.
                    if (processPayment3DSResponse.getStatus() != -1
                            && processPayment3DSResponse.getStatus() != 1) {
                        return;
                    }

                    cancelViolationResponseDefault(processPayment3DSResponse, dialog);
                }
            }

            public void onServiceError(PangoServices.Services service, PangoServiceError error) {
                BelnenorLogCat.d("DevLog", "onServiceError" + error);
                if (error != null && error.getStatus() == 540) {
                    // service under maintenance
                    AlertUtil.getDecoratedDialogMaintenance(
                            MainActivity.this, 1, R.string.app_name, error.getErrorMessage(), false,
                            R.string.ok, null, (dialogInterface, i) -> {
                                dialogInterface.dismiss();
                                goToInit();
                            }, null, null, false, false)
                            .show();
                }
            }
        };

        PangoServices.processPaymentCancelViolation(paymentId,
                PangoData.cityCancelFines.id, listener);
    }


    private void cancelViolationResponseDefault(final ProcessPayment3DSResponse processPayment3DSResponse, final DialogInterface dialog) {

        // The balance is applied for every result, including failures, before the ticket list is
        // refreshed.
        updateUserBalance(processPayment3DSResponse.getBalance());

        if (parkingTicketsFragment != null) {
            parkingTicketsFragment.getParkingTicketList();
        }

        AlertUtil.getDecoratedDialog(MainActivity.this, 1, R.string.ticket_payment, processPayment3DSResponse.getMessage(),
                false, R.string.ok, null,
                (dialogInterface, i) -> {
                    dialogInterface.dismiss();
                    // The caller's dialog is closed only on status 1, so after a failure it stays
                    // open for another attempt.
                    if (processPayment3DSResponse.getStatus() == 1) {
                        dialog.dismiss();
                    }
                }, null, null, false).show();

    }


    /**
     * Called when the ACH page reaches its success URL or the ACH popup is closed.
     */
    public interface OnACHListener {
        void callWSGetUserInfo();
    }

    /**
     * Receives the skey and cid values read from the intercepted university URL.
     */
    public interface OnUniversitySessionListener {
        void onUniversitySession(String skey, String cid);
    }

    /**
     * Clears the cached countries and restarts login with TRY_AGAIN. finish() removes this
     * activity so Back does not return to it.
     */
    public void goToInit() {
        PangoData.countriesInit = null;
        Intent intent = new Intent(this, ChooseLoginActivity.class);
        intent.putExtra("TRY_AGAIN", true);
        startActivity(intent);
        finish();
    }

    public void showPSAPopUpWebview(final String url, final int showTime, final String action, final boolean showTitleAndWhiteBg,
                                    final boolean isACH, OnUniversitySessionListener onUniversitySessionListener, OnACHListener onACHListener) {

        // inflate() below attaches to this layer, so the previous popup is removed first.
        popupLayerPSA.removeAllViews();
        popupLayerPSA.setAnimation(AnimationUtils.loadAnimation(this, R.anim.go_up));
        popupLayerPSA.setVisibility(View.VISIBLE);

        View view = View.inflate(this, R.layout.popup_psa, popupLayerPSA);

        final WebView webViewPSA = view.findViewById(R.id.webView);
        Button btnAction = view.findViewById(R.id.btnAction);
        LinearLayout lyFooter = view.findViewById(R.id.ly_footer);
        ImageView imgView = view.findViewById(R.id.imgView);
        ImageView ivLogo = view.findViewById(R.id.ivLogo);
        FrameLayout flWebView = view.findViewById(R.id.flWebView);
        RelativeLayout rlViewPopup = view.findViewById(R.id.rlViewPopup);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        TextView tvDescription = view.findViewById(R.id.tvDescription);
        ProgressBar progressBar = view.findViewById(R.id.progress);
        lyFooter.setVisibility(View.GONE);

        if (showTitleAndWhiteBg) {
            flWebView.setBackground(getResources().getDrawable(R.drawable.rounded_border_filled_white));
            // The title is split around the platform name so that name can be coloured on its own.
            // The title must contain it, or index 1 does not exist.
            String[] titleSplitColor = getString(R.string.university_title).split(getString(R.string.pango_platform));
            tvTitle.setText(Html.fromHtml(Util.getColoredSpanned(titleSplitColor[0], "#FFFFFF") + " "
                    + Util.getColoredSpanned(getString(R.string.pango_platform), "#004A99") + " "
                    + Util.getColoredSpanned(titleSplitColor[1], "#FFFFFF")));
        } else if (isACH) {
            flWebView.setBackground(getResources().getDrawable(R.drawable.rounded_border_filled_white));
        } else {
            flWebView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        }

        // An empty action or "0" means no action button.
        if (!TextUtils.isEmpty(action) && !"0".equalsIgnoreCase(action)) {
            btnAction.setVisibility(View.VISIBLE);
            btnAction.findViewById(R.id.btnAction).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BelnenorLogCat.v("Pango", "btnAction onClick: " + action);
                    if (handler != null) {
                        handler.removeCallbacks(runnable);
                    }
                    hidePSALayer();
                    actionPushNotification(action);
                }
            });
        }
        rlViewPopup.setBackground(getResources().getDrawable(showTitleAndWhiteBg || isACH ? R.drawable.rounded_orange_two : R.drawable.rounded_border_filled));
        ivLogo.setVisibility(showTitleAndWhiteBg ? View.VISIBLE : View.GONE);
        tvTitle.setVisibility(showTitleAndWhiteBg ? View.VISIBLE : View.GONE);
        tvDescription.setVisibility(showTitleAndWhiteBg ? View.VISIBLE : View.GONE);

        webViewPSA.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The page stays hidden behind the progress bar until loading reaches 100%.
                webViewPSA.setVisibility(progress == 100 ? View.VISIBLE : View.GONE);
                progressBar.setVisibility(progress == 100 ? View.GONE : View.VISIBLE);
            }
        });

        if (showTime > 0) {
            // The timer is set once with one extra unit before loading, then set again with
            // showTime when the page finishes.
            setHandlerTimer(showTime + 1);
        }
        webViewPSA.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(webViewPSA, url);
                if (showTime > 0) {
                    setHandlerTimer(showTime);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // A URL containing "ACHSuccess" is not loaded. The page is blanked, user info is
                // requested again and the popup closes.
                if (isACH && url.contains("ACHSuccess")) {
                    webViewPSA.setVisibility(View.GONE);
                    webViewPSA.loadUrl("about:blank");
                    if (onACHListener != null) {
                        onACHListener.callWSGetUserInfo();
                    }
                    hidePSALayer();

                    return true;
                } else if (showTitleAndWhiteBg && url.contains("skey=") && url.contains("cid=")) {
                    webViewPSA.setVisibility(View.GONE);
                    webViewPSA.loadUrl("about:blank");

                    // Parameters come from the text after the first '?', split on '&', and are
                    // looked up by their "skey=" and "cid=" prefixes.
                    String query = url.split("\\?")[1];
                    String[] params = query.split("&");
                    String sessionKey = Util.getFieldFromArray(params, "skey=");
                    String universityId = Util.getFieldFromArray(params, "cid=");

                    if (onUniversitySessionListener != null) {
                        onUniversitySessionListener.onUniversitySession(sessionKey, universityId);
                    }

                    hidePSALayer();
                    return true;
                }

                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler handler, SslError error) {

            }
        });
        webViewPSA.clearCache(true);
        webViewPSA.clearHistory();
        webViewPSA.getSettings().setJavaScriptEnabled(true);
        webViewPSA.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webViewPSA.getSettings().setDomStorageEnabled(true);
        webViewPSA.setInitialScale(1);
        webViewPSA.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webViewPSA.getSettings().setLoadWithOverviewMode(true);
        webViewPSA.getSettings().setUseWideViewPort(true);
        webViewPSA.setBackgroundColor(getResources().getColor(R.color.white));

        if (!TextUtils.isEmpty(url)) {
            // PDFs are opened through the Google Docs viewer because the WebView is not asked to
            // render them itself.
            if (url.contains(".pdf")) {
                String documentUrl = "https://docs.google.com/gview?embedded=true&url=" + url;
                webViewPSA.loadUrl(documentUrl);
            } else if (url.toLowerCase().contains(".png") || url.toLowerCase().contains(".jpg") || url.toLowerCase().contains(".jpeg")
                    || url.toLowerCase().contains(".gif")) {
                // Images are wrapped in HTML so they are centred and scaled to fit while keeping
                // their proportions.
                String imgHTML = "<html><head><style type='text/css'>body{margin:auto auto;text-align:center;} img{width: 100%; height: 100%; object-fit: contain;} </style></head><body><img src='" + url + "'/></body></html>";
                webViewPSA.loadData(imgHTML, "text/html", "UTF-8");
            } else {
                webViewPSA.loadUrl(url);
            }
        }

        view.findViewById(R.id.clsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every button removes the pending timer runnable before acting, so the timer does
                // not fire after the user has already responded.
                if (handler != null) {
                    handler.removeCallbacks(runnable);
                }
                if (isACH) {
                    if (onACHListener != null) {
                        onACHListener.callWSGetUserInfo();
                    }
                }
                hidePSALayer();
                // Reads the static current location, which must already be set when the popup is
                // closed.
                if (Util.shouldShowScanTransient(UserLocation.currentLocation.getLatitude(),
                        UserLocation.currentLocation.getLongitude())) {
                    showSmallTransientQRItem(myReservationPopup);
                }

            }
        });
        view.findViewById(R.id.btnShare).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handler != null) {
                    handler.removeCallbacks(runnable);
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                sendIntent.setType("text/plain");
                startActivity(Intent.createChooser(sendIntent, ""));
            }
        });
        view.findViewById(R.id.btnBrowser).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (handler != null) {
                    handler.removeCallbacks(runnable);
                }
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                Intent chooser = Intent.createChooser(intent, "");
                startActivity(chooser);
            }
        });

    }


    /**
     * Every system-wide PSA flagged for app opening that passes shouldShowPsaAlert is shown. Each
     * web popup clears the shared popup layer first, so a later one replaces an earlier one.
     */
    public void showInitialPSA() {
        if (PangoData.PSA != null && PangoData.PSA.size() != 0) {
            for (PSA p : PangoData.PSA) {
                if (p.isSystemWide() && p.getOpeningApp() != 0
                        && Util.shouldShowPsaAlert(this, p)) {
                    showPSA(p);
                }
            }
        }
    }

    /**
     * Each PSA's position in its URL list is saved as JSON in the "lastPsaUrl" preference, keyed
     * "idPsa_<id>", so every showing moves on to the next URL across app launches.
     */
    private void showPSA(PSA psa) {
        if (psa != null) {
            String psaKey = "idPsa_" + psa.getId();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ctx);
            String jsonLastPsaUrl;
            String url;
            int index;
            jsonLastPsaUrl = sharedPref.getString("lastPsaUrl", "");
            Gson gson = new Gson();
            HashMap<String, Integer> lastPsaUrl = gson.fromJson(jsonLastPsaUrl, new TypeToken<HashMap<String, Integer>>() {
            }.getType());
            if (lastPsaUrl == null) {
                lastPsaUrl = new HashMap<>();
            }
            if (!lastPsaUrl.containsKey(psaKey)) {
                lastPsaUrl.put(psaKey, 0);
            }
            url = "";
            if (psa.getUrls() != null && psa.getUrls().size() != 0) {
                if (psa.getType() == 2) {
                    // rotate to the next video and keep only its id after "v="
                    index = (lastPsaUrl.get(psaKey) + 1) % psa.getUrls().size();
                    String[] split;
                    if (psa.getUrls().size() > 0) {
                        // Only the part after the last "v=" is passed on; "…watch?v=abc" yields
                        // "abc", and a URL without "v=" is passed on whole.
                        split = psa.getUrls().get(index).split("v=");
                        String text = split[split.length - 1];
                        url = text;
                    }
                    // The index is saved even when the extracted text is empty and no video opens,
                    // so the next showing still moves on.
                    lastPsaUrl.put(psaKey, index);
                    if (!url.isEmpty()) {
                        startActivity(new Intent(this, VideoActivity.class)
                                .putExtra("URL_PSA_VIDEO", url));
                    }
                } else {
                    index = (lastPsaUrl.get(psaKey) + 1) % psa.getUrls().size();
                    String urlPsa = psa.getUrls().size() > 0 ? psa.getUrls().get(index) : url;
                    lastPsaUrl.put(psaKey, index);
                    if (!TextUtils.isEmpty(urlPsa)) {
                        showPSAPopUpWebview(urlPsa, psa.getShowTime(), psa.getAction(), false,
                                false, null, null);
                    }
                }
                // commit() writes synchronously, so the new index is stored before the event is
                // registered and before the next call reads it.
                jsonLastPsaUrl = gson.toJson(lastPsaUrl);
                PreferenceManager.getDefaultSharedPreferences(ctx)
                        .edit().putString("lastPsaUrl", jsonLastPsaUrl).commit();
                registerEvent(psa);
            }
        }
    }

}
