/*
 * Exposes static init and reset methods that take no action.
 */
package com.belnenor.pangousa.app.analytics;

import android.content.Context;

@SuppressWarnings({"Convert2Lambda", "unused"})
public class MixpanelEventDispatcher {

  public static void init(Context context) {
  }

  public static void reset() {
  }
}
