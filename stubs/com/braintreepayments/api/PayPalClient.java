// Stand-in for Braintree's PayPalClient: no browser is opened; when the host activity resumes after leaving, its intent either carries the approval (PayPalAccountNonce extras) or the user canceled.
package com.braintreepayments.api;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

public class PayPalClient {
    private final BraintreeClient braintreeClient;
    private PayPalListener listener;

    public PayPalClient(FragmentActivity activity, BraintreeClient braintreeClient) {
        this.braintreeClient = braintreeClient;
    }

    public void setListener(PayPalListener listener) {
        this.listener = listener;
    }

    /**
     * The vault request is ignored and no browser or app switch is launched, unlike the real
     * client, which starts the PayPal approval flow.
     */
    public void tokenizePayPalAccount(FragmentActivity activity, PayPalVaultRequest request) {
        Exception error = braintreeClient.authorizationError();
        if (error != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (listener != null) listener.onPayPalFailure(error);
            });
            return;
        }
        braintreeClient.awaitReturn(activity, intent -> {
            if (listener == null) return;
            if (intent == null || intent.getStringExtra(PayPalAccountNonce.EXTRA_EMAIL) == null) {
                listener.onPayPalFailure(new UserCanceledException("User canceled PayPal."));
                return;
            }
            PayPalAccountNonce nonce = new PayPalAccountNonce(intent);
            for (String extra : new String[]{PayPalAccountNonce.EXTRA_EMAIL, PayPalAccountNonce.EXTRA_FIRST_NAME, PayPalAccountNonce.EXTRA_LAST_NAME,
                    PayPalAccountNonce.EXTRA_PHONE, PayPalAccountNonce.EXTRA_BILLING_ADDRESS, PayPalAccountNonce.EXTRA_SHIPPING_ADDRESS})
                intent.removeExtra(extra);
            listener.onPayPalSuccess(nonce);
        });
    }
}
