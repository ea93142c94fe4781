package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Server record pairing canPayTickets with cityId. In choosers it is listed under its numeric
 * cityId.
 */
public class CityCanPay implements Serializable, Parseable<CityCanPay>, Descriptable
{
	private static final long serialVersionUID = 1L;
	public int canPayTickets, cityId;

	/**
	 * Here we declare the method that will parse the JSON returned from the
	 * server
	 *
	 * @param json A JSON response from the server
	 * @return A parsed list of <type>T<type> || null on failure
	 */
	@Override
	public List<CityCanPay> parse(final String json)
	{
		// Uses the same shared-Gson lock and returns null on failure, like the other parse
		// methods.
		synchronized (PangoApplication.gson)
		{
			try
			{
				// The JSON must be an array. A single bare object makes Gson throw, and the method
				// returns null.
				return PangoApplication.gson.fromJson(json, new TypeToken<ArrayList<CityCanPay>>()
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
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString()
	{
		return "CityCanPay{" +
				"canPayTickets=" + canPayTickets +
				", cityId=" + cityId +
				"}";
	}

	/* (non-Javadoc)
	 * @see com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable#getShortDescription()
	 */
	@Override
	public String getShortDescription()
	{
		// Appending "" turns the int into text, for example 42 becomes "42".
		return cityId + "";
	}

	/* (non-Javadoc)
	 * @see com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable#getLongDescription()
	 */
	@Override
	public String getLongDescription()
	{
		return cityId + "";
	}
}
