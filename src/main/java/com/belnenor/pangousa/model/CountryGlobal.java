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
 * Parses the global list of countries into {@link Country} objects.
 */

public class CountryGlobal implements Parseable<Country>
{

    public String CountrFlagURL;
    public String CountryName;
    public String CountryPrefix;
    public int PaymentOption;
    public boolean isDefault;

    public boolean ShowState = false;
    public int LoginType;



    /**
     * Constructor.
     */
    public CountryGlobal()
    {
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

                // The elements are Country, not CountryGlobal, which is why this class implements
                // Parseable<Country>.
                Type listType = new TypeToken<ArrayList<Country>>()
                {
                }.getType();

                JSONObject jsonObj = new JSONObject(json);

                // The list sits under the "GetCountriesWithGPSGlobalResult" key of the response
                // object. If that key is missing or not an array, getJSONArray throws and the
                // method returns null.
                JSONArray arrayCountry = jsonObj.getJSONArray("GetCountriesWithGPSGlobalResult");

                // Each array element becomes a Country. The result is filled from the JSON, not
                // from this instance.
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
                ", PaymentOption='" + PaymentOption + '\'' +
                ", isDefault=" + isDefault + '\'' +
                ", ShowState=" + ShowState +
                ", LoginType=" + LoginType +
                '}';
    }
}
