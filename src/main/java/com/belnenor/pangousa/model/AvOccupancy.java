package com.belnenor.pangousa.model;

/**
 * Occupancy look of an availability item: fill colour, colour when selected (both as
 * Color.parseColor strings) and a message. Read as part of an enclosing model.
 */
public class AvOccupancy
{

	private String color;

	private String selected;

	private String message;

	public AvOccupancy()
	{ }

	public String getColor()
	{
		return color;
	}

	public String getSelected()
	{
		return selected;
	}

	public String getMessage()
	{
		return message;
	}

	@Override
	public String toString()
	{
		return "AvOccupancy{" +
			"color='" + color + '\'' +
			", selected='" + selected + '\'' +
			", message='" + message + '\'' +
			'}';
	}

}
