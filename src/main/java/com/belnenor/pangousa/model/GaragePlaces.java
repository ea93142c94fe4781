/*
 * Serializable holder of three counts (spaces, capacity, available), built from optional numeric
 * text.
 */
package com.belnenor.pangousa.model;

import android.text.TextUtils;

import java.io.Serializable;

public class GaragePlaces implements Serializable {
    private static final long serialVersionUID = 1L;
    public int spaces = 0;
    public int capacity = 0;
    public int available = 9;

    /**
     * Empty or null text falls back to 0 for spaces and capacity, and to 9 for available.
     * Non-numeric text such as "ten" makes Integer.parseInt throw a NumberFormatException out of
     * the constructor.
     */
    public GaragePlaces(String capacity, String available, String spaces) {
        this.spaces = TextUtils.isEmpty(spaces) ? 0 : Integer.parseInt(spaces);
        this.capacity = TextUtils.isEmpty(capacity) ? 0 : Integer.parseInt(capacity);
        this.available = TextUtils.isEmpty(available) ? 9 : Integer.parseInt(available);
    }

    /**
     * Leaves the field initialisers in place: spaces 0, capacity 0, available 9.
     */
    public GaragePlaces() {
    }

    @Override
    public String toString() {
        return "GaragePlaces{" +
                "spaces=" + spaces +
                ", capacity=" + capacity +
                ", available=" + available +
                '}';
    }
}
