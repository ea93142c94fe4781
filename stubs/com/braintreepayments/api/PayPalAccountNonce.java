// Stand-in for Braintree's PayPalAccountNonce: the approved PayPal account, read from the host's intent extras named below.
package com.braintreepayments.api;

import android.content.Intent;

import java.util.UUID;

public class PayPalAccountNonce {
    public static final String EXTRA_EMAIL = "paypalEmail";
    public static final String EXTRA_FIRST_NAME = "paypalFirstName";
    public static final String EXTRA_LAST_NAME = "paypalLastName";
    public static final String EXTRA_PHONE = "paypalPhone";
    public static final String EXTRA_BILLING_ADDRESS = "paypalBillingAddress";
    public static final String EXTRA_SHIPPING_ADDRESS = "paypalShippingAddress";

    private final String nonce = UUID.randomUUID().toString();
    private final String email, firstName, lastName, phone;
    private final PostalAddress billingAddress, shippingAddress;

    /**
     * Fills the account details from the host intent's extras rather than from a gateway response;
     * the nonce string is a fresh random UUID, not issued by Braintree.
     */
    PayPalAccountNonce(Intent intent) {
        email = intent.getStringExtra(EXTRA_EMAIL);
        firstName = intent.getStringExtra(EXTRA_FIRST_NAME);
        lastName = intent.getStringExtra(EXTRA_LAST_NAME);
        phone = intent.getStringExtra(EXTRA_PHONE);
        billingAddress = PostalAddress.from(intent.getBundleExtra(EXTRA_BILLING_ADDRESS));
        shippingAddress = PostalAddress.from(intent.getBundleExtra(EXTRA_SHIPPING_ADDRESS));
    }

    public String getString() {
        return nonce;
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

    public String getPhone() {
        return phone;
    }

    public PostalAddress getBillingAddress() {
        return billingAddress;
    }

    public PostalAddress getShippingAddress() {
        return shippingAddress;
    }
}
