/*
 * A serializable record of an id, name, type and value, each starting at zero or an empty string.
 */
package com.belnenor.pangousa.model;

import java.io.Serializable;

public class Restriction implements Serializable {

	public final static int ASK_FOR_INT_PAYMENT_OPTION = 2;

	private static final long serialVersionUID = 1L;

	public int id = 0;
	public String name = "";
	public int type = 0;
	public int value = 0;

	public Restriction(){}

	@Override
	public String toString() {
		return "Restriction{" +
				"Id=" + id +
				", name='" + name + '\'' +
				", type=" + type +
				", value=" + value +
				'}';
	}

	public static int getDefault(int type) {

		// Ignores type and returns 0 for every input.
		return 0;
	}

}
