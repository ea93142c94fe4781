/*
 * Holds an access key and a secret key pair. parse builds the pair from a server answer by
 * decrypting the text first, then reading it with the shared Gson instance. The result is a
 * one-element list, which fits the Parseable contract.
 */
package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.utils.AES;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class AWSKeys implements Parseable<AWSKeys>
{
	private String AWSAccessKey;
	private String AWSSecretKey;

	public AWSKeys()
	{ }
	
	public AWSKeys(String accessKey, String secretKey)
	{
		AWSAccessKey = accessKey;
		AWSSecretKey = secretKey;
	}
	
	public String getAWSAccessKey()
	{
		return AWSAccessKey;
	}

	public void setAWSAccessKey(String accessKey)
	{
		AWSAccessKey = accessKey;
	}

	public String getAWSSecretKey()
	{
		return AWSSecretKey;
	}

	public void setAWSSecretKey(String secretKey)
	{
		AWSSecretKey = secretKey;
	}
	
	@Override
	public String toString()
	{
		return "AWSKeys{" +
			"AWSAccessKey='" + AWSAccessKey + '\'' +
			", AWSSecretKey='" + AWSSecretKey + '\'' +
			'}';
	}
	
	@Override
	public List<AWSKeys> parse(String jsonString)
	{
		// Locks the shared Gson instance so that parsers of different models never use it at the
		// same moment.
		synchronized (PangoApplication.gson)
		{
			try
			{
				// The answer is decrypted as it comes; it holds one JSON object.
				jsonString = AES.decrypt("REPLACE_WITH_KEY", jsonString);
				// The token describes a single AWSKeys and not a list, which is why the list is
				// built by hand below.
				Type listType = new TypeToken<AWSKeys>(){}.getType();
				ArrayList<AWSKeys> list = new ArrayList<>();
				list.add(PangoApplication.gson.<AWSKeys>fromJson(jsonString, listType));				
				return list;
			}
			catch (Exception e)
			{
				// A failure in decryption or in parsing returns null instead of an empty list, so
				// callers must check for null.
				e.printStackTrace();
				return null;
			}
		}
	}
	
}
