/*
 * Reply describing whether an account has a business side, with personal and business account ids,
 * a status and a message. parse reads it from JSON, and both descriptions show the message.
 */
package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CheckBusiness implements Serializable, Parseable<CheckBusiness>, Descriptable {

	private static final long serialVersionUID = 1L;
	public boolean hasBusiness;
	public int personalAccount, businessAccount, status;
	public String message;

	@Override
	public List<CheckBusiness> parse(String rParString) {
	
		synchronized (PangoApplication.gson) {
			List<CheckBusiness> list = null;
			
			try {
				// A bare object is wrapped into an array before Gson reads it. The method returns
				// null if any step throws.
				String sResponse = rParString.startsWith("[") ? rParString : "["+rParString+"]";
		        Type listType = new TypeToken<ArrayList<CheckBusiness>>(){}.getType();
				list = PangoApplication.gson.fromJson(sResponse, listType);
				
			} catch (Exception e) {
				e.printStackTrace();
			}				

			return list;
		}
	}
	
	@Override
	public String toString() {
		return "CheckBusiness{" +
				"hasBusiness=" + hasBusiness +
				", personalAccount=" + personalAccount +
				", businessAccount=" + businessAccount +
				", status=" + status +
				", message='" + message + '\'' +
				'}';
	}

	@Override
	public String getShortDescription() {
		// Both descriptions return message, which may be null if the JSON had no message.
		return message;
	}

	@Override
	public String getLongDescription() {
		return message;
	}
}
