// Stand-in for Braintree's VenmoRequest: usage and vaulting of a Venmo request.
package com.braintreepayments.api;

public class VenmoRequest {
    final VenmoPaymentMethodUsage paymentMethodUsage;
    boolean shouldVault;

    public VenmoRequest(VenmoPaymentMethodUsage paymentMethodUsage) {
        this.paymentMethodUsage = paymentMethodUsage;
    }

    public void setShouldVault(boolean shouldVault) {
        this.shouldVault = shouldVault;
    }
}
