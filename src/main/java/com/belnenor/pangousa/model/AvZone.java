/*
 * Level of the availability tree directly under a city. Alongside its counts, occupancy and colour
 * flag, it holds sections and also its own spaces and lines. Gson fills it while a city is parsed.
 */
package com.belnenor.pangousa.model;

import java.util.List;

public class AvZone
{
	
	private int id;
	
	private AvLocation location;
	
	private int spots;
	
	private int spotsActives;
	
	private int free;
	
	private int freeSoon;
	
	private AvOccupancy occupancy;
	
	/**
	 * Sections of this zone, each carrying its own spaces and lines.
	 */
	private List<AvSection> sections;
	
	/**
	 * Spaces held directly by the zone, apart from those held inside its sections.
	 */
	private List<AvSpace> spaces;
	
	private List<AvLine> lines;
	
	private boolean showColors;
	

	public AvZone()
	{ }
	
	/**
	 * All three lists are stored as given, with no copies made.
	 */
	public AvZone(int id, AvLocation location, int spots, int spotsActives, int free, int freeSoon, AvOccupancy occupancy,
		List<AvSection> sections, List<AvSpace> spaces, List<AvLine> lines, boolean showColors)
	{
		this.id = id;
		this.location = location;
		this.spots = spots;
		this.spotsActives = spotsActives;
		this.free = free;
		this.freeSoon = freeSoon;
		this.occupancy = occupancy;
		this.sections = sections;
		this.spaces = spaces;
		this.lines = lines;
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
	
	public List<AvSection> getSections()
	{
		return sections;
	}
	
	public void setSections(List<AvSection> sections)
	{
		this.sections = sections;
	}
	
	public List<AvSpace> getSpaces()
	{
		return spaces;
	}
	
	public void setSpaces(List<AvSpace> spaces)
	{
		this.spaces = spaces;
	}
	
	public List<AvLine> getLines()
	{
		return lines;
	}
	
	public void setLines(List<AvLine> lines)
	{
		this.lines = lines;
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
		// Prints its sections, spaces and lines in turn through their own toString methods, so the
		// output nests.
		return "AvZone{" +
			"Id=" + id +
			", location=" + location +
			", spots=" + spots +
			", spotsActives=" + spotsActives +
			", free=" + free +
			", freeSoon=" + freeSoon +
			", occupancy='" + occupancy + '\'' +
			", sections=" + sections +
			", spaces=" + spaces +
			", lines=" + lines +
			", showColors=" + showColors +
			'}';
	}
	
}
