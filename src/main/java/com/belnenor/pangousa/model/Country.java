package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class will hold the data that is regarding a country.
 */

public class Country implements Parseable<Country>
{

    public String CountrFlagURL;
    public String CountryName;
    public String CountryPrefix;
    public String CountryCode;
    public int PaymentOption;
    public boolean isDefault;

    public boolean ShowState = false;
    public int LoginType;


    /**
     * A more powerful constructor
     *
     * @param CountrFlagURL
     * @param countryName
     * @param countryPrefix
     */
    public Country(String CountrFlagURL, String countryName, String countryPrefix, String CountryCode, int payment, boolean isDefault, boolean showState, int loginType)
    {
        // Copies all eight values. The payment argument fills PaymentOption.
        this.CountrFlagURL = CountrFlagURL;
        this.CountryName = countryName;
        this.CountryPrefix = countryPrefix;
        this.CountryCode = CountryCode;
        this.PaymentOption = payment;
        this.isDefault = isDefault;
        this.ShowState = showState;
        this.LoginType = loginType;

    }


    /**
     * Here we declare the method that will parse the JSON returned from the
     * server
     *
     * @param json A JSON response from the server
     * @return A parsed list of <type>T<type> || null on failure
     */
    @Override
    public List<Country> parse(final String json)
    {
        // Shared Gson lock. Any failure below returns null.
        synchronized (PangoApplication.gson)
        {
            try
            {

                Type listType = new TypeToken<ArrayList<Country>>()
                {
                }.getType();

                // This response is an object, not an array, and the list sits under one named key.
                JSONObject jsonObj = new JSONObject(json);

                // A missing key or a non-array value makes getJSONArray throw, and the method
                // returns null.
                JSONArray arrayCountry = jsonObj.getJSONArray("GetCountriesPrefixesWithGPSResult");

                // The array is turned back into text for Gson. Country has no no-arg constructor,
                // so Gson creates it without running any constructor, and fields absent from the
                // JSON keep Java defaults.
                return PangoApplication.gson.fromJson(arrayCountry.toString(), listType);

            }
            catch (final Exception e)
            {
                e.printStackTrace();
                return null;
            }

        }
    }

    /*
         * (non-Javadoc)
         *
         * @see java.lang.Object#toString()
         */
    @Override
    public String toString()
    {
        return "Country{" +
                "CountrFlagURL='" + CountrFlagURL + '\'' +
                ", CountryName='" + CountryName + '\'' +
                ", CountryPrefix='" + CountryPrefix + '\'' +
                ", CountryCode='" + CountryCode + '\'' +
                ", PaymentOption='" + PaymentOption + '\'' +
                ", isDefault=" + isDefault + '\'' +
                ", ShowState=" + ShowState +
                ", LoginType=" + LoginType +
                '}';
    }
}
