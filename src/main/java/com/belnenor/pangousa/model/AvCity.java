/*
 * Root of a nested parking-availability tree: a city holds zones, and each zone holds sections,
 * spaces and lines. parse reads one city or an array of cities with the shared Gson instance,
 * which fills the whole nested tree in a single pass. The class only holds data; it computes
 * nothing from its children.
 */
package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AvCity implements Parseable<AvCity>
{
	
	private int id;
	
	private AvLocation location;
	
	private String name;
	
	private boolean sectionEnabled;
	
	private boolean spaceEnabled;

	private int stroke;
	
	/**
	 * Child zones of this city. Gson builds them and all of their nested children together with
	 * the city.
	 */
	private List<AvZone> zones;
	
	private List<String> availTypes;
	
	
	public AvCity()
	{ }
	
	/**
	 * The lists are stored as given and not copied, so later changes to them also show in this
	 * city.
	 */
	public AvCity(int id, AvLocation location, String name, boolean sectionEnabled, boolean spaceEnabled, int stroke, List<AvZone> zones,
		List<String> availTypes)
	{
		this.id = id;
		this.location = location;
		this.name = name;
		this.sectionEnabled = sectionEnabled;
		this.spaceEnabled = spaceEnabled;
		this.stroke = stroke;
		this.zones = zones;
		this.availTypes = availTypes;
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
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}

	public boolean isSectionEnabled()
	{
		return sectionEnabled;
	}

	public void setSectionEnabled(boolean sectionEnabled)
	{
		this.sectionEnabled = sectionEnabled;
	}
	
	public boolean isSpaceEnabled()
	{
		return spaceEnabled;
	}

	public void setSpaceEnabled(boolean spaceEnabled)
	{
		this.spaceEnabled = spaceEnabled;
	}

	public int getStroke()
	{
		return stroke;
	}
	
	public void setStroke(int stroke)
	{
		this.stroke = stroke;
	}
	
	public List<AvZone> getZones()
	{
		// Returns the stored list itself, so changes made through it change this city.
		return zones;
	}
	
	public void setZones(List<AvZone> zones)
	{
		this.zones = zones;
	}
	
	public List<String> getAvailTypes()
	{
		return availTypes;
	}

	public void setAvailTypes(List<String> availTypes)
	{
		this.availTypes = availTypes;
	}

	@Override
	public String toString()
	{
		// Each zone's own toString is included in turn, so printing a city prints the whole tree.
		return "AvCity{" +
			"Id=" + id +
			", location=" + location +
			", name='" + name + '\'' +
			", sectionEnabled=" + sectionEnabled +
			", spaceEnabled=" + spaceEnabled +
			", stroke=" + stroke +
			", zones=" + zones +
			", availTypes=" + availTypes +
			'}';
	}

	@Override
	public List<AvCity> parse(String jsonString)
	{
		synchronized (PangoApplication.gson)
		{
			try
			{
				// A lone object is wrapped in brackets; for example, {"id":3} becomes [{"id":3}]
				// and gives one city.
				jsonString = !jsonString.startsWith("[") ? "[" + jsonString + "]" : jsonString;
				Type listType = new TypeToken<ArrayList<AvCity>>(){}.getType();
				return PangoApplication.gson.fromJson(jsonString, listType);
			}
			catch (Exception e)
			{
				// A parse failure or a null string returns null, not an empty list.
				e.printStackTrace();
				return null;
			}
		}
	}
	
}
