/*
 * Configuration for paying tickets: the cities where payment is allowed, the city of the last
 * parking as a string, and message texts for several outcomes. It carries no logic and is filled
 * by the Gson deserialization of the user profile.
 */
package com.belnenor.pangousa.model;

import java.io.Serializable;
import java.util.ArrayList;

public class PayingTickets implements Serializable {

    private static final long serialVersionUID = 1L;

    public ArrayList<CityCanPay> citiesList;
    /**
     * Kept as a String, so comparing it with an int city id needs a conversion first.
     */
    public String lastTimeParkingCityId;
    public String msgCityNotAllowed;
    public String msgPayingTicket;
    public String msgUserTicketNotFound;
    public String msgPayingCancelViolation;

    @Override
    public String toString() {
        return "PayingTickets{" +
                "citiesList=" + citiesList +
                ", lastTimeParkingCityId='" + lastTimeParkingCityId + '\'' +
                ", msgCityNotAllowed='" + msgCityNotAllowed + '\'' +
                ", msgPayingTicket='" + msgPayingTicket + '\'' +
                ", msgUserTicketNotFound='" + msgUserTicketNotFound + '\'' +
                ", msgPayingCancelViolation='" + msgPayingCancelViolation + '\'' +
                '}';
    }
}
