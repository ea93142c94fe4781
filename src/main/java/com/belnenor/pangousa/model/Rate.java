/*
 * A serializable rate entry made of charge and duration numbers, a price per unit and a message,
 * ordered by its index field.
 */
package com.belnenor.pangousa.model;

import java.io.Serializable;

public class Rate implements Comparable<Rate>, Serializable {

	public int charge_unit;
	public int duration;
	public int index;
	public String message;
	public int parkingLimitMin;
	public double price_per_unit;
	public int type;
	public int durationChargePrice;
	

	@Override
	public int compareTo(Rate another) {
		// Sorts ascending by index: indexes 2 and 5 give -3, so the rate with index 2 sorts first.
		return this.index - another.index;
	}


	@Override
	public String toString() {
		return "Rate{" +
				"charge_unit=" + charge_unit +
				", duration=" + duration +
				", index=" + index +
				", message='" + message + '\'' +
				", parkingLimitMin=" + parkingLimitMin +
				", price_per_unit=" + price_per_unit +
				", type=" + type +
				", durationChargePrice=" + durationChargePrice +
				'}';
	}
}
