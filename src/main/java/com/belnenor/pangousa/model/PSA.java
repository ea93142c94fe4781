/*
 * Describes one server-defined item with targeting settings, URLs, zone entries and time ranges,
 * and parses a JSON array of such items through the shared Gson instance. Gson fills the private
 * fields by reflection through the empty constructor, while the full constructor lets code build
 * an item directly. Getters and setters expose each field. Lists passed in or returned are the
 * very objects the item holds, so changing them changes the item. Both descriptions come from
 * Name.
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

public class PSA implements Serializable, Parseable<PSA>, Descriptable{
    private int Id;
    private int LocationBased;
    private String Name;
    private int OpeningApp;
    private boolean PointerMap;
    private long ShowPeriod;
    private String Action;
    private boolean ShowPins;
    private int ShowTime;
    private boolean SystemWide;
    private int Type;
    private List<String> Urls;
    private int ZoneEntered;
    private List<ZoneInfo> ZoneInfo;
    private List<TimeRanges> TimeRanges;

    /**
     * Assigns every argument to the field of the same name without checks, so null lists stay null
     * and list arguments are kept by reference rather than copied.
     */
    public PSA(int id, int locationBased, String name, int openingApp, boolean pointerMap,
               long showPeriod, String action, boolean showPins, int showTime, boolean systemWide,
               int type, List<String> urls, int zoneEntered, List<com.belnenor.pangousa.model.ZoneInfo> zoneInfo, List<com.belnenor.pangousa.model.TimeRanges> timeRanges) {
        Id = id;
        LocationBased = locationBased;
        Name = name;
        OpeningApp = openingApp;
        PointerMap = pointerMap;
        ShowPeriod = showPeriod;
        Action = action;
        ShowPins = showPins;
        ShowTime = showTime;
        SystemWide = systemWide;
        Type = type;
        Urls = urls;
        ZoneEntered = zoneEntered;
        ZoneInfo = zoneInfo;
        TimeRanges = timeRanges;
    }

    /**
     * Provides the no-argument form that Gson calls when deserializing, since the full constructor
     * would otherwise be the only one.
     */
    public PSA(){

    }

    /**
     * Unlike MyReservation.parse, this does not wrap the string, so a single JSON object instead
     * of an array makes Gson throw and the method returns null. An empty or null string makes Gson
     * return null without throwing.
     */
    @Override
    public List<PSA> parse(String string) {
        // Locks the same shared Gson instance as the other model parsers, so it never runs at the
        // same time as them.
        synchronized (PangoApplication.gson) {
            try {
                Type type = new TypeToken<ArrayList<PSA>>() {
                }.getType();
                List<PSA> result = PangoApplication.gson.fromJson(string, type);
                return result;
            } catch (Exception e) {
                // Failures are only printed; callers get null and must check for it.
                e.printStackTrace();
                return null;
            }
        }
    }

    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    public int getLocationBased() {
        return LocationBased;
    }

    public void setLocationBased(int locationBased) {
        LocationBased = locationBased;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public int getOpeningApp() {
        return OpeningApp;
    }

    public void setOpeningApp(int openingApp) {
        OpeningApp = openingApp;
    }

    public boolean getPointerMap() {
        return PointerMap;
    }

    public void setPointerMap(boolean pointerMap) {
        PointerMap = pointerMap;
    }

    public long getShowPeriod() {
        return ShowPeriod;
    }

    public void setShowPeriod(long showPeriod) {
        ShowPeriod = showPeriod;
    }

    public String getAction() {
        return Action;
    }

    public void setAction(String action) {
        Action = action;
    }

    public boolean isShowPins() {
        return ShowPins;
    }

    public void setShowPins(boolean showPins) {
        ShowPins = showPins;
    }

    public int getShowTime() {
        return ShowTime;
    }

    public void setShowTime(int showTime) {
        ShowTime = showTime;
    }

    public boolean isSystemWide() {
        return SystemWide;
    }

    public void setSystemWide(boolean systemWide) {
        SystemWide = systemWide;
    }

    public int getType() {
        return Type;
    }

    public void setType(int type) {
        Type = type;
    }

    /**
     * Returns the held list itself, so a caller that modifies it changes this item.
     */
    public List<String> getUrls() {
        return Urls;
    }

    public void setUrls(List<String> urls) {
        Urls = urls;
    }

    public int getZoneEntered() {
        return ZoneEntered;
    }

    public void setZoneEntered(int zoneEntered) {
        ZoneEntered = zoneEntered;
    }

    /**
     * Returns the held list itself, not a copy.
     */
    public List<com.belnenor.pangousa.model.ZoneInfo> getZoneInfo() {
        return ZoneInfo;
    }

    public void setZoneInfo(List<com.belnenor.pangousa.model.ZoneInfo> zoneInfo) {
        ZoneInfo = zoneInfo;
    }

    public List<com.belnenor.pangousa.model.TimeRanges> getTimeRanges() {
        return TimeRanges;
    }

    public void setTimeRanges(List<com.belnenor.pangousa.model.TimeRanges> timeRanges) {
        TimeRanges = timeRanges;
    }

    /**
     * Lists print through their elements' own toString.
     */
    @Override
    public String toString() {
        return "PSA{" +
                "Id=" + Id +
                ", LocationBased=" + LocationBased +
                ", Name='" + Name + '\'' +
                ", OpeningApp=" + OpeningApp +
                ", PointerMap=" + PointerMap +
                ", ShowPeriod=" + ShowPeriod +
                ", Action=" + Action +
                ", ShowPins=" + ShowPins +
                ", ShowTime=" + ShowTime +
                ", SystemWide=" + SystemWide +
                ", Type=" + Type +
                ", Urls=" + Urls +
                ", ZoneEntered=" + ZoneEntered +
                ", ZoneInfo=" + ZoneInfo +
                ", TimeRanges=" + TimeRanges +
                '}';
    }

    /**
     * Both descriptions return Name, so a null Name gives null for both.
     */
    @Override
    public String getShortDescription() {
        return Name;
    }

    @Override
    public String getLongDescription() {
        return Name;
    }
}
