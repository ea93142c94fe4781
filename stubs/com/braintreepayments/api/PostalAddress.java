// Stand-in for Braintree's PostalAddress: an address read from a Bundle with the keys named below.
package com.braintreepayments.api;

import android.os.Bundle;

/**
 * Fields are read only from a Bundle and shown only through toString, while Braintree's
 * PostalAddress has a getter and setter for each field.
 */
public class PostalAddress {
    private final String recipientName, streetAddress, extendedAddress, locality, region, postalCode, countryCodeAlpha2;

    private PostalAddress(Bundle b) {
        recipientName = b.getString("recipientName");
        streetAddress = b.getString("streetAddress");
        extendedAddress = b.getString("extendedAddress");
        locality = b.getString("locality");
        region = b.getString("region");
        postalCode = b.getString("postalCode");
        countryCodeAlpha2 = b.getString("countryCodeAlpha2");
    }

    static PostalAddress from(Bundle bundle) {
        return bundle == null ? null : new PostalAddress(bundle);
    }

    @Override
    public String toString() {
        return recipientName + "\n" + streetAddress + "\n" + extendedAddress + "\n" + locality + ", " + region + "\n" + postalCode + " " + countryCodeAlpha2;
    }
}
