/*
 * Result of a barcode check, holding a status, a message, an init date and a ticket id. parse
 * reads it from JSON through the shared Gson instance.
 */
package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class CheckBarCode implements Parseable<CheckBarCode> {

	/**
	 * With default Gson field naming, JSON keys must match these names exactly, capitals included.
	 */
	private int TicketId;
	private int status;
	private long InitDate;
	private String message;
	
	public CheckBarCode() {
		super();
	}

	/**
	 * The parameter order (status, message, initDate, ticketId) differs from the field declaration
	 * order, so check the positions when calling it.
	 */
	public CheckBarCode(int status, String message, long initDate, int ticketId) {
		super();
		this.status = status;
		this.message = message;
		this.InitDate = initDate;
		this.TicketId = ticketId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public long getInitDate() {
		return InitDate;
	}

	public void setInitDate(long initDate) {
		this.InitDate = initDate;
	}

	public int getTicketId() {
		return TicketId;
	}

	public void setTicketId(int ticketId) {
		this.TicketId = ticketId;
	}
	
	public String toString() {
		return "CheckBarCode{" +
				"status=" + status +
				", message='" + message + '\'' +
				", InitDate=" + InitDate +
				", TicketId=" + TicketId +
				'}';
	}

	@Override
	public List<CheckBarCode> parse(String rParString) {
		synchronized (PangoApplication.gson) {
			List<CheckBarCode> list = null;

			try {
				// A single JSON object is wrapped into an array, so the result is a one-element
				// list. Returns null if parsing fails.
				String sResponse = rParString.startsWith("[") ? rParString : "[" + rParString + "]";
		        Type listType = new TypeToken<ArrayList<CheckBarCode>>(){}.getType();
				list = PangoApplication.gson.fromJson(sResponse, listType);
				
			} catch (Exception e) {
				e.printStackTrace();
			}			
			
			return list;
		}
	}
}
