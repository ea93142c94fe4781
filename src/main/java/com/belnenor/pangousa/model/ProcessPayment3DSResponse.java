/*
 * Holds a payment-processing reply with status, message, balance, nested AuthenticationData and a
 * PoolSpaceNumber string, and builds it from JSON. parse first logs the raw text through
 * BelnenorLogCat. It then wraps a single object into an array and, holding the lock on the shared
 * Gson instance, reads a list.
 */
package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;
import com.belnenor.pangousa.utils.BelnenorLogCat;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ProcessPayment3DSResponse implements Parseable <ProcessPayment3DSResponse>{

	private int status;
	private String message;
	private double balance;
	private AuthenticationData authentication_data;
	/**
	 * Unlike the lowercase fields beside it, this one keeps a capital P, which under Gson's
	 * default naming is the exact JSON key it reads.
	 */
	private String PoolSpaceNumber;

	public ProcessPayment3DSResponse()
	{}

	public ProcessPayment3DSResponse(int status, String message, double balance, AuthenticationData authenticationData,
									 String poolSpaceNumber) {
		this.status = status;
		this.message = message;
		this.balance = balance;
		this.authentication_data = authenticationData;
		this.PoolSpaceNumber = poolSpaceNumber;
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

	public double getBalance() {
		return balance;
	}

	public void setBalance(double balance) {
		this.balance = balance;
	}

	public AuthenticationData getAuthentication_data() {
		return authentication_data;
	}

	public void setAuthentication_data(AuthenticationData authenticationData) {
		this.authentication_data = authenticationData;
	}

	public String getPoolSpaceNumber() {
		return PoolSpaceNumber;
	}

	public void setPoolSpaceNumber(String poolSpaceNumber) {
		PoolSpaceNumber = poolSpaceNumber;
	}

	@Override
	public String toString() {
		return "PrepaidTopUpResponse{" +
				"status=" + status +
				", message='" + message + '\'' +
				", balance='" + balance + '\'' +
				", authentication_data=" + authentication_data +
				", PoolSpaceNumber=" + PoolSpaceNumber +
				'}';
	}

	@Override
	public List<ProcessPayment3DSResponse> parse(String json) {
		
		// Logs the raw JSON before any parsing, so input that later fails to parse is still
		// recorded; a null json is logged as the text null.
		BelnenorLogCat.v("Pango", "ProcessPayment3DSResponse: " + json);

		synchronized (PangoApplication.gson) {
            try {
            	if(!json.startsWith("[")) {
            		json = "[" + json + "]"; 
            	}
            	Type type = new TypeToken<ArrayList<ProcessPayment3DSResponse>>(){}.getType();
        		List<ProcessPayment3DSResponse> data = PangoApplication.gson.fromJson(json, type);
        		return data;
            } catch (Exception e) {
                e.printStackTrace();
                // Failures come back as null, not as an empty list.
                return null;
            }
        }
	}
	

}
