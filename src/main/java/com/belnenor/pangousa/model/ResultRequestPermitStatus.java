/*
 * Holds a permit request status reply: status, message, nested WKFPermitRequestData and a list of
 * plate strings. parse reads exactly one JSON object with the shared Gson instance and returns it
 * as a one-element list, which fits the Parseable list contract.
 */
package com.belnenor.pangousa.model;

import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ResultRequestPermitStatus implements Serializable, Parseable<ResultRequestPermitStatus> {

	private static final long serialVersionUID = 1L;

	private int status;
	private String message;
	private WKFPermitRequestData WKFRequest;
	/**
	 * The three-argument constructor does not set this, so it stays null until a setter or parsing
	 * fills it.
	 */
	public ArrayList<String> RequestPlates;

	public ResultRequestPermitStatus() {
	}

	public ResultRequestPermitStatus(int status, String message,
			WKFPermitRequestData WKFRequest) {
		this.status = status;
		this.message = message;
		this.WKFRequest = WKFRequest;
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

	public WKFPermitRequestData getWKFRequest() {
		return WKFRequest;
	}

	public void setWKFRequest(WKFPermitRequestData wKFRequest) {
		WKFRequest = wKFRequest;
	}
	
	public ArrayList<String> getRequestPlates()
	{
		return RequestPlates;
	}
	
	public void setRequestPlates(ArrayList<String> requestPlates)
	{
		RequestPlates = requestPlates;
	}

	@Override
	public String toString() {
		return "ResultRequestPermitStatus{" +
				"status=" + status +
				", message='" + message + '\'' +
				", WKFRequest=" + WKFRequest +
				", RequestPlates=" + RequestPlates +
				'}';
	}

	@Override
	public List<ResultRequestPermitStatus> parse(String json) {
		synchronized (PangoApplication.gson) {
			try {
				// Reads a single object rather than an array, with no bracket wrapping as in the
				// sibling models; a JSON array input throws and is returned as null.
				ResultRequestPermitStatus data = PangoApplication.gson.fromJson(
						json, ResultRequestPermitStatus.class);
				List<ResultRequestPermitStatus> dataL = new ArrayList<ResultRequestPermitStatus>();
				dataL.add(data);
				return dataL;
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
	}
}
