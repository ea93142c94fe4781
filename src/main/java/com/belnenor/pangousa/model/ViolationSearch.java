/*
 * Holds a violation search response (a message, an integer status and a list of ViolationActive
 * entries) and builds instances from JSON through the shared PangoApplication.gson. parse accepts
 * either a single JSON object or an array. It wraps a lone object in brackets, so both shapes go
 * through the same list conversion and the object case comes back as a list of one. Both
 * description methods return an empty string.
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

public class ViolationSearch implements Serializable, Parseable<ViolationSearch>, Descriptable {
    private static final long serialVersionUID = 1L;

    private String message;
    private int status;
    /**
     * The reference passed to the constructor or setter is stored and returned as is; nothing here
     * copies the list.
     */
    private List<ViolationActive> violationList;


    public ViolationSearch() {
    }

    public ViolationSearch(List<ViolationActive> violationList, String message, int status) {
        this.violationList = violationList;
        this.message = message;
        this.status = status;
    }

    public void setViolationsList(List<ViolationActive> violationList) {
        this.violationList = violationList;
    }

    public List<ViolationActive> getViolationsList() {
        return violationList;
    }


    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        return "Violations{" +
                "message='" + message + '\'' +
                ", status=" + status +
                ", violationList=" + violationList +
                '}';
    }

    @Override
    public List<ViolationSearch> parse(String jsonString) {
        // Locks the shared Gson instance, so this parse and the other model parsers that lock it
        // run one at a time.
        synchronized (PangoApplication.gson) {
            try {
                // For example {"status":1} becomes [{"status":1}] and parses to a one-element
                // list, while text already starting with [ is left alone. A null jsonString throws
                // here inside the try, so it ends in the catch.
                if (!jsonString.startsWith("[")) {
                    jsonString = "[" + jsonString + "]";
                }
                Type listType = new TypeToken<ArrayList<ViolationSearch>>() {
                }.getType();
                List<ViolationSearch> result = PangoApplication.gson.fromJson(jsonString, listType);
                return result;
            } catch (Exception e) {
                // Any failure, whether null input or malformed JSON, prints the stack trace and
                // returns null rather than an empty list, so callers must check for null.
                e.printStackTrace();
                return null;
            }
        }
    }

    @Override
    public String getShortDescription() {
        return "";
    }

    @Override
    public String getLongDescription() {
        return "";
    }
}
