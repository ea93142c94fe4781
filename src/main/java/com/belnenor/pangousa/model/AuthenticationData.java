/*
 * Serializable result of an authentication request: a URL, a 3DS-method flag, an id and a
 * parameter string. parse takes either a single JSON object or an array of them and always aims to
 * return a list.
 */
package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AuthenticationData
	implements Parseable<AuthenticationData>, java.io.Serializable
{
	private String URL;
	
	private boolean has3DSmethod;
	private int id;
	private String parameters2;

	
	public AuthenticationData()
	{}


	public String getURL()
	{
		return URL;
	}

	public void setURL(String uRL)
	{
		URL = uRL;
	}

	public boolean isHas3DSmethod()
	{
		return has3DSmethod;
	}

	public void setHas3DSmethod(boolean has3DSmethod)
	{
		this.has3DSmethod = has3DSmethod;
	}

	public int getId()
	{
		return id;
	}

	public void setId(int id)
	{
		this.id = id;
	}

	public String getParameters2()
	{
		return parameters2;
	}

	public void setParameters2(String parameters2)
	{
		this.parameters2 = parameters2;
	}


	@Override
	public String toString()
	{
		return "AuthenticationData{URL='" + URL + "', has3DSmethod="
			+ has3DSmethod + ", id=" + id + ", parameters2='" + parameters2
			+ "'}";
	}
	
	@Override
	public List<AuthenticationData> parse(String jsonString)
	{
		synchronized (PangoApplication.gson)
		{
			try
			{
				// Wraps a lone object so that both forms parse as a list. For example, {"id":5}
				// becomes [{"id":5}], which gives a list of one.
				jsonString = !jsonString.startsWith("[") ? "[" + jsonString + "]" : jsonString;
				Type listType = new TypeToken<ArrayList<AuthenticationData>>(){}.getType();
				// Gson reads the list in one step through the generic list type.
				return PangoApplication.gson.fromJson(jsonString, listType);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// A null string fails at startsWith and arrives here too, so the caller gets null.
				return null;
			}
		}
	}


}
