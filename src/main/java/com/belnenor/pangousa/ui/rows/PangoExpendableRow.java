package com.belnenor.pangousa.ui.rows;

import android.content.Context;
import android.transition.AutoTransition;
import android.transition.TransitionManager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * Toggleable row whose bottom container (the child view) shows only while the row is checked.
 */
public class PangoExpendableRow extends PangoToggleableRow {

    public PangoExpendableRow(Context context) {
        this(context, null);
    }

    public PangoExpendableRow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PangoExpendableRow(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs, defStyle, 0);
    }

    public PangoExpendableRow(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected void refresh() {
        super.refresh();
        setBottomContainerVisible(checked);
    }

    @Override
    public void setChildView(View child) {
        super.setChildView(child);
        setBottomContainerVisible(checked);
    }

    @Override
    public void setChecked(boolean checked, boolean withListener) {
        setChecked(checked, true, withListener);
    }

    /**
     * Expands or collapses the row; with animate false the change is immediate, and with
     * withListener false the stored click listener is not called.
     */
    public void setChecked(boolean checked, boolean animate, boolean withListener) {
        if (animate && isAttachedToWindow() && getRootView() instanceof ViewGroup)
            // Lists are left out: a transition cannot lift a view out of an AdapterView (it throws).
            TransitionManager.beginDelayedTransition((ViewGroup) getRootView(), new AutoTransition().excludeChildren(AdapterView.class, true));
        super.setChecked(checked, withListener);
    }

    /** Collapses the row without calling the listener. */
    public void reset(boolean animate) {
        setChecked(false, animate, false);
    }

    /** Pads the child view by 8dp on every side, or removes that padding. */
    public void addExtraPadding(boolean extra) {
        int padding = extra ? (int) (8 * getResources().getDisplayMetrics().density) : 0;
        bottomContainer.setPadding(padding, padding, padding, padding);
    }
}
