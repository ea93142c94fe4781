package com.belnenor.pangousa.ui.rows.settings;

/**
 * Interface to identify implementing widgets as a setting screen widget
 */
public interface PangoSetting {
    void setKey(String key);
    String getKey();

    /**
     * Values pass as strings; each widget defines its own encoding.
     */
    void setValue(String value);
    String getValue();

    void setAnalyticAction(String action);
}
