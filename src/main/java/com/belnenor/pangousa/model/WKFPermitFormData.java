/*
 * Models one question of a permit form: its type code, title, current and default value, selection
 * limits, grouping and visibility flags, and an optional list of WKFQuestionOptionDTO choices.
 * Every constructor draws a sequential formID from a static counter shared across the process.
 * getLstTexts and getLstValues project the options into two parallel lists, each headed by the
 * question's own Title or Value, so an index chosen in one list finds its match in the other.
 * parse reads a JSON array of questions through the shared Gson instance.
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
import java.util.concurrent.atomic.AtomicInteger;

public class WKFPermitFormData implements Serializable, Parseable<WKFPermitFormData>, Descriptable {
    private static final long serialVersionUID = 1L;
    /**
     * Static, so it is shared by all instances and not serialized. It only increases: the first
     * object built in the process gets id 1, the next 2, and so on.
     */
    private static final AtomicInteger count = new AtomicInteger(0);
    public int WKFQuestionType;
    public String Title;
    public String Value;
    public String DefaultValue;
    public boolean Multiple;
    public boolean Optional;
    public List<WKFQuestionOptionDTO> Options;
    public int MinItems;
    public int MaxItems;
    /**
     * Empty rather than null until assigned. The full constructor overwrites both grouping strings
     * with whatever it is given, null included.
     */
    public String GroupOrder = "";
    public String GroupLocal = "";
    public String TitleParent;
    public boolean IsHidden = false;
    public boolean ShowAdd = false;
    public boolean ShowDelete = false;

    /**
     * Set in each constructor from count. If parsed JSON carries a formID key, that value replaces
     * the drawn id after construction.
     */
    public int formID;


    /**
     * Rebuilt on every call to getLstTexts or getLstValues. They stay null until one of those
     * runs, and toString prints whatever the last call left.
     */
    public ArrayList<String> lstTexts;
    public ArrayList<String> lstValues;

    public WKFPermitFormData() {
        // Gson creates parsed instances through this constructor, so each parsed question also
        // draws a fresh id.
        formID = count.incrementAndGet();
    }

    public WKFPermitFormData(int wKFQuestionType, String title, String value, String defaultValue, boolean multiple, boolean optional, List<WKFQuestionOptionDTO> options, int minItems, int maxItems, String GroupOrder,
                             String groupLocal, String titleParent,
                             boolean isHidden, boolean showAdd, boolean showDelete) {
        WKFQuestionType = wKFQuestionType;
        Title = title;
        Value = value;
        DefaultValue = defaultValue;
        Multiple = multiple;
        Optional = optional;
        Options = options;
        MinItems = minItems;
        MaxItems = maxItems;
        this.GroupOrder = GroupOrder;
        GroupLocal = groupLocal;
        TitleParent = titleParent;
        IsHidden = isHidden;
        ShowAdd = showAdd;
        ShowDelete = showDelete;
        formID = count.incrementAndGet();
    }

    public int getWKFQuestionType() {
        return WKFQuestionType;
    }

    public void setWKFQuestionType(int WKFQuestionType) {
        this.WKFQuestionType = WKFQuestionType;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getValue() {
        return Value;
    }

    public void setValue(String value) {
        Value = value;
    }

    public String getDefaultValue() {
        return DefaultValue;
    }

    public void setDefaultValue(String defaultValue) {
        DefaultValue = defaultValue;
    }

    public boolean isMultiple() {
        return Multiple;
    }

    public void setMultiple(boolean multiple) {
        Multiple = multiple;
    }

    public boolean isOptional() {
        return Optional;
    }

    public void setOptional(boolean optional) {
        Optional = optional;
    }

    public List<WKFQuestionOptionDTO> getOptions() {
        return Options;
    }

    public void setOptions(List<WKFQuestionOptionDTO> options) {
        Options = options;
    }

    public int getMinItems() {
        return MinItems;
    }

    public void setMinItems(int minItems) {
        MinItems = minItems;
    }

    public int getMaxItems() {
        return MaxItems;
    }

    public void setMaxItems(int maxItems) {
        MaxItems = maxItems;
    }

    public String getGroupOrder() {
        return GroupOrder;
    }

    public void setGroupOrder(String groupOrder) {
        GroupOrder = groupOrder;
    }

    public String getTitleParent() {
        return TitleParent;
    }

    public void setTitleParent(String titleParent) {
        TitleParent = titleParent;
    }

    public String getGroupLocal() {
        return GroupLocal;
    }

    public void setGroupLocal(String groupLocal) {
        GroupLocal = groupLocal;
    }

    public boolean isHidden() {
        return IsHidden;
    }

    public void setHidden(boolean isHidden) {
        IsHidden = isHidden;
    }

    public boolean isShowAdd() {
        return ShowAdd;
    }

    public void setShowAdd(boolean showAdd) {
        ShowAdd = showAdd;
    }

    public boolean isShowDelete() {
        return ShowDelete;
    }

    public void setShowDelete(boolean showDelete) {
        ShowDelete = showDelete;
    }

    /**
     * Builds a new list on each call, adds the option texts in order, then inserts Title at index
     * 0 and stores the list in lstTexts. With Title "Color" and option texts "Red" and "Blue", the
     * result is [Color, Red, Blue]. With null Options it is just [Color].
     */
    public ArrayList<String> getLstTexts(){
        lstTexts = new ArrayList<>();
        if(Options != null) {
            for (WKFQuestionOptionDTO obj : Options
                    ) {
                lstTexts.add(obj.Text);
            }
        }
        lstTexts.add(0, Title);
        return lstTexts;
    }

    /**
     * Mirrors getLstTexts, using option values and this question's Value at index 0, so index i
     * refers to the same entry in both lists. For options (r, Red) and (b, Blue) with Value v, the
     * lists are [v, r, b] and [Title, Red, Blue].
     */
    public ArrayList<String> getLstValues(){
        lstValues = new ArrayList<>();
        if(Options != null) {
            for (WKFQuestionOptionDTO obj : Options
                    ) {
                lstValues.add(obj.Value);
            }
        }
        lstValues.add(0, Value);
        return lstValues;
    }

    @Override
    public String toString() {
        return "WKFPermitFormData{" +
                "WKFQuestionType=" + WKFQuestionType +
                ", Title='" + Title + '\'' +
                ", Value='" + Value + '\'' +
                ", DefaultValue='" + DefaultValue + '\'' +
                ", Multiple=" + Multiple +
                ", Optional=" + Optional +
                ", Options=" + Options +
                ", MinItems=" + MinItems +
                ", MaxItems=" + MaxItems +
                ", GroupOrder='" + GroupOrder + '\'' +
                ", Doc=" + Doc +
                ", GroupLocal='" + GroupLocal + '\'' +
                ", TitleParent='" + TitleParent + '\'' +
                ", IsHidden=" + IsHidden +
                ", ShowAdd=" + ShowAdd +
                ", ShowDelete=" + ShowDelete +
                ", formID=" + formID +
                ", lstTexts=" + lstTexts +
                ", lstValues=" + lstValues +
                '}';
    }

    @Override
    public List<WKFPermitFormData> parse(String json) {
        // No bracket wrapping is done here, so the text must already be a JSON array. A bare
        // object makes Gson throw, and the catch returns null.
        synchronized (PangoApplication.gson) {
            try {
                Type listType = new TypeToken<ArrayList<WKFPermitFormData>>() {
                }.getType();
                List<WKFPermitFormData> result = PangoApplication.gson.fromJson(json, listType);
                return result;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
    }

    public Document Doc;

    @Override
    public String getShortDescription() {
        // Both descriptions are null for this type, unlike the empty strings returned by the
        // violation models.
        return null;
    }

    @Override
    public String getLongDescription() {
        return null;
    }
}
