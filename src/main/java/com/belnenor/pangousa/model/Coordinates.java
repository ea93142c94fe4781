package com.belnenor.pangousa.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Latitude/longitude pair that can be passed between Android components as a Parcelable, kept by
 * Java serialization, or parsed from server JSON.
 */
public class Coordinates implements Serializable, Parcelable, Parseable<Coordinates>
{
    private static final long	   serialVersionUID      = 1L;
    // Rebuilds Coordinates objects from a parcel
    public static final Creator<Coordinates>					CREATOR				= new Creator<Coordinates>()
    {

		@Override
		public Coordinates createFromParcel(Parcel source)
		{
			return new Coordinates(source);
		}

		@Override
		public Coordinates[] newArray(int size)
		{
		    return new Coordinates[size];
		}
    };

    
    /**
     * The location's Latitude
     */
    public double Latitude;
    /**
     * The location's Longitude
     */
    public double Longitude;
    public int Id;
    
    /**
     * Constructor.
     */
    public Coordinates()
    {

    }

    
    /**
     * A new LatLng is built on each call, so later changes to these fields do not reach one
     * already returned.
     */
    public LatLng getLatLng(){
    	return new LatLng(Latitude, Longitude);
    }
    
	/**
     * Constructor that is used to create a {@link Coordinates} object
     * from a {link android.os.Parcel}.
     *
     * @param in
     */
	public Coordinates(Parcel in){
		// Reads must follow the write order in writeToParcel: latitude, then longitude, then id.
		// Swapping either side swaps the coordinates.
		Latitude = in.readDouble();
		Longitude = in.readDouble();
		Id = in.readInt();
	}
	
	/**
     * Accepts a latitude and a longitude. 
     * @param latitude
     * @param longitude
     */
    public Coordinates(double latitude, double longitude)
    {
    	this.Latitude = latitude;
    	this.Longitude = longitude;
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.os.Parcelable#describeContents()
     */
    public int describeContents()
    {
		// The parcel holds no file descriptors, so no content flags are reported.
		return 0;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
		// This order must match the Parcel constructor.
		dest.writeDouble(Latitude);
		dest.writeDouble(Longitude);
		dest.writeInt(Id);
    }




    /**
     * @return the latitude
     */
    public double getLatitude()
    {
	return Latitude;
    }

    /**
     * @param latitude
     *                the latitude to set
     */
    public void setLatitude(final double latitude)
    {
	this.Latitude = latitude;
    }

    /**
     * @return the longitude
     */
    public double getLongitude()
    {
	return Longitude;
    }

    /**
     * @param longitude
     *                the longitude to set
     */
    public void setLongitude(final double longitude)
    {
	this.Longitude = longitude;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
	return "Coordinates{" +
		"Latitude=" + Latitude +
		", Longitude=" + Longitude +
		"}";
    }

    /**
     * Here we declare the method that will parse the JSON returned from the
     * server
     * 
     * @param json
     *                A JSON response from the server
     * @return A parsed list of <type>T<type> || null on failure
     */
    @Override
    public List<Coordinates> parse(final String json)
    {
	synchronized (PangoApplication.gson)
	{
	    try
	    {
	    	// A single object is wrapped into an array
	    	String newJson= json;
	    	// A bare object such as {"Latitude":1.5,"Longitude":2.5} is wrapped as [{...}] so the
	    	// array type still applies. A null json throws here and yields null. Leading
	    	// whitespace before "[" gets wrapped again, and that parse fails too.
	    	if(!json.startsWith("["))
	    		newJson= "["+json+"]";
	    	
		return PangoApplication.gson.fromJson(newJson,
			new TypeToken<ArrayList<Coordinates>>()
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

}
