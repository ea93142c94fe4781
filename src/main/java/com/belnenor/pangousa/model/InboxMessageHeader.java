/*
 * Groups InboxMessage entries under one long date. parse decodes a JSON array of such groups with
 * the shared Gson instance.
 */
package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class InboxMessageHeader implements Parseable<InboxMessageHeader>{
	public long date;
	
	public ArrayList<InboxMessage> messages;
	@Override
	public List<InboxMessageHeader> parse(String data) {
		List<InboxMessageHeader> ret = null;
		// Serialises use of the single Gson object with the other parse methods that lock it.
		synchronized (PangoApplication.gson) {
			try {
				Type currentType = new TypeToken<ArrayList<InboxMessageHeader>>(){}.getType();
				ret =  PangoApplication.gson.fromJson(data, currentType);
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		return ret;
	}
	@Override
	public String toString() {
		return "InboxMessageHeader{date=" + date + ", messages=" + messages + "}";
	}

	
}
