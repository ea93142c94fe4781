/*
 * A data holder filled from a JSON reply: status and message, a balance, two integer ids and a
 * nested AuthenticationData. parse is the entry point, turning a JSON object or array string into
 * a list of these through the shared PangoApplication.gson instance. The constructor, setters and
 * toString only copy or print the same six fields.
 */
package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PrepaidTopUpResponse implements Parseable <PrepaidTopUpResponse>{

	/**
	 * Under Gson's default naming these field names are the JSON keys, so renaming one, for
	 * example making prepaid_card_id camelCase like its constructor parameter, changes which key
	 * gets read.
	 */
	private int status;
	private String message;
	private double balance;
	private int prepaid_card_id;
	private int payment_id;
	private AuthenticationData authentication_data;

	public PrepaidTopUpResponse()
	{}

	public PrepaidTopUpResponse(int status, String message, double balance, int prepaidCardId, int payment_id, AuthenticationData authenticationData) {
		this.status = status;
		this.message = message;
		this.balance = balance;
		this.prepaid_card_id = prepaidCardId;
		this.payment_id = payment_id;
		this.authentication_data = authenticationData;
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

	public int getPrepaid_card_id() {
		return prepaid_card_id;
	}

	public void setPrepaid_card_id(int prepaidCardId) {
		this.prepaid_card_id = prepaidCardId;
	}

	public int getPayment_id() {
		return payment_id;
	}

	public void setPayment_id(int payment_id) {
		this.payment_id = payment_id;
	}

	public AuthenticationData getAuthentication_data() {
		return authentication_data;
	}

	public void setAuthentication_data(AuthenticationData authenticationData) {
		this.authentication_data = authenticationData;
	}

	@Override
	public String toString() {
		return "PrepaidTopUpResponse{" +
				"status=" + status +
				", message='" + message + '\'' +
				", balance=" + balance +
				", prepaid_card_id=" + prepaid_card_id +
				", payment_id=" + payment_id +
				", authentication_data=" + authentication_data +
				'}';
	}

	@Override
	public List<PrepaidTopUpResponse> parse(String json) {
		
		// Locks the shared Gson instance, so this parse and the other model parse methods that
		// lock it run one at a time.
		synchronized (PangoApplication.gson) {
            try {
            	// A bare object is wrapped into a one-element array so one list type handles both
            	// shapes: {"status":1} becomes [{"status":1}] and yields a list of size 1.
            	if(!json.startsWith("[")) {
            		json = "[" + json + "]"; 
            	}
            	Type type = new TypeToken<ArrayList<PrepaidTopUpResponse>>(){}.getType();
        		List<PrepaidTopUpResponse> data = PangoApplication.gson.fromJson(json, type);
        		return data;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
	}
	

}
