/*
 * Represents one vehicle fuel type offered for choice: a numeric Id, the display text and whether
 * it is the default. parse reads a JSON array of them under the shared Gson lock, and both chooser
 * descriptions show the fuel type text.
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

public class TypesFuelVehicle implements Serializable, Parseable<TypesFuelVehicle>, Descriptable {

    private static final long serialVersionUID = 1L;

    private int Id;
    private String vehFuelType;
    /**
     * Only the lower-case word default is a Java keyword, so the capitalized field name is legal;
     * the constructor and the setter take it as isDefault and aDefault.
     */
    private boolean Default;

    public TypesFuelVehicle() {

    }

    /**
     * Stores the values as given; nothing here keeps a list of these to at most one entry marked
     * as default.
     */
    public TypesFuelVehicle(int Id, String vehFuelType, boolean isDefault) {
        this.Id = Id;
        this.vehFuelType = vehFuelType;
        this.Default = isDefault;
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getVehFuelType() {
        return vehFuelType;
    }

    public void setVehFuelType(String vehFuelType) {
        this.vehFuelType = vehFuelType;
    }

    public boolean isDefault() {
        return Default;
    }

    public void setDefault(boolean aDefault) {
        Default = aDefault;
    }

    @Override
    public String toString() {
        return "TypesFuelVehicle{" +
                "Id=" + Id +
                ", vehFuelType='" + vehFuelType + '\'' +
                ", Default='" + Default + '\'' +
                '}';
    }

    @Override
    public List<TypesFuelVehicle> parse(String data) {
        synchronized (PangoApplication.gson) {
            try {
                List<TypesFuelVehicle> response = null;
                // No wrapping here: data must already be a JSON array, and an object or malformed
                // text is printed and yields null.
                Type listType = new TypeToken<ArrayList<TypesFuelVehicle>>() {
                }.getType();
                response = PangoApplication.gson.fromJson(data, listType);
                return response;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    @Override
    public String getShortDescription() {
        // A null fuel type passes through as a null description, in both the short and the long
        // form.
        return vehFuelType;
    }

    @Override
    public String getLongDescription() {
        return vehFuelType;
    }
}
