/*
 * Holds one city's server data, which the shared Gson instance decodes from a JSON array, and
 * supplies the city name as both chooser descriptions. parse reads none of the instance's own
 * fields and returns new objects, so any instance, even an empty one, can serve as the parser. For
 * the whole decode it holds the monitor of PangoApplication.gson, the same object every parser in
 * this document locks.
 */
package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class City implements Serializable, Parseable<City>, Descriptable
{
    /**
     * Fixed so that Java serialization keeps accepting stored instances after compatible field
     * changes; changing it makes data serialized earlier fail to read.
     */
    private static final long serialVersionUID = 1L;

    public static final int TYPE_ZONE = 0;
    public static final int TYPE_SPACE = 1;
    public static final int TYPE_INFO = 4;

    // Fields
    public ArrayList<Zone> zones;

    public double Latitude;
    public double Longitude;
    public int cityType;
    public int id;
    public int isDeafult;
    public int locationSensetivity;
    public int maxSpaceLength;
    public int minSpaceLength;
    public String name;

    public int radius;
    /**
     * These start as false; the class has only the implicit no-argument constructor, which Gson
     * runs along with these initializers, so a key missing from the JSON leaves false.
     */
    public boolean availability = false;
    public boolean geofencing = false;
    public boolean scan = false;
    public boolean cancelViolation;

    public double AmountViolation;
    public double ConvFeeViolation;
    public int showBanner;

    /**
     * Here we declare the method that will parse the JSON returned from the
     * server
     *
     * @param json A JSON response from the server
     * @return A parsed list of <type>T<type> || null on failure
     */
    @Override
    public List<City> parse(final String json)
    {
        synchronized (PangoApplication.gson)
        {
            try
            {
                // The anonymous TypeToken subclass keeps the ArrayList<City> type argument that
                // erasure would drop, so Gson builds City elements; the JSON must be an array at
                // top level, or Gson throws into the catch below.
                return PangoApplication.gson.fromJson(json, new TypeToken<ArrayList<City>>()
                {
                }.getType());
            }
            catch (final Exception e)
            {
                // A failure shows up only as this stack trace and a null result, so callers must
                // test for null rather than for an empty list.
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
        return "City{" +
                "Latitude=" + Latitude +
                ", Longitude=" + Longitude +
                ", cityType=" + cityType +
                ", Id=" + id +
                ", isDeafult=" + isDeafult +
                ", locationSensetivity=" + locationSensetivity +
                ", maxSpaceLength=" + maxSpaceLength +
                ", minSpaceLength=" + minSpaceLength +
                ", name='" + name + "\'" +
                ", zones=" + zones +
                ", radius=" + radius +
                ", availability=" + availability +
                ", geofencing=" + geofencing +
                ", scan=" + scan +
                ", cancelViolation=" + cancelViolation +
                ", AmountViolation=" + AmountViolation +
                ", ConvFeeViolation=" + ConvFeeViolation +
                "}";
    }

    /* (non-Javadoc)
     * @see com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable#getShortDescription()
     */
    @Override
    public String getShortDescription()
    {
	// Both descriptions return name, so they are always identical, and null when the JSON had no
	// name.
	return name;
    }

    /* (non-Javadoc)
     * @see com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable#getLongDescription()
     */
    @Override
    public String getLongDescription()
    {
	return name;
    }
}
