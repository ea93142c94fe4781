package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class presents each country's information on the server's database.<br>
 * Using it's getter and setter methods one can retrieve thier data.
 */

public class CountryMaster implements Serializable, Parseable<CountryMaster>, Descriptable
{
    /**
     * Kept fixed so that stored instances still deserialize after compatible changes such as an
     * added field.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The unique identifying number of the country in the database.
     */
    private int	   Id;
    /**
     * The official name of the country
     */
    private String Name;
    /**
     * The country prefix
     */
    private String Prefix;
    /**
     * The short name of the country
     */
    private String shortName;
    
    /**
     * Constructor.
     */
    public CountryMaster()
    {

    }
    
    /**
     * This constructor allows you to build an instance of this class with the presents of all
     * the information needed to create an entitiy all at one. 
     * @param id
     * @param name
     * @param prefix
     * @param shortname
     */
    public CountryMaster(int id, String name, String prefix, String shortname)
    {
    	// Fills all four fields at once, with Id first, then the name, the prefix and the short
    	// name.
    	this.Id = id;
    	this.Name = name;
    	this.Prefix = prefix;
    	this.shortName = shortname;
    }

    /**
     * @return the id
     */
    public int getId()
    {
	// The fields are private, so outside code reads and writes them only through these accessors.
	// Gson reaches them by reflection.
	return Id;
    }

    /**
     * @param id the id to set
     */
    public void setId(final int id)
    {
	Id = id;
    }

    /**
     * @return the name
     */
    public String getName()
    {
	return Name;
    }

    /**
     * @param name the name to set
     */
    public void setName(final String name)
    {
	Name = name;
    }

    /**
     * @return the prefix
     */
    public String getPrefix()
    {
	return Prefix;
    }

    /**
     * @param prefix the prefix to set
     */
    public void setPrefix(final String prefix)
    {
	Prefix = prefix;
    }

    /**
     * @return the shortName
     */
    public String getShortName()
    {
	return shortName;
    }

    /**
     * @param shortName the shortName to set
     */
    public void setShortName(final String shortName)
    {
	this.shortName = shortName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString()
    {
	return "CountryMaster{" +
		"Id=" + Id +
		", Name='" + Name + "\'" +
		", Prefix='" + Prefix + "\'" +
		", shortName='" + shortName + "\'" +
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
    public List<CountryMaster> parse(final String json)
    {
	// Shared Gson lock. Any failure below returns null.
	synchronized (PangoApplication.gson)
	{
	    try
	    {

		// With Gson's default naming, the JSON keys must be "Id", "Name", "Prefix" and "shortName"
		// with exactly this case. An unmatched key leaves its field null or 0 without an error.
		return PangoApplication.gson.fromJson(json, new TypeToken<ArrayList<CountryMaster>>()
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

    /* (non-Javadoc)
     * @see com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable#getShortDescription()
     */
    @Override
    public String getShortDescription()
    {
	// Chooser rows show shortName in the short form and Name in the long form. Either is null when
	// the server omits it.
	return shortName;
    }

    /* (non-Javadoc)
     * @see com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable#getLongDescription()
     */
    @Override
    public String getLongDescription()
    {
	return Name;
    }

}
