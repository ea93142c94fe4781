/*
 * Holds one parking garage record and normalizes its raw string inputs in the full constructor.
 * Empty inputs get defaults, coordinates are parsed to doubles, and the rate is reformatted last
 * by fixTotalRateFormat. Two garages count as equal when their names match.
 */
package com.belnenor.pangousa.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class BestParkingGarage implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public String name 					= "";
	public String imgURL 				= "";
	public String detailsURL 			= "";
	public String totalRate 			= "";
	public GarageAddress address 		= new GarageAddress();
	public GaragePlaces garagePlaces 	= new GaragePlaces();
	public double longitude, latitude; 

	public BestParkingGarage() {
		super();
	}
	
	/**
	 * A null garagePlaces or address keeps the empty instance from the field initializer, so
	 * neither field is null after this constructor. detailsURL is stored exactly as given.
	 */
	public BestParkingGarage(String name, String imgURL, String detailsURL,
			GarageAddress address, String latitude, String longitude,
			String totalRate, GaragePlaces garagePlaces) {

		if (garagePlaces != null)
			this.garagePlaces = garagePlaces;
		if (address != null)
			this.address = address;
		
		this.detailsURL = detailsURL;
		this.totalRate = TextUtils.isEmpty(totalRate) ? "N/A" : totalRate;
		// A null or empty coordinate becomes 0. A non-numeric one makes Double.parseDouble throw
		// NumberFormatException out of the constructor.
		this.latitude = TextUtils.isEmpty(latitude)? 0 : Double.parseDouble(latitude) ;
		this.longitude = TextUtils.isEmpty(longitude)? 0 : Double.parseDouble(longitude) ;		
		this.imgURL = TextUtils.isEmpty(imgURL) ? "" : imgURL;
		this.name = TextUtils.isEmpty(name) ? "" : name;
		// This call must run after totalRate is assigned, because it reads and rewrites that
		// field.
		fixTotalRateFormat();
	}
	
	private void fixTotalRateFormat(){
		
		// Only rates containing a dot are reformatted, to at most one decimal. For example, "4.75"
		// becomes "4.8" and "3.0" becomes "3". Locale.US keeps the separator a dot on any device
		// locale.
		if(totalRate.contains(".") && !totalRate.equals("N/A")){
		    double n     = Double.parseDouble(totalRate);
		    DecimalFormat df    = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.US));
		    totalRate = df.format(n);
		    
		    if(totalRate.endsWith(".0"))
		    	totalRate = totalRate.substring(0, totalRate.length()-2);
		}
	}

	@Override
	public boolean equals(Object o) {
		// Equality and hashCode both depend only on name, so they stay consistent with each other.
		if (o instanceof BestParkingGarage) 
			return name.equals(((BestParkingGarage) o).name);
		else
			return super.equals(o);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}

	@Override
	public String toString() {
		return "BestParkingGarage [name=" + name + ", imgURL=" + imgURL
				+ ", detailsURL=" + detailsURL + ", totalRate=" + totalRate
				+ ", longitude=" + longitude + ", latitude=" + latitude
				+ ", address=" + address + ", garagePlaces=" + garagePlaces
				+ "]";
	}	
}
