// Stand-in for Braintree's CardClient: tokenizes locally; the nonce is derived from number and expiry and ends with the last four digits.
package com.braintreepayments.api;

import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class CardClient {
    private final BraintreeClient braintreeClient;

    public CardClient(BraintreeClient braintreeClient) {
        this.braintreeClient = braintreeClient;
    }

    /**
     * No gateway request is made: CVV, postal code and shouldValidate are ignored, and the nonce
     * is derived locally from a name-based UUID of number and expiry.
     */
    public void tokenize(Card card, CardTokenizeCallback callback) {
        Exception error = braintreeClient.authorizationError();
        String number = card.number == null ? "" : card.number.replaceAll("[ -]", "");
        int month = card.expirationMonth != null && card.expirationMonth.trim().matches("\\d{1,2}") ? Integer.parseInt(card.expirationMonth.trim()) : 0;
        if (error == null && !number.matches("\\d{12,19}")) error = new IllegalArgumentException("Credit card number is invalid");
        if (error == null && (month < 1 || month > 12 || card.expirationYear == null || !card.expirationYear.trim().matches("\\d{2}|\\d{4}")))
            error = new IllegalArgumentException("Expiration date is invalid");
        Exception failure = error;
        CardNonce nonce = failure != null ? null : new CardNonce("tokencc_" + UUID.nameUUIDFromBytes((number + "|" + month + "|" + card.expirationYear.trim())
                .getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 24) + "_" + number.substring(number.length() - 4), number.substring(0, 6));
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(nonce, failure));
    }
}
