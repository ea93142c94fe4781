/*
 * Holds a line in the availability tree: a list of points, a stroke value and an occupancy. It has
 * no parser, so Gson fills it only while reading an enclosing zone or section.
 */
package com.belnenor.pangousa.model;

import java.util.List;

public class AvLine
{
	
	/**
	 * Each entry is a Double array kept as given, and no length is enforced.
	 */
	private List<Double[]> points;
	
	private int stroke;
	
	private AvOccupancy occupancy;
	
	public AvLine()
	{ }
	
	public AvLine(List<Double[]> points, int stroke, AvOccupancy occupancy)
	{
		this.points = points;
		this.stroke = stroke;
		this.occupancy = occupancy;
	}
	
	public List<Double[]> getPoints()
	{
		return points;
	}
	
	public void setPoints(List<Double[]> points)
	{
		this.points = points;
	}
	
	public int getStroke()
	{
		return stroke;
	}
	
	public void setStroke(int stroke)
	{
		this.stroke = stroke;
	}
	
	public AvOccupancy getOccupancy()
	{
		return occupancy;
	}
	
	public void setOccupancy(AvOccupancy occupancy)
	{
		this.occupancy = occupancy;
	}

	@Override
	public String toString()
	{
		// List.toString prints each Double array with Object.toString, so the output shows a type
		// and a hash rather than the numbers.
		return "AvLine{" +
			"points=" + points +
			", stroke=" + stroke +
			", occupancy=" + occupancy +
			'}';
	}
	
}
