package com.belnenor.pangousa.ui.rows.choosers.interfaces;

/**
 * Class: Descriptable
 * <p/>
 * A bean to be used in PagoChooser as an item for selection
 */
public interface Descriptable {
    /**
     * Each item supplies both a short and a long text for display.
     */
    String getShortDescription();

    String getLongDescription();
}
