/*
 * Decodes the login screen data. The server reply is an object whose "getAppDataLoginResult" key
 * holds an array, and Gson turns each element into a DataLogin with its country info, phone
 * country list and base URL.
 */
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
 * This class will hold the data that is returned for the login screen.
 */

public class DataLogin implements Parseable<DataLogin>
{
    // Params

    public CountryInfo countryInfo;
    public List<CountryPhone> countriesPhones;
    public String BaseURL;


    public DataLogin()
    {


    }

    @Override
    public List<DataLogin> parse(final String json)
    {
        synchronized (PangoApplication.gson)
        {
            try
            {

                JSONObject jsonObj = new JSONObject(json);

                Type listType = new TypeToken<ArrayList<DataLogin>>()
                {
                }.getType();

                // getJSONArray throws JSONException when the key is missing or is not an array,
                // and the catch turns that into a null result.
                JSONArray resultJson = jsonObj.getJSONArray("getAppDataLoginResult");

                // The array is written back to a string for Gson, because Gson cannot read
                // org.json objects directly.
                return PangoApplication.gson.fromJson(resultJson.toString(), listType);

            }
            catch (final Exception e)
            {
                e.printStackTrace();
                return null;
            }

        }
    }
}
