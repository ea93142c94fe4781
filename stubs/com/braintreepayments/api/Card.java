// Stand-in for Braintree's Card: the card details entered for tokenizing.
package com.braintreepayments.api;

public class Card {
    String cardholderName, firstName, lastName, number, expirationMonth, expirationYear, cvv, postalCode;
    boolean shouldValidate;

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setExpirationMonth(String expirationMonth) {
        this.expirationMonth = expirationMonth;
    }

    public void setExpirationYear(String expirationYear) {
        this.expirationYear = expirationYear;
    }

    public void setCvv(String cvv) {
        this.cvv = cvv;
    }

    public void setShouldValidate(boolean shouldValidate) {
        this.shouldValidate = shouldValidate;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }
}
