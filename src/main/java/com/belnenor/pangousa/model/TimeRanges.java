/*
 * Describes a span of days and a span of times of day, with days as ints and times as strings in
 * whatever form they arrive. parse reads a JSON array into a list under the shared Gson lock, and
 * the Descriptable methods return empty text.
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

/**
 * Declares no serialVersionUID, so Java serialization computes one from the class shape, and a
 * change to its fields or methods makes earlier serialized instances unreadable.
 */
public class TimeRanges implements Serializable, Parseable<TimeRanges>, Descriptable {

    /**
     * Day numbers are stored as given; nothing here checks their range or that DayFrom is not
     * after DayTo.
     */
    private int DayFrom;
    private int DayTo;
    /**
     * Times stay strings that nothing here parses, so their format and order are whatever the
     * producer sends.
     */
    private String TimeFrom;
    private String TimeTo;

    public TimeRanges() {
    }

    public TimeRanges(int DayFrom, int DayTo, String TimeFrom, String TimeTo) {
        this.DayFrom = DayFrom;
        this.DayTo = DayTo;
        this.TimeFrom = TimeFrom;
        this.TimeTo = TimeTo;
    }

    @Override
    public List<TimeRanges> parse(String data) {
        synchronized (PangoApplication.gson) {
            try {
                List<TimeRanges> response = null;
                // data must be a JSON array: a single object is not wrapped here, so parsing
                // fails, the error is printed and null is returned.
                Type listType = new TypeToken<ArrayList<TimeRanges>>() {
                }.getType();
                response = PangoApplication.gson.fromJson(data, listType);
                return response;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    public int getDayFrom() {
        return DayFrom;
    }

    public void setDayFrom(int dayFrom) {
        DayFrom = dayFrom;
    }

    public int getDayTo() {
        return DayTo;
    }

    public void setDayTo(int dayTo) {
        DayTo = dayTo;
    }

    public String getTimeFrom() {
        return TimeFrom;
    }

    public void setTimeFrom(String timeFrom) {
        TimeFrom = timeFrom;
    }

    public String getTimeTo() {
        return TimeTo;
    }

    public void setTimeTo(String timeTo) {
        TimeTo = timeTo;
    }

    @Override
    public String toString() {
        return "TimeRanges{" +
                "DayFrom=" + DayFrom +
                ", DayTo=" + DayTo +
                ", TimeFrom='" + TimeFrom + '\'' +
                ", TimeTo='" + TimeTo + '\'' +
                '}';
    }

    @Override
    public String getShortDescription() {
        // Both descriptions are empty, so a chooser row built from this shows no text.
        return "";
    }

    @Override
    public String getLongDescription() {
        return "";
    }
}
