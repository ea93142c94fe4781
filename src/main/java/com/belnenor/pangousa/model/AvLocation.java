package com.belnenor.pangousa.model;

/**
 * Position of an availability item. It has no parse of its own and is read as part of an
 * enclosing model.
 */
public class AvLocation
{

	private double lat;

	private double lon;

	public AvLocation()
	{ }

	public double getLat()
	{
		return lat;
	}

	public double getLon()
	{
		return lon;
	}

	@Override
	public String toString()
	{
		return "AvLocation{" +
			"lat=" + lat +
			", lon=" + lon +
			'}';
	}

}
