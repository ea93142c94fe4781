/*
 * Serializable pair of an int id and a text. The text serves as both descriptions. parse decodes a
 * JSON array of such pairs through the shared Gson instance and gives null when decoding fails.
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

public class GenericModel implements Serializable, Parseable<GenericModel>, Descriptable {

    private static final long serialVersionUID = 1L;
    private String text;
    private int id;

    /**
     * Leaves text null and id 0. Gson can use this constructor before setting the fields from
     * JSON.
     */
    public GenericModel() {
        super();
    }

    /**
     * The parameter order is id first, then text.
     */
    public GenericModel(int Id, String text) {
        super();
        this.id = Id;
        this.text = text;
    }

    public int getId() {
        return id;
    }

    public void setId(int Id) {
        this.id = Id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return "GenericModel{" +
                "Id=" + id +
                ", text='" + text + '\'' +
                '}';
    }

    /**
     * Needs a JSON array as input. A single object is not wrapped, so Gson throws, the error is
     * printed and null is returned.
     */
    @Override
    public List<GenericModel> parse(String data) {
        List<GenericModel> ret = null;
        // Locks the shared Gson object so parses that synchronise on it do not overlap.
        synchronized (PangoApplication.gson) {
            try {
                // The TypeToken subclass preserves the generic ArrayList<GenericModel> type for
                // Gson.
                Type currentType = new TypeToken<ArrayList<GenericModel>>() {
                }.getType();
                // A null data string makes Gson return null, so ret stays null.
                ret = PangoApplication.gson.fromJson(data, currentType);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    /**
     * Both descriptions return the raw text, which is null when no text was set.
     */
    @Override
    public String getShortDescription() {
        return text;
    }

    @Override
    public String getLongDescription() {
        return text;
    }
}
