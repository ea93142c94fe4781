/*
 * Holds a computed permit charge split into amount, convenience fee, VAT and total, in public
 * float fields that the constructor sets as given, without checking how total relates to the
 * others.
 */
package com.belnenor.pangousa.model;

import com.google.gson.reflect.TypeToken;
import com.belnenor.pangousa.app.PangoApplication;
import com.belnenor.pangousa.model.interfaces.Parseable;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PermitRateCalculate implements Serializable, Parseable<PermitRateCalculate>{

    public PermitRateCalculate() {
    }

    public PermitRateCalculate(float amount, float convFee, float total, float vat) {
        this.amount = amount;
        this.convFee = convFee;
        this.total = total;
        this.vat = vat;
    }

    public float amount;
    public float convFee;
    public float total;
    public float vat;

    /**
     * Expects one JSON object, not an array, and wraps the single result in a one-element list; an
     * array input makes Gson throw and yields null.
     */
    @Override
    public List<PermitRateCalculate> parse(String json) {
        synchronized (PangoApplication.gson) {
            try {
                Type collectionType = new TypeToken<PermitRateCalculate>() {}.getType();
                List<PermitRateCalculate> result = new ArrayList<>();
                result.add(PangoApplication.gson.fromJson(json, collectionType));
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }


}
