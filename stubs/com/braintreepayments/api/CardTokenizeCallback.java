// Stand-in for Braintree's CardTokenizeCallback: receives the card nonce or the error.
package com.braintreepayments.api;

public interface CardTokenizeCallback {
    void onResult(CardNonce cardNonce, Exception error);
}
