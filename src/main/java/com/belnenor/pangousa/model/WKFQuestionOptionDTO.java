/*
 * Holds one choice for a form question as a Value/Text pair. WKFPermitFormData copies Text into
 * its display list and Value into its parallel value list, so the two fields of one option end up
 * at the same index. parse converts a JSON array of such pairs through the shared Gson instance
 * while holding its lock.
 */
package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class WKFQuestionOptionDTO implements Serializable, Parseable<WKFQuestionOptionDTO> {
    private static final long serialVersionUID = 1L;

    public String Value;
    public String Text ;

    public WKFQuestionOptionDTO(){

    }
    public WKFQuestionOptionDTO(String value, String text) {
        Value = value;
        Text = text;
    }

    public String getValue() {
        return Value;
    }

    public void setValue(String value) {
        Value = value;
    }

    public String getText() {
        return Text;
    }

    public void setText(String text) {
        Text = text;
    }

    @Override
    public String toString() {
        return "WKFQuestionOptionDTO{" +
                "Value=" + Value +
                ", Text='" + Text + '\'' +
                '}';
    }

    @Override
    public List<WKFQuestionOptionDTO> parse(String json) {
        // Expects an array. A bare object or a null argument ends in the catch, which prints the
        // trace and returns null.
        synchronized (PangoApplication.gson) {
            try {
                Type listType = new TypeToken<ArrayList<WKFQuestionOptionDTO>>() {
                }.getType();
                List<WKFQuestionOptionDTO> result = PangoApplication.gson.fromJson(json, listType);
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
