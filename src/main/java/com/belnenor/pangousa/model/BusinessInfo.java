/*
 * Serializable holder of business display names, an image URL, an admin flag and a set of integer
 * fields. It has no behavior of its own.
 */
package com.belnenor.pangousa.model;

import java.io.Serializable;

public class BusinessInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	public String firstBusinessName, lastBusinessName, urlImage;
	public int myAccount;
	public int paymentMethod;
	public int vehicles;
	public int parkingSession;
	public int myReservation;
	public int purchaseReservation;
	public int pangoExtras;
	public int parkingTickets;
	public int save;
	public int additionalDrivers;
	public int settings;
	public int Id;
	public int map;
	public int pId;
	public boolean isAdmin;
	public int inbox;
}
