/*
 * Holds one vehicle type entry (an id, a type label and a flag) and turns a JSON array of such
 * entries into a list. parse uses the shared PangoApplication.gson under a lock on that object and
 * never reads this instance's fields, so any instance, even one made with the no-arg constructor,
 * can serve as the parser. Both Descriptable methods return the same vehType label.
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

public class TypesVehicle implements Serializable,Parseable<TypesVehicle>,Descriptable {
    private static final long serialVersionUID = 1L;

    private int Id;
    private String vehType;
    private boolean Default;

    public TypesVehicle() {
    }

    public TypesVehicle(int id, String vehType, boolean Default) {
        Id = id;
        this.vehType = vehType;
        this.Default = Default;
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public String getVehType() {
        return vehType;
    }

    public void setVehType(String vehType) {
        this.vehType = vehType;
    }

    @Override
    public String toString() {
        return "TypesVehicle{" +
                "Id=" + Id +
                ", vehType='" + vehType + '\'' +
                ", Default='" + Default + '\'' +
                '}';
    }

    @Override
    public List<TypesVehicle> parse(String source) {
        List<TypesVehicle> typesVehicle = null;
        // Locking the shared Gson object keeps concurrent parses from the model classes from using
        // it at the same time. Any exception, such as one from a malformed payload, is printed and
        // turned into a null result.
        synchronized (PangoApplication.gson)
        {
            try {
                // The anonymous TypeToken subclass keeps the ArrayList<TypesVehicle> element type
                // at runtime despite erasure, so Gson builds TypesVehicle objects rather than
                // generic maps.
                Type collectionType = new TypeToken<ArrayList<TypesVehicle>>(){}.getType();
                typesVehicle = PangoApplication.gson.fromJson(source, collectionType);
            }catch (Exception excp)
            {
                excp.printStackTrace();
                return null;
            }
        }

        return typesVehicle;
    }

    @Override
    public String getShortDescription() {
        return vehType;
    }

    @Override
    public String getLongDescription() {
        return vehType;
    }

}
