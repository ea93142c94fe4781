/*
 * Stores a payment card record with its holder and billing details. parse turns JSON into a list
 * of these records, and the two descriptions show the card in chooser rows.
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

public class CCInfo implements Serializable, Descriptable, Parseable<CCInfo> {

	private static final long serialVersionUID = 1L;
	public String first_name, last_name, address, city, country, email, expiry_date, 
				  last_4_digits, prepaid_card_id, token, state, zip_code, cvv, nickname, tokenizedCard;	
	public int account_id, prepaid_status, tokenId;
	public boolean active, isDefault;
	
	public CCInfo() {
		super();
	}

	public CCInfo(int account_id, boolean active, String address, String city,
			String country, String email, String expiry_date,
			String first_name, String last_4_digits, String last_name,
			String prepaid_card_id, int prepaid_status, String state,
			String token, int tokenId, String zip_code, String cvv,
			 String nickname, String tokenizedCard, boolean isDefault) {
		super();
		this.account_id = account_id;
		this.active = active;
		this.address = address;
		this.city = city;
		this.country = country;
		this.email = email;
		this.expiry_date = expiry_date;
		this.first_name = first_name;
		this.last_4_digits = last_4_digits;
		this.last_name = last_name;
		this.prepaid_card_id = prepaid_card_id;
		this.prepaid_status = prepaid_status;
		this.state = state;
		this.token = token;
		this.tokenId = tokenId;
		this.zip_code = zip_code;
		this.cvv = cvv;
		this.isDefault = isDefault;
		this.nickname = nickname;
		this.tokenizedCard = tokenizedCard;
	}

	@Override
	public List<CCInfo> parse(String rParString) {
		
		// The lock is the shared Gson instance, so every parse in these model classes runs one at
		// a time against the others.
		synchronized (PangoApplication.gson) {
			List<CCInfo> list = null;
			
			try {
				// A single object is wrapped into an array, so "{...}" becomes "[{...}]" and still
				// yields a one-element list. A null input throws inside the try and is caught.
				String sResponse = rParString.startsWith("[") ? rParString : "["+rParString+"]";
		        Type listType = new TypeToken<ArrayList<CCInfo>>(){}.getType();
				list = PangoApplication.gson.fromJson(sResponse, listType);
				
			} catch (Exception e) {
				e.printStackTrace();
			}				

			// Returns null when parsing fails, so callers must check for null before using the
			// list.
			return list;
		}
	}

	@Override
	public String getShortDescription() {
		return account_id +"";
	}

	@Override
	public String getLongDescription() {
		// A null first or last name appears as the text "null", for example "null Smith".
		return first_name + " " + last_name;
	}
}
