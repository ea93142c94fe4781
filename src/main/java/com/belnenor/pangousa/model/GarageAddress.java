/*
 * Serializable street address whose four parts start as empty strings rather than null.
 */
package com.belnenor.pangousa.model;

import java.io.Serializable;

public class GarageAddress implements Serializable {
    private static final long serialVersionUID = 1L;
    public String city = "";
    public String state = "";
    public String zip = "";
    public String street = "";

    /**
     * Each null argument becomes an empty string, so a freshly built object holds no null part.
     * The parameter order is city, state, zip, street.
     */
    public GarageAddress(String city, String state, String zip, String street) {
        this.city = city == null ? "" : city;
        this.state = state == null ? "" : state;
        this.street = street == null ? "" : street;
        this.zip = zip == null ? "" : zip;
    }

    /**
     * Keeps every part at its empty-string initial value.
     */
    public GarageAddress() {
    }

    @Override
    public String toString() {
        return "GarageAddress{" +
                "city='" + city + '\'' +
                ", state='" + state + '\'' +
                ", zip='" + zip + '\'' +
                ", street='" + street + '\'' +
                '}';
    }
}
