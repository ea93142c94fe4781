package com.belnenor.pangousa.ui.rows.choosers.interfaces;

import com.belnenor.pangousa.ui.rows.choosers.PangoChooser;

/**
 * Class: OnItemSelectedListener
 * <p/>
 * The interface of a PagoChooser selection listener
 */
public interface OnItemSelectedListener<T extends Descriptable> {
    void onItemSelected(PangoChooser<T> chooser, T item);

    /**
     * Receives a plain string instead of a typed item.
     */
    void onTextSelected(PangoChooser<T> chooser, String text);
}
