// Stand-in for Braintree's PayPalVaultRequest: locale and billing agreement text of a PayPal vault request.
package com.braintreepayments.api;

public class PayPalVaultRequest {
    String localeCode, billingAgreementDescription;

    public void setLocaleCode(String localeCode) {
        this.localeCode = localeCode;
    }

    public void setBillingAgreementDescription(String billingAgreementDescription) {
        this.billingAgreementDescription = billingAgreementDescription;
    }
}
