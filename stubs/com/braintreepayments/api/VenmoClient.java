// Stand-in for Braintree's VenmoClient: no app switch; when the host activity resumes after leaving, its intent either carries the approval (VenmoAccountNonce extras) or the user canceled.
package com.braintreepayments.api;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

public class VenmoClient {
    private static final String VENMO_PACKAGE = "com.venmo";
    private final BraintreeClient braintreeClient;
    private VenmoListener listener;

    /**
     * The activity argument is ignored here.
     */
    public VenmoClient(FragmentActivity activity, BraintreeClient braintreeClient) {
        this.braintreeClient = braintreeClient;
    }

    public void setListener(VenmoListener listener) {
        this.listener = listener;
    }

    /**
     * Opens no Venmo app, unlike Braintree, which switches to it. The outcome rests on the intent
     * handed back through awaitReturn, and one without a username extra is reported as a user
     * cancel.
     */
    public void tokenizeVenmoAccount(FragmentActivity activity, VenmoRequest request) {
        Exception error = braintreeClient.authorizationError();
        if (error != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener != null) listener.onVenmoFailure(error);
            });
            return;
        }
        braintreeClient.awaitReturn(activity, intent -> {
            if (listener == null) return;
            if (intent == null || intent.getStringExtra(VenmoAccountNonce.EXTRA_USERNAME) == null) {
                listener.onVenmoFailure(new UserCanceledException("User canceled Venmo."));
                return;
            }
            VenmoAccountNonce nonce = new VenmoAccountNonce(intent);
            for (String extra : new String[]{VenmoAccountNonce.EXTRA_USERNAME, VenmoAccountNonce.EXTRA_EMAIL, VenmoAccountNonce.EXTRA_FIRST_NAME, VenmoAccountNonce.EXTRA_LAST_NAME})
                intent.removeExtra(extra);
            listener.onVenmoSuccess(nonce);
        });
    }

    public boolean isVenmoAppSwitchAvailable(Context context) {
        return context.getPackageManager().getLaunchIntentForPackage(VENMO_PACKAGE) != null;
    }

    public void showVenmoInGooglePlayStore(FragmentActivity activity) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + VENMO_PACKAGE)));
    }
}
