/*
 * Sets the calls an activity must provide to host PangoSimpleFragment screens. Fragments use it to
 * push and pop fragments on a stack and read the top one, set the title and icon, and show or hide
 * a loading overlay with an optional message. They also use it to hide the keyboard and to show or
 * hide a marker popup anchored to a view.
 */
package com.belnenor.pangousa.fragments;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.fragment.app.Fragment;

public interface PangoFragmentActivity {
    String PAY_WIZARD_MODE = "payWizard";

    void popFragment();
    Fragment getTopFragment();
    void popAllFragments();
    void setTitle(String title, Drawable icon);
    void setTitle(int title, int icon);
    void addFragment(Fragment fragment);
    void addSimpleFragment(PangoSimpleFragment fragment, int title);
    void addSimpleFragment(PangoSimpleFragment fragment, int title, int icon);
    void addPayFragment();
    void setLoading(boolean loading);
    void setLoading(boolean loading, String message);
    void hideKeyboard();
    void showMarkerPopup(final View anchor, final int location);
    void showMarkerPopup(final View anchor, final int location, long delayTime);
    void showMarkerPopup(final View anchor, final int location, boolean animMarker);
    void showMarkerPopup(final View anchor, final int location, boolean animMarker, long delayTime);
    void hideMarkerPopup();
}
