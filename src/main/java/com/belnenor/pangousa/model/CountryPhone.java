package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class will hold the phone data that is regarding a country.
 * <br/>
 * All the Fields are declared with their getter and setter in this class.
 */

public class CountryPhone implements Serializable, Parseable<CountryPhone>, Descriptable
{
    /**
     * Kept fixed so that stored instances still deserialize after compatible changes such as an
     * added field.
     */
    private static final long serialVersionUID = 1L;

    // Attributes that describe a CountryPhone entitiy, the numeric prefix
    // and the letteric CountryCode
    private String CountryPrefix;
    private String CountryCode;

    /**
     * Constructor.
     */
    public CountryPhone()
    {

    }

    /**
     * A more powerful constructor
     *
     * @param countryPrefix
     * @param countryCode
     */
    public CountryPhone(String countryPrefix, String countryCode)
    {
        // The prefix comes first and the letter code second. Swapping the arguments swaps the
        // fields without any error.
        this.CountryPrefix = countryPrefix;
        this.CountryCode = countryCode;
    }

    /**
     * @return the countryPrefix
     */
    public String getCountryPrefix()
    {
        // The fields are private, so outside code reads and writes them only through these
        // accessors. Gson fills them by reflection.
        return CountryPrefix;
    }

    /**
     * @param countryPrefix the countryPrefix to set
     */
    public void setCountryPrefix(String countryPrefix)
    {
        this.CountryPrefix = countryPrefix;
    }

    /**
     * @return the countryCode
     */
    public String getCountryCode()
    {
        return CountryCode;
    }

    /**
     * @param countryCode the countryCode to set
     */
    public void setCountryCode(String countryCode)
    {
        this.CountryCode = countryCode;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
        return "CountryPhone{" +
                "CountryPrefix='" + CountryPrefix + "\'" +
                ", CountryCode='" + CountryCode + "\'" +
                "}";

    }

    /**
     * Here we declare the method that will parse the JSON returned from the
     * server
     *
     * @param json A JSON response from the server
     * @return A parsed list of <type>T<type> || null on failure
     */
    @Override
    public List<CountryPhone> parse(final String json)
    {
        // Shared Gson lock. Any failure below returns null.
        synchronized (PangoApplication.gson)
        {
            try
            {

                // The JSON must be a top-level array, and a single bare object returns null. Keys
                // must match "CountryPrefix" and "CountryCode" by case.
                return PangoApplication.gson.fromJson(json,
                        new TypeToken<ArrayList<CountryPhone>>()
                        {
                        }.getType());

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
     * @see com.belnenor.pangousa.ui.rows.choosers.interfaces.
     * Descriptable#getShortDescription()
     */
    @Override
    public String getShortDescription()
    {
        // Both descriptions return the letter code, never the numeric prefix, so chooser rows list
        // codes.
        return this.CountryCode;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable#getLongDescription
     * ()
     */
    @Override
    public String getLongDescription()
    {
        // Same value as the short description, so both chooser forms look alike.
        return this.CountryCode;
    }
}
