// Stand-in for Braintree's VenmoListener: receives the Venmo account nonce or the failure.
package com.braintreepayments.api;

public interface VenmoListener {
    void onVenmoSuccess(VenmoAccountNonce venmoAccountNonce);

    void onVenmoFailure(Exception error);
}
