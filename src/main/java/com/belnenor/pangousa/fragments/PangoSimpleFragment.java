/*
 * Serves as the base for screens hosted by a PangoFragmentActivity: onAttach keeps the host as
 * parent, and the final onCreateView wraps each subclass's getChildView result in a shared layout.
 * That layout also holds a loading overlay, which setLoading shows or hides.
 */
package com.belnenor.pangousa.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.belnenor.pangousa.R;
import com.belnenor.pangousa.utils.BelnenorLogCat;

public abstract class PangoSimpleFragment extends Fragment {

    public static final String ARG_TITLE = "title";
    public static final String ARG_ICON = "icon";
    protected PangoFragmentActivity parent;
    private ViewGroup content;
    private View loading;
    public AppCompatActivity mActivity;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host must be an AppCompatActivity, cast before the interface check, and must also
        // implement PangoFragmentActivity, or attaching throws.
        mActivity = (AppCompatActivity) activity;

        if (!(activity instanceof PangoFragmentActivity)) {
            throw new IllegalArgumentException("Activity must implement PangoFragmentActivity");
        }

        this.parent = (PangoFragmentActivity) activity;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View baseView = inflater.inflate(R.layout.fragment_base, container, false);
        this.loading = baseView.findViewById(R.id.loadingScreen);

        this.content = baseView.findViewById(R.id.content);
        // Index 0 puts the subclass view first among the content container's children.
        this.content.addView(getChildView(inflater, this.content, savedInstanceState), 0);

        return baseView;
    }

    protected abstract View getChildView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    public void setLoading(boolean loading) {
        try {
            // Before onCreateView has run the overlay is null; the exception this raises is logged
            // and not thrown.
            this.loading.setVisibility(loading ? View.VISIBLE : View.GONE);
        } catch(Exception e){
            BelnenorLogCat.v("Pango", e.toString());
        }
    }
}
