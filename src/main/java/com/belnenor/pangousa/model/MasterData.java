/*
 * Serializable bundle of reference data: countries, states, fuel and vehicle type lists,
 * quadrants, cities that can pay tickets, a 3DS payment-flow object, a string message map, two
 * version strings, PSA entries and university cards. parse decodes it with the shared Gson
 * instance. It wraps a bare object in brackets, so a successful decode yields a list. Getters and
 * setters read and replace each field directly, with no copying and no null replacement. Both
 * descriptions are empty strings.
 */
package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MasterData implements Serializable, Parseable<MasterData>, Descriptable {
    private static final long serialVersionUID = 1L;

    /**
     * Every collection here stays null until it is set or decoded; nothing creates empty defaults.
     */
    private List<CountryMaster> Countries;

    private List<State> States;

    private List<TypesFuelVehicle> TypesFuelVehicle;

    private List<TypesVehicle> TypesVehicle;

    private List<Quadrant> Quadrant;

    /**
     * Declared as ArrayList rather than List, so its getter and setter use that concrete type.
     */
    private ArrayList<CityCanPay> CitiesCanPayTickets;
    private com.belnenor.pangousa.model.PaymentFlow3DS PaymentFlow3DS;
    /**
     * Maps string keys to string values. Gson builds a HashMap for this declared type.
     */
    private HashMap<String,String> Messages;

    /**
     * Both versions are kept as raw strings; nothing in this class compares or parses them.
     */
    private String PermitsVersion;
    private String ParentQuadrantVersion;

    private java.util.List<com.belnenor.pangousa.model.PSA> PSA;
    private List<UniversityCard> UniversityCards;

    /**
     * Leaves every field null. Gson can use this constructor before filling the fields from JSON.
     */
    public MasterData() {
        super();
    }

    /**
     * Fills seven fields. CitiesCanPayTickets, Messages, PermitsVersion, ParentQuadrantVersion and
     * PSA stay null.
     */
    public MasterData(List<CountryMaster> countries, List<State> states, List<com.belnenor.pangousa.model.TypesFuelVehicle> typesFuelVehicle, List<com.belnenor.pangousa.model.TypesVehicle> typesVehicle, List<com.belnenor.pangousa.model.Quadrant> quadrant, PaymentFlow3DS paymentFlow3DS, List<UniversityCard> UniversityCards) {
        super();
        Countries = countries;
        States = states;
        TypesFuelVehicle = typesFuelVehicle;
        TypesVehicle = typesVehicle;
        Quadrant = quadrant;
        PaymentFlow3DS = paymentFlow3DS;
        this.UniversityCards = UniversityCards;
    }

    /**
     * Returns the stored list itself, so changes made through it show up in this object. The other
     * collection getters behave the same way.
     */
    public List<CountryMaster> getCountries() {
        return Countries;
    }

    public void setCountries(List<CountryMaster> countries) {
        Countries = countries;
    }

    public List<State> getStates() {
        return States;
    }

    public void setStates(List<State> states) {
        States = states;
    }

    public List<com.belnenor.pangousa.model.TypesFuelVehicle> getTypesFuelVehicle() {
        return TypesFuelVehicle;
    }

    public void setTypesFuelVehicle(List<com.belnenor.pangousa.model.TypesFuelVehicle> typesFuelVehicle) {
        TypesFuelVehicle = typesFuelVehicle;
    }

    public List<com.belnenor.pangousa.model.TypesVehicle> getTypesVehicle() {
        return TypesVehicle;
    }

    public void setTypesVehicle(List<com.belnenor.pangousa.model.TypesVehicle> typesVehicle) {
        TypesVehicle = typesVehicle;
    }

    public List<com.belnenor.pangousa.model.Quadrant> getQuadrant() {
        return Quadrant;
    }

    public void setQuadrant(List<com.belnenor.pangousa.model.Quadrant> quadrant) {
        Quadrant = quadrant;
    }
    public List<PSA> getPSA() {
        return PSA;
    }

    public void setPSA(List<PSA> psa) {
        this.PSA = psa;
    }

    /**
     * Both descriptions return empty strings rather than null, so a caller showing them gets blank
     * text.
     */
    @Override
    public String getShortDescription() {
        return "";
    }

    @Override
    public String getLongDescription() {
        return "";
    }

    public ArrayList<CityCanPay> getCitiesCanPayTickets() {
        return CitiesCanPayTickets;
    }

    public void setCitiesCanPayTickets(ArrayList<CityCanPay> citiesCanPayTickets) {
        CitiesCanPayTickets = citiesCanPayTickets;
    }

    /**
     * Returns the live map. A key that is absent gives null from HashMap.get.
     */
    public HashMap<String, String> getMessages() {
        return Messages;
    }

    public void setMessages(HashMap<String, String> messages) {
        Messages = messages;
    }

    public String getPermitsVersion() {
        return PermitsVersion;
    }

    public void setPermitsVersion(String permitsVersion) {
        PermitsVersion = permitsVersion;
    }

    public String getParentQuadrantVersion() {
        return ParentQuadrantVersion;
    }

    public void setParentQuadrantVersion(String parentQuadrantVersion) {
        ParentQuadrantVersion = parentQuadrantVersion;
    }

    public PaymentFlow3DS getPaymentFlow3DS() {
        return PaymentFlow3DS;
    }

    public void setPaymentFlow3DS(PaymentFlow3DS paymentFlow3DS) {
        PaymentFlow3DS = paymentFlow3DS;
    }

    public List<UniversityCard> getUniversityCards() {
        return UniversityCards;
    }

    public void setUniversityCards(List<UniversityCard> UniversityCards) {
        this.UniversityCards = UniversityCards;
    }

    /**
     * Prints seven of the fields. CitiesCanPayTickets, Messages, both version strings and PSA are
     * not included.
     */
    @Override
    public String toString() {
        return "MasterData{" +
                "Countries=" + Countries +
                ", States=" + States +
                ", TypesFuelVehicle=" + TypesFuelVehicle +
                ", TypesVehicle=" + TypesVehicle +
                ", Quadrant=" + Quadrant +
                ", PaymentFlow3DS=" + PaymentFlow3DS +
                ", UniversityCards=" + UniversityCards +
                '}';
    }

    /**
     * Accepts either a bare object or an array. For example, {"PermitsVersion":"3"} becomes
     * [{"PermitsVersion":"3"}] and decodes to one MasterData holding that version, with every
     * other field null.
     */
    @Override
    public List<MasterData> parse(String data) {
        List<MasterData> ret = null;
        // Serialises use of the single Gson object with every parse that locks it.
        synchronized (PangoApplication.gson) {
            try {
                // Only the first character is checked, so text starting with [ goes to Gson
                // unchanged.
                if (!data.startsWith("["))
                    data = "[" + data + "]";
                // The TypeToken subclass keeps ArrayList<MasterData>, letting Gson decode the
                // nested lists into their declared element classes.
                Type currentType = new TypeToken<ArrayList<MasterData>>() {
                }.getType();
                ret =  PangoApplication.gson.fromJson(data, currentType);
            } catch (Exception e) {
                // Null data throws at startsWith inside the try, so the error is printed here and
                // the method returns null.
                e.printStackTrace();
            }
        }
        return ret;
    }
}
