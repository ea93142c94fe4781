/*
 * Gives PangoChooser a PermitDefLocation item type with nothing added; the shorter constructors
 * pass null attrs and zero style values down to the four-argument one.
 */
package com.belnenor.pangousa.ui.rows.choosers;

import android.content.Context;
import android.util.AttributeSet;

import com.belnenor.pangousa.model.PermitDefLocation;

public class PermitCityChooser extends PangoChooser<PermitDefLocation> {

  public PermitCityChooser(Context ctx) {
    this(ctx, null);
  }

  public PermitCityChooser(Context ctx, AttributeSet attrs) {
    this(ctx, attrs, 0);
  }

  public PermitCityChooser(Context ctx, AttributeSet attrs, int defStyleAttr) {
    this(ctx, attrs, defStyleAttr, 0);
  }

  public PermitCityChooser(Context ctx, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(ctx, attrs, defStyleAttr, defStyleRes);
  }
}
