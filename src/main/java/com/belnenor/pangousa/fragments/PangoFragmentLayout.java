/*
 * A LinearLayout whose horizontal position can be read and set as a fraction of its own width
 * rather than in pixels.
 */
package com.belnenor.pangousa.fragments;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class PangoFragmentLayout extends LinearLayout {

    public PangoFragmentLayout(Context context) {
        super(context);
    }

    public PangoFragmentLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public float getXFraction() {
        // For example, x = 540 on a width of 1080 gives 0.5; an unmeasured width of 0 gives 0
        // rather than dividing by zero.
        return getWidth() == 0 ? 0 : getX() / getWidth();
    }

    public void setXFraction(float xFraction) {
        final int width = getWidth();
        // Off-screen until the layout has been measured
        setX((width > 0) ? (xFraction * width) : -9999);
    }

}
