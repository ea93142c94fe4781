package com.belnenor.pangousa.ui.rows.choosers.interfaces;

import com.belnenor.pangousa.ui.rows.choosers.PangoChooser;

/**
 * Class: OnItemEditListener
 * <p/>
 * The interface of a PagoChooser edit listener
 */
public interface OnItemEditListener<T extends Descriptable> {
    void onItemEdited(PangoChooser<T> chooser, T item);

    void onItemDeleted(PangoChooser<T> chooser, T item);

    /**
     * Takes no chooser or item, unlike the other two callbacks.
     */
    void AddItem();
}
