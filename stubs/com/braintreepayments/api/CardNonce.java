// Stand-in for Braintree's CardNonce: the one-time nonce of a tokenized card and its BIN.
package com.braintreepayments.api;

public class CardNonce {
    private final String nonce, bin;

    CardNonce(String nonce, String bin) {
        this.nonce = nonce;
        this.bin = bin;
    }

    public String getString() {
        return nonce;
    }

    public String getBin() {
        return bin;
    }
}
