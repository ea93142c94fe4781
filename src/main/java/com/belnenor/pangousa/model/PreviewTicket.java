/*
 * Holds a preview reply with a status, a message, a nullable Long ticket id and an Image64 string,
 * and parses it from JSON through the shared Gson instance, the same way the other model responses
 * do.
 */
package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PreviewTicket  implements Parseable <PreviewTicket>{

	/**
	 * Under Gson's default naming the capitalised field names are the JSON keys; TicketId is a
	 * boxed Long, so it stays null when its key is absent.
	 */
	private int Status;
	private String Message;
	private Long TicketId;
	private String Image64;

	public PreviewTicket()
	{}

	public PreviewTicket(int status, String message, Long ticketId, String image64) {
		Status = status;
		Message = message;
		TicketId = ticketId;
		Image64 = image64;
	}

	public int getStatus() {
		return Status;
	}

	public void setStatus(int status) {
		Status = status;
	}

	public String getMessage() {
		return Message;
	}

	public void setMessage(String message) {
		Message = message;
	}

	public Long getTicketId() {
		return TicketId;
	}

	public void setTicketId(Long ticketId) {
		TicketId = ticketId;
	}

	public String getImage64() {
		return Image64;
	}

	public void setImage64(String image64) {
		Image64 = image64;
	}

	@Override
	public String toString() {
		return "PreviewTicket{" +
				"Status=" + Status +
				", Message='" + Message + '\'' +
				", TicketId=" + TicketId +
				", Image64='" + Image64 + '\'' +
				'}';
	}

	@Override
	public List<PreviewTicket> parse(String json) {
		
		synchronized (PangoApplication.gson) {
            try {
            	// Wraps a lone object as a one-element array, so "{...}" and "[{...}]" both parse
            	// to a list; a parse error or null input returns null.
            	if(!json.startsWith("[")) {
            		json = "[" + json + "]"; 
            	}
            	Type type = new TypeToken<ArrayList<PreviewTicket>>(){}.getType();
        		List<PreviewTicket> data = PangoApplication.gson.fromJson(json, type);
        		return data;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
	}
	

}
