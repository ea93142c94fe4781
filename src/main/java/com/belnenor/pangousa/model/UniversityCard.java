/*
 * Models a card entry tied to a city id, with a name and a URL, and converts a JSON array of such
 * entries into a list. parse locks the shared PangoApplication.gson object, builds the list type
 * through a TypeToken, and returns null after printing the stack trace when deserialization
 * throws. The Descriptable methods expose only the numeric Id as text.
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

public class UniversityCard implements Serializable,Parseable<UniversityCard>,Descriptable {
    private static final long serialVersionUID = 1L;

    private int Id;
    private int CityId;
    private String Name;
    private String URL;

    public UniversityCard() {
    }

    public UniversityCard(int id, int cityId, String name, String URL) {
        Id = id;
        CityId = cityId;
        Name = name;
        this.URL = URL;
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public int getCityId() {
        return CityId;
    }

    public void setCityId(int cityId) {
        CityId = cityId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getURL() {
        return URL;
    }

    public void setURL(String URL) {
        this.URL = URL;
    }

    @Override
    public String toString() {
        return "TypesVehicle{" +
                "Id=" + Id +
                ", CityId='" + CityId + '\'' +
                ", Name='" + Name + '\'' +
                ", URL='" + URL + '\'' +
                '}';
    }

    @Override
    public List<UniversityCard> parse(String source) {
        List<UniversityCard> univCards = null;
        // Synchronizing on the shared Gson instance means that only one parse at a time uses it,
        // across every model class that locks the same object.
        synchronized (PangoApplication.gson)
        {
            try {
                // The TypeToken preserves the element type so that Gson creates UniversityCard
                // objects. Because no bracket wrapping happens here, a lone JSON object instead of
                // an array makes fromJson throw, and the catch turns that into null.
                Type collectionType = new TypeToken<ArrayList<UniversityCard>>(){}.getType();
                univCards = PangoApplication.gson.fromJson(source, collectionType);
            }catch (Exception excp)
            {
                excp.printStackTrace();
                return null;
            }
        }

        return univCards;
    }

    @Override
    public String getShortDescription() {
        // Id 7 becomes "7" for both the short and the long description.
        return "" + Id;
    }

    @Override
    public String getLongDescription() {
        return "" + Id;
    }
}
