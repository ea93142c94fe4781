// Stand-in for Braintree's VenmoAccountNonce: the approved Venmo account, read from the host's intent extras named below.
package com.braintreepayments.api;

import android.content.Intent;

import java.util.UUID;

public class VenmoAccountNonce {
    public static final String EXTRA_USERNAME = "venmoUsername";
    public static final String EXTRA_EMAIL = "venmoEmail";
    public static final String EXTRA_FIRST_NAME = "venmoFirstName";
    public static final String EXTRA_LAST_NAME = "venmoLastName";

    /**
     * A random UUID made on the device, whereas Braintree's nonce comes from its gateway after
     * tokenization.
     */
    private final String nonce = UUID.randomUUID().toString();
    private final String username, email, firstName, lastName;

    VenmoAccountNonce(Intent intent) {
        username = intent.getStringExtra(EXTRA_USERNAME);
        email = intent.getStringExtra(EXTRA_EMAIL);
        firstName = intent.getStringExtra(EXTRA_FIRST_NAME);
        lastName = intent.getStringExtra(EXTRA_LAST_NAME);
    }

    public String getString() {
        return nonce;
    }

    public String getUsername() {
        return username;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }
}
