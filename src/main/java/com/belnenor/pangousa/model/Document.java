/*
 * Pairs a display name and an Android Uri with an int id. Both Descriptable methods return null,
 * so callers reading a description must handle null.
 */
package com.belnenor.pangousa.model;

import android.net.Uri;

import com.belnenor.pangousa.ui.rows.choosers.interfaces.Descriptable;

public class Document implements Descriptable {
    /**
     * Stores the three values as given, with no null checks.
     */
    public Document(String name, Uri data, int id) {
        super();
        this.name = name;
        this.data = data;
        this.id = id;
    }

    @Override
    public String getShortDescription() {
        return null;
    }

    @Override
    public String getLongDescription() {
        return null;
    }

    public String name;
    public Uri data;
    public int id;

    @Override
    public String toString() {
        return "Document{" +
                "name='" + name + '\'' +
                ", data=" + data +
                ", id=" + id +
                '}';
    }

}
