/*
 * Carries a permit request made of the workflow definition id, permit id, city id and the list of
 * WKFPermitFormData questions in its form. It can be built directly with the four-argument
 * constructor or read from JSON by parse. parse expects a single object and returns it inside a
 * one-element list to fit the list-returning Parseable contract, with the shared Gson lock held
 * during conversion.
 */
package com.belnenor.pangousa.model;

import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class WKFPermitRequestData implements Serializable, Parseable<WKFPermitRequestData> {
    private static final long serialVersionUID = 1L;

    public int WKFPermitDefId;
    public int PermitId;
    public int CityId;
    /**
     * The list reference is stored as given. The questions inside keep the formIDs they drew when
     * they were created.
     */
    public List<WKFPermitFormData> WKFQuestion;

    public WKFPermitRequestData() {

    }

    public WKFPermitRequestData(int WKFPermitDefId, int PermitId, int CityId, List<WKFPermitFormData> WKFQuestion) {
        this.WKFPermitDefId = WKFPermitDefId;
        this.PermitId = PermitId;
        this.CityId = CityId;
        this.WKFQuestion = WKFQuestion;
    }

    public int getWKFPermitDefId() {
        return WKFPermitDefId;
    }

    public void setWKFPermitDefId(int WKFPermitDefId) {
        this.WKFPermitDefId = WKFPermitDefId;
    }

    public int getPermitId() {
        return PermitId;
    }

    public void setPermitId(int permitId) {
        PermitId = permitId;
    }

    public int getCityId() {
        return CityId;
    }

    public void setCityId(int cityId) {
        CityId = cityId;
    }

    public List<WKFPermitFormData> getWKFQuestion() {
        return WKFQuestion;
    }

    public void setWKFQuestion(List<WKFPermitFormData> WKFQuestion) {
        this.WKFQuestion = WKFQuestion;
    }

    @Override
    public String toString() {
        return "WKFPermitRequestData{" +
                "WKFPermitDefId=" + WKFPermitDefId +
                ", PermitId=" + PermitId +
                ", CityId=" + CityId +
                ", WKFQuestion=" + WKFQuestion +
                '}';
    }
    @Override
    public List<WKFPermitRequestData> parse(String json) {
        synchronized (PangoApplication.gson) {
            try {
                // Parses one object, not an array. Array text fails to convert and ends in the
                // catch.
                WKFPermitRequestData result = PangoApplication.gson.fromJson(json, WKFPermitRequestData.class);
                List<WKFPermitRequestData> list = new ArrayList<>();
                // Wrapping the single result lets callers handle this type like the other parsers,
                // which return lists.
                list.add(result);
                return list;
            } catch (Exception e) {
                // On any parse failure the stack trace is printed and null is returned instead of
                // a list.
                e.printStackTrace();
                return null;
            }
        }
    }
}
