/*
 * Leaf of the availability tree. It holds the same counts, occupancy and colour flag as a section,
 * but has no child lists. Instances appear in the spaces lists of zones and sections.
 */
package com.belnenor.pangousa.model;

public class AvSpace
{
	
	private int id;
	
	private AvLocation location;
	
	private int spots;
	
	private int spotsActives;
	
	private int free;
	
	private int freeSoon;
	
	private AvOccupancy occupancy;
	
	private boolean showColors;
	

	public AvSpace()
	{ }
	
	/**
	 * Assigns each argument to the field with the matching name; the occupancy object is stored by
	 * reference.
	 */
	public AvSpace(int id, AvLocation location, int spots, int spotsActives, int free, int freeSoon, AvOccupancy occupancy, boolean showColors)
	{
		this.id = id;
		this.location = location;
		this.spots = spots;
		this.spotsActives = spotsActives;
		this.free = free;
		this.freeSoon = freeSoon;
		this.occupancy = occupancy;
		this.showColors = showColors;
	}

	public int getId()
	{
		return id;
	}
	
	public void setId(int id)
	{
		this.id = id;
	}
	
	public AvLocation getLocation()
	{
		return location;
	}
	
	public void setLocation(AvLocation location)
	{
		this.location = location;
	}
	
	public int getSpots()
	{
		return spots;
	}
	
	public void setSpots(int spots)
	{
		this.spots = spots;
	}
	
	public int getSpotsActives()
	{
		return spotsActives;
	}
	
	public void setSpotsActives(int spotsActives)
	{
		this.spotsActives = spotsActives;
	}

	public int getFree()
	{
		return free;
	}

	public void setFree(int free)
	{
		this.free = free;
	}

	public int getFreeSoon()
	{
		return freeSoon;
	}

	public void setFreeSoon(int freeSoon)
	{
		this.freeSoon = freeSoon;
	}

	public AvOccupancy getOccupancy()
	{
		return occupancy;
	}

	public void setOccupancy(AvOccupancy occupancy)
	{
		this.occupancy = occupancy;
	}
	
	public boolean isShowColors()
	{
		return showColors;
	}

	public void setShowColors(boolean showColors)
	{
		this.showColors = showColors;
	}

	@Override
	public String toString()
	{
		// Both occupancy and showColors are printed between quotes, so a true flag prints as
		// showColors='true'.
		return "AvSpace{" +
			"Id=" + id +
			", location=" + location +
			", spots=" + spots +
			", spotsActives=" + spotsActives +
			", free=" + free +
			", freeSoon=" + freeSoon +
			", occupancy='" + occupancy + '\'' +
			", showColors='" + showColors + '\'' +
			'}';
	}
	
}
