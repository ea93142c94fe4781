/*
 * Counters and amounts for an account: charges, minutes, unread messages, unseen parking sessions,
 * unpaid tickets, balance and QR-parked vehicles. The shared Gson instance reads them from a
 * single JSON object.
 */
package com.belnenor.pangousa.model;

import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.util.ArrayList;
import java.util.List;

public class AccountSummary
	implements Parseable<AccountSummary>
{
	
	/**
	 * The fields have no accessors. Gson fills them by name, and any key missing from the JSON
	 * leaves its field at 0.
	 */
	public double monthlyCharge;
	
	public int monthlyMinutes;
	
	public int unreadMessages;
	
	public int unseenParkingSessions;
	
	public int unpaidParkingTickets;
	
	public double balance;
	
	public int qrParkedVehicles;
	

	@Override
	public List<AccountSummary> parse(String jsonString)
	{
		synchronized (PangoApplication.gson)
		{
			try
			{
				// The answer is read as one object. Unlike the parsers that wrap text in brackets,
				// an array answer fails here and ends in the catch.
				AccountSummary summary = PangoApplication.gson.fromJson(jsonString, AccountSummary.class);
				List<AccountSummary> list = new ArrayList<AccountSummary>();
				list.add(summary);
				return list;
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// A failure returns null rather than an empty list.
				return null;
			}
		}
	}
	
	@Override
	public String toString()
	{
		return "AccountSummary{" +
			"monthlyCharge=" + monthlyCharge +
			", monthlyMinutes=" + monthlyMinutes +
			", unreadMessages=" + unreadMessages +
			", unseenParkingSessions=" + unseenParkingSessions +
			", unpaidParkingTickets=" + unpaidParkingTickets +
			", balance=" + balance +
			", qrParkedVehicles=" + qrParkedVehicles +
			'}';
	}
	
}
