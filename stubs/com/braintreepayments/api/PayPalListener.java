// Stand-in for Braintree's PayPalListener: receives the PayPal account nonce or the failure.
package com.braintreepayments.api;

public interface PayPalListener {
    void onPayPalSuccess(PayPalAccountNonce payPalAccountNonce);

    void onPayPalFailure(Exception error);
}
