package com.belnenor.pangousa.model;

/**
 * City, state (short code when known) and country found for an address by ReverseGeoCoding.
 * Fields stay empty when nothing was found.
 */
public class AddressGeocode {

    public String City = "";
    public String State = "";
    public String Country = "";

    @Override
    public String toString() {
        return "AddressGeocode{" +
                "City='" + City + '\'' +
                ", State='" + State + '\'' +
                ", Country='" + Country + '\'' +
                '}';
    }
}
