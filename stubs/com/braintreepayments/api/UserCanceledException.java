// Stand-in for Braintree's UserCanceledException: the user backed out of a PayPal or Venmo approval.
package com.braintreepayments.api;

public class UserCanceledException extends Exception {
    UserCanceledException(String message) {
        super(message);
    }
}
