// Stand-in for Braintree's VenmoPaymentMethodUsage: whether the Venmo nonce is for one or many payments.
package com.braintreepayments.api;

public enum VenmoPaymentMethodUsage {
    SINGLE_USE, MULTI_USE
}
