/*
 * Holds a violations response: a message, an integer status, and separate lists of active and paid
 * violations. parse turns JSON text into instances through the shared PangoApplication.gson. A
 * single object is accepted by wrapping it into an array first, so callers always get a list (one
 * element in that case) or null on failure. The short and long descriptions are both empty
 * strings.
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

public class Violations implements Serializable, Parseable<Violations>, Descriptable {
    private static final long serialVersionUID = 1L;

    private String message;
    private int status;
    /**
     * Active and paid entries are kept in two independent lists of different element types. The
     * constructor and setters store the given references without copying.
     */
    private List<ViolationActive> ViolationsActive;
    private List<ViolationPaid> ViolationsPaid;

    public Violations() {
    }

    public Violations(List<ViolationActive> violationsActive, List<ViolationPaid> violationsPaid, String message, int status) {
        ViolationsActive = violationsActive;
        ViolationsPaid = violationsPaid;
        this.message = message;
        this.status = status;
    }

    public List<ViolationActive> getViolationsActive() {
        return ViolationsActive;
    }

    public void setViolationsActive(List<ViolationActive> violationsActive) {
        ViolationsActive = violationsActive;
    }

    public List<ViolationPaid> getViolationsPaid() {
        return ViolationsPaid;
    }

    public void setViolationsPaid(List<ViolationPaid> violationsPaid) {
        ViolationsPaid = violationsPaid;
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
                ", ViolationsActive=" + ViolationsActive +
                ", ViolationsPaid=" + ViolationsPaid +
                '}';
    }

    @Override
    public List<Violations> parse(String jsonString) {
        // Holding the shared Gson lock serializes this parse with every other parser that
        // synchronizes on the same object.
        synchronized (PangoApplication.gson) {
            try {
                // Normalizes input so one array type token covers both shapes. {"message":"x"} is
                // parsed as [{"message":"x"}], yielding a list with one Violations.
                if (!jsonString.startsWith("[")) {
                    jsonString = "[" + jsonString + "]";
                }
                Type listType = new TypeToken<ArrayList<Violations>>() {
                }.getType();
                List<Violations> result = PangoApplication.gson.fromJson(jsonString, listType);
                return result;
            } catch (Exception e) {
                // Malformed text, a null argument or a Gson error all print the stack trace and
                // return null instead of a list.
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
